package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import app.standings.ClassificationFragment;
import app.standings.JornadasFragment;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A group's screen (GrupoDetalle) and its settings (ConfiguracionGrupo). */
@RunWith(RobolectricTestRunner.class)
public class GrupoDetalleTest {
    /**
     * Set afresh by seed before every test, so each test reads and changes only its own group.
     */
    private int competitionId, groupId;

    @Before
    public void seed() {
        // The returned user id becomes the organizer's owner, which makes the signed-in user the
        // one allowed to manage the group.
        int userId = Screens.signIn("ana@example.com");
        int organizerId = TestAppBellarel.server.addOrganizer(userId, "Club Norte");
        competitionId = TestAppBellarel.server.addCompetition(organizerId, "Liga de invierno", "Fútbol");
        // Type 1 is the league kind, the same value later sent as tipo_grupo and grupo_tipo; c25
        // adds a type 2 group for the knockout case.
        groupId = TestAppBellarel.server.addGroup(competitionId, "Grupo A", 1);
        TestAppBellarel.server.addTeam(groupId, "Osos");
        TestAppBellarel.server.addTeam(groupId, "Lobos");
    }

    /**
     * Sends the same extras as the app, so the screen builds its tabs for this group.
     */
    private GrupoDetalleActivity openGroup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrupoDetalleActivity.class)
                .putExtra("grupo_id", groupId).putExtra("torneo_id", competitionId).putExtra("grupo_nombre", "Grupo A")
                .putExtra("tipo_grupo", 1).putExtra("tipo_competicion", 2);
        // setup() runs the lifecycle through resume, but the standings arrive later, so callers
        // still wait for a team name.
        return Robolectric.buildActivity(GrupoDetalleActivity.class, intent).setup().get();
    }

    private static ClassificationFragment standingsPage(GrupoDetalleActivity activity) {
        // Fragments without a view are skipped, so an instance whose view is gone after a tab
        // rebuild is not returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ClassificationFragment && f.getView() != null) return (ClassificationFragment) f;
        // Null means the standings page has no view yet; c24 polls until it has one.
        return null;
    }

    /** The promotion/relegation stripe of a standings row (row 0 is the header). */
    private static View stripe(TableLayout table, int row) {
        // Each row's first child is a container whose first child is the stripe; row 1 is the
        // first team, because row 0 is the header.
        return ((ViewGroup) ((ViewGroup) table.getChildAt(row)).getChildAt(0)).getChildAt(0);
    }

    private ConfiguracionGrupoActivity openSettings(int id, int type) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfiguracionGrupoActivity.class)
                .putExtra("grupo_id", id).putExtra("grupo_tipo", type);
        ConfiguracionGrupoActivity settings = Robolectric.buildActivity(ConfiguracionGrupoActivity.class, intent).setup().get();
        // The screen loads the group after setup(), so this waits up to 10000 ms for the loading
        // indicator to go and fails the test if it never does.
        assertTrue(Screens.idleUntil(() -> settings.findViewById(R.id.cargando).getVisibility() == View.GONE, 10000));
        return settings;
    }

    /** Taps the delete button, types a wrong code (refused) and then the one shown. */
    private static void confirmWithCode(ConfiguracionGrupoActivity settings, int button) {
        settings.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String question = ((TextView) dialog.findViewById(R.id.texto_pregunta)).getText().toString();
        // The expected code is the last word of the question, e.g. a question ending "… 1234"
        // gives "1234".
        String code = question.substring(question.lastIndexOf(' ') + 1);
        EditText field = dialog.findViewById(R.id.codigo_confirmacion);
        field.setText("0000");
        dialog.findViewById(R.id.bt_aceptar).performClick();
        // A wrong code must be refused with a toast while the dialog stays open, so the right code
        // can then be typed into the same field.
        assertEquals(settings.getString(R.string.codigo_incorrecto), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        field.setText(code);
        dialog.findViewById(R.id.bt_aceptar).performClick();
    }

    /** C23: the group's name as title, tabs Clasificación / Calendario, the standings loaded. */
    @Test
    public void c23_groupInTwoTabs() throws Exception {
        GrupoDetalleActivity activity = openGroup();
        // Waiting for a team name proves the standings have loaded before the texts are read.
        assertTrue(Screens.idleUntil(() -> Screens.visibleTexts(activity).contains("Osos"), 10000));
        List<String> texts = Screens.visibleTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Grupo A", activity.getString(R.string.clasificacion_mayus),
                activity.getString(R.string.calendario_mayus), "Lobos")));
    }

    /** C24: settings opens ConfiguracionGrupo; a save renames and redraws the zones; a calendar delete rebuilds the tabs. */
    @Test
    public void c24_settingsResultUpdatesTheGroup() throws Exception {
        GrupoDetalleActivity activity = openGroup();
        assertTrue(Screens.idleUntil(() -> Screens.visibleTexts(activity).contains("Osos"), 10000));
        // The settings menu item starts ConfiguracionGrupo; getNextStartedActivity takes that
        // intent off the queue so its extras can be checked.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfiguracionGrupoActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(groupId, settings.getIntExtra("grupo_id", 0));
        assertEquals(1, settings.getIntExtra("grupo_tipo", 0));

        TableLayout table = standingsPage(activity).getView().findViewById(R.id.tabla);
        // With zero promotions and relegations the first team's stripe is hidden.
        assertEquals(View.GONE, stripe(table, 1).getVisibility());
        // This mimics the result that saving in settings returns (checked in c26): a new name and
        // one promotion and one relegation.
        shadowOf(activity).receiveResult(settings, 205, new Intent()
                .putExtra("grupo_nombre", "Grupo Norte").putExtra("ascienden", 1).putExtra("descienden", 1));
        assertEquals("Grupo Norte", activity.getSupportActionBar().getTitle());
        // The detail screen passes the 205 on as its own result.
        assertEquals(205, shadowOf(activity).getResultCode());
        // With one up and one down and only two teams, row 1 gets the promotion stripe and row 2
        // the relegation stripe.
        assertEquals(View.VISIBLE, stripe(table, 1).getVisibility()); // zones redrawn: first up, last down
        assertEquals(View.VISIBLE, stripe(table, 2).getVisibility());

        // The current instance is kept so the rebuild can be told apart from the old page.
        ClassificationFragment before = standingsPage(activity);
        shadowOf(activity).receiveResult(settings, 204, null);
        // After 204 the tabs are rebuilt, so this waits for a different standings instance that
        // shows the teams again.
        assertTrue(Screens.idleUntil(() -> standingsPage(activity) != null && standingsPage(activity) != before
                && Screens.visibleTexts(activity).contains("Osos"), 10000));
        assertNotSame(before, standingsPage(activity));
    }

    /** C25: a league shows name and promotion/relegation counts; a knockout only the third-place switch. */
    @Test
    public void c25_settingsShowTheGroup() throws Exception {
        ConfiguracionGrupoActivity league = openSettings(groupId, 1);
        assertEquals("Grupo A", ((EditText) league.findViewById(R.id.nombre_grupo)).getText().toString());
        // A new group starts with zero promotions.
        assertEquals("0", ((EditText) league.findViewById(R.id.et_ascienden)).getText().toString());
        assertEquals(View.VISIBLE, league.findViewById(R.id.bloque_ascenso_descenso).getVisibility());
        assertEquals(View.GONE, league.findViewById(R.id.bloque_tercer_cuarto).getVisibility());

        int knockout = TestAppBellarel.server.addGroup(competitionId, "Copa", 2);
        // The type passed here picks which settings blocks are shown.
        ConfiguracionGrupoActivity cup = openSettings(knockout, 2);
        assertEquals("Copa", ((EditText) cup.findViewById(R.id.nombre_grupo)).getText().toString());
        assertEquals(View.GONE, cup.findViewById(R.id.bloque_ascenso_descenso).getVisibility());
        assertEquals(View.GONE, cup.findViewById(R.id.bloque_calendario).getVisibility());
        assertEquals(View.VISIBLE, cup.findViewById(R.id.bloque_tercer_cuarto).getVisibility());
        assertTrue(cup.findViewById(R.id.switch_tercer_cuarto) instanceof SwitchCompat);
    }

    /** C26: save → 205 with the new name and counts, and the group keeps them. */
    @Test
    public void c26_saveTheGroup() throws Exception {
        ConfiguracionGrupoActivity settings = openSettings(groupId, 1);
        ((EditText) settings.findViewById(R.id.nombre_grupo)).setText("Grupo Norte");
        ((EditText) settings.findViewById(R.id.et_ascienden)).setText("2");
        ((EditText) settings.findViewById(R.id.et_descienden)).setText("1");
        // Saving is asynchronous, so the test waits for the screen to finish before reading its
        // result.
        shadowOf(settings).clickMenuItem(R.id.action_guardar);
        assertTrue(Screens.idleUntil(settings::isFinishing, 10000));
        assertEquals(205, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals("Grupo Norte", result.getStringExtra("grupo_nombre"));
        assertEquals(2, result.getIntExtra("ascienden", 0));
        assertEquals(1, result.getIntExtra("descienden", 0));

        // A fresh activity reloads from the server, which shows the values were stored and not
        // only returned.
        ConfiguracionGrupoActivity again = openSettings(groupId, 1);
        assertEquals("Grupo Norte", ((EditText) again.findViewById(R.id.nombre_grupo)).getText().toString());
        assertEquals("2", ((EditText) again.findViewById(R.id.et_ascienden)).getText().toString());
    }

    /** C27: delete the group after the code → Main (CLEAR_TOP); the group is gone. */
    @Test
    public void c27_deleteTheGroup() throws Exception {
        ConfiguracionGrupoActivity settings = openSettings(groupId, 1);
        // The code dialog must be passed before anything is deleted.
        confirmWithCode(settings, R.id.bt_eliminar_grupo);
        assertTrue(Screens.idleUntil(settings::isFinishing, 10000));
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP is tested as a bit, because the intent may carry other flags too.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The group no longer exists, so the reopened settings screen leaves the name empty.
        assertEquals("", ((EditText) openSettings(groupId, 1).findViewById(R.id.nombre_grupo)).getText().toString());
    }

    /** C28: delete the calendar after the code → 204; the calendar tab offers the generator again. */
    @Test
    public void c28_deleteTheCalendar() throws Exception {
        // A calendar is generated first so that there is one to delete.
        TestAppBellarel.server.generateCalendar(groupId, 1);
        ConfiguracionGrupoActivity settings = openSettings(groupId, 1);
        confirmWithCode(settings, R.id.bt_eliminar_calendario);
        assertTrue(Screens.idleUntil(settings::isFinishing, 10000));
        assertEquals(204, shadowOf(settings).getResultCode());
        // A new detail screen loads the group from the server after the deletion.
        GrupoDetalleActivity group = openGroup();
        // The calendar tab loads on its own, so this polls until a JornadasFragment with a view
        // exists and shows the generator button.
        assertTrue(Screens.idleUntil(() -> {
            for (Fragment f : group.getSupportFragmentManager().getFragments())
                if (f instanceof JornadasFragment && f.getView() != null)
                    return f.getView().findViewById(R.id.bt_generar_calendario).getVisibility() == View.VISIBLE;
            return false;
        }, 10000));
    }
}
