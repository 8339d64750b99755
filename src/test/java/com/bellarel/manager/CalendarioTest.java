/*
 * Robolectric tests drive the calendar tab of GrupoDetalleActivity against TestAppBellarel.server,
 * which seed fills before each test with a signed-in organizer, a competition and one group. The
 * helpers open the group, wait until the rounds list has stopped loading, and tap a round to build
 * JornadaDetalleActivity from the recorded intent. They read each match row as "side 1 | middle |
 * side 2". generate drives GenerarCalendarioLigaActivity and hands its result back to the group,
 * so tests call it after openGroup and then poll roundCount until the reloaded list has the
 * expected size.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import adapter.GameListAdapter;
import api.client.ResponseParser;
import api.model.Match2;
import api.model.Player;
import app.standings.JornadasFragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The calendar tab of a league group (JornadasFragment), its generator and a round's matches (JornadaDetalle). */
@RunWith(RobolectricTestRunner.class)
public class CalendarioTest {
    /**
     * Set by seed and read by teams and openGroup, so every test works on the group created for
     * it.
     */
    private int competitionId, groupId;

    @Before
    public void seed() {
        // The organizer is tied to the signed-in user's id, so the group screens open as that
        // user's own competition.
        int userId = Screens.signIn("ana@example.com");
        int organizerId = TestAppBellarel.server.addOrganizer(userId, "Club Norte");
        competitionId = TestAppBellarel.server.addCompetition(organizerId, "Liga de invierno", "Fútbol");
        groupId = TestAppBellarel.server.addGroup(competitionId, "Grupo A", 1);
    }

    /**
     * Adds each name to the seeded group in argument order; tests use it before openGroup so the
     * first load already sees the teams.
     */
    private void teams(String... names) {
        for (String name : names) TestAppBellarel.server.addTeam(groupId, name);
    }

    private GrupoDetalleActivity openGroup() {
        // The extras identify the group and competition that the activity loads; these tests
        // always open it with tipo_grupo 1 and tipo_competicion 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrupoDetalleActivity.class)
                .putExtra("grupo_id", groupId).putExtra("torneo_id", competitionId).putExtra("grupo_nombre", "Grupo A")
                .putExtra("tipo_grupo", 1).putExtra("tipo_competicion", 2);
        // setup() runs the activity through create, start and resume, so its fragments exist when
        // the helpers look for them.
        return Robolectric.buildActivity(GrupoDetalleActivity.class, intent).setup().get();
    }

    /** The calendar page shown now (pages are rebuilt after a change). */
    private static View calendarPage(GrupoDetalleActivity activity) {
        // Returns the first JornadasFragment that has a view, or null while none is attached yet,
        // so callers must poll rather than read it once.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof JornadasFragment && f.getView() != null) return f.getView();
        return null;
    }

    private static ListView rounds(GrupoDetalleActivity activity) throws InterruptedException {
        // Waits, with a limit of 10000, until the page exists and its cargando indicator is GONE;
        // every read of the rounds list goes through here so it never sees a half-loaded page.
        assertTrue(Screens.idleUntil(() -> calendarPage(activity) != null
                && calendarPage(activity).findViewById(R.id.cargando).getVisibility() == View.GONE, 10000));
        return calendarPage(activity).findViewById(R.id.jornadas_grupo);
    }

    /**
     * Returns -1 while the page, list or adapter is missing, so a poll such as
     * roundCount(activity) == 6 keeps waiting instead of throwing.
     */
    private static int roundCount(GrupoDetalleActivity activity) {
        View page = calendarPage(activity);
        ListView list = page == null ? null : page.findViewById(R.id.jornadas_grupo);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Taps the round → JornadaDetalle as it opens, its matches loaded. */
    private static JornadaDetalleActivity openRound(GrupoDetalleActivity activity, int position) throws InterruptedException {
        ListView list = rounds(activity);
        // The tapped row's position is passed both as the position and as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Robolectric only records started intents; the test pops the one for the round and builds
        // JornadaDetalleActivity from it itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(JornadaDetalleActivity.class.getName(), next.getComponent().getClassName());
        JornadaDetalleActivity detail = Robolectric.buildActivity(JornadaDetalleActivity.class, next).setup().get();
        // The detail screen loads its matches separately, so it is polled on its own cargando
        // indicator.
        assertTrue(Screens.idleUntil(() -> detail.findViewById(R.id.cargando).getVisibility() == View.GONE, 10000));
        return detail;
    }

    /** Each match row as the app shows it: "side 1 | middle | side 2" (a resting side is hidden). */
    private static List<String> matchRows(JornadaDetalleActivity detail) {
        ListView list = detail.findViewById(R.id.partidos_jornada);
        List<String> rows = new ArrayList<>();
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing the previous row back as convertView reproduces ListView recycling, so
            // visibility left over from an earlier row would show up in the text.
            row = list.getAdapter().getView(i, row, list); // recycled, as the list does
            rows.add(rowText(row));
        }
        return rows;
    }

