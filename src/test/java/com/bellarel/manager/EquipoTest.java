/*
 * Robolectric tests of the team screen, EquipoActivity. Each test first seeds an organizer,
 * competition, group and team on the server held by TestAppBellarel, then opens the activity with
 * an intent carrying the team and group ids. It polls with Screens.idleUntil until the player list
 * or the empty-state view settles before acting. Helpers find the list, tap the floating add
 * button and pick an option in its popup, and capture the next started activity so a test can
 * check its extras and feed a result back. seedTeam must run before open, because open reads the
 * groupId that seedTeam sets.
 */
package com.bellarel.manager;

import static com.bellarel.manager.PartidoTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.bellarel.manager.componentes.FloatingActionButton;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EquipoTest {
    /**
     * Ids set by seedTeam and read by open and by the assertions. JUnit makes a new instance for
     * each test, so each test must seed before it opens the screen.
     */
    private int organizerId;
    private int groupId;
    private int teamId;

    /** A football team "Los Linces" (with the given players) in a league group of a signed-in organizer. */
    private void seedTeam(String... players) {
        organizerId = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        int competition = TestAppBellarel.server.addCompetition(organizerId, "Liga de barrio", "Fútbol");
        groupId = TestAppBellarel.server.addGroup(competition, "Grupo A", 1);
        teamId = TestAppBellarel.server.addTeam(groupId, "Los Linces");
        // Each player string is split on spaces into first name and surname, so "Marta Gil" gives
        // "Marta" and "Gil". A string with no space throws ArrayIndexOutOfBoundsException, and any
        // third word is dropped.
        for (String player : players) TestAppBellarel.server.addPlayer(teamId, player.split(" ")[0], player.split(" ")[1]);
    }

    private EquipoActivity open(int equipoId) {
        // The title extra is always "Los Linces" whatever id is passed, and groupId comes from the
        // last seedTeam call. tipo_competicion 2 is passed on to later screens, as the contacts
        // test checks.
        Intent intent = new Intent().putExtra("equipo_id", equipoId).putExtra("equipo_nombre", "Los Linces")
                .putExtra("grupo_id", groupId).putExtra("tipo_competicion", 2);
        // setup() takes the activity through create, start and resume, so its first load has begun
        // by the time this returns. The reply arrives later, which is why the tests poll.
        return Robolectric.buildActivity(EquipoActivity.class, intent).setup().get();
    }

    private static ListView list(EquipoActivity activity) {
        return activity.findViewById(R.id.jugadores_equipo);
    }

    /**
     * True only when the list is visible, has an adapter and holds exactly count rows. A poll on
     * it therefore waits out the loading state and still fails if too many rows appear.
     */
    private static boolean shows(EquipoActivity activity, int count) {
        ListView list = list(activity);
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == count;
    }

    /** Taps the add button and picks "a mano" (manual) or "contactos" in the popup. */
    private static void add(EquipoActivity activity, int tipo) {
        // The FAB is found by type among the direct children of the root layout. A button nested
        // deeper would be missed, and every FAB child would be clicked.
        ViewGroup host = activity.findViewById(R.id.activity_equipo);
        for (int i = 0; i < host.getChildCount(); i++)
            if (host.getChildAt(i) instanceof FloatingActionButton) host.getChildAt(i).performClick();
        // tipo is a view id inside the chooser dialog, R.id.tipo_manual or R.id.tipo_automatico.
        // The latest dialog is the one the FAB has just opened.
        ShadowDialog.getLatestDialog().findViewById(tipo).performClick();
    }

    private static Intent next(EquipoActivity activity) throws Exception {
        // A one-element array lets the lambda store the intent, since lambdas cannot assign local
        // variables. The poll gives up after 5000 ms and then fails the assertion.
        Intent[] next = new Intent[1];
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000));
        return next[0];
    }

    /** D1: the team's players are listed by full name. */
    @Test
    public void listsPlayers() throws Exception {
        seedTeam("Luis García", "Marta Gil");
        EquipoActivity activity = open(teamId);
        assertTrue(Screens.idleUntil(() -> shows(activity, 2), 10000));
        assertTrue(Screens.visibleTexts(activity).containsAll(Arrays.asList("Luis García", "Marta Gil")));
        assertEquals("Los Linces", activity.getSupportActionBar().getTitle().toString());
    }

    /** D2: a tap opens the player's settings; a saved change (205) reloads the list. */
    @Test
    public void tapOpensPlayerAndReloadsOnReturn() throws Exception {
        seedTeam();
        int luis = TestAppBellarel.server.addPlayer(teamId, "Luis", "García");
        EquipoActivity activity = open(teamId);
        assertTrue(Screens.idleUntil(() -> shows(activity, 1), 10000));
        // Clicks position 0 using the first laid-out child as the view, the way a user tap reaches
        // the item listener.
        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        Intent player = next(activity);
        assertEquals(ConfiguracionJugadorActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(luis, player.getIntExtra("jugador_id", 0));
        assertEquals(groupId, player.getIntExtra("grupo_id", 0));
        // The second player is added on the server only after the first load. A list of two after
        // the result therefore proves the screen reloaded.
        TestAppBellarel.server.addPlayer(teamId, "Marta", "Gil");
        // Result code 205 is sent back from the player screen, and the list must refresh on it.
        shadowOf(activity).receiveResult(player, 205, new Intent());
        assertTrue(Screens.idleUntil(() -> shows(activity, 2), 10000));
    }

    /** D3: a player added by hand is stored and listed; on the free plan the avatar button shows the pro prompt. */
    @Test
    public void addPlayerByHand() throws Exception {
        seedTeam();
        EquipoActivity activity = open(teamId);
        // A team with no players shows sin_datos, which marks the end of the first load here.
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.sin_datos).getVisibility() == View.VISIBLE, 10000));
        add(activity, R.id.tipo_manual);
        Dialog popup = ShadowDialog.getLatestDialog();
        // On the free plan the pro_avatar marker shows, and the avatar button starts
        // PopupPremiumActivity instead of a picker. The same popup still accepts a name and saves.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.pro_avatar).getVisibility());
        popup.findViewById(R.id.bt_avatar).performClick();
        assertEquals(PopupPremiumActivity.class.getName(), next(activity).getComponent().getClassName());
        ((EditText) popup.findViewById(R.id.nombre)).setText("Ana");
        ((EditText) popup.findViewById(R.id.apellido_1)).setText("Ruiz");
        popup.findViewById(R.id.bt_entrar).performClick();
        assertTrue(Screens.idleUntil(() -> shows(activity, 1), 10000));
        // players(teamId) lists full names from the server, so this proves the player was stored
        // and not only drawn.
        assertEquals(Arrays.asList("Ana Ruiz"), TestAppBellarel.server.players(teamId));
        assertTrue(Screens.visibleTexts(activity).contains("Ana Ruiz"));
    }

    /** D3 on a paid plan with an avatar from the camera (Android 7+; a cancelled shot does not crop): a popup cancelled after it sends no avatar with the next player. */
    @Test
    public void cameraAvatarOfACancelledPopupIsNotSent() throws Exception {
        seedTeam();
        // The organizer is marked paid before the screen opens, so the avatar button goes to the
        // camera rather than the premium prompt.
        Screens.pay(organizerId);
        EquipoActivity activity = open(teamId);
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.sin_datos).getVisibility() == View.VISIBLE, 10000));
        add(activity, R.id.tipo_manual);
        Dialog popup = ShadowDialog.getLatestDialog();
        // A camera shot taken through the avatar button is cropped, leaving an avatar pending in
        // this popup, which is then cancelled.
        Screens.crop(activity, Screens.cameraShot(activity, popup.findViewById(R.id.bt_avatar)));
        popup.findViewById(R.id.bt_cancelar).performClick();

        add(activity, R.id.tipo_manual);
        popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.nombre)).setText("Ana");
        popup.findViewById(R.id.bt_entrar).performClick();
        assertTrue(Screens.idleUntil(() -> shows(activity, 1), 10000));
        // Reads the team's players back through the api helper. The only player must carry an
        // empty avatar, so the image cropped in the cancelled popup did not travel with this add.
        assertEquals("", api("manager/torneos/jugadores/equipo", "equipo_id", teamId).getJSONArray("jugadores").getJSONObject(0).getString("avatar"));
    }

    /** D4: "contactos" opens the contacts screen with the team and its players' e-mails; its result reloads the list. */
    @Test
    public void addFromContactsOpensContactsAndReloads() throws Exception {
        seedTeam();
        // The player gets an e-mail through setPlayerDetails, with a blank second argument. That
        // address must then reach the contacts screen in correos.
        TestAppBellarel.server.setPlayerDetails(TestAppBellarel.server.addPlayer(teamId, "Luis", "García"), "", "luis@example.com");
        EquipoActivity activity = open(teamId);
        assertTrue(Screens.idleUntil(() -> shows(activity, 1), 10000));
        add(activity, R.id.tipo_automatico);
        Intent contacts = next(activity);
        assertEquals(JugadoresContactosActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(teamId, contacts.getIntExtra("equipo_torneo_id", 0));
        assertEquals(2, contacts.getIntExtra("tipo_competicion", 0));
        assertEquals(Arrays.asList("luis@example.com"), contacts.getStringArrayListExtra("correos"));
        TestAppBellarel.server.addPlayer(teamId, "Marta", "Gil");
        // Result code 1 from the contacts screen triggers a reload. The player added just before
        // makes the reload visible as a count of two.
        shadowOf(activity).receiveResult(contacts, 1, new Intent());
        assertTrue(Screens.idleUntil(() -> shows(activity, 2), 10000));
    }

    /** D5: the settings item opens the team settings; the name saved there becomes the title. */
    @Test
    public void settingsRenameShowsNewTitle() throws Exception {
        seedTeam("Luis García");
        EquipoActivity activity = open(teamId);
        assertTrue(Screens.idleUntil(() -> shows(activity, 1), 10000));
        // clickMenuItem fires the options item directly, without opening the overflow menu.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = next(activity);
        assertEquals(ConfiguracionEquipoActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(teamId, settings.getIntExtra("equipo_id", 0));
        assertEquals(groupId, settings.getIntExtra("grupo_id", 0));
        // The new name comes back in the equipo_nombre extra. The title is checked at once, with
        // no polling, so the result handler must set it synchronously.
        shadowOf(activity).receiveResult(settings, 205, new Intent().putExtra("equipo_nombre", "Linces FC"));
        assertEquals("Linces FC", activity.getSupportActionBar().getTitle().toString());
    }

    /** Rule: with an empty name the popup stays open and nothing is sent. */
    @Test
    public void emptyNameIsRefusedBeforeAnyRequest() throws Exception {
        seedTeam();
        EquipoActivity activity = open(teamId);
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.sin_datos).getVisibility() == View.VISIBLE, 10000));
        add(activity, R.id.tipo_manual);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.apellido_1)).setText("Ruiz");
        // Only the surname is filled, so validation must stop the submit before any request is
        // made.
        popup.findViewById(R.id.bt_entrar).performClick();
        assertTrue(popup.isShowing());
        // The cargando progress view staying GONE shows that no request started.
        assertEquals(View.GONE, activity.findViewById(R.id.cargando).getVisibility());
        assertTrue(TestAppBellarel.server.players(teamId).isEmpty());
    }

    /** Rule (slip Equipo:871): a refused add leaves a team without players on its empty state. */
    @Test
    public void refusedAddKeepsEmptyState() throws Exception {
        seedTeam();
        // Id 0 matches no seeded team, so the server refuses both the first load and the later
        // add.
        EquipoActivity activity = open(0); // no team: the load and the add are refused
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.sin_datos).getVisibility() == View.VISIBLE, 10000));
        add(activity, R.id.tipo_manual);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.nombre)).setText("Ana");
        popup.findViewById(R.id.bt_entrar).performClick();
        // Checked right after the click: the loading view is shown while the add request is in
        // flight.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cargando).getVisibility());
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.cargando).getVisibility() == View.GONE, 10000));
        // Once loading ends, the empty state must come back and the list must stay hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sin_datos).getVisibility());
        assertFalse(list(activity).isShown());
    }
}
