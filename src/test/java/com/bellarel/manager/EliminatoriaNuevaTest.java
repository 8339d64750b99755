/*
 * End-to-end test of creating a knockout from a competition. It fills EliminatoriaNueva's form
 * with a name, a participant count, matches per tie and the third-place switch, then submits it.
 * It checks that the screen starts EliminatoriaDetalle with the bracket's name and "/cruces/" URL,
 * finishes with result 205, and that launching the detail screen with that same intent shows four
 * round tabs.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EliminatoriaNuevaTest {

    /** F1: name, 5-8 participants, 2 matches per tie, third place → bracket created, EliminatoriaDetalle shows its rounds. */
    @Test
    public void createBracket() throws Exception {
        // The competition id is passed as "torneo_id"; the signed-in user owns it through the
        // organizer.
        int user = Screens.signIn("ana@example.com");
        int competition = TestAppBellarel.server.addCompetition(TestAppBellarel.server.addOrganizer(user, "Club Norte"), "Copa", "Fútbol");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EliminatoriaNuevaActivity.class).putExtra("torneo_id", competition);
        EliminatoriaNuevaActivity activity = Robolectric.buildActivity(EliminatoriaNuevaActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.edit_nombre)).setText("Copa de invierno");
        ((Spinner) activity.findViewById(R.id.spinner_numero_equipos)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.numero_partidos)).setSelection(1);
        ((SwitchCompat) activity.findViewById(R.id.switch_tercer_cuarto)).setChecked(true);
        // Spinner position 2 and matches position 1 are expected to mean the 5-8 participant
        // bracket and 2 matches per tie; the switch adds the third-place round.
        activity.findViewById(R.id.bt_crear).performClick();

        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from Robolectric's queue, so the lambda stores
        // the first non-null one for the checks below.
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(EliminatoriaDetalleActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Copa de invierno", next[0].getStringExtra("nombre_eliminatoria"));
        assertTrue(next[0].getStringExtra("url").contains("/cruces/"));
        // The creating screen finishes with result 205.
        assertEquals(205, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // Launching with the intent exactly as started checks that its extras are enough to load
        // the new bracket's rounds.
        EliminatoriaDetalleActivity detail = Robolectric.buildActivity(EliminatoriaDetalleActivity.class, next[0]).setup().get();
        ViewPager pager = detail.findViewById(R.id.viewpager);
        assertTrue(Screens.idleUntil(() -> pager.getAdapter() != null, 10000));
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) tabs.add(pager.getAdapter().getPageTitle(i).toString());
        // An 8-slot bracket with third place gives quarter finals, semifinals, third place and
        // final.
        assertEquals(Arrays.asList("CUARTOS DE FINAL", "SEMIFINALES", "TERCER Y CUARTO PUESTO", "FINAL"), tabs);
    }
}
