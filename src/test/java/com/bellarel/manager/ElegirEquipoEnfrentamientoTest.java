/*
 * Tests for the screen that fills one slot of a knockout tie. open() passes the tie id, the slot
 * (1 or 2) and the competition type (2 for teams, 1 for individual participants, as the tests use
 * them). It then waits until the list has an adapter. assertDone waits for the screen to close
 * with result 1. Each test seeds a knockout and generates its bracket. It then picks, empties,
 * imports or creates the slot's occupant and reads the tie back with tieTeams, which gives the two
 * names in slot order. The api helper comes from PartidoTest.
 */
package com.bellarel.manager;

import static com.bellarel.manager.PartidoTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ElegirEquipoEnfrentamientoTest {

    /** The chooser for the tie's slot as the tie screens open it, once its list is loaded. */
    private static ElegirEquipoEnfrentamientoActivity open(int tie, int slot, int type) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElegirEquipoEnfrentamientoActivity.class)
                .putExtra("enfrentamiento_id", tie).putExtra("equipo_seleccionado", slot).putExtra("tipo_competicion", type);
        ElegirEquipoEnfrentamientoActivity activity = Robolectric.buildActivity(ElegirEquipoEnfrentamientoActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lista_equipos);
        // An adapter being set marks the load as finished, even when it holds no rows.
        assertTrue(Screens.idleUntil(() -> list.getAdapter() != null, 10000));
        return activity;
    }

    /** Waits until the screen closed with result 1. */
    private static void assertDone(ElegirEquipoEnfrentamientoActivity activity) throws InterruptedException {
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    /** A four-team football bracket with Delta joining the knockout after the draw; returns its tie ids. */
    private static List<Integer> bracketWithDeltaFree() {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta", "Gamma");
        // Three teams in a four-place bracket leave one free slot. Going by the checks below, that
        // free slot is slot 2 of the second tie, beside Gamma.
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 1, false);
        // Delta is added after the draw, so it is the only team of the group not placed in any
        // tie.
        TestAppBellarel.server.addTeam(group, "Delta");
        return ties;
    }

    /** F16 and F17: the knockout's unplaced teams are listed; picking one fills the slot. */
    @Test
    public void pickAvailableTeam() throws Exception {
        List<Integer> ties = bracketWithDeltaFree();
        ElegirEquipoEnfrentamientoActivity activity = open(ties.get(1), 2, 2);
        ListView list = activity.findViewById(R.id.lista_equipos);
        // Only unplaced teams are offered, so Delta is the single row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Delta", ((TextView) row.findViewById(R.id.nombre)).getText().toString());

        // The row view from the adapter is passed with its position, so the click handler gets a
        // real row.
        list.performItemClick(row, 0, 0);
        assertDone(activity);
        assertEquals(Arrays.asList("Gamma", "Delta"), TestAppBellarel.server.tieTeams(ties.get(1)));
    }

    /** F18: "no team" empties the slot. */
    @Test
    public void leaveSlotEmpty() throws Exception {
        List<Integer> ties = bracketWithDeltaFree();
        ElegirEquipoEnfrentamientoActivity activity = open(ties.get(0), 1, 2);
        activity.findViewById(R.id.bt_sin_equipo).performClick();
        assertDone(activity);
        // Slot 1 of the first tie held Alfa and now comes back as an empty name, while Beta in
        // slot 2 is untouched.
        assertEquals(Arrays.asList("", "Beta"), TestAppBellarel.server.tieTeams(ties.get(0)));
    }

    /** F19: a team of the organizer's other group is imported into the slot. */
    @Test
    public void importTeam() throws Exception {
        int user = Screens.signIn("ana@example.com");
        int competition = TestAppBellarel.server.addCompetition(TestAppBellarel.server.addOrganizer(user, "Club Norte"), "Copa", "Fútbol");
        // Omega sits in another group of the same competition, which makes it a candidate for
        // import into the knockout.
        TestAppBellarel.server.addTeam(TestAppBellarel.server.addGroup(competition, "Liga", 1), "Omega");
        int group = TestAppBellarel.server.addGroup(competition, "Copa de invierno", 2);
        TestAppBellarel.server.addTeam(group, "Alfa");
        // With only Alfa in a two-place bracket, slot 2 of the single tie is free for the import.
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 2, 1, false);

        ElegirEquipoEnfrentamientoActivity activity = open(ties.get(0), 2, 2);
        activity.findViewById(R.id.bt_importar_equipo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner teams = dialog.findViewById(R.id.equipos);
        // The dialog's team spinner fills asynchronously, so the test waits until it is both
        // enabled and visible before reading the selection.
        assertTrue(Screens.idleUntil(() -> teams.isEnabled() && teams.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Omega", teams.getSelectedItem());
        dialog.findViewById(R.id.bt_aceptar).performClick();
        assertDone(activity);
        assertEquals(Arrays.asList("Alfa", "Omega"), TestAppBellarel.server.tieTeams(ties.get(0)));
    }

    /** F20: in an individual competition a new participant is created into the slot. */
    @Test
    public void createParticipant() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Tenis", "Rafa", "Carlos", "Nadia");
        // Three participants in four places leave slot 2 of the second tie empty next to Nadia.
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 1, false);
        ElegirEquipoEnfrentamientoActivity activity = open(ties.get(1), 2, 1);
        // In an individual competition the create label switches to the participant wording.
        assertEquals(activity.getString(R.string.crear_participante), ((TextView) activity.findViewById(R.id.text_nuevo)).getText().toString());
        activity.findViewById(R.id.bt_nuevo_equipo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nombre)).setText("Ana");
        ((EditText) dialog.findViewById(R.id.apellido_1)).setText("Ruiz");
        // The participant dialog confirms with bt_entrar, while the team dialog uses bt_aceptar.
        dialog.findViewById(R.id.bt_entrar).performClick();
        assertDone(activity);
        // The new participant's name and first surname are joined by a space in the slot.
        assertEquals(Arrays.asList("Nadia", "Ana Ruiz"), TestAppBellarel.server.tieTeams(ties.get(1)));
    }

    /** F21: a new team is created into the slot. */
    @Test
    public void createTeam() throws Exception {
        List<Integer> ties = bracketWithDeltaFree();
        ElegirEquipoEnfrentamientoActivity activity = open(ties.get(1), 2, 2);
        activity.findViewById(R.id.bt_nuevo_equipo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nombre)).setText("Omega");
        dialog.findViewById(R.id.bt_aceptar).performClick();
        assertDone(activity);
        assertEquals(Arrays.asList("Gamma", "Omega"), TestAppBellarel.server.tieTeams(ties.get(1)));
    }

    /** F22: on the free plan the avatar of a new team or participant shows the pro notice instead of the camera or gallery. */
    @Test
    public void avatarOnFreePlanShowsProNotice() throws Exception {
        List<Integer> ties = bracketWithDeltaFree();
        // Runs the same check for the team and the individual form; each round opens a new screen
        // on the same tie. No plan is paid for, so the pro notice must replace the picker both
        // times.
        for (int type : new int[]{2, 1}) {
            ElegirEquipoEnfrentamientoActivity activity = open(ties.get(1), 2, type);
            activity.findViewById(R.id.bt_nuevo_equipo).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.pro_avatar).getVisibility());
            dialog.findViewById(R.id.bt_avatar).performClick();
            assertEquals(PopupPremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** F21 on a paid plan with an avatar from the camera (Android 7+; a cancelled shot does not crop): a popup cancelled after it sends no avatar with the next team. */
    @Test
    public void cameraAvatarOfACancelledPopupIsNotSent() throws Exception {
        int organizer = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        int group = TestAppBellarel.server.addGroup(TestAppBellarel.server.addCompetition(organizer, "Copa", "Fútbol"), "Copa de invierno", 2);
        for (String team : new String[]{"Alfa", "Beta", "Gamma"}) TestAppBellarel.server.addTeam(group, team);
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 1, false);
        // Paying before the screen opens lets the avatar button go to the camera instead of the
        // pro notice.
        Screens.pay(organizer);
        ElegirEquipoEnfrentamientoActivity activity = open(ties.get(1), 2, 2);
        activity.findViewById(R.id.bt_nuevo_equipo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The shot is taken and cropped inside the first popup, which is then cancelled, so an
        // avatar exists that belongs to no saved team.
        Screens.crop(activity, Screens.cameraShot(activity, dialog.findViewById(R.id.bt_avatar)));
        dialog.findViewById(R.id.bt_cancelar).performClick();

        // The second popup gets only a name and no avatar of its own.
        activity.findViewById(R.id.bt_nuevo_equipo).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.nombre)).setText("Omega");
        dialog.findViewById(R.id.bt_aceptar).performClick();
        assertDone(activity);
        // The tie is read straight from the API. The stored avatar for slot 2 must come back
        // empty, showing that the cropped picture from the cancelled popup was not sent with
        // Omega.
        assertEquals("", api("torneos/enfrentamiento", "enfrentamiento_id", ties.get(1)).getJSONObject("enfrentamiento").getString("equipo_2_avatar"));
    }
}
