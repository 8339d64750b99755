/*
 * Drives CompeticionActivity under Robolectric against the server reached through
 * TestAppBellarel.server. Each test seeds a signed-in user, an organizer and a competition there,
 * launches the screen with the extras it reads, and checks its tabs, menu actions and the group
 * list of its CompeticionFragment. The settings helper runs ConfiguracionCompeticionActivity for
 * real and feeds its result back, so renames and state changes reach the competition screen by the
 * same path as in use. Waits poll with Screens.idleUntil, because loads finish after the
 * activity's setup returns.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import api.model.Group;
import app.standings.CompeticionFragment;
import com.bellarel.manager.componentes.FloatingActionButton;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompeticionTest {

    /**
     * Ids of the seeded organizer and competition; open or the tests that seed data themselves
     * assign them, and start and url read them, so they must be set before either is called.
     */
    private int organizer, competition;

    /**
     * Seeds everything and launches; the state is written before start because start copies it
     * from the server record into torneo_estado, so 0 launches the screen unpublished and 1
     * published, as webPageOnlyWhenPublished relies on.
     */
    private CompeticionActivity open(int state) throws Exception {
        int user = Screens.signIn("ana@example.com");
        organizer = TestAppBellarel.server.addOrganizer(user, "Club Norte");
        competition = TestAppBellarel.server.addCompetition(organizer, "Liga de invierno", "Fútbol");
        TestAppBellarel.server.setState(competition, state);
        return start(competition);
    }

    private CompeticionActivity start(int id) throws Exception {
        // torneo_estado is read back from the stored competition rather than taken as an argument,
        // so it always matches what setState wrote; organizador_id comes from the field.
        Intent intent = new Intent().putExtra("torneo_id", id).putExtra("torneo_nombre", "Liga de invierno")
                .putExtra("torneo_url", url()).putExtra("torneo_estado", TestAppBellarel.server.competition(id).getInt("estado"))
                .putExtra("organizador_id", organizer);
        // setup() runs create, start and resume, so the fragment is attached on return, but its
        // server load may still be pending, hence the waits in the tests.
        return Robolectric.buildActivity(CompeticionActivity.class, intent).setup().get();
    }

    private String url() throws Exception {
        // Compares against the URL the server stored for the current competition, not a hand-built
        // string.
        return TestAppBellarel.server.competition(competition).getString("url");
    }

    /** Runs ConfiguracionCompeticion as the settings item opened it, lets the user act on it, and hands its result back. */
    private void settings(CompeticionActivity activity, Consumer<ConfiguracionCompeticionActivity> act) throws Exception {
        // The settings item must start an activity for result; the exact request intent is kept so
        // receiveResult later answers that request.
        shadowOf(activity).clickMenuItem(R.id.action_settings_competicion);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConfiguracionCompeticionActivity.class.getName(), request.getComponent().getClassName());
        // Building the settings activity from the captured request gives it the same extras the
        // competition screen sent.
        ConfiguracionCompeticionActivity config = Robolectric.buildActivity(ConfiguracionCompeticionActivity.class, request).setup().get();
        // contenedor turning VISIBLE marks the settings as loaded; acting earlier would edit
        // fields that are still empty.
        assertTrue(Screens.idleUntil(() -> config.findViewById(R.id.contenedor).getVisibility() == View.VISIBLE, 10000));
        act.accept(config);
        // The act callback must end in a save or state change that sets result code 205, otherwise
        // this wait fails after 10 s.
        assertTrue(Screens.idleUntil(() -> shadowOf(config).getResultCode() == 205, 10000));
        // Returns the settings screen's own code and intent to the competition screen, so its
        // result handling runs on real data.
        shadowOf(activity).receiveResult(request, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
    }

    /**
     * Taps share, expects a chooser and unwraps the inner intent's EXTRA_TEXT; it consumes the
     * next started activity, so no other start may be pending.
     */
    private static String shareText(CompeticionActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_compartir_competicion);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static CompeticionFragment fragment(CompeticionActivity activity) {
        // Returns the first attached CompeticionFragment; throwing AssertionError when none exists
        // makes a missing tab fail here instead of as a later NullPointerException.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CompeticionFragment) return (CompeticionFragment) f;
        throw new AssertionError("no CompeticionFragment");
    }

    private static ListView groupList(CompeticionActivity activity) {
        return fragment(activity).getView().findViewById(R.id.grupos_torneo);
    }

    private static List<String> shownGroups(CompeticionActivity activity) {
        List<String> names = new ArrayList<>();
        ListView list = groupList(activity);
        // A hidden list container (loading or empty state) counts as showing no groups, so the
        // result is an empty list.
        if (((View) list.getParent()).getVisibility() != View.VISIBLE) return names;
        // The adapter null check sits in the loop condition so a list without adapter also yields
        // an empty list; every item is cast to Group, so the adapter must hold only groups.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((Group) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, v itself
     * included, or null; for a root with children [ListView, FAB] it checks the root, the whole
     * ListView subtree, then the FAB.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the groups FAB and one entry of the "new group" popup. */
    private static void newGroup(CompeticionActivity activity, int entry) {
        // The search result is clicked directly, so the fragment's view must contain a
        // FloatingActionButton.
        find(fragment(activity).getView(), FloatingActionButton.class).performClick();
        // The latest dialog is the popup the FAB just opened; entry is a view id inside it such as
        // tipo_liga or tipo_eliminatoria.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(entry).performClick();
    }

    /** C5: the competition shows its name and the tabs Competición / Estadísticas. */
    @Test
    public void showsTwoTabs() throws Exception {
        CompeticionActivity activity = open(0);
        // A condition that is never true just runs the looper for 300 ms so the tabs can render;
        // the false result is ignored.
        Screens.idleUntil(() -> false, 300);
        List<String> texts = Screens.visibleTexts(activity);
        // The full text list is the failure message, so a mismatch shows what was on screen; the
        // tab labels appear upper-case.
        assertTrue(texts.toString(), texts.containsAll(List.of("Liga de invierno", "COMPETICIÓN", "ESTADÍSTICAS")));
        assertTrue(fragment(activity).isAdded());
    }

    /** C6: settings opens ConfiguracionCompeticion; a rename comes back into the title and the shared text. */
    @Test
    public void settingsRenameUpdatesTitle() throws Exception {
        CompeticionActivity activity = open(1);
        settings(activity, config -> {
            ((EditText) config.findViewById(R.id.nombre_torneo)).setText("Liga de verano");
            shadowOf(config).clickMenuItem(R.id.action_guardar);
        });
        assertEquals("Liga de verano", activity.getSupportActionBar().getTitle().toString());
        // After the rename the competition screen sets result code 2 for its own caller.
        assertEquals(2, shadowOf(activity).getResultCode());
        // The shared text carries the new name too, so the rename reached what share reads, not
        // only the title.
        assertEquals("Sigue la competición Liga de verano en " + url(), shareText(activity));
    }

    /** C7: the public page opens only once published (the state comes back from settings); before, a toast. */
    @Test
    public void webPageOnlyWhenPublished() throws Exception {
        CompeticionActivity activity = open(0);
        shadowOf(activity).clickMenuItem(R.id.action_url_competicion);
        assertEquals("La competición debe estar publicada", ShadowToast.getTextOfLatestToast());
        // Publishing from the state popup ends in result 205, and the state travels back through
        // settings into the competition screen.
        settings(activity, config -> {
            config.findViewById(R.id.bt_estado).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_publicar).performClick();
        });
        shadowOf(activity).clickMenuItem(R.id.action_url_competicion);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(url(), web.getDataString());
    }

    /** C8: share a published competition's name and URL. */
    @Test
    public void sharePublished() throws Exception {
        CompeticionActivity activity = open(1);
        assertEquals("Sigue la competición Liga de invierno en " + url(), shareText(activity));
    }

    /** C14: the competition tab lists the groups. */
    @Test
    public void listsGroups() throws Exception {
        // Seeds directly instead of calling open so the groups exist before launch; the
        // competition keeps the server's default state.
        int user = Screens.signIn("ana@example.com");
        organizer = TestAppBellarel.server.addOrganizer(user, "Club Norte");
        competition = TestAppBellarel.server.addCompetition(organizer, "Liga de invierno", "Fútbol");
        // The last argument is the group type: 1 opens as a league and 2 as a knockout, as
        // openGroupByType checks.
        TestAppBellarel.server.addGroup(competition, "Primera", 1);
        TestAppBellarel.server.addGroup(competition, "Copa", 2);
        CompeticionActivity activity = start(competition);
        // The list must keep the server's order, first-added first.
        assertTrue(Screens.idleUntil(() -> shownGroups(activity).equals(List.of("Primera", "Copa")), 10000));
    }

    /** C15: a league opens GrupoDetalle, a built knockout EliminatoriaDetalle, an unbuilt one EliminatoriaNueva; 205 reloads. */
    @Test
    public void openGroupByType() throws Exception {
        int user = Screens.signIn("ana@example.com");
        organizer = TestAppBellarel.server.addOrganizer(user, "Club Norte");
        competition = TestAppBellarel.server.addCompetition(organizer, "Liga de invierno", "Fútbol");
        int league = TestAppBellarel.server.addGroup(competition, "Primera", 1);
        int built = TestAppBellarel.server.addGroup(competition, "Copa", 2);
        // Only this knockout gets a bracket, which is what sends it to EliminatoriaDetalle while
        // the other one goes to EliminatoriaNueva.
        TestAppBellarel.server.generateBracket(built, 4, 1, false);
        int unbuilt = TestAppBellarel.server.addGroup(competition, "Supercopa", 2);
        CompeticionActivity activity = start(competition);
        assertTrue(Screens.idleUntil(() -> shownGroups(activity).size() == 3, 10000));
        ListView list = groupList(activity);
        Class<?>[] screens = {GrupoDetalleActivity.class, EliminatoriaDetalleActivity.class, EliminatoriaNuevaActivity.class};
        int[] ids = {league, built, unbuilt};
        Intent last = null;
        for (int i = 0; i < 3; i++) {
            // getChildAt(i) works because all three rows are laid out after the wait; position and
            // id are both i.
            list.performItemClick(list.getChildAt(i), i, i);
            // Each click's started activity is consumed here; last keeps the final one for
            // receiveResult.
            last = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), last.getComponent().getClassName());
            assertEquals(ids[i], last.getIntExtra("grupo_id", 0));
        }
        // A fourth group is added on the server before the result arrives, so the reload shows as
        // the count going from 3 to 4.
        TestAppBellarel.server.addGroup(competition, "Segunda", 1);
        shadowOf(activity).receiveResult(last, 205, new Intent());
        assertTrue(Screens.idleUntil(() -> shownGroups(activity).size() == 4, 10000));
    }

    /** C16: FAB → league: the group is created and the list reloads with it. */
    @Test
    public void newLeagueGroup() throws Exception {
        CompeticionActivity activity = open(0);
        // Lets the first group load finish before the FAB, so the reload after the create does not
        // race it.
        Screens.idleUntil(() -> false, 500);
        newGroup(activity, R.id.tipo_liga);
        // A league created from the popup gets the name "Liga".
        assertTrue(Screens.idleUntil(() -> shownGroups(activity).equals(List.of("Liga")), 10000));
        // groups lists "name:type" strings, so "Liga:1" confirms one group of type 1 was stored.
        assertEquals(List.of("Liga:1"), TestAppBellarel.server.groups(competition));
    }

    /** C17: FAB → knockout opens EliminatoriaNueva for the competition, with no group. */
    @Test
    public void newKnockoutOpensEliminatoriaNueva() throws Exception {
        CompeticionActivity activity = open(0);
        newGroup(activity, R.id.tipo_eliminatoria);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EliminatoriaNuevaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(competition, next.getIntExtra("torneo_id", 0));
        // Only the competition id is passed, with no grupo_id, so the knockout screen starts a new
        // group instead of opening an existing one.
        assertTrue(!next.hasExtra("grupo_id"));
    }

    /** A refused group create brings the list back (not a blank tab). */
    @Test
    public void failedCreateKeepsList() throws Exception {
        int user = Screens.signIn("ana@example.com");
        organizer = TestAppBellarel.server.addOrganizer(user, "Club Norte");
        competition = TestAppBellarel.server.addCompetition(organizer, "Liga de invierno", "Fútbol");
        TestAppBellarel.server.addGroup(competition, "Primera", 1);
        CompeticionActivity activity = start(competition);
        assertTrue(Screens.idleUntil(() -> shownGroups(activity).size() == 1, 10000));
        Screens.signIn("luis@example.com"); // the competition is not this user's: the server refuses
        newGroup(activity, R.id.tipo_liga);
        // cargando is the loading indicator; its reaching GONE shows the refused request has
        // finished.
        View loading = fragment(activity).getView().findViewById(R.id.cargando);
        assertTrue(Screens.idleUntil(() -> loading.getVisibility() == View.GONE, 10000));
        // After the refusal the list is shown again with the group it had before.
        assertEquals(List.of("Primera"), shownGroups(activity));
    }
}
