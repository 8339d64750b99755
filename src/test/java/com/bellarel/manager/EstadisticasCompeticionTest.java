/*
 * Robolectric tests of the competition statistics flow. The statistics tab inside
 * CompeticionActivity lists the whole competition and each group, and
 * EstadisticasCompeticionActivity ranks players by a chosen statistic. seed builds the competition
 * on the shared ApiServer and reads the first two statistic type ids back from the
 * torneo/estadisticas reply. saveIncidences then posts a match with goal and assist values under
 * those ids, so the rankings have data. Tests open screens with intents shaped like the app's own,
 * poll with Screens.idleUntil until rows are laid out, and read row texts through the texts
 * helper.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import api.ApiRequest;
import api.client.ResponseParser;
import api.model.NamedItem;
import app.standings.EstadisticasCompeticionFragment;
import com.bellarel.manager.backend.ApiServer;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Statistics: the competition's groups, the pro notice, the player ranking per statistic (jobs G1–G6). */
@RunWith(RobolectricTestRunner.class)
public class EstadisticasCompeticionTest {

    /**
     * The server held by TestAppBellarel, which the app's requests reach during these tests.
     */
    private final ApiServer server = TestAppBellarel.server;
    /**
     * Ids set by seed, which every test calls first.
     */
    private int organizerId, competitionId, ligaA, rojos, azules;
    /**
     * Statistic type ids read in seed. saveIncidences uses them as the tipo_id of each incidence.
     */
    private int goles, asistencias;

    /** A football competition of a signed-in organizer, groups "Liga A" (Rojos, Azules) and "Liga B". */
    private void seed() throws Exception {
        organizerId = server.addOrganizer(Screens.signIn("ana@example.com"), "Club Ana");
        competitionId = server.addCompetition(organizerId, "Liga de invierno", "Fútbol");
        ligaA = server.addGroup(competitionId, "Liga A", 1);
        server.addGroup(competitionId, "Liga B", 1);
        rojos = server.addTeam(ligaA, "Rojos");
        azules = server.addTeam(ligaA, "Azules");
        // stats() returns a raw ArrayList whose element 1 holds the statistic types, so this cast
        // is unchecked. The first two types are treated as goals and assists, which the
        // "Mostrando: Goles" and "Mostrando: Asistencias" labels confirm.
        List<NamedItem> types = (List<NamedItem>) stats().get(1);
        goles = types.get(0).getId();
        asistencias = types.get(1).getId();
    }

