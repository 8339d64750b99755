/*
 * Robolectric tests for the screen showing one knockout tie: its two sides, aggregate score and
 * list of matches. `saveResult` writes a game's result to the test server through the app's own
 * ApiRequest, so state changes come from the same endpoint the app uses. `openTie` launches the
 * screen with the extras a round's list passes and waits until the score and match list are shown.
 * The tests check how sides and scores are shown, that return legs swap the sides, and where taps
 * lead. They also check that side changes are refused once results exist, and that a decided tie
 * moves its winner into the next round.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import api.ApiRequest;
import api.client.ResponseParser;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnfrentamientoTest {

    /** Saves a game's result as Partido's save does (juegos/guardar_partido). */
    static void saveResult(int game, String result1, String result2) throws Exception {
        // Posts to the "juegos/guardar_partido" endpoint that the match screen's save uses.
        ApiRequest request = new ApiRequest("juegos/guardar_partido");
        // Results are sent as strings in a "partido" object keyed by the game id.
        request.addObject("partido", new JSONObject().put("id", game).put("resultado_1", result1).put("resultado_2", result2));
        // A null parsed response means the save was rejected, which fails the test.
        assertNotNull(ResponseParser.parseValidResponse(request.send(5)));
    }

    /** EliminatoriaEnfrentamientoDetalle as a round's tie list opens it, once the tie is shown. */
    static EliminatoriaEnfrentamientoDetalleActivity openTie(int group, int tie, int type) throws InterruptedException {
        // "jornada_nombre" is fixed to "Semifinales" whatever the tie's round; no test here checks
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EliminatoriaEnfrentamientoDetalleActivity.class)
                .putExtra("enfrentamiento_id", tie).putExtra("grupo_id", group).putExtra("tipo_competicion", type)
                .putExtra("jornada_nombre", "Semifinales");
        EliminatoriaEnfrentamientoDetalleActivity activity = Robolectric.buildActivity(EliminatoriaEnfrentamientoDetalleActivity.class, intent).setup().get();
        // Both "2 : 0" and the unplayed "- : -" contain ":", so the wait also works for ties
        // without a result.
        assertTrue(Screens.idleUntil(() -> text(activity, R.id.resultado).contains(":")
                && ((ListView) activity.findViewById(R.id.lista_partidos)).getAdapter() != null, 10000));
        return activity;
    }

    /**
     * Package-visible so other tests can read a TextView by id straight from an activity.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** F10: the tie's sides, players count and score. */
    @Test
    public void showTie() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta");
        // Gamma, added third, gets one player and fills the first side of the second semifinal,
        // hence "Jugadores (1)" below.
        TestAppBellarel.server.addPlayer(TestAppBellarel.server.addTeam(group, "Gamma"), "Luis", "Gil");
        // Four slots with three teams leave the second tie without a second side.
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 1, false);
        saveResult(TestAppBellarel.server.tieGames(ties.get(0)).get(0), "2", "0");
        EliminatoriaEnfrentamientoDetalleActivity activity = openTie(group, ties.get(0), 2);
        assertEquals(Arrays.asList("Alfa", "2 : 0", "Beta"),
                Arrays.asList(text(activity, R.id.nombre_equipo1), text(activity, R.id.resultado), text(activity, R.id.nombre_equipo2)));

        // The second tie has no result and one empty side, so it shows "- : -" and the add-team
        // text.
        activity = openTie(group, ties.get(1), 2);
        assertEquals(Arrays.asList("Gamma", "- : -", activity.getString(R.string.add_equipo)),
                Arrays.asList(text(activity, R.id.nombre_equipo1), text(activity, R.id.resultado), text(activity, R.id.nombre_equipo2)));
        assertEquals("Jugadores (1)", text(activity, R.id.text_bt_jugadores_equipo1));
    }

    /** F11: the tie's matches, one per leg, sides swapped on the return leg. */
    @Test
    public void listTieMatches() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta");
        // Two teams and 2 matches per tie give a single tie with two legs.
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 2, 2, false);
        EliminatoriaEnfrentamientoDetalleActivity activity = openTie(group, ties.get(0), 2);
        assertEquals("Partidos (2)", text(activity, R.id.titulo_lista));
        ListView list = activity.findViewById(R.id.lista_partidos);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        // The second leg swaps home and away: Alfa-Beta, then Beta-Alfa.
        assertEquals(Arrays.asList("Alfa", "Beta", "Beta", "Alfa"), Arrays.asList(text(first, R.id.nombre_equipo1),
                text(first, R.id.nombre_equipo2), text(second, R.id.nombre_equipo1), text(second, R.id.nombre_equipo2)));
    }

    /** F12: a match opens Partido; its save (result 205) reloads the tie and tells the caller (result 3). */
    @Test
    public void openMatchThenReloadAfterSave() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta");
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 2, 1, false);
        EliminatoriaEnfrentamientoDetalleActivity activity = openTie(group, ties.get(0), 2);
        ListView list = activity.findViewById(R.id.lista_partidos);
        list.performItemClick(null, 0, 0);
        Intent partido = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartidoActivity.class.getName(), partido.getComponent().getClassName());
        int game = TestAppBellarel.server.tieGames(ties.get(0)).get(0);
        assertEquals(game, partido.getIntExtra("partido_id", 0));
        // The group type reaches the match screen as "tipo_grupo"; here it is 2.
        assertEquals(2, partido.getIntExtra("tipo_grupo", 0));

        // The result is saved before the 205 is delivered, so the reload shows "3 : 1".
        saveResult(game, "3", "1");
        shadowOf(activity).receiveResult(partido, 205, null);
        assertTrue(Screens.idleUntil(() -> text(activity, R.id.resultado).equals("3 : 1"), 10000));
        // After reloading, the screen sets result 3 for its own caller.
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    /** F13: a side opens ElegirEquipoEnfrentamiento for that slot; once results exist it is refused. */
    @Test
    public void changeSideUntilResults() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta");
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 2, 1, false);
        EliminatoriaEnfrentamientoDetalleActivity activity = openTie(group, ties.get(0), 2);
        activity.findViewById(R.id.imagen_equipo2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ElegirEquipoEnfrentamientoActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals((int) ties.get(0), chooser.getIntExtra("enfrentamiento_id", 0));
        assertEquals(2, chooser.getIntExtra("equipo_seleccionado", 0));

        // Once a game has a result, a newly opened screen must refuse a side change.
        saveResult(TestAppBellarel.server.tieGames(ties.get(0)).get(0), "1", "0");
        EliminatoriaEnfrentamientoDetalleActivity played = openTie(group, ties.get(0), 2);
        played.findViewById(R.id.imagen_equipo1).performClick();
        // Nothing is started; a toast explains the refusal instead.
        assertNull(shadowOf(played).getNextStartedActivity());
        assertEquals(played.getString(R.string.error_partidos_con_resultados), ShadowToast.getTextOfLatestToast());
    }

    /** F14: a side's players open Equipo for teams, ConfiguracionJugador for participants. */
    @Test
    public void sidePlayers() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta");
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 2, 1, false);
        EliminatoriaEnfrentamientoDetalleActivity activity = openTie(group, ties.get(0), 2);
        activity.findViewById(R.id.bt_jugadores_equipo2).performClick();
        Intent equipo = shadowOf(activity).getNextStartedActivity();
        assertEquals(EquipoActivity.class.getName(), equipo.getComponent().getClassName());
        assertEquals("Beta", equipo.getStringExtra("equipo_nombre"));
        assertTrue(equipo.getIntExtra("equipo_id", 0) != 0);

        // A tennis group opened with type 1 treats sides as single participants, so the button
        // reads configuracion and opens the player's settings.
        group = EliminatoriaDetalleTest.knockout("Tenis", "Rafa", "Carlos");
        ties = TestAppBellarel.server.generateBracket(group, 2, 1, false);
        activity = openTie(group, ties.get(0), 1);
        assertEquals(activity.getString(R.string.configuracion), text(activity, R.id.text_bt_jugadores_equipo1));
        activity.findViewById(R.id.bt_jugadores_equipo1).performClick();
        Intent jugador = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfiguracionJugadorActivity.class.getName(), jugador.getComponent().getClassName());
        assertTrue(jugador.getIntExtra("jugador_id", 0) != 0);
    }

    /** Deciding a tie puts its winner in the next round: a two-leg semifinal is decided on aggregate after its second leg. */
    @Test
    public void decidedTieWinnerMovesOn() throws Exception {
        int group = EliminatoriaDetalleTest.knockout("Fútbol", "Alfa", "Beta", "Gamma", "Delta");
        // Two legs per tie; tie 0 is the first semifinal and tie 2 the final.
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 2, false);
        List<Integer> legs = TestAppBellarel.server.tieGames(ties.get(0));
        saveResult(legs.get(0), "1", "0"); // Alfa 1 - 0 Beta
        EliminatoriaEnfrentamientoDetalleActivity fin = openTie(group, ties.get(2), 2);
        // After only the first leg the tie is undecided, so the final's first side is still empty.
        assertEquals(fin.getString(R.string.add_equipo), text(fin, R.id.nombre_equipo1));
        saveResult(legs.get(1), "3", "0"); // Beta 3 - 0 Alfa
        // On aggregate Alfa has 1 + 0 = 1 and Beta has 0 + 3 = 3, so Beta fills the final's first
        // side.
        assertEquals("Beta", text(openTie(group, ties.get(2), 2), R.id.nombre_equipo1));
    }
}