    private static String rowText(View row) {
        // Hidden fields read as empty strings, so a rest row reads "Osos | Descansa | " and a
        // pending match with an empty middle reads "Pendiente |  | Pendiente".
        return shown(row, R.id.argumento) + " | " + shown(row, R.id.fecha) + " | " + shown(row, R.id.argumento2);
    }

    private static String shown(View row, int id) {
        TextView text = row.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Opens the generator from the card, generates with the given legs and pairing, and returns to the group. */
    private void generate(GrupoDetalleActivity activity, int legs, boolean manual) throws InterruptedException {
        // Waiting for the loaded page first makes sure the generate button exists before it is
        // clicked.
        rounds(activity);
        calendarPage(activity).findViewById(R.id.bt_generar_calendario).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenerarCalendarioLigaActivity.class.getName(), started.getComponent().getClassName());
        GenerarCalendarioLigaActivity generator = Robolectric.buildActivity(GenerarCalendarioLigaActivity.class, started).setup().get();
        ((Spinner) generator.findViewById(R.id.numero_vueltas)).setSelection(legs - 1);
        if (manual) generator.findViewById(R.id.rb_enfrentamiento_manual).performClick();
        generator.findViewById(R.id.bt_generar_calendario).performClick();
        // Generation is asynchronous; the generator finishing marks its end, and its result code
        // must then be 1.
        assertTrue(Screens.idleUntil(generator::isFinishing, 10000));
        assertEquals(1, shadowOf(generator).getResultCode());
        // The test feeds result 1 back to the group by hand, which is what triggers the group to
        // reload its rounds; without it the list would keep its old count.
        shadowOf(activity).receiveResult(started, 1, null);
    }

    /** C37, C38: a group without calendar shows "no data" and the generate card, which opens the generator. */
    @Test
    public void c37_c38_emptyGroupOffersTheGenerator() throws Exception {
        GrupoDetalleActivity activity = openGroup();
        // An empty group still finishes loading, and then shows sin_datos and the generate card
        // together.
        rounds(activity);
        assertEquals(View.VISIBLE, calendarPage(activity).findViewById(R.id.sin_datos).getVisibility());
        assertEquals(View.VISIBLE, calendarPage(activity).findViewById(R.id.bt_generar_calendario).getVisibility());
        calendarPage(activity).findViewById(R.id.bt_generar_calendario).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenerarCalendarioLigaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(groupId, started.getIntExtra("grupo_id", 0));
    }

