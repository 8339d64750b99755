/*
 * Robolectric tests cover the standings tab of GrupoDetalleActivity against
 * TestAppBellarel.server. seed creates a signed-in organizer and a team league, and league() can
 * later replace the competition, group and type, so only later openGroup calls open the new group.
 * table() polls until loading has ended and the TableLayout holds a header plus the expected rows,
 * and texts and stripe read what was rendered. The tests cover ordering and zone stripes, the
 * legend, row navigation, and adding teams or participants through the FAB dialogs, both with the
 * server up and after it is stopped. The last test follows an avatar through permission, camera
 * and crop.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.standings.ClassificationFragment;
import com.bellarel.manager.componentes.FloatingActionButton;
import eu.janmuller.android.simplecropimage.CropImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The standings tab of a group (ClassificationFragment): the table, its legend and adding teams or participants. */
@RunWith(RobolectricTestRunner.class)
public class ClassificationTest {
    /**
     * tipoCompeticion goes into the "tipo_competicion" extra; the Fútbol leagues use 2 and the
     * Tenis leagues 1, which c31 treats as an individual competition.
     */
    private int organizerId, competitionId, groupId, tipoCompeticion;

    @Before
    public void seed() {
        organizerId = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        league("Fútbol", 2);
    }

    /**
     * Overwrites competitionId, groupId and tipoCompeticion, so teams added and groups opened
     * afterwards belong to the new league; activities already open keep theirs.
     */
    private void league(String sport, int tipo) {
        competitionId = TestAppBellarel.server.addCompetition(organizerId, "Liga de " + sport, sport);
        groupId = TestAppBellarel.server.addGroup(competitionId, "Grupo A", 1);
        tipoCompeticion = tipo;
    }

    private int team(String name) {
        return TestAppBellarel.server.addTeam(groupId, name);
    }

