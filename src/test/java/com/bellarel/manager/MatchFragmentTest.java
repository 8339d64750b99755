/*
 * Robolectric tests of the match tab of the match screen, run against the API server the tests
 * control. Each test seeds a league with `Liga.seed`. It sets server state through `api` (venues
 * through `venue`, stored games through `storeGame`) and then opens the screen. It drives the
 * tab's buttons and dialogs, then checks the views and what `liga.game()` reads back from the
 * server. Most editing tests call `liga.pay()` before `open()`, because on the free plan the date,
 * time and place buttons start `PopupPremiumActivity` instead of opening their dialogs.
 */
package com.bellarel.manager;

import static com.bellarel.manager.PartidoTest.api;
import static com.bellarel.manager.PartidoTest.find;
import static com.bellarel.manager.PartidoTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import com.bellarel.manager.PartidoTest.Liga;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import util.StringUtils;

/** Area E: the match tab (jobs E4-E11) and deleting a stored set. */
@RunWith(RobolectricTestRunner.class)
public class MatchFragmentTest {

    /**
     * Reads a view's text by id; the view must be a TextView, or the cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Creates a venue for the league's first game with fixed coordinates and returns the id the
     * server gives it, so a test can store it as `lugar_id` or compare it with the saved game.
     */
    private static int venue(Liga liga, String name) throws Exception {
        return api("juegos/nuevo_lugar_organizador", "juego_id", liga.games.get(0), "nombre", name,
                "latitud", "40.4", "longitud", "-3.7").getJSONObject("lugar").getInt("id");
    }

    /**
     * Writes the given fields onto the first game. The `id` is put into the caller's object itself
     * before it is sent, so the object carries that id afterwards.
     */
    private static void storeGame(Liga liga, JSONObject partido) throws Exception {
        api("juegos/guardar_partido", "partido", partido.put("id", liga.games.get(0)));
    }

    /**
     * Saving finishes the screen once the server has taken the match, so waiting up to 10 s for
     * `isFinishing` is how the test knows `liga.game()` will see the new values.
     */
    private static void saveAndWait(Activity activity) throws InterruptedException {
        save(activity);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
    }

    /** E4: the match shows its date, time, place, set scores, points, both sides and the result. */
    @Test
    public void showsStoredMatch() throws Exception {
        // Competition editing with `editar_puntos` 1 is done before the screen opens, so the
        // points rows hold the stored values checked below.
        Liga liga = Liga.seed();
        api("torneos/editar_torneo", "torneo_id", liga.competitionId, "torneo_nombre", "Liga de primavera", "editar_puntos", 1);
        int lugar = venue(liga, "Campo Municipal");
        // The stored date has no leading zeros and the time has a leading space and seconds. The
        // asserts below show the screen turns them into "8 <month> 2025" and "18:30".
        storeGame(liga, new JSONObject().put("fecha", "2025-3-8").put("hora", " 18:30:00").put("lugar_id", lugar)
                .put("resultado_1", "2").put("resultado_2", "1").put("puntos_ganar", "2")
                .put("parciales", new JSONArray().put(new JSONObject().put("puntuacion_1", "1").put("puntuacion_2", "0"))
                        .put(new JSONObject().put("puntuacion_1", "1").put("puntuacion_2", "1"))));
        // Read after storing so the captain names compared below come from the server, not from
        // the test.
        JSONObject game = liga.game();
        Activity activity = liga.open();
        // The month index given to `getMonthName` is zero-based: 2 here matches the stored month
        // 3.
        assertEquals("8 " + StringUtils.getMonthName(activity, 2) + " 2025", text(activity, R.id.fecha));
        assertEquals("18:30", text(activity, R.id.hora));
        assertEquals("Campo Municipal", text(activity, R.id.lugar));
        // Each set is written as "a-b" followed by a space, so two sets give "1-0 1-1 " with a
        // trailing space.
        assertEquals("1-0 1-1 ", text(activity, R.id.parciales));
        assertEquals("2 : 1", text(activity, R.id.resultado_provisional));
        assertEquals("2", text(activity, R.id.puntuacion_ganar));
        assertEquals("1", text(activity, R.id.puntuacion_empatar));
        assertEquals(game.getString("capitan_nombre_1"), text(activity, R.id.nombre_capitan1));
        assertEquals(game.getString("capitan_nombre_2"), text(activity, R.id.nombre_capitan2));
        // The referee block stays hidden for this match.
        assertFalse(activity.findViewById(R.id.bloque_arbitro).isShown());
    }

