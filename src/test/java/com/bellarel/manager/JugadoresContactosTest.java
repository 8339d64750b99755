package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JugadoresContactosTest {
    private int organizerId;
    private int groupId;
    private int teamId;

    /** The phone's contacts (one without e-mail), READ_CONTACTS granted, and a signed-in organizer. */
    @Before
    public void seed() {
        ContactsStandIn.install().add("Zoe Ruiz", "zoe@example.com").add("ana López", "ana@example.com")
                .add("Sin Correo", null).add("Luis García", "luis@example.com");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        organizerId = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
    }

    private static JugadoresContactosActivity open(Intent intent) {
        return Robolectric.buildActivity(JugadoresContactosActivity.class, intent).setup().get();
    }

    /** For a team "Los Linces" whose players have the e-mail luis@example.com, as Equipo opens it. */
    private JugadoresContactosActivity openForTeam() {
        int football = TestAppBellarel.server.addCompetition(organizerId, "Liga de barrio", "Fútbol");
        groupId = TestAppBellarel.server.addGroup(football, "Grupo A", 1);
        teamId = TestAppBellarel.server.addTeam(groupId, "Los Linces");
        Intent intent = new Intent().putExtra("equipo_torneo_id", teamId).putExtra("tipo_competicion", 2)
                .putStringArrayListExtra("correos", new ArrayList<>(Arrays.asList("luis@example.com")));
        return open(intent);
    }

    /** The names on the list's rows. */
    private static List<String> names(JugadoresContactosActivity activity) {
        ListView list = activity.findViewById(R.id.jugadores_contactos);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nombre)).getText().toString());
        return names;
    }

    /** The search field in the action bar. */
    private static SearchView find(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the rows of the named contacts. */
    private static void select(JugadoresContactosActivity activity, String... names) {
        ListView list = activity.findViewById(R.id.jugadores_contactos);
        for (String name : names) list.getChildAt(names(activity).indexOf(name)).performClick();
    }

    /** D16: the contacts with an e-mail are listed by name, but not those already in the team; the search filters them. */
    @Test
    public void browseAndSearch() throws Exception {
        JugadoresContactosActivity activity = openForTeam();
        assertEquals(Arrays.asList("ana López", "Zoe Ruiz"), names(activity));
        assertTrue(Screens.visibleTexts(activity).containsAll(Arrays.asList("ana López", "zoe@example.com")));
        SearchView[] search = new SearchView[1];
        assertTrue(Screens.idleUntil(() -> (search[0] = find(activity.getWindow().getDecorView())) != null, 5000));
        search[0].setQuery("zo", false);
        assertTrue(Screens.idleUntil(() -> names(activity).equals(Arrays.asList("Zoe Ruiz")), 10000));
        search[0].setQuery("", false);
        assertTrue(Screens.idleUntil(() -> names(activity).size() == 2, 10000));
    }

    /** D17: the selected contacts join the team as players. */
    @Test
    public void addSelectedToTeam() throws Exception {
        JugadoresContactosActivity activity = openForTeam();
        select(activity, "Zoe Ruiz", "ana López");
        shadowOf(activity).clickMenuItem(R.id.action_añadir);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("Zoe Ruiz <zoe@example.com>", "ana López <ana@example.com>"), TestAppBellarel.server.players(teamId));
    }

    /** D18: in an individual competition the selected contacts join the group as participants. */
    @Test
    public void addSelectedAsParticipants() throws Exception {
        int tennis = TestAppBellarel.server.addCompetition(organizerId, "Open de tenis", "Tenis");
        groupId = TestAppBellarel.server.addGroup(tennis, "Grupo A", 1);
        Intent intent = new Intent().putExtra("tipo_competicion", 1).putExtra("grupo_id", groupId)
                .putExtra("torneo_id", tennis).putExtra("tipo_grupo", 1);
        JugadoresContactosActivity activity = open(intent);
        select(activity, "Luis García");
        shadowOf(activity).clickMenuItem(R.id.action_añadir);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(Arrays.asList("Luis García"), TestAppBellarel.server.teams(groupId));
    }

    /** Adds the selected contacts with the stand-in stopped: the error shows, the screen stays and returns no result. */
    private static void addFails(JugadoresContactosActivity activity) throws Exception {
        TestAppBellarel.server.stop();
        shadowOf(activity).clickMenuItem(R.id.action_añadir);
        assertTrue(Screens.idleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.noconex)), 10000));
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** D17 failing: the players could not be added to the team. */
    @Test
    public void addToTeamFails() throws Exception {
        JugadoresContactosActivity activity = openForTeam();
        select(activity, "Zoe Ruiz");
        addFails(activity);
    }

    /** D18 failing: the participants could not be added to the group. */
    @Test
    public void addAsParticipantsFails() throws Exception {
        Intent intent = new Intent().putExtra("tipo_competicion", 1).putExtra("grupo_id", 1).putExtra("torneo_id", 1).putExtra("tipo_grupo", 1);
        JugadoresContactosActivity activity = open(intent);
        select(activity, "Luis García");
        addFails(activity);
    }

    /** D19: leaving with a selection asks to save; accepting adds the players. */
    @Test
    public void leavingWithSelectionAsksToSave() throws Exception {
        JugadoresContactosActivity activity = openForTeam();
        select(activity, "Zoe Ruiz");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(!activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_aceptar).performClick();
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(Arrays.asList("Zoe Ruiz <zoe@example.com>"), TestAppBellarel.server.players(teamId));
    }
}
