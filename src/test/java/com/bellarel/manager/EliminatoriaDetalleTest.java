/*
 * Robolectric tests for the knockout detail screen, which shows each round of a bracket as a
 * ViewPager tab holding a list of ties. The static helpers build each scenario: `knockout` creates
 * a type-2 group with teams, the server's generateBracket fills in the ties, `open` launches the
 * activity and waits for the pager adapter, `tabs` reads the tab titles and `ties` waits for one
 * round's list to be bound. The tests then drive menu items, dialogs and rows, and check the
 * intents that get started, the reloads triggered by returned results, and how rows render. Server
 * state persists within a test, so regenerating a bracket between steps only shows up once the
 * screen reloads. EnfrentamientoTest reuses `knockout`.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EliminatoriaDetalleTest {

    /** Signs in and adds a knockout group "Copa de invierno" with the teams to a competition in the sport; returns the group id. */
    static int knockout(String sport, String... teams) {
        // Each call signs in again and creates a new organizer and competition, so every group it
        // returns is independent.
        int user = Screens.signIn("ana@example.com");
        int competition = TestAppBellarel.server.addCompetition(TestAppBellarel.server.addOrganizer(user, "Club Norte"), "Copa", sport);
        // Type 2 is the knockout group type; settingsThenRoundsReload expects it to be passed on
        // as "grupo_tipo".
        int group = TestAppBellarel.server.addGroup(competition, "Copa de invierno", 2);
        for (String team : teams) TestAppBellarel.server.addTeam(group, team);
        return group;
    }

    /** EliminatoriaDetalle as CompeticionFragment opens it for the group, once its rounds are shown. */
    static EliminatoriaDetalleActivity open(int group) throws InterruptedException {
        // The "url" extra points at the bracket page "/cruces/<group>" on the test server;
        // viewBracket and shareBracket check that it is passed on unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EliminatoriaDetalleActivity.class)
                .putExtra("grupo_id", group).putExtra("tipo_competicion", 2).putExtra("eliminatoria", true)
                .putExtra("nombre_eliminatoria", "Copa de invierno").putExtra("url", TestAppBellarel.server.getUrl() + "/cruces/" + group);
        EliminatoriaDetalleActivity activity = Robolectric.buildActivity(EliminatoriaDetalleActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager only gets an adapter once the rounds have loaded, so returning earlier would
        // leave `tabs` and `ties` without one.
        assertTrue(Screens.idleUntil(() -> pager.getAdapter() != null, 10000));
        return activity;
    }

    /**
     * Returns the page titles in pager order; it needs the adapter set by `open`, otherwise
     * getAdapter() is null.
     */
    static List<String> tabs(EliminatoriaDetalleActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /** The ties list of the round at the tab, once loaded. */
    static ListView ties(EliminatoriaDetalleActivity activity, int tab) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // A one-element array lets the lambda hand the found list back, since a lambda can only
        // capture effectively final locals.
        ListView[] list = new ListView[1];
        assertTrue(Screens.idleUntil(() -> {
            // A round fragment's getView() is null until that page has created its view, so a null
            // root means keep polling rather than fail.
            View root = ((TabPagerAdapter) pager.getAdapter()).getItem(tab).getView();
            list[0] = root == null ? null : root.findViewById(R.id.lista_enfrentamientos);
            // The list exists before its ties arrive, so the adapter must also be present.
            return list[0] != null && list[0].getAdapter() != null;
        }, 10000));
        return list[0];
    }

    /**
     * Reads the text of a TextView inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** F2: the rounds as tabs; an 8-participant bracket shows 3 rounds and 7 ties, 8 with the third-place tie. */
    @Test
    public void eightParticipantsMakeThreeRoundsAndSevenTies() throws Exception {
        int group = knockout("Fútbol", "A", "B", "C", "D", "E", "F", "G", "H");
        // The same group is used twice; the second generateBracket call must replace the first
        // bracket, otherwise the counts below would not hold.
        for (boolean thirdPlace : new boolean[]{false, true}) {
            // Arguments are group, participant count, matches per tie and whether a third-place
            // tie is added; it returns the tie ids.
            TestAppBellarel.server.generateBracket(group, 8, 1, thirdPlace);
            EliminatoriaDetalleActivity activity = open(group);
            List<String> rounds = thirdPlace ? Arrays.asList("CUARTOS DE FINAL", "SEMIFINALES", "TERCER Y CUARTO PUESTO", "FINAL")
                    : Arrays.asList("CUARTOS DE FINAL", "SEMIFINALES", "FINAL");
            assertEquals(rounds, tabs(activity));
            int count = 0;
            // With 8 participants there are 4 quarter-final ties, 2 semifinal ties and 1 final,
            // giving 7; the third-place tie makes 8.
            for (int tab = 0; tab < rounds.size(); tab++) count += ties(activity, tab).getAdapter().getCount();
            assertEquals(thirdPlace ? 8 : 7, count);
        }
    }

    /** F3: "view bracket" opens CrucesEliminatoria with the bracket's URL. */
    @Test
    public void viewBracket() throws Exception {
        int group = knockout("Fútbol", "Alfa", "Beta");
        TestAppBellarel.server.generateBracket(group, 2, 1, false);
        EliminatoriaDetalleActivity activity = open(group);
        activity.findViewById(R.id.bt_ver_cruces).performClick();
        // getNextStartedActivity pops the intent the button started, without running that
        // activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrucesEliminatoriaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestAppBellarel.server.getUrl() + "/cruces/" + group, next.getStringExtra("url"));
    }

    /** F4: share sends the bracket's name and URL through the chooser. */
    @Test
    public void shareBracket() throws Exception {
        int group = knockout("Fútbol", "Alfa", "Beta");
        TestAppBellarel.server.generateBracket(group, 2, 1, false);
        EliminatoriaDetalleActivity activity = open(group);
        shadowOf(activity).clickMenuItem(R.id.action_compartir_competicion);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and that intent carries
        // the share text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sigue la competición Copa de invierno en " + TestAppBellarel.server.getUrl() + "/cruces/" + group,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** F5: settings opens ConfiguracionGrupo for the knockout; its result 205 reloads the rounds. */
    @Test
    public void settingsThenRoundsReload() throws Exception {
        int group = knockout("Fútbol", "Alfa", "Beta", "Gamma", "Delta");
        TestAppBellarel.server.generateBracket(group, 4, 1, false);
        EliminatoriaDetalleActivity activity = open(group);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfiguracionGrupoActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(group, settings.getIntExtra("grupo_id", 0));
        // The group type is passed to settings as "grupo_tipo" with value 2.
        assertEquals(2, settings.getIntExtra("grupo_tipo", 0));

        // The bracket is regenerated with a third-place tie before the result is delivered, so a
        // reload becomes visible: 4 participants go from 2 tabs (semifinals, final) to 3.
        TestAppBellarel.server.generateBracket(group, 4, 1, true);
        // 205 is the result code that makes this screen reload its rounds; no data intent is
        // needed.
        shadowOf(activity).receiveResult(settings, 205, null);
        assertTrue(Screens.idleUntil(() -> tabs(activity).size() == 3, 10000));
    }

    /** F6: the participant count dialog sends 8 and the bracket gets quarter finals. */
    @Test
    public void changeParticipantCount() throws Exception {
        int group = knockout("Fútbol", "Alfa", "Beta", "Gamma", "Delta");
        TestAppBellarel.server.generateBracket(group, 4, 1, false);
        EliminatoriaDetalleActivity activity = open(group);
        shadowOf(activity).clickMenuItem(R.id.editar_participantes);
        // Position 2 of the dialog's spinner is expected to mean 8 participants, which the
        // quarter-final tabs below confirm.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.numero_partidos)).setSelection(2);
        dialog.findViewById(R.id.bt_aceptar).performClick();
        assertTrue(Screens.idleUntil(() -> tabs(activity).equals(Arrays.asList("CUARTOS DE FINAL", "SEMIFINALES", "FINAL")), 10000));
        // 8 slots give 4 quarter-final ties even though only 4 teams exist.
        assertEquals(4, ties(activity, 0).getAdapter().getCount());
    }

    /** F7: a round's ties with names, scores and the winner in blue; an empty slot offers to add a team. */
    @Test
    public void tiesShowNamesScoresAndWinner() throws Exception {
        int group = knockout("Fútbol", "Alfa", "Beta", "Gamma", "Delta");
        // With 4 participants, tie 0 is the first semifinal; Alfa 1 - 3 Beta decides it for Beta.
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 1, false);
        EnfrentamientoTest.saveResult(TestAppBellarel.server.tieGames(ties.get(0)).get(0), "1", "3");
        EliminatoriaDetalleActivity activity = open(group);

        // Tab 0 is the semifinals here, because 4 participants give only semifinals and a final.
        ListView semis = ties(activity, 0);
        View row = semis.getAdapter().getView(0, null, semis);
        assertEquals(Arrays.asList("Alfa", "1", "Beta", "3"), Arrays.asList(text(row, R.id.nombre_equipo1),
                text(row, R.id.puntuacion_equipo1), text(row, R.id.nombre_equipo2), text(row, R.id.puntuacion_equipo2)));
        // azulSuccess is the colour used for the winner's name; the loser's name must show a
        // different colour.
        int blue = activity.getResources().getColor(R.color.azulSuccess);
        assertEquals(blue, ((TextView) row.findViewById(R.id.nombre_equipo2)).getCurrentTextColor());
        assertTrue(blue != ((TextView) row.findViewById(R.id.nombre_equipo1)).getCurrentTextColor());
        // The recycled row of the undecided tie loses the blue.
        row = semis.getAdapter().getView(1, row, semis);
        // Passing the old row as convertView checks that the adapter resets the winner colour when
        // it reuses a row.
        assertEquals("Gamma", text(row, R.id.nombre_equipo1));
        assertTrue(blue != ((TextView) row.findViewById(R.id.nombre_equipo2)).getCurrentTextColor());

        // Tab 1 is the final: Beta moved up as the winner of the first semifinal, and the other
        // side waits for the second semifinal, so it shows the add-team text.
        ListView fin = ties(activity, 1);
        row = fin.getAdapter().getView(0, null, fin);
        assertEquals(Arrays.asList("Beta", activity.getString(R.string.add_equipo)),
                Arrays.asList(text(row, R.id.nombre_equipo1), text(row, R.id.nombre_equipo2)));
    }

    /** F8: matches per tie set to 3 for the round's ties. */
    @Test
    public void setMatchesPerTie() throws Exception {
        int group = knockout("Fútbol", "Alfa", "Beta", "Gamma", "Delta");
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 1, false);
        EliminatoriaDetalleActivity activity = open(group);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Called only to wait until round 0's fragment view and list exist, so that its
        // configuracion button can be clicked.
        ties(activity, 0);
        ((TabPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.configuracion).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.numero_partidos)).setSelection(2);
        // In this dialog, spinner position 2 is expected to mean 3 matches per tie.
        dialog.findViewById(R.id.bt_aceptar).performClick();
        // Ties 0 and 1 are the semifinals and tie 2 is the final; only the configured round goes
        // to 3 games, and the final keeps 1.
        assertTrue(Screens.idleUntil(() -> TestAppBellarel.server.tieGames(ties.get(1)).size() == 3, 10000));
        assertEquals(3, TestAppBellarel.server.tieGames(ties.get(0)).size());
        assertEquals(1, TestAppBellarel.server.tieGames(ties.get(2)).size());
    }

    /** F9: a tie opens EliminatoriaEnfrentamientoDetalle; a slot icon opens the chooser, and the list reloads on its return. */
    @Test
    public void openTieAndFillSlot() throws Exception {
        // Three teams for four slots leave the second semifinal one side short; Delta is added
        // afterwards so that the chooser can offer it for that slot.
        int group = knockout("Fútbol", "Alfa", "Beta", "Gamma");
        List<Integer> ties = TestAppBellarel.server.generateBracket(group, 4, 1, false);
        TestAppBellarel.server.addTeam(group, "Delta");
        EliminatoriaDetalleActivity activity = open(group);
        ListView semis = ties(activity, 0);

        // Clicking row 0 opens that tie with its id and side names as extras.
        semis.performItemClick(semis.getAdapter().getView(0, null, semis), 0, 0);
        Intent tie = shadowOf(activity).getNextStartedActivity();
        assertEquals(EliminatoriaEnfrentamientoDetalleActivity.class.getName(), tie.getComponent().getClassName());
        assertEquals((int) ties.get(0), tie.getIntExtra("enfrentamiento_id", 0));
        assertEquals("Beta", tie.getStringExtra("equipo_2_nombre"));

        View row = semis.getAdapter().getView(1, null, semis);
        assertEquals(activity.getString(R.string.add_equipo), text(row, R.id.nombre_equipo2));
        // The side-2 icon of the empty slot opens the chooser; "equipo_seleccionado" 2 tells it
        // which side to fill.
        row.findViewById(R.id.imagen_equipo2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ElegirEquipoEnfrentamientoActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals((int) ties.get(1), chooser.getIntExtra("enfrentamiento_id", 0));
        assertEquals(2, chooser.getIntExtra("equipo_seleccionado", 0));

        // The chooser is launched with the exact intent the detail screen started, so the extras
        // it relies on are the real ones.
        ElegirEquipoEnfrentamientoActivity elegir = Robolectric.buildActivity(ElegirEquipoEnfrentamientoActivity.class, chooser).setup().get();
        ListView teams = elegir.findViewById(R.id.lista_equipos);
        assertTrue(Screens.idleUntil(() -> teams.getAdapter() != null, 10000));
        teams.performItemClick(null, 0, 0);
        assertTrue(Screens.idleUntil(elegir::isFinishing, 10000));
        // The chooser's own result code is handed back to the detail screen, simulating its
        // return.
        shadowOf(activity).receiveResult(chooser, shadowOf(elegir).getResultCode(), null);
        // The list is re-read through its current adapter until the reload shows Delta in the
        // formerly empty slot.
        assertTrue(Screens.idleUntil(() -> text(semis.getAdapter().getView(1, null, semis), R.id.nombre_equipo2).equals("Delta"), 10000));
    }
}