    /** C37 failing (no connection): the rounds of a group with a calendar do not load; the error shows, not the generator. */
    @Test
    public void failedLoadDoesNotOfferTheGenerator() throws Exception {
        teams("Osos", "Lobos");
        TestAppBellarel.server.generateCalendar(groupId, 1);
        // The server is stopped after the calendar exists, so the rounds load fails even though
        // data is there; the failure must show the noconex toast and keep the generate button
        // GONE.
        TestAppBellarel.server.stop();
        GrupoDetalleActivity activity = openGroup();
        rounds(activity);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.noconex)));
        assertEquals(View.GONE, calendarPage(activity).findViewById(R.id.bt_generar_calendario).getVisibility());
    }

    /** An empty or non-JSON body parses to no result; a player without incidences copies without them. */
    @Test
    public void emptyBodyAndPlayerWithoutIncidences() {
        // Both parsers return null for a body that is empty or not JSON, rather than an empty
        // result.
        assertNull(ResponseParser.parseGroupRounds(""));
        assertNull(ResponseParser.parseStandingTeams("<html></html>"));
        // Copying a Player that has no incidences leaves getIncidences null in the copy.
        assertNull(new Player(new Player()).getIncidences());
    }

    /** C40, C37, C39: 4 teams, random pairing, 2 legs → 6 rounds listed; every pair meets once per leg. */
    @Test
    public void c40_randomPairingFourTeamsTwoLegs() throws Exception {
        teams("Osos", "Lobos", "Zorros", "Linces");
        GrupoDetalleActivity activity = openGroup();
        generate(activity, 2, false);
        // With 4 teams each leg has n − 1 = 3 rounds, so 2 legs give 6 rounds.
        assertTrue(Screens.idleUntil(() -> roundCount(activity) == 6, 10000));
        for (int leg = 0; leg < 2; leg++) {
            TreeSet<String> pairs = new TreeSet<>();
            // Rounds are listed in order: positions 0–2 form the first leg and 3–5 the second.
            for (int round = leg * 3; round < leg * 3 + 3; round++) {
                JornadaDetalleActivity detail = openRound(activity, round);
                assertEquals("Jornada " + (round + 1), detail.getSupportActionBar().getTitle());
                List<String> rows = matchRows(detail);
                assertEquals(2, rows.size());
                for (String row : rows) {
                    // The pipe is escaped because split takes a regex; sides[0] and sides[2] are
                    // the two team names.
                    String[] sides = row.split(" \\| ");
                    String[] pair = {sides[0], sides[2]};
                    // Sorting makes the pair independent of which side each team plays on; add
                    // returns false on a repeat, and the row text becomes the failure message.
                    Arrays.sort(pair);
                    assertTrue(row, pairs.add(pair[0] + "-" + pair[1]));
                }
            }
            // 4 teams give C(4,2) = 6 pairs, and 3 rounds × 2 matches = 6 matches, so each pair
            // appears exactly once per leg.
            assertEquals(6, pairs.size()); // C(4,2): each pair once in the leg
        }
    }

    /** C40 rule: 3 teams with 2 legs → 6 rounds of one match and one rest; each pair meets and each team rests once per leg. */
    @Test
    public void c40_oddCountRestsOneTeamEachRound() throws Exception {
        // With an odd count of 3, each round has one match and one team resting, shown as a second
        // row; 3 rounds per leg still cover the 3 pairs.
        teams("Osos", "Lobos", "Zorros");
        GrupoDetalleActivity activity = openGroup();
        generate(activity, 2, false);
        assertTrue(Screens.idleUntil(() -> roundCount(activity) == 6, 10000));
        for (int leg = 0; leg < 2; leg++) {
            TreeSet<String> pairs = new TreeSet<>();
            Map<String, Integer> rests = new HashMap<>();
            for (int round = leg * 3; round < leg * 3 + 3; round++) {
                List<String> rows = matchRows(openRound(activity, round));
                assertEquals(2, rows.size());
                for (String row : rows) {
                    // The −1 limit keeps the trailing empty field: "Osos | Descansa | " splits
                    // into ["Osos", "Descansa", ""], so sides[2] exists for a rest row.
                    String[] sides = row.split(" \\| ", -1);
                    if (sides[1].equals("Descansa")) {
                        assertEquals(row, "", sides[2]);
                        // Counts the rests of each team; over one leg each of the 3 teams must
                        // rest exactly once.
                        rests.merge(sides[0], 1, Integer::sum);
                    } else {
                        String[] pair = {sides[0], sides[2]};
                        Arrays.sort(pair);
                        assertTrue(row, pairs.add(pair[0] + "-" + pair[1]));
                    }
                }
            }
            assertEquals(new TreeSet<>(Arrays.asList("Lobos-Osos", "Lobos-Zorros", "Osos-Zorros")), pairs);
            assertEquals(Map.of("Osos", 1, "Lobos", 1, "Zorros", 1), rests);
        }
    }

    /** C41: manual pairing, 1 leg → the rounds exist with every side pending. */
    @Test
    public void c41_manualPairingGivesAnEmptyCalendar() throws Exception {
        teams("Osos", "Lobos", "Zorros", "Linces");
        GrupoDetalleActivity activity = openGroup();
        generate(activity, 1, true);
        // With manual pairing, 4 teams and 1 leg still give 3 rounds, each holding 2 matches with
        // no team assigned.
        assertTrue(Screens.idleUntil(() -> roundCount(activity) == 3, 10000));
        assertEquals(Arrays.asList("Pendiente |  | Pendiente", "Pendiente |  | Pendiente"), matchRows(openRound(activity, 0)));
    }

    /** C42, C43: the round's matches with the calendar tip; closing the tip keeps it closed next time. */
    @Test
    public void c42_c43_roundMatchesAndTheTipClosedForGood() throws Exception {
        teams("Osos", "Lobos");
        // 2 teams and 1 leg give a single round with a single match.
        TestAppBellarel.server.generateCalendar(groupId, 1);
        GrupoDetalleActivity activity = openGroup();
        JornadaDetalleActivity detail = openRound(activity, 0);
        assertEquals(1, matchRows(detail).size());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cardview_editar_equipo).getVisibility());
        detail.findViewById(R.id.bt_cerrar_msg_calendario).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.cardview_editar_equipo).getVisibility());
        // Opening the round again builds a new JornadaDetalleActivity, so the closed tip must stay
        // hidden beyond one activity instance.
        assertEquals(View.GONE, openRound(activity, 0).findViewById(R.id.cardview_editar_equipo).getVisibility());
    }

    /** C44: tapping a match opens Partido; a saved match (205) reloads the round and passes 205 on. */
    @Test
    public void c44_openMatchAndReloadAfterSave() throws Exception {
        int osos = TestAppBellarel.server.addTeam(groupId, "Osos"), lobos = TestAppBellarel.server.addTeam(groupId, "Lobos");
        // generateCalendar returns the ids of the created games; with 2 teams the first one is the
        // only match, at row 0.
        int gameId = TestAppBellarel.server.generateCalendar(groupId, 1).get(0);
        JornadaDetalleActivity detail = openRound(openGroup(), 0);
        ListView list = detail.findViewById(R.id.partidos_jornada);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent partido = shadowOf(detail).getNextStartedActivity();
        assertEquals(PartidoActivity.class.getName(), partido.getComponent().getClassName());
        assertEquals(gameId, partido.getIntExtra("partido_id", 0));
        assertEquals("Jornada 1", partido.getStringExtra("jornada_nombre"));

        // The result is stored only after the round has loaded, so the score can appear only if
        // the round is reloaded.
        TestAppBellarel.server.setResult(groupId, osos, lobos, 2, 1);
        shadowOf(detail).receiveResult(partido, 205, null);
        // The one-element array lets the lambda keep the last score it read, so the next assert
        // can report it.
        String[] score = new String[1];
        assertTrue(Screens.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0
                && (score[0] = ((TextView) list.getChildAt(0).findViewById(R.id.resultado)).getText().toString()).length() > 0, 10000));
        // Either score order is accepted, because the test does not fix which team sits on side 1.
        assertTrue(score[0], score[0].equals("2 - 1") || score[0].equals("1 - 2"));
        // After the reload, the detail screen sets 205 as its own result, passing the save on to
        // its caller.
        assertEquals(205, shadowOf(detail).getResultCode());
    }

    /** C42 rows: a row recycled from a rest (its empty side hidden) shows a pending match's both sides again. */
    @Test
    public void c42_recycledRowShowsPendingSides() throws Exception {
        // A bare Activity serves only as the adapter's context; this test builds its match rows
        // locally.
        android.app.Activity detail = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // As the asserts below show, the first JSON object renders as Osos resting and the second
        // as a pending match with no teams.
        List<Match2> matches = List.of(new Match2(new JSONObject("{\"estado\":5,\"capitan_nombre_1\":\"Osos\",\"capitan_nombre_2\":\"\"}")),
                new Match2(new JSONObject("{\"estado\":1,\"capitan_nombre_1\":\"\",\"capitan_nombre_2\":\"\"}")));
        GameListAdapter adapter = new GameListAdapter(detail, matches, 1);
        View row = adapter.getView(0, null, null);
        assertEquals("Osos | Descansa | ", rowText(row));
        // The rest row, with its second side hidden, is reused for the pending match; its side 2
        // text and escudo_2 must become visible again.
        row = adapter.getView(1, row, null);
        assertEquals("Pendiente |  | Pendiente", rowText(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.escudo_2).getVisibility());
    }
}
