package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionJugadorTest {
    private int organizerId;
    private int groupId;
    private int teamId;

    /** A group of a signed-in organizer's competition in the sport; returns its id. */
    private int seedGroup(String sport) {
        organizerId = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        int competition = TestAppBellarel.server.addCompetition(organizerId, "Liga de barrio", sport);
        return groupId = TestAppBellarel.server.addGroup(competition, "Grupo A", 1);
    }

    /** Player "Luis García Pérez <luis@example.com>" of the football team "Los Linces"; returns its id. */
    private int seedPlayer() {
        teamId = TestAppBellarel.server.addTeam(seedGroup("Fútbol"), "Los Linces");
        int player = TestAppBellarel.server.addPlayer(teamId, "Luis", "García");
        TestAppBellarel.server.setPlayerDetails(player, "Pérez", "luis@example.com");
        return player;
    }

    private ConfiguracionJugadorActivity open(int playerId, int tipoCompeticion) throws Exception {
        Intent intent = new Intent().putExtra("jugador_id", playerId).putExtra("grupo_id", groupId)
                .putExtra("tipo_competicion", tipoCompeticion);
        ConfiguracionJugadorActivity activity = Robolectric.buildActivity(ConfiguracionJugadorActivity.class, intent).setup().get();
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.contenedor).getVisibility() == View.VISIBLE, 10000));
        return activity;
    }

    private static String text(ConfiguracionJugadorActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(ConfiguracionJugadorActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Accepts the delete popup and waits for the task's progress dialog to close. */
    private static void delete(ConfiguracionJugadorActivity activity) throws Exception {
        activity.findViewById(R.id.bt_eliminar_jugador).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_aceptar).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Screens.idleUntil(() -> !progress.isShowing(), 10000));
    }

    /** D9: the player's name, surnames and e-mail are shown. */
    @Test
    public void showsPlayer() throws Exception {
        ConfiguracionJugadorActivity activity = open(seedPlayer(), 2);
        assertEquals("Luis", text(activity, R.id.nombre));
        assertEquals("García", text(activity, R.id.apellido_1));
        assertEquals("Pérez", text(activity, R.id.apellido_2));
        assertEquals("luis@example.com", text(activity, R.id.email));
        assertTrue(activity.findViewById(R.id.email).isShown() && activity.findViewById(R.id.apellido_2).isShown());
    }

    /** D10: the edited player is saved and 205 handed back. */
    @Test
    public void editAndSave() throws Exception {
        ConfiguracionJugadorActivity activity = open(seedPlayer(), 2);
        type(activity, R.id.nombre, "Luisa");
        type(activity, R.id.apellido_2, "Soto");
        type(activity, R.id.email, "luisa@example.com");
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(205, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("Luisa García Soto <luisa@example.com>"), TestAppBellarel.server.players(teamId));
    }

    /** Rule: an empty name or an invalid e-mail is refused on the screen, before any request; the corrected form is sent once. */
    @Test
    public void emptyNameOrInvalidEmailRefusedBeforeAnyRequest() throws Exception {
        ConfiguracionJugadorActivity activity = open(seedPlayer(), 2);
        type(activity, R.id.nombre, "");
        type(activity, R.id.apellido_1, "Gómez");
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        type(activity, R.id.nombre, "Luis");
        type(activity, R.id.email, "luis@");
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertEquals(activity.getString(R.string.email_no_valido), ((EditText) activity.findViewById(R.id.email)).getError().toString());
        assertFalse(activity.isFinishing());
        type(activity, R.id.email, "");
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(1, Collections.frequency(TestAppBellarel.server.calls(), "torneos/editar_jugador"));
        assertEquals(Arrays.asList("Luis Gómez Pérez"), TestAppBellarel.server.players(teamId));
    }

    /** D11: in a team competition the player is deleted and 205 handed back. */
    @Test
    public void deletePlayer() throws Exception {
        ConfiguracionJugadorActivity activity = open(seedPlayer(), 2);
        delete(activity);
        assertTrue(activity.isFinishing());
        assertEquals(205, shadowOf(activity).getResultCode());
        assertEquals(Collections.emptyList(), TestAppBellarel.server.players(teamId));
    }

    /** D12: in an individual competition the participant leaves the group and Main opens. */
    @Test
    public void removeParticipantFromGroup() throws Exception {
        int participant = TestAppBellarel.server.addTeam(seedGroup("Tenis"), "Rafa");
        ConfiguracionJugadorActivity activity = open(TestAppBellarel.server.captain(participant), 1);
        assertEquals("Rafa", text(activity, R.id.nombre));
        delete(activity);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Collections.emptyList(), TestAppBellarel.server.teams(groupId));
    }

    /** Rule (slip ConfiguracionJugador:647): after a failed load, removing the participant sends nothing and closes its progress. */
    @Test
    public void removeAfterFailedLoadSendsNothing() throws Exception {
        TestAppBellarel.server.addTeam(seedGroup("Tenis"), "Rafa");
        ConfiguracionJugadorActivity activity = open(0, 1);
        delete(activity);
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Rafa"), TestAppBellarel.server.teams(groupId));
    }

    /** D10 rule: on a paid plan the camera gets a content Uri (a file one fails on Android 7+) and the crop gets its shot; a cancelled camera starts no crop. */
    @Test
    public void avatarFromTheCamera() throws Exception {
        ConfiguracionJugadorActivity activity = open(seedPlayer(), 2);
        Screens.pay(organizerId);
        Intent crop = Screens.cameraShot(activity, activity.findViewById(R.id.bt_avatar));
        assertEquals(80, BitmapFactory.decodeFile(crop.getStringExtra("image-path")).getWidth());
    }
}
