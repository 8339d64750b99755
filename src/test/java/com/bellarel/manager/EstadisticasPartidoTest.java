/*
 * Robolectric tests of the lineups tab of a match screen. Liga.seed from PartidoTest builds a
 * league with a game, and Liga.open shows that match. The tab draws a TableLayout for one team at
 * a time: row 0 is a header with attendance, player and one column per incidence abbreviation, and
 * each later row is a player. Tests read cells through row and cell, act on rows, dialogs and the
 * FAB, save the match with PartidoTest.save, and check what was stored through side1.
 */
package com.bellarel.manager;

import static com.bellarel.manager.PartidoTest.api;
import static com.bellarel.manager.PartidoTest.find;
import static com.bellarel.manager.PartidoTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.bellarel.manager.PartidoTest.Liga;
import com.bellarel.manager.componentes.FloatingActionButton;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Area E: the match's lineups tab (jobs E12-E17). */
@RunWith(RobolectricTestRunner.class)
public class EstadisticasPartidoTest {

    private static TableRow row(Activity activity, int index) {
        // Child 0 is the header row, so players start at index 1.
        return (TableRow) ((TableLayout) activity.findViewById(R.id.tabla)).getChildAt(index);
    }

    private static String cell(Activity activity, int row, int column) {
        return ((TextView) row(activity, row).getChildAt(column)).getText().toString();
    }

    private static int rows(Activity activity) {
        return ((TableLayout) activity.findViewById(R.id.tabla)).getChildCount();
    }

    /** The lineup of side 1 as the stand-in has it. */
    private static JSONObject side1(Liga liga) throws Exception {
        // Side 1 of the first game's statistics, fetched through the api helper; tests compare it
        // with what they saved.
        return api("torneo/estadisticas/partido", "juego_id", liga.games.get(0)).getJSONObject("estadisticas").getJSONObject("equipo_1");
    }

    /** The FAB's option (tipo_manual or tipo_automatico) in its chooser. */
    private static void addPlayerOption(Activity activity, int option) {
        // find locates the FloatingActionButton by type inside the statistics fragment's view.
        find(activity.findViewById(R.id.fragment_estadisticas), FloatingActionButton.class).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(option).performClick();
    }

    /** E12: each team's lineup table: attendance, player, one column per incidence of the sport. */
    @Test
    public void lineupTable() throws Exception {
        Liga liga = Liga.seed();
        Activity activity = liga.open();
        JSONObject reply = api("torneo/estadisticas/partido", "juego_id", liga.games.get(0)).getJSONObject("estadisticas");
        JSONArray incidences = reply.getJSONArray("incidencias");
        // The two tab buttons are labelled with the team names from the server reply.
        assertEquals(reply.getJSONObject("equipo_1").getString("equipo_nombre"), ((TextView) activity.findViewById(R.id.bt_estadisticas_equipo1)).getText());
        assertEquals(reply.getJSONObject("equipo_2").getString("equipo_nombre"), ((TextView) activity.findViewById(R.id.bt_estadisticas_equipo2)).getText());
        assertEquals(activity.getString(R.string.asiste), cell(activity, 0, 0));
        // Attendance and player columns plus one per incidence, so column 2 is the first
        // incidence.
        assertEquals(2 + incidences.length(), row(activity, 0).getChildCount());
        assertEquals(incidences.getString(0), cell(activity, 0, 2));
        JSONObject player = reply.getJSONObject("equipo_1").getJSONArray("jugadores").getJSONObject(0);
        // The player cell is the dorsal, ". ", then the name.
        assertEquals(player.getString("dorsal") + ". " + player.getString("jugador_nombre"), cell(activity, 1, 1));
        assertTrue(((CheckBox) row(activity, 1).getChildAt(0)).isChecked());
        // A first incidence with no recorded value shows "-".
        assertEquals("-", cell(activity, 1, 2));

        activity.findViewById(R.id.bt_estadisticas_equipo2).performClick();
        // Tapping the second team's button redraws the table with that team. Only the name suffix
        // of the first player is checked.
        assertTrue(cell(activity, 1, 1).endsWith(reply.getJSONObject("equipo_2").getJSONArray("jugadores").getJSONObject(0).getString("jugador_nombre")));
    }

