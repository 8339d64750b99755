/*
 * Drives the three-step group wizard (AsistenteGruposActivity, then 2 and 3) under Robolectric
 * against the test server held by TestAppBellarel. It checks which screen each step starts and
 * which groups end up on the server. wizard() signs a user in, creates an organizer and a
 * competition, and returns the tournament extras. Each test starts a step directly with those
 * extras plus the ones the previous step would add. Started screens are found by polling, and
 * server groups are read as a name, a colon and a number, in the order they were created.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.appcompat.widget.SwitchCompat;
import api.model.SessionResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AsistenteGruposTest {

    /**
     * Set by wizard(), so tests must call wizard() before they read it; assertions use it to query
     * the groups of the competition that call created.
     */
    private int competition;

    /** The tournament extras the wizard receives from CrearCompeticion and hands along. */
    private Intent wizard() {
        // Each call creates a new user, organizer and competition, so a test that calls wizard()
        // more than once works with the latest competition.
        int user = Screens.signIn("ana@example.com");
        int organizer = TestAppBellarel.server.addOrganizer(user, "Club Norte");
        competition = TestAppBellarel.server.addCompetition(organizer, "Liga de invierno", "Fútbol");
        return new Intent().putExtra("torneo_id", competition).putExtra("torneo_nombre", "Liga de invierno")
                .putExtra("torneo_url", "http://example.com/torneo").putExtra("torneo_estado", 0).putExtra("organizador_id", organizer);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the screen through creation to a resumed, visible state, so its views can
        // be clicked.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Step 1: taps a tile and Siguiente. */
    private static AsistenteGruposActivity step1(Intent intent, int tile) {
        AsistenteGruposActivity activity = start(AsistenteGruposActivity.class, intent);
        // The tile id picks the mode. Passing R.id.bt_siguiente as the tile just presses Siguiente
        // twice with no mode chosen, which is how otherModes triggers the toast.
        activity.findViewById(tile).performClick();
        activity.findViewById(R.id.bt_siguiente).performClick();
        return activity;
    }

    private static Intent next(Activity activity, Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        // Polls for up to 10 seconds, because a step may start the next screen only after a server
        // call ends; the lambda keeps the intent it finds.
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        // Only the row views that are currently laid out are read, so this relies on every row
        // fitting on screen.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((EditText) list.getChildAt(i).findViewById(R.id.nombre)).getText().toString());
        return names;
    }

    /** Step 3 as step 2 opens it for three divisions. */
    private Intent step3Intent() {
        // Three division names with promotion on, as step 2 passes them for the divisions mode.
        return wizard().putExtra("nombres_grupos", new String[]{"División 1", "División 2", "División 3"})
                .putExtra("numero_grupos", 3).putExtra("playoff_promocion", true);
    }

    /** C18: single league → the league is created and Competicion opens. */
    @Test
    public void singleLeague() throws Exception {
        AsistenteGruposActivity activity = step1(wizard(), R.id.modo_liga);
        Intent next = next(activity, CompeticionActivity.class);
        assertEquals(competition, next.getIntExtra("torneo_id", 0));
        // A single group named Liga is stored with the number 1, while the playoff groups in later
        // tests carry 2.
        assertEquals(List.of("Liga:1"), TestAppBellarel.server.groups(competition));
    }

    /** C19: divisions and groups + playoff go to step 2 (promotion on / off); manual goes to Competicion with no group; none chosen → toast. */
    @Test
    public void otherModes() throws Exception {
        Intent intent = wizard();
        // No tile is chosen, so Siguiente only shows the toast; the last assertion checks that the
        // screen did not finish.
        AsistenteGruposActivity none = step1(intent, R.id.bt_siguiente);
        assertEquals("Selecciona el tipo de competición", ShadowToast.getTextOfLatestToast());
        // All four runs reuse one intent and so one competition; afterwards the manual run must
        // have left it with no groups.
        assertTrue(next(step1(intent, R.id.modo_varias_divisiones), AsistenteGruposActivity2.class).getBooleanExtra("playoff_promocion", false));
        // Groups plus playoff reaches step 2 with promotion off; the default of true in
        // getBooleanExtra proves the extra is present and false.
        assertTrue(!next(step1(intent, R.id.modo_grupos_playoff), AsistenteGruposActivity2.class).getBooleanExtra("playoff_promocion", true));
        assertEquals(competition, next(step1(intent, R.id.modo_manual), CompeticionActivity.class).getIntExtra("torneo_id", 0));
        assertEquals(List.of(), TestAppBellarel.server.groups(competition));
        assertTrue(!none.isFinishing());
    }

    /** C20: step 2: three groups, one renamed, Siguiente → step 3 with those names. */
    @Test
    public void step2NamesGroups() throws Exception {
        AsistenteGruposActivity2 activity = start(AsistenteGruposActivity2.class, wizard().putExtra("playoff_promocion", false));
        Spinner count = activity.findViewById(R.id.numero_grupos_divisiones);
        long now = SystemClock.uptimeMillis();
        // A touch down is sent before the selection so the change comes after a user touch;
        // position 2 yields three groups.
        count.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        count.setSelection(2);
        ListView list = activity.findViewById(R.id.list);
        // The rows appear only after a later layout pass, so the test waits until there are three
        // children.
        assertTrue(Screens.idleUntil(() -> list.getChildCount() == 3, 5000));
        assertEquals(List.of("Grupo A", "Grupo B", "Grupo C"), rowNames(list));
        ((EditText) list.getChildAt(1).findViewById(R.id.nombre)).setText("Grupo Norte");
        // Siguiente has to pick up the edited text of row 1, not the default name.
        activity.findViewById(R.id.bt_siguiente).performClick();
        Intent next = next(activity, AsistenteGruposActivity3.class);
        assertEquals(List.of("Grupo A", "Grupo Norte", "Grupo C"), Arrays.asList(next.getStringArrayExtra("nombres_grupos")));
        assertEquals(3, next.getIntExtra("numero_grupos", 0));
    }

    /** C21: step 3: title playoff and promotion playoffs; Siguiente creates the divisions, then the playoffs, and opens Competicion. */
    @Test
    public void step3CreatesGroupsThenPlayoffs() throws Exception {
        AsistenteGruposActivity3 activity = start(AsistenteGruposActivity3.class, step3Intent());
        ((SwitchCompat) activity.findViewById(R.id.switch_playoff_promotion)).setChecked(true);
        activity.findViewById(R.id.bt_siguiente).performClick();
        next(activity, CompeticionActivity.class);
        // The expected order shows the three divisions are created first and the playoffs after
        // them: two promotion playoffs, then the title playoff.
        assertEquals(List.of("División 1:1", "División 2:1", "División 3:1",
                "Playoff de ascenso 1:2", "Playoff de ascenso 2:2", "Playoff por el título:2"), TestAppBellarel.server.groups(competition));
    }

    /** C22: back from step 3 reopens step 2 with the names kept. */
    @Test
    public void step3BackKeepsNames() throws Exception {
        AsistenteGruposActivity3 activity = start(AsistenteGruposActivity3.class, step3Intent());
        // Back is sent as a key press so the screen's own onKeyDown runs and starts step 2.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Step 2 is started with the intent that step 3 produced, which proves the names travel
        // back through that intent.
        AsistenteGruposActivity2 step2 = start(AsistenteGruposActivity2.class, next(activity, AsistenteGruposActivity2.class));
        ListView list = step2.findViewById(R.id.list);
        assertTrue(Screens.idleUntil(() -> list.getChildCount() == 3, 5000));
        assertEquals(List.of("División 1", "División 2", "División 3"), rowNames(list));
    }

    /** When the divisions call fails (server unreachable), a message shows and step 3 stays. */
    @Test
    public void failedGroupsShowMessage() throws Exception {
        AsistenteGruposActivity3 activity = start(AsistenteGruposActivity3.class, step3Intent());
        // With the server stopped, the first call, the one for the divisions, fails.
        TestAppBellarel.server.stop();
        activity.findViewById(R.id.bt_siguiente).performClick();
        // The progress dialog hides once the call ends, and only then is the toast checked.
        assertTrue(Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(activity.getString(R.string.noconex), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    /** When the playoff call fails, Siguiente again sends only the playoffs: the divisions are not created twice. */
    @Test
    public void retryAfterFailedPlayoffs() throws Exception {
        AsistenteGruposActivity3 activity = start(AsistenteGruposActivity3.class, step3Intent());
        SessionResponse own = AppBellarel.getInstance().getSession();
        activity.findViewById(R.id.bt_siguiente).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // Waits for the divisions to reach the server, so that the session switch below falls
        // between the division call and the playoff call.
        for (long end = System.currentTimeMillis() + 10000; TestAppBellarel.server.groups(competition).isEmpty() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        // Switching the session makes the server refuse the playoff call, while the divisions are
        // already stored.
        Screens.signIn("luis@example.com"); // the playoff call then comes from a user the competition is not of
        assertTrue(Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != first && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(activity.getString(R.string.noconex), ShadowToast.getTextOfLatestToast());
        // Restoring the owner's session lets the retry succeed.
        AppBellarel.getInstance().setSession(own);
        activity.findViewById(R.id.bt_siguiente).performClick();
        next(activity, CompeticionActivity.class);
        // Each division appears only once, so the retry skipped the division call. Because the
        // promotion switch was never turned on, only the title playoff is created.
        assertEquals(List.of("División 1:1", "División 2:1", "División 3:1", "Playoff por el título:2"), TestAppBellarel.server.groups(competition));
    }
}