    /**
     * ascienden and descienden set the number of top and bottom rows that get a stripe: with 3
     * teams, openGroup(1, 1) in c29 stripes row 1 green and row 3 red, and leaves row 2 bare.
     */
    private GrupoDetalleActivity openGroup(int ascienden, int descienden) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrupoDetalleActivity.class)
                .putExtra("grupo_id", groupId).putExtra("organizador_id", organizerId).putExtra("torneo_id", competitionId)
                .putExtra("grupo_nombre", "Grupo A").putExtra("tipo_grupo", 1).putExtra("tipo_competicion", tipoCompeticion)
                .putExtra("ascienden", ascienden).putExtra("descienden", descienden);
        return Robolectric.buildActivity(GrupoDetalleActivity.class, intent).setup().get();
    }

    private static View standingsPage(GrupoDetalleActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ClassificationFragment && f.getView() != null) return f.getView();
        return null;
    }

    /** The table once it holds the header and the given number of rows. */
    private static TableLayout table(GrupoDetalleActivity activity, int rows) throws InterruptedException {
        // A table with n rows has n + 1 children because of the header, so 3 teams means 4
        // children; with no rows the table must have no children at all, not even a header.
        assertTrue(Screens.idleUntil(() -> standingsPage(activity) != null
                && standingsPage(activity).findViewById(R.id.cargando).getVisibility() == View.GONE
                && ((TableLayout) standingsPage(activity).findViewById(R.id.tabla)).getChildCount() == (rows == 0 ? 0 : rows + 1), 10000));
        return standingsPage(activity).findViewById(R.id.tabla);
    }

    /**
     * Collects the texts depth-first in layout order, so a table row compares cell by cell with a
     * list such as "1, Osos, 4, …".
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The stripe's colour, or null when it is hidden. */
    private static Integer stripe(TableLayout table, int row) {
        // The stripe is the first child of the row's first cell; when it is visible its background
        // is read as a ColorDrawable.
        View stripe = ((ViewGroup) ((ViewGroup) table.getChildAt(row)).getChildAt(0)).getChildAt(0);
        return stripe.getVisibility() == View.VISIBLE ? ((ColorDrawable) stripe.getBackground()).getColor() : null;
    }

    /**
     * The FAB is found by its type among the frame's children, and every child of that type is
     * clicked.
     */
    private static void tapFab(GrupoDetalleActivity activity) {
        ViewGroup frame = standingsPage(activity).findViewById(R.id.fragment_clasificacion);
        for (int i = 0; i < frame.getChildCount(); i++)
            if (frame.getChildAt(i) instanceof FloatingActionButton) frame.getChildAt(i).performClick();
    }

    /** FAB → the participant options → by hand: the new-participant dialog. */
    private static AlertDialog newParticipantDialog(GrupoDetalleActivity activity) {
        tapFab(activity);
        // Choosing tipo_manual in the options dialog opens a second dialog, which then becomes the
        // latest one.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tipo_manual).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** C29: points for win/draw/loss from the competition, ordered by points then goal difference; zones striped. */
    @Test
    public void c29_standingsAfterResults() throws Exception {
        // Points are 2 for a win, 1 for a draw and 0 for a loss.
        TestAppBellarel.server.setPoints(competitionId, 2, 1, 0);
        int osos = team("Osos"), lobos = team("Lobos"), zorros = team("Zorros");
        TestAppBellarel.server.generateCalendar(groupId, 1);
        // Osos win 3–0 and 2–0: 2 × 2 = 4 points, 5 for, 0 against. Lobos draw 1–1 and lose 0–3: 1
        // point, 1–4, difference −3. Zorros draw 1–1 and lose 0–2: 1 point, 1–3, difference −2, so
        // Zorros rank above Lobos on goal difference.
        TestAppBellarel.server.setResult(groupId, osos, lobos, 3, 0);
        TestAppBellarel.server.setResult(groupId, lobos, zorros, 1, 1);
        TestAppBellarel.server.setResult(groupId, zorros, osos, 0, 2);
        GrupoDetalleActivity activity = openGroup(1, 1);
        TableLayout table = table(activity, 3);
        assertEquals(List.of("Pos.", "Nombre", "PT", "PJ", "PG", "PE", "PP", "F", "C", "DIF"), texts(table.getChildAt(0)));
        assertEquals(List.of("1", "Osos", "4", "2", "2", "0", "0", "5", "0", "5"), texts(table.getChildAt(1)));
        assertEquals(List.of("2", "Zorros", "1", "2", "0", "1", "1", "1", "3", "-2"), texts(table.getChildAt(2)));
        assertEquals(List.of("3", "Lobos", "1", "2", "0", "1", "1", "1", "4", "-3"), texts(table.getChildAt(3)));
        assertEquals((Integer) activity.getColor(R.color.verde_bellarel), stripe(table, 1));
        assertNull(stripe(table, 2));
        assertEquals((Integer) activity.getColor(R.color.rojo_google), stripe(table, 3));
    }

    /** C30: tapping the header shows the legend: abbreviation, then the full name. */
    @Test
    public void c30_headerShowsTheLegend() throws Exception {
        team("Osos");
        GrupoDetalleActivity activity = openGroup(0, 0);
        // Child 0 is the header row; tapping it opens the legend dialog.
        table(activity, 1).getChildAt(0).performClick();
        ListView legend = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listado_incidencias);
        // The legend has 8 entries, one for each abbreviated column from PT to DIF; Pos. and
        // Nombre have none.
        assertEquals(8, legend.getAdapter().getCount());
        View first = legend.getAdapter().getView(0, null, legend);
        assertEquals("PT", ((TextView) first.findViewById(R.id.abreviacion_incidencia)).getText().toString());
        assertEquals("Puntos", ((TextView) first.findViewById(R.id.nombre_incidencia)).getText().toString());
    }

    /** C31: a row opens Equipo for a team; in an individual competition ConfiguracionJugador for the participant. */
    @Test
    public void c31_rowOpensTeamOrParticipant() throws Exception {
        int osos = team("Osos");
        GrupoDetalleActivity teams = openGroup(0, 0);
        // Child 1 is the first team row, below the header.
        table(teams, 1).getChildAt(1).performClick();
        Intent equipo = shadowOf(teams).getNextStartedActivity();
        assertEquals(EquipoActivity.class.getName(), equipo.getComponent().getClassName());
        assertEquals(osos, equipo.getIntExtra("equipo_id", 0));
        assertEquals("Osos", equipo.getStringExtra("equipo_nombre"));

        // Switching to an individual league here leaves the team activity opened above untouched,
        // and the second openGroup opens the new group.
        league("Tenis", 1);
        team("Rafa");
        GrupoDetalleActivity players = openGroup(0, 0);
        table(players, 1).getChildAt(1).performClick();
        Intent jugador = shadowOf(players).getNextStartedActivity();
        assertEquals(ConfiguracionJugadorActivity.class.getName(), jugador.getComponent().getClassName());
        // Only a positive participant id is checked, since the server assigns it.
        assertTrue(jugador.getIntExtra("jugador_id", 0) > 0);
        assertEquals(groupId, jugador.getIntExtra("grupo_id", 0));
    }

    /** C32: FAB → create a team → it joins the table. */
    @Test
    public void c32_createTeam() throws Exception {
        team("Osos");
        GrupoDetalleActivity activity = openGroup(0, 0);
        table(activity, 1);
        tapFab(activity);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_crear_equipo).performClick();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.nombre)).setText("Halcones");
        create.findViewById(R.id.bt_aceptar).performClick();
        // The table is polled until it has 2 rows, which proves it reloaded after the create
        // dialog was accepted.
        assertTrue(texts(table(activity, 2)).contains("Halcones"));
    }

    /** C33: FAB → import one of the organizer's teams from another competition → it joins the table. */
    @Test
    public void c33_importTeam() throws Exception {
        // A second competition of the same organizer supplies Halcones, the team the import dialog
        // must offer.
        int otherGroup = TestAppBellarel.server.addGroup(TestAppBellarel.server.addCompetition(organizerId, "Copa de verano", "Fútbol"), "Única", 1);
        TestAppBellarel.server.addTeam(otherGroup, "Halcones");
        team("Osos");
        GrupoDetalleActivity activity = openGroup(0, 0);
        table(activity, 1);
        tapFab(activity);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_importar_equipo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = dialog.findViewById(R.id.equipos);
        // The spinner stays hidden until the organizer's teams have loaded, and Halcones is then
        // preselected.
        assertTrue(Screens.idleUntil(() -> spinner.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Halcones", spinner.getSelectedItem());
        dialog.findViewById(R.id.bt_aceptar).performClick();
        assertTrue(texts(table(activity, 2)).contains("Halcones"));
    }

    /** C34: FAB → a participant by hand (name and surname) → it joins the table. */
    @Test
    public void c34_addParticipantByHand() throws Exception {
        league("Tenis", 1);
        team("Rafa");
        GrupoDetalleActivity activity = openGroup(0, 0);
        table(activity, 1);
        AlertDialog dialog = newParticipantDialog(activity);
        ((EditText) dialog.findViewById(R.id.nombre)).setText("Carlos");
        ((EditText) dialog.findViewById(R.id.apellido_1)).setText("Alcaraz");
        dialog.findViewById(R.id.bt_entrar).performClick();
        // The participant is listed as name and surname joined by a space.
        assertTrue(texts(table(activity, 2)).contains("Carlos Alcaraz"));
    }

    /** C35: FAB → from contacts opens JugadoresContactos with the captains' e-mails; its result reloads the table. */
    @Test
    public void c35_participantsFromContacts() throws Exception {
        league("Tenis", 1);
        team("Rafa");
        GrupoDetalleActivity activity = openGroup(0, 0);
        table(activity, 1);
        tapFab(activity);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tipo_automatico).performClick();
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertEquals(JugadoresContactosActivity.class.getName(), contacts.getComponent().getClassName());
        // The correos list is only checked to be present; its contents are not checked.
        assertNotNull(contacts.getStringArrayListExtra("correos"));
        assertEquals(groupId, contacts.getIntExtra("grupo_id", 0));
        assertEquals(competitionId, contacts.getIntExtra("torneo_id", 0));

        team("Carla"); // added on the contacts screen
        // The table reloads on RESULT_FIRST_USER from the contacts screen, so Carla, added on the
        // server before the result is delivered, must appear.
        shadowOf(activity).receiveResult(contacts, android.app.Activity.RESULT_FIRST_USER, null);
        assertTrue(texts(table(activity, 2)).contains("Carla"));
    }

    /** The table once a failed add has ended: shown again, not a blank tab. */
    private static void tableBack(GrupoDetalleActivity activity) throws InterruptedException {
        table(activity, 1);
        // One row means the failed add changed nothing, and contenido being VISIBLE means the tab
        // is not left blank.
        assertEquals(View.VISIBLE, standingsPage(activity).findViewById(R.id.contenido).getVisibility());
    }

    /** C32 to C34 failing (no connection): importing, creating a team or adding a participant leaves the table as it was. */
    @Test
    public void failedAddsKeepTheTable() throws Exception {
        // Both activities are opened and loaded while the server is still up: teams for the Fútbol
        // group and players for the Tenis group.
        int otherGroup = TestAppBellarel.server.addGroup(TestAppBellarel.server.addCompetition(organizerId, "Copa de verano", "Fútbol"), "Única", 1);
        TestAppBellarel.server.addTeam(otherGroup, "Halcones");
        team("Osos");
        GrupoDetalleActivity teams = openGroup(0, 0);
        table(teams, 1);
        league("Tenis", 1);
        team("Rafa");
        GrupoDetalleActivity players = openGroup(0, 0);
        table(players, 1);
        tapFab(teams);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_importar_equipo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The import spinner fills before the server stops, so only accepting the import fails.
        assertTrue(Screens.idleUntil(() -> dialog.findViewById(R.id.equipos).getVisibility() == View.VISIBLE, 10000));

        // From here every add fails; after each one, tableBack checks that the table still shows
        // its single row.
        TestAppBellarel.server.stop();
        dialog.findViewById(R.id.bt_aceptar).performClick();
        tableBack(teams);
        tapFab(teams);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_crear_equipo).performClick();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.nombre)).setText("Halcones");
        create.findViewById(R.id.bt_aceptar).performClick();
        tableBack(teams);
        AlertDialog participant = newParticipantDialog(players);
        ((EditText) participant.findViewById(R.id.nombre)).setText("Carlos");
        participant.findViewById(R.id.bt_entrar).performClick();
        tableBack(players);
    }

    /** C36 on the free plan: the avatar button shows the pro offer. */
    @Test
    public void c36_avatarOnTheFreePlanShowsTheProOffer() throws Exception {
        league("Tenis", 1);
        GrupoDetalleActivity activity = openGroup(0, 0);
        // A group without participants shows an empty table, so 0 rows is expected.
        table(activity, 0);
        AlertDialog dialog = newParticipantDialog(activity);
        // On the free plan the dialog marks the avatar as a pro feature, and tapping it opens
        // PopupPremiumActivity instead of asking for the camera.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pro_avatar).getVisibility());
        dialog.findViewById(R.id.bt_avatar).performClick();
        assertEquals(PopupPremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * C36 on a paid plan: storage permission asked and granted → chooser → camera (a cancelled
     * shot does not crop) → crop → the avatar goes with the new participant.
     */
    @Test
    public void c36_avatarFromTheCamera() throws Exception {
        // The organizer is marked paid and MainActivity is started so the app reloads its plan;
        // the wait for isFl() to turn false must end before the dialog opens.
        TestAppBellarel.server.markPaid(organizerId);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Screens.idleUntil(() -> !AppBellarel.getInstance().isFl(), 10000));
        league("Tenis", 1);
        GrupoDetalleActivity activity = openGroup(0, 0);
        table(activity, 0);
        AlertDialog dialog = newParticipantDialog(activity);
        dialog.findViewById(R.id.bt_avatar).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Clearing the queue drops the recorded permission screen, so the next started activity
        // read is the camera intent.
        shadowOf(activity).clearNextStartedActivities(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric delivers no permission result by itself, so the grant is stored and
        // onRequestPermissionsResult is called by hand; the app then shows the chooser.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = chooser.getListView();
        // Item 0 of the chooser starts the camera, as the ACTION_IMAGE_CAPTURE assert shows.
        options.performItemClick(options.getChildAt(0), 0, 0);

        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_CANCELED, null);
        // A cancelled shot must not start the crop screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        try { // Android 7+ ends the app when a file:// Uri goes to the camera
            options.performItemClick(options.getChildAt(0), 0, 0);
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        camera = shadowOf(activity).getNextStartedActivity();
        // The app passes the photo's destination as EXTRA_OUTPUT; the test writes an 80×60 JPEG
        // there in place of the camera.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        // The cropper's own result code and intent are passed back to the group screen, which then
        // shows the cropped image in the dialog.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertNotNull(((ImageView) dialog.findViewById(R.id.avatar_jugador)).getDrawable());

        ((EditText) dialog.findViewById(R.id.nombre)).setText("Carlos");
        dialog.findViewById(R.id.bt_entrar).performClick();
        // Opening the new participant's row shows that the avatar went up with it: url_avatar must
        // start with the server's URL.
        table(activity, 1).getChildAt(1).performClick();
        String avatar = shadowOf(activity).getNextStartedActivity().getStringExtra("url_avatar");
        assertTrue(avatar, avatar.startsWith(TestAppBellarel.server.getUrl()));
    }
}
