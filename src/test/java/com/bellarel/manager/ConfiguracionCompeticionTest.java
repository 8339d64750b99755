/*
 * Exercises ConfiguracionCompeticionActivity against a competition seeded through
 * TestAppBellarel.server. open signs in, seeds one competition, launches the screen with only its
 * id and waits for contenedor to show, since fields are filled after the server load. Tests read
 * the loaded values, save edits, change state through the popup opened by bt_estado, delete behind
 * a code, and check the stored record and the result code 205 with its extras. mainTabs builds a
 * fresh MainActivity and reads both competition tabs, so a state change can be traced into the
 * main screen's lists.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import api.model.Tournament;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionCompeticionTest {

    /**
     * Id of the competition open seeded; tests read it back from the server after acting.
     */
    private int competition;

    private ConfiguracionCompeticionActivity open() throws Exception {
        int user = Screens.signIn("ana@example.com");
        competition = TestAppBellarel.server.addCompetition(TestAppBellarel.server.addOrganizer(user, "Club Norte"), "Liga de invierno", "Fútbol");
        // Only torneo_id is passed; the screen loads name, state and points from the server.
        Intent intent = new Intent().putExtra("torneo_id", competition);
        ConfiguracionCompeticionActivity activity = Robolectric.buildActivity(ConfiguracionCompeticionActivity.class, intent).setup().get();
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.contenedor).getVisibility() == View.VISIBLE, 10000));
        return activity;
    }

    /**
     * EditText is a TextView, so this reads editable fields as well as labels.
     */
    private static String text(ConfiguracionCompeticionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the state row and the popup's button. */
    private static void changeState(ConfiguracionCompeticionActivity activity, int button) {
        // The button id picks an entry of the state popup, such as bt_finalizar.
        activity.findViewById(R.id.bt_estado).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** C9: the stored name, state, points and the "edit points per match" switch are shown. */
    @Test
    public void showsSettings() throws Exception {
        ConfiguracionCompeticionActivity activity = open();
        assertEquals("Liga de invierno", text(activity, R.id.nombre_torneo));
        assertEquals("En configuración", text(activity, R.id.estado_torneo));
        // A new competition starts with 3 points for a win, 1 for a draw and 0 for a loss.
        assertEquals("3", text(activity, R.id.puntos_ganar_torneo));
        assertEquals("1", text(activity, R.id.puntos_empatar_torneo));
        assertEquals("0", text(activity, R.id.puntos_perder_torneo));
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_puntos_partido)).isChecked());
    }

    /** C10: save stores the edits and returns 205 with the new name. */
    @Test
    public void saveStoresEdits() throws Exception {
        ConfiguracionCompeticionActivity activity = open();
        ((EditText) activity.findViewById(R.id.nombre_torneo)).setText("Liga de verano");
        ((EditText) activity.findViewById(R.id.ciudad_torneo)).setText("Oviedo");
        ((EditText) activity.findViewById(R.id.puntos_ganar_torneo)).setText("2");
        ((SwitchCompat) activity.findViewById(R.id.switch_puntos_partido)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        // After a save the screen finishes itself; the wait ends when isFinishing turns true.
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(205, shadowOf(activity).getResultCode());
        assertEquals("Liga de verano", shadowOf(activity).getResultIntent().getStringExtra("competicion_nombre"));
        JSONObject stored = TestAppBellarel.server.competition(competition);
        assertEquals("Liga de verano", stored.getString("nombre"));
        assertEquals("Oviedo", stored.getString("ciudad"));
        assertEquals(2, stored.getInt("puntos_ganar"));
        // The checked switch is stored as the integer 1.
        assertEquals(1, stored.getInt("editar_puntos"));
    }

    /** Save tapped after the competition failed to load (unknown id) sends nothing (no empty name and city). */
    @Test
    public void saveWithoutLoadedCompetitionSendsNothing() throws Exception {
        Screens.signIn("ana@example.com");
        // No competition with id 999 was seeded, so the load fails.
        ConfiguracionCompeticionActivity activity = Robolectric.buildActivity(ConfiguracionCompeticionActivity.class,
                new Intent().putExtra("torneo_id", 999)).setup().get();
        // cargando reaches GONE even when the load fails, while contenedor stays hidden.
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.cargando).getVisibility() == View.GONE, 10000));
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        // Gives any request 500 ms to go out before the server's call log is checked.
        Screens.idleUntil(() -> false, 500);
        // calls lists the endpoints the server received; a save with nothing loaded must not reach
        // torneos/editar_torneo.
        assertFalse(TestAppBellarel.server.calls().contains("torneos/editar_torneo"));
    }

    /** C11: the state popup's "finish" stores state 2, relabels the row and returns 205 with the state. */
    @Test
    public void changeStateToFinished() throws Exception {
        ConfiguracionCompeticionActivity activity = open();
        changeState(activity, R.id.bt_finalizar);
        // The label changes once the server answers, so it is polled.
        assertTrue(Screens.idleUntil(() -> text(activity, R.id.estado_torneo).equals("Finalizada"), 10000));
        assertEquals(2, TestAppBellarel.server.competition(competition).getInt("estado"));
        assertEquals(205, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("competicion_estado", -1));
        // Unlike a save, a state change sets result 205 but leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    /** C12: delete asks for the 4-digit code; a wrong one keeps it, the right one deletes it and goes to Main. */
    @Test
    public void deleteAfterCode() throws Exception {
        ConfiguracionCompeticionActivity activity = open();
        activity.findViewById(R.id.bt_eliminar_torneo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The question ends with the four-digit code the user must type.
        String question = ((TextView) dialog.findViewById(R.id.texto_pregunta)).getText().toString();
        EditText code = dialog.findViewById(R.id.codigo_confirmacion);
        code.setText("0000");
        dialog.findViewById(R.id.bt_aceptar).performClick();
        // A wrong code only shows a toast; the dialog stays open for another try.
        assertEquals("El código no es correcto", ShadowToast.getTextOfLatestToast());
        // The last four characters of the question are taken as the code.
        code.setText(question.substring(question.length() - 4));
        dialog.findViewById(R.id.bt_aceptar).performClick();
        Intent[] next = new Intent[1];
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes MainActivity close the screens above it.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // competition returns null once the record is deleted.
        assertNull(TestAppBellarel.server.competition(competition));
    }

    /** C13: the info button on the points explains them in a toast. */
    @Test
    public void pointsInfoToast() throws Exception {
        ConfiguracionCompeticionActivity activity = open();
        activity.findViewById(R.id.bt_info_puntos).performClick();
        assertEquals(activity.getString(R.string.info_editar_puntos_partido), ShadowToast.getTextOfLatestToast());
    }

    /** The competitions each main tab lists: [in progress, finished]. */
    private static List<List<String>> mainTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<List<String>> tabs = new ArrayList<>();
        // The lambda rebuilds tabs on each poll, clearing it first so attempts do not pile up; the
        // final attempt is returned even if the wait times out.
        Screens.idleUntil(() -> {
            tabs.clear();
            // The outer loop over tab classes fixes the order [in progress, finished] whatever
            // order the fragments are in.
            for (Class<?> tab : new Class<?>[]{CompetitionsInProgressFragment.class, CompetitionsFinishedFragment.class})
                for (Fragment f : main.getSupportFragmentManager().getFragments())
                    if (tab.isInstance(f) && f.getView() != null) {
                        ListView list = f.getView().findViewById(R.id.lista_torneos);
                        List<String> names = new ArrayList<>();
                        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                            if (list.getAdapter().getItem(i) instanceof Tournament)
                                names.add(((Tournament) list.getAdapter().getItem(i)).getName());
                        tabs.add(names);
                    }
            // Stops once both tab views exist and at least one lists a competition; with one
            // seeded competition exactly one tab holds it.
            return tabs.size() == 2 && !(tabs.get(0).isEmpty() && tabs.get(1).isEmpty());
        }, 10000);
        return tabs;
    }

    /** Finishing a competition moves it from the in-progress tab to the finished tab. */
    @Test
    public void finishedMovesBetweenMainTabs() throws Exception {
        ConfiguracionCompeticionActivity activity = open();
        // Before the state change the competition is in progress and the finished tab is empty.
        assertEquals(List.of(List.of("Liga de invierno"), List.of()), mainTabs());
        changeState(activity, R.id.bt_finalizar);
        assertTrue(Screens.idleUntil(() -> text(activity, R.id.estado_torneo).equals("Finalizada"), 10000));
        assertEquals(List.of(List.of(), List.of("Liga de invierno")), mainTabs());
    }
}