    /** E5-E7 on the free plan: date, time and place stop at the restricted (pro) notice. */
    @Test
    public void freePlanShowsProNotice() throws Exception {
        Activity activity = Liga.seed().open();
        // Each tap starts one activity, and `getNextStartedActivity` takes it off the queue, so
        // each loop pass checks its own tap's intent.
        for (int id : new int[]{R.id.bt_fecha, R.id.bt_hora, R.id.contenedor_donde}) {
            activity.findViewById(id).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PopupPremiumActivity.class.getName(), next.getComponent().getClassName());
        }
        // No dialog opened for any of the three taps.
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
    }

    /** E5: on a paid plan the date picked is shown and saved with the match. */
    @Test
    public void setDate() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        activity.findViewById(R.id.bt_fecha).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // `DatePicker` months are zero-based, so 4 is May, shown by name and saved as
        // "2025-05-17".
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2025, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String shown = "17 " + StringUtils.getMonthName(activity, 4) + " 2025";
        // The shown date is checked by polling rather than straight away, giving the screen up to
        // 5 s to show it.
        assertTrue(Screens.idleUntil(() -> text(activity, R.id.fecha).equals(shown), 5000));
        saveAndWait(activity);
        assertEquals("2025-05-17", liga.game().getString("fecha_partido"));
    }

    /** E6: on a paid plan the time picked is shown and saved with the match. */
    @Test
    public void setTime() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        activity.findViewById(R.id.bt_hora).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(9);
        picker.setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen shows the hour without padding ("9:05") while the saved value is zero-padded
        // ("09:05").
        assertTrue(Screens.idleUntil(() -> text(activity, R.id.hora).equals("9:05"), 5000));
        saveAndWait(activity);
        assertEquals("09:05", liga.game().getString("hora"));
    }

    /** E7: the place is chosen from the organizer's venues and saved with the match. */
    @Test
    public void choosePlace() throws Exception {
        Liga liga = Liga.seed();
        // Two venues are created; the second one's id is kept to check the saved `lugar_id`.
        venue(liga, "Campo Municipal");
        int second = venue(liga, "Pabellón Sur");
        liga.pay();
        Activity activity = liga.open();
        activity.findViewById(R.id.contenedor_donde).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = (Spinner) dialog.findViewById(R.id.lugar);
        // The spinner's adapter is filled after the dialog opens, so the test waits until both
        // venues are listed before picking one.
        assertTrue(Screens.idleUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2, 10000));
        // Position 1 is expected to be the second venue created, as the name asserted below shows.
        spinner.setSelection(1);
        dialog.findViewById(R.id.si).performClick();
        assertEquals("Pabellón Sur", text(activity, R.id.lugar));
        saveAndWait(activity);
        assertEquals(second, liga.game().getInt("lugar_id"));
    }

    /** E8: "map" opens BuscarLocalizacion for this match; the venue it returns becomes the place. */
    @Test
    public void placeFromMap() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        activity.findViewById(R.id.contenedor_donde).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ir_mapa).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuscarLocalizacion.class.getName(), map.getComponent().getClassName());
        // The map screen must receive this match's id as `juego_id`.
        assertEquals((int) liga.games.get(0), map.getIntExtra("juego_id", 0));

        // The venue is created on the server only now, so the id handed back in the result is one
        // that exists there.
        int lugar = venue(liga, "Polideportivo Norte");
        // The map screen is simulated by a result carrying the address and the venue id. The place
        // text is set from `direccion`, and the saved game's `lugar` name is checked.
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("direccion", "Polideportivo Norte").putExtra("id_lugar", lugar));
        assertEquals("Polideportivo Norte", text(activity, R.id.lugar));
        saveAndWait(activity);
        assertEquals("Polideportivo Norte", liga.game().getString("lugar"));
    }

    /** E9: the result and set scores are entered (sets added and one dropped) and saved. */
    @Test
    public void resultAndSets() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        Activity activity = liga.open();
        activity.findViewById(R.id.boton_resultado).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.puntuacion1)).setText("2");
        ((EditText) dialog.findViewById(R.id.puntuacion2)).setText("0");
        ListView sets = (ListView) dialog.findViewById(R.id.listado_resultados);
        // Two taps add two empty set rows; the list is polled until both rows exist.
        dialog.findViewById(R.id.nuevo_set).performClick();
        dialog.findViewById(R.id.nuevo_set).performClick();
        assertTrue(Screens.idleUntil(() -> sets.getChildCount() == 2, 5000));
        ((EditText) sets.getChildAt(0).findViewById(R.id.puntuacion_set_1)).setText("6");
        ((EditText) sets.getChildAt(0).findViewById(R.id.puntuacion_set_2)).setText("3");
        // Deleting the second, unsaved row leaves one set, so "6-3 " is all the set line shows and
        // one set is saved.
        sets.getChildAt(1).findViewById(R.id.img_borrar).performClick();
        assertTrue(Screens.idleUntil(() -> sets.getChildCount() == 1, 5000));
        dialog.findViewById(R.id.enviar).performClick();
        // `enviar` copies the dialog's result and sets onto the match tab before anything is
        // saved.
        assertEquals("2 : 0", text(activity, R.id.resultado_provisional));
        assertEquals("6-3 ", text(activity, R.id.parciales));

        saveAndWait(activity);
        JSONObject game = liga.game();
        assertEquals("2", game.getString("resultado_1"));
        assertEquals(1, game.getJSONArray("parciales").length());
        assertEquals("6", game.getJSONArray("parciales").getJSONObject(0).getString("puntuacion_1"));
    }

    /** E9: deleting a stored set removes it on the server and from the list. */
    @Test
    public void deletingStoredSetRemovesIt() throws Exception {
        Liga liga = Liga.seed();
        // One stored set exists before the screen opens, so deleting it must also reach the
        // server, checked through `parciales` afterwards.
        storeGame(liga, new JSONObject().put("resultado_1", "1").put("resultado_2", "0")
                .put("parciales", new JSONArray().put(new JSONObject().put("puntuacion_1", "6").put("puntuacion_2", "4"))));
        Activity activity = liga.open();
        activity.findViewById(R.id.boton_resultado).performClick();
        ListView sets = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listado_resultados);
        assertTrue(Screens.idleUntil(() -> sets.getChildCount() == 1, 5000));
        sets.getChildAt(0).findViewById(R.id.img_borrar).performClick();
        assertTrue(Screens.idleUntil(() -> sets.getChildCount() == 0, 10000));
        assertEquals(0, liga.game().getJSONArray("parciales").length());
    }

    /** E9: two stored sets deleted before the server answers leave the third one in the list. */
    @Test
    public void deletingTwoStoredSetsKeepsTheOther() throws Exception {
        Liga liga = Liga.seed();
        JSONArray parciales = new JSONArray();
        // Three stored sets with first scores 6, 3 and 5 and second scores all 4.
        for (String s : new String[] {"6", "3", "5"}) parciales.put(new JSONObject().put("puntuacion_1", s).put("puntuacion_2", "4"));
        storeGame(liga, new JSONObject().put("resultado_1", "1").put("resultado_2", "0").put("parciales", parciales));
        Activity activity = liga.open();
        activity.findViewById(R.id.boton_resultado).performClick();
        ListView sets = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listado_resultados);
        assertTrue(Screens.idleUntil(() -> sets.getChildCount() == 3, 5000));
        // Rows 0 and 1 are tapped one after the other, before the list changes. So they remove the
        // sets starting 6 and 3, and only the set starting 5 must remain.
        sets.getChildAt(0).findViewById(R.id.img_borrar).performClick();
        sets.getChildAt(1).findViewById(R.id.img_borrar).performClick();
        assertTrue(Screens.idleUntil(() -> sets.getChildCount() == 1, 10000));
        assertEquals("5", ((EditText) sets.getChildAt(0).findViewById(R.id.puntuacion_set_1)).getText().toString());
    }

    /** E10: where the competition allows it, the match's points for a win are edited and saved. */
    @Test
    public void editPoints() throws Exception {
        Liga liga = Liga.seed();
        // Points editing is allowed per match only after the competition is edited with
        // `editar_puntos` 1; the button is used right after.
        api("torneos/editar_torneo", "torneo_id", liga.competitionId, "torneo_nombre", "Liga de primavera", "editar_puntos", 1);
        liga.pay();
        Activity activity = liga.open();
        activity.findViewById(R.id.bt_editar_puntuacion).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // One step up on win points and one down on loss points. The expected "4" and "0" follow
        // from the values the seeded competition gives.
        dialog.findViewById(R.id.bt_sumar_ganar).performClick();
        dialog.findViewById(R.id.bt_restar_perder).performClick();
        dialog.findViewById(R.id.guardar).performClick();
        assertEquals("4", text(activity, R.id.puntuacion_ganar));
        saveAndWait(activity);
        assertEquals("4", liga.game().getString("puntos_ganar"));
        assertEquals("0", liga.game().getString("puntos_perder"));
    }

    /** E11: the visitor side tapped while the match has not loaded, then the chooser cancelled, changes nothing. */
    @Test
    public void sideChooserCancelledBeforeLoad() throws Exception {
        Liga liga = Liga.seed();
        // With the server stopped the match never loads, so `open()`, which waits for the tabs to
        // load, can't be used and the screen is built directly with the same extras.
        TestAppBellarel.server.stop(); // the match never loads
        Intent intent = new Intent(AppBellarel.getInstance(), PartidoActivity.class).putExtra("partido_id", liga.games.get(0))
                .putExtra("tipo_competicion", 2).putExtra("grupo_id", liga.groupId).putExtra("tipo_grupo", 1);
        Activity activity = Robolectric.buildActivity(PartidoActivity.class, intent).setup().get();
        activity.findViewById(R.id.visitante_imagen).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ElegirEquipoActivity.class.getName(), choose.getComponent().getClassName());
        // A cancelled chooser with no data intent must leave the screen open.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
    }

    /** E11: a tap on a side opens ElegirEquipo; the team chosen fills the side and the lineups tab reloads for it. */
    @Test
    public void chooseSideTeam() throws Exception {
        Liga liga = Liga.seed();
        // An extra team is added to the group so the chooser has a team other than the two seeded
        // ones to return.
        int osos = TestAppBellarel.server.addTeam(liga.groupId, "Osos");
        Activity activity = liga.open();
        activity.findViewById(R.id.yo_imagen).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ElegirEquipoActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(liga.groupId, choose.getIntExtra("grupo_id", 0));

        // The chooser's answer carries the team id and name with result code 1. The home side's
        // name changes at once, and the lineups tab is polled until it shows the team and its
        // table.
        shadowOf(activity).receiveResult(choose, 1, new Intent().putExtra("equipo_id", osos).putExtra("nombre_equipo", "Osos"));
        assertEquals("Osos", text(activity, R.id.nombre_capitan1));
        assertTrue(Screens.idleUntil(() -> text(activity, R.id.bt_estadisticas_equipo1).equals("Osos")
                && activity.findViewById(R.id.tabla).getVisibility() == View.VISIBLE, 10000));
    }
}
