/*
 * Tests for the competition-creation screen. open() starts the screen and waits until the form is
 * visible and the loading indicator is gone. entries() turns a spinner's adapter items into
 * strings. create() picks a sport by its label, types a name, taps Siguiente and polls for the
 * next started activity, returning null when none starts within the wait. The refusal tests rely
 * on that null to show nothing was created. The tests cover the sport and game lists, offline
 * start, choosing among several organizers, the successful path into the group wizard, and the
 * input rules.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrearCompeticionTest {

    private static CrearCompeticionActivity open(Intent intent) throws Exception {
        CrearCompeticionActivity activity = Robolectric.buildActivity(CrearCompeticionActivity.class, intent).setup().get();
        // Both conditions are needed: the container can be visible while the loading indicator
        // still shows, and the spinners are only complete once it is gone.
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.contenedor).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.cargando).getVisibility() == View.GONE, 10000));
        return activity;
    }

    private static List<String> entries(Spinner spinner) {
        List<String> list = new ArrayList<>();
        SpinnerAdapter adapter = spinner.getAdapter();
        // The adapter null check is part of the loop condition, so a spinner without an adapter
        // yields an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) list.add(String.valueOf(adapter.getItem(i)));
        return list;
    }

    /** Picks the sport by name, types the name and taps Siguiente; returns the next activity started within the wait. */
    private static Intent create(CrearCompeticionActivity activity, String name, String sport, long wait) throws Exception {
        Spinner sports = activity.findViewById(R.id.deportes_torneo);
        // The sport must be one of the spinner's labels; passing "Seleccionar" selects the
        // placeholder at index 0.
        sports.setSelection(entries(sports).indexOf(sport));
        ((EditText) activity.findViewById(R.id.nombre_torneo)).setText(name);
        activity.findViewById(R.id.bt_siguiente).performClick();
        Intent[] next = new Intent[1];
        // The result of idleUntil is ignored on purpose, so a timeout returns null instead of
        // failing. The array slot lets the lambda store the intent, since captured locals must be
        // effectively final.
        Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, wait);
        return next[0];
    }

    /** C1: opening the screen lists the sports (category 1) after the "Seleccionar" entry. */
    @Test
    public void openListsSports() throws Exception {
        Screens.signIn("ana@example.com");
        CrearCompeticionActivity activity = open(new Intent());
        List<String> sports = entries(activity.findViewById(R.id.deportes_torneo));
        assertEquals("Seleccionar", sports.get(0));
        assertTrue(sports.contains("Fútbol") && sports.contains("Tenis"));
        assertTrue(!sports.contains("Ajedrez"));
    }

    /** Offline: a toast, and no sports are asked for. */
    @Test
    public void offlineLoadsNothing() throws Exception {
        Screens.signIn("ana@example.com");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile gets no network info and Wi-Fi is reported disconnected, so every connectivity
        // check the screen makes sees no connection at startup.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        CrearCompeticionActivity activity = Robolectric.buildActivity(CrearCompeticionActivity.class).setup().get();
        // The toast is expected already during setup(), without any wait.
        assertEquals("No hay conexión a internet. Inténtalo de nuevo más tarde.", ShadowToast.getTextOfLatestToast());
        // The condition is never true, so this only lets pending work run for 500 ms. The adapter
        // must still be null afterwards, which proves no sports were loaded late.
        Screens.idleUntil(() -> false, 500);
        assertNull(((Spinner) activity.findViewById(R.id.deportes_torneo)).getAdapter());
    }

    /** C2: Juego lists the games and relabels the field. */
    @Test
    public void gameButtonListsGames() throws Exception {
        Screens.signIn("ana@example.com");
        CrearCompeticionActivity activity = open(new Intent());
        activity.findViewById(R.id.bt_juego).performClick();
        Spinner spinner = activity.findViewById(R.id.deportes_torneo);
        // Games arrive through a separate load after the tap, so the list is polled until a game
        // appears.
        assertTrue(Screens.idleUntil(() -> entries(spinner).contains("Ajedrez"), 10000));
        assertTrue(!entries(spinner).contains("Fútbol"));
        assertEquals("Juego", ((android.widget.TextView) activity.findViewById(R.id.lbl_deporte)).getText().toString());
    }

    /** C3: with several organizers the user picks one and the competition is created under it. */
    @Test
    public void chooseOrganizer() throws Exception {
        int user = Screens.signIn("ana@example.com");
        int first = TestAppBellarel.server.addOrganizer(user, "Club Norte");
        int second = TestAppBellarel.server.addOrganizer(user, "Club Sur");
        // Announcing two organizers makes the screen show the organizer spinner; the preselected
        // id is the first, so choosing index 1 switches to the second.
        Intent intent = new Intent().putExtra("num_organizadores", 2).putExtra("organizador_id", first);
        CrearCompeticionActivity activity = open(intent);
        Spinner organizers = activity.findViewById(R.id.organizador_torneo);
        assertEquals(View.VISIBLE, organizers.getVisibility());
        assertEquals(List.of("Club Norte", "Club Sur"), entries(organizers));
        organizers.setSelection(1);
        Intent next = create(activity, "Liga de invierno", "Fútbol", 10000);
        assertEquals(second, next.getIntExtra("organizador_id", 0));
        // The choice must reach both the next screen's extras and the competition stored on the
        // server.
        assertEquals(second, TestAppBellarel.server.competition(next.getIntExtra("torneo_id", 0)).getInt("organizador_id"));
    }

    /** C4: name and sport, Siguiente → the competition exists and the group wizard opens with it; result 2. */
    @Test
    public void createOpensWizard() throws Exception {
        Screens.signIn("ana@example.com");
        CrearCompeticionActivity activity = open(new Intent());
        Intent next = create(activity, "Liga de invierno", "Baloncesto", 10000);
        assertNotNull(next);
        assertEquals(AsistenteGruposActivity.class.getName(), next.getComponent().getClassName());
        JSONObject stored = TestAppBellarel.server.competition(next.getIntExtra("torneo_id", 0));
        assertEquals("Liga de invierno", stored.getString("nombre"));
        assertEquals("Liga de invierno", next.getStringExtra("torneo_nombre"));
        assertEquals(stored.getString("url"), next.getStringExtra("torneo_url"));
        // The creation screen returns 2 to its caller and closes once the wizard starts.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** The name must be longer than 3 characters and a sport must be chosen; otherwise nothing is sent. */
    @Test
    public void shortNameOrNoSportCreatesNothing() throws Exception {
        Screens.signIn("ana@example.com");
        CrearCompeticionActivity activity = open(new Intent());
        // "Cup" has exactly 3 characters, which the length rule refuses. A short 300 ms wait is
        // enough, because nothing is expected to start.
        assertNull(create(activity, "Cup", "Fútbol", 300));
        assertEquals("El nombre no es válido", ((EditText) activity.findViewById(R.id.nombre_torneo)).getError().toString());
        // Index 0 is the placeholder entry, so this counts as no sport chosen even though the name
        // is valid.
        assertNull(create(activity, "Liga de invierno", "Seleccionar", 300));
        assertTrue(!activity.isFinishing());
    }

    /** Several organizers announced but none loaded: Siguiente creates nothing (no crash). */
    @Test
    public void noLoadedOrganizerCreatesNothing() throws Exception {
        Screens.signIn("ana@example.com");
        // Two organizers are announced but none is seeded for the user, so the organizer list is
        // empty when Siguiente is tapped.
        CrearCompeticionActivity activity = open(new Intent().putExtra("num_organizadores", 2));
        assertNull(create(activity, "Liga de invierno", "Fútbol", 1000));
        assertTrue(!activity.isFinishing());
    }
}