    /** G1 and G2 on the free plan: the whole competition and each group; a tap gives the pro notice. */
    @Test
    public void groupsListedAndFreePlanShowsProNotice() throws Exception {
        seed();
        CompeticionActivity competicion = competicion();
        ListView list = statsList(competicion);
        // Row 0 is the whole competition, then the groups in the order they were seeded.
        assertEquals(List.of("Toda la competición", "Liga A", "Liga B"), texts(list, R.id.nombre_grupo));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pro_estadisticas).getVisibility());

        // On the free plan, tapping row 2 (a group) starts PopupPremiumActivity instead of the
        // ranking.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(PopupPremiumActivity.class.getName(), shadowOf(competicion).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * G2 paid, G3 and G6: once Main has read the paid plan, the group opens its ranking by the first
     * statistic (goals, highest first), and a player opens that player.
     */
    @Test
    public void paidPlanOpensGroupRankingAndPlayer() throws Exception {
        seed();
        int ana = server.addPlayer(rojos, "Ana", "Gil"), eva = server.addPlayer(rojos, "Eva", "Sanz"), leo = server.addPlayer(azules, "Leo", "Ruiz");
        int game = server.generateCalendar(ligaA, 1).get(0);
        // Goals 1, 3 and 2 and assists 2, 0 and 0 for the three players. By goals the order
        // becomes second, third, first, which differs from the order they were added.
        saveIncidences(game, new int[]{ana, eva, leo}, new int[]{1, 3, 2}, new int[]{2, 0, 0});
        server.markPaid(organizerId);
        // MainActivity is built after markPaid so that it loads the account and records the paid
        // plan. isFl() is false afterwards, and that is what lets the statistics rows open
        // rankings.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        assertTrue(Screens.idleUntil(() -> drawer.getExpandableListAdapter() != null, 10000));
        assertFalse(AppBellarel.getInstance().isFl());

        CompeticionActivity competicion = competicion();
        ListView list = statsList(competicion);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Bundle whole = shadowOf(competicion).getNextStartedActivity().getExtras();
        // The whole-competition row opens the ranking without a grupo_id extra and with
        // tipo_competicion 2.
        assertFalse(whole.containsKey("grupo_id"));
        assertEquals(2, whole.getInt("tipo_competicion"));
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent group = shadowOf(competicion).getNextStartedActivity();
        assertEquals(ligaA, group.getExtras().getInt("grupo_id"));

        // The group's intent is reused to build the ranking, so the ranking gets exactly the
        // extras the list sent.
        EstadisticasCompeticionActivity ranking = Robolectric.buildActivity(EstadisticasCompeticionActivity.class, group).setup().get();
        ListView players = ranking.findViewById(R.id.lista_estadisticas);
        assertTrue(Screens.idleUntil(() -> texts(players, R.id.nombre).size() == 3, 10000));
        assertEquals("Mostrando: Goles", ((TextView) ranking.findViewById(R.id.text_filtro)).getText().toString());
        assertEquals(List.of("Eva Sanz", "Leo Ruiz", "Ana Gil"), texts(players, R.id.nombre));
        assertEquals(List.of("3", "2", "1"), texts(players, R.id.valor));

        // Row 1 holds the second-ranked player (2 goals), so the opened player is leo, not the
        // second one added.
        players.performItemClick(players.getChildAt(1), 1, 1);
        Intent player = shadowOf(ranking).getNextStartedActivity();
        assertEquals(ConfiguracionJugadorActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(leo, player.getExtras().getInt("jugador_id"));
        assertEquals(ligaA, player.getExtras().getInt("grupo_id"));
    }

    /** G4: choosing another statistic from the filter menu ranks the players by it. */
    @Test
    public void switchStatistic() throws Exception {
        seed();
        int ana = server.addPlayer(rojos, "Ana", "Gil"), eva = server.addPlayer(rojos, "Eva", "Sanz");
        // Goals 1 and 3, assists 2 and 0. By goals both players rank (3, then 1); by assists only
        // the one with 2 is listed, as the later check expects.
        saveIncidences(server.generateCalendar(ligaA, 1).get(0), new int[]{ana, eva}, new int[]{1, 3}, new int[]{2, 0});
        EstadisticasCompeticionActivity ranking = ranking();
        ListView players = ranking.findViewById(R.id.lista_estadisticas);
        assertTrue(Screens.idleUntil(() -> texts(players, R.id.nombre).equals(List.of("Eva Sanz", "Ana Gil")), 10000));

        ranking.findViewById(R.id.bt_popup_menu).performClick();
        // bt_popup_menu opens a PopupWindow whose content view is a ListView of statistic types.
        ListView menu = (ListView) shadowOf(ranking.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(Screens.idleUntil(() -> menu.getChildCount() == 4, 10000)); // the football statistics
        // Index 1 is the second statistic type, which the label check confirms is assists.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertTrue(Screens.idleUntil(() -> texts(players, R.id.nombre).equals(List.of("Ana Gil")), 10000));
        assertEquals(List.of("2"), texts(players, R.id.valor));
        assertEquals("Mostrando: Asistencias", ((TextView) ranking.findViewById(R.id.text_filtro)).getText().toString());
    }

    /** G5: 31 ranked players give a page of 30 and, on scrolling to the end, a second page of one. */
    @Test
    public void thirtyOnePlayersGiveTwoPages() throws Exception {
        seed();
        // none is all zeros, so no player has assists. Goals run from 1 to 31, so the last player
        // added ranks first.
        int[] ids = new int[31], goals = new int[31], none = new int[31];
        for (int i = 0; i < 31; i++) {
            // Surnames are zero-padded, so i = 0 gives "01" and the names run from "Jugador 01" to
            // "Jugador 31".
            ids[i] = server.addPlayer(rojos, "Jugador", String.format("%02d", i + 1));
            goals[i] = i + 1;
        }
        saveIncidences(server.generateCalendar(ligaA, 1).get(0), ids, goals, none);
        EstadisticasCompeticionActivity ranking = ranking();
        ListView players = ranking.findViewById(R.id.lista_estadisticas);
        assertTrue(Screens.idleUntil(() -> players.getCount() == 31, 10000)); // 30 rows and the loading footer
        assertEquals(List.of("Jugador 31", "Jugador 30"), texts(players, R.id.nombre).subList(0, 2));

        // Selecting position 30, the loading footer, scrolls to the end and asks for the next
        // page.
        players.setSelection(30);
        // 32 is the 31 players plus the footer, which is still present.
        assertTrue(Screens.idleUntil(() -> players.getCount() == 32, 10000));
        assertTrue(Screens.idleUntil(() -> texts(players, R.id.nombre).contains("Jugador 01"), 10000));
        // The last child is the footer, so the second-to-last is the last player row; its value 1
        // is the lowest goal count.
        assertEquals("1", ((TextView) players.getChildAt(players.getChildCount() - 2).findViewById(R.id.valor)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** The competition screen as the lists open it, with its statistics page loaded. */
    private CompeticionActivity competicion() {
        Intent intent = new Intent(AppBellarel.getInstance(), CompeticionActivity.class)
                .putExtra("torneo_id", competitionId).putExtra("torneo_nombre", "Liga de invierno").putExtra("organizador_id", organizerId);
        return Robolectric.buildActivity(CompeticionActivity.class, intent).setup().get();
    }

    private static ListView statsList(CompeticionActivity competicion) throws InterruptedException {
        ListView[] list = new ListView[1];
        // The fragment list is scanned on every poll because the statistics fragment and its view
        // may not exist yet.
        assertTrue(Screens.idleUntil(() -> {
            for (Fragment f : competicion.getSupportFragmentManager().getFragments())
                if (f instanceof EstadisticasCompeticionFragment && f.getView() != null) list[0] = f.getView().findViewById(R.id.list);
            // Waits for four laid-out children; texts skips any child without nombre_grupo, which
            // is why it reads three names from them.
            return list[0] != null && list[0].getChildCount() == 4;
        }, 10000));
        return list[0];
    }

    /** The whole competition's ranking screen, as the statistics page opens it. */
    private EstadisticasCompeticionActivity ranking() {
        // No grupo_id is set, so the ranking covers the whole competition.
        Intent intent = new Intent(AppBellarel.getInstance(), EstadisticasCompeticionActivity.class)
                .putExtra("torneo_id", competitionId).putExtra("tipo_competicion", 2).putExtra("nombre_grupo", "Toda la competición");
        return Robolectric.buildActivity(EstadisticasCompeticionActivity.class, intent).setup().get();
    }

    /** The competition's statistics as the stand-in answers them: {players, statistic types}. */
    private ArrayList stats() throws Exception {
        ApiRequest request = new ApiRequest("torneo/estadisticas");
        request.putInt("torneo_id", competitionId);
        // send(5) runs the request synchronously, and parseTournamentStats turns the reply into
        // the players and types list.
        return ResponseParser.parseTournamentStats(request.send(5), competitionId);
    }

    /** Saves the players' goals and assists in the game through the stand-in's match saving (each side takes its own). */
    private void saveIncidences(int gameId, int[] players, int[] goals, int[] assists) throws Exception {
        JSONArray lineup = new JSONArray();
        // Each player is marked present (asistencia 1) with two incidences whose values are sent
        // as strings, for example "3".
        for (int i = 0; i < players.length; i++)
            lineup.put(new JSONObject().put("id", players[i]).put("asistencia", 1).put("incidencias", new JSONArray()
                    .put(new JSONObject().put("tipo_id", goles).put("valor", "" + goals[i]))
                    .put(new JSONObject().put("tipo_id", asistencias).put("valor", "" + assists[i]))));
        ApiRequest request = new ApiRequest("juegos/guardar_partido");
        request.addObject("partido", new JSONObject().put("id", gameId));
        request.putArray("equipo_1", lineup);
        request.putArray("equipo_2", lineup);
        // The parsed reply must report success, so a rejected save fails here rather than in a
        // later ranking check.
        assertTrue(ResponseParser.parseResponse(request.send(5)).isSuccess());
    }

    /** The texts of the list's laid-out rows that hold the given text view. */
    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so off-screen rows are not included, and rows
            // without the view, such as the footer, are skipped.
            View view = list.getChildAt(i).findViewById(textId);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }
}