    /** E13: on a paid plan, unticking a player's attendance is saved with the match. */
    @Test
    public void tickAttendance() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        // Column 0 of the first player row is the attendance checkbox, ticked when loaded, so this
        // click unticks it.
        row(activity, 1).getChildAt(0).performClick();
        save(activity);
        // The activity finishes once the save goes through, so polling on isFinishing waits for
        // the request.
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(0, side1(liga).getJSONArray("jugadores").getJSONObject(0).getInt("asistencia"));
    }

    /** E14: a present player's incidence values are edited with +/- and saved with the match. */
    @Test
    public void editIncidences() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        // Tapping a player row opens the incidence editor dialog for that player.
        row(activity, 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listado_estadisticas);
        assertTrue(Screens.idleUntil(() -> list.getChildCount() > 0, 5000));
        View plus = list.getChildAt(0).findViewById(R.id.bt_sumar);
        // After two taps on the first incidence's plus button the field must read "1", the value
        // the table and the saved lineup then show.
        plus.performClick();
        plus.performClick();
        assertEquals("1", ((EditText) list.getChildAt(0).findViewById(R.id.valor_incidencia)).getText().toString());
        // Saving the dialog writes the value into the table cell at once, before the match itself
        // is saved.
        dialog.findViewById(R.id.guardar).performClick();
        assertEquals("1", cell(activity, 1, 2));

        save(activity);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        // incidencias is read by index, so index 0 matches the first incidence column.
        assertEquals("1", side1(liga).getJSONArray("jugadores").getJSONObject(0).getJSONArray("incidencias").getString(0));
    }

    /** E15: a tap on the header opens the incidence legend (abbreviation and name). */
    @Test
    public void incidenceLegend() throws Exception {
        Liga liga = Liga.seed();
        Activity activity = liga.open();
        JSONObject reply = api("torneo/estadisticas/partido", "juego_id", liga.games.get(0)).getJSONObject("estadisticas");
        int count = reply.getJSONArray("incidencias").length();
        // A tap on the header row opens the legend dialog.
        row(activity, 0).performClick();
        ListView legend = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listado_incidencias);
        // One legend row per incidence; each pairs an abbreviation with its full name from
        // incidencias_nombre.
        assertTrue(Screens.idleUntil(() -> legend.getChildCount() == count, 5000));
        View first = legend.getChildAt(0);
        assertEquals(reply.getJSONArray("incidencias").getString(0), ((TextView) first.findViewById(R.id.abreviacion_incidencia)).getText());
        assertEquals(reply.getJSONArray("incidencias_nombre").getString(0), ((TextView) first.findViewById(R.id.nombre_incidencia)).getText());
    }

    /** E16: the FAB adds a player by hand to the selected team; the table shows them. */
    @Test
    public void addPlayerByHand() throws Exception {
        Liga liga = Liga.seed();
        Activity activity = liga.open();
        // The row count before the add is taken so the check does not depend on how many players
        // were seeded.
        int before = rows(activity);
        addPlayerOption(activity, R.id.tipo_manual);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.nombre)).setText("Marta");
        ((EditText) form.findViewById(R.id.apellido_1)).setText("Sanz");
        form.findViewById(R.id.bt_entrar).performClick();
        // Waits for one more row and for the table to be visible again after the reload.
        assertTrue(Screens.idleUntil(() -> rows(activity) == before + 1 && activity.findViewById(R.id.tabla).getVisibility() == View.VISIBLE, 10000));
        assertEquals("2. Marta Sanz", cell(activity, 2, 1));
        // Side 1 on the server now has two players, so the add was stored.
        assertEquals(2, side1(liga).getJSONArray("jugadores").length());
    }

    /** The hand-made player's form, on a paid plan; its avatar button tapped. */
    private static AlertDialog avatarTapped(Activity activity) {
        addPlayerOption(activity, R.id.tipo_manual);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // On a paid plan, when the storage permission is not granted, this tap makes the tab ask
        // for it, as the next test relies on.
        form.findViewById(R.id.bt_avatar).performClick();
        return form;
    }

    /** E16 with an avatar: granting the storage permission the tab asks for opens the avatar options. */
    @Test
    public void grantingStorageOpensAvatarOptions() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        AlertDialog form = avatarTapped(activity);
        // The permission request the tab made is answered as granted, with the permission also
        // granted on the application.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A new dialog has replaced the form as the latest, and it offers two avatar options.
        assertNotSame(form, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    /** E16 with an avatar from the camera (Android 7+; a cancelled shot does not crop): it goes with that player only. */
    @Test
    public void avatarFromTheCameraForOnePlayer() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        // Storage is granted in advance, so the avatar tap goes straight on to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPlayerOption(activity, R.id.tipo_manual);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        Screens.crop(activity, Screens.cameraShot(activity, form.findViewById(R.id.bt_avatar)));
        ((EditText) form.findViewById(R.id.nombre)).setText("Marta");
        form.findViewById(R.id.bt_entrar).performClick();
        // The table grows from 2 rows (header and seeded player) to 3 after the first add, and to
        // 4 after the second.
        assertTrue(Screens.idleUntil(() -> rows(activity) == 3 && activity.findViewById(R.id.tabla).getVisibility() == View.VISIBLE, 10000));

        addPlayerOption(activity, R.id.tipo_manual);
        form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.nombre)).setText("Nuria");
        form.findViewById(R.id.bt_entrar).performClick();
        assertTrue(Screens.idleUntil(() -> rows(activity) == 4 && activity.findViewById(R.id.tabla).getVisibility() == View.VISIBLE, 10000));
        JSONArray players = side1(liga).getJSONArray("jugadores");
        // Index 1, the first added player, has a non-empty avatar; index 2 must have none, so the
        // cropped image was not sent again.
        assertFalse(players.getJSONObject(1).getString("avatar").isEmpty());
        assertEquals("", players.getJSONObject(2).getString("avatar"));
    }

    /** E17: the FAB opens the contacts screen for the selected team; on return the table reloads. */
    @Test
    public void addPlayersFromContacts() throws Exception {
        Liga liga = Liga.seed();
        Activity activity = liga.open();
        addPlayerOption(activity, R.id.tipo_automatico);
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertEquals(JugadoresContactosActivity.class.getName(), contacts.getComponent().getClassName());
        // equipo_id arrives as a string and is parsed so it can be compared with the int extra.
        int team = Integer.parseInt(side1(liga).getString("equipo_id"));
        assertEquals(team, contacts.getIntExtra("equipo_torneo_id", 0));
        assertEquals(2, contacts.getIntExtra("tipo_competicion", 0));
        assertFalse(contacts.getStringArrayListExtra("correos").isEmpty());

        TestAppBellarel.server.addPlayer(team, "Nuria", "Vidal"); // what the contacts screen adds
        // Result code 1 from the contacts screen reloads the table, adding one row for the new
        // player.
        shadowOf(activity).receiveResult(contacts, 1, new Intent());
        assertTrue(Screens.idleUntil(() -> rows(activity) == 3 && activity.findViewById(R.id.tabla).getVisibility() == View.VISIBLE, 10000));
        assertEquals("2. Nuria Vidal", cell(activity, 2, 1));
    }
}
