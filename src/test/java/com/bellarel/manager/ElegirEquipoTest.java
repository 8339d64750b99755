/*
 * Robolectric tests for the screen that picks which team fills one side of a group match. Each
 * test uses `open` to build a group with two teams on the test server, then launches
 * ElegirEquipoActivity with the group id and group type as extras. It then taps a list row or one
 * of the buttons and checks the result code and the "equipo_id" extra the screen finishes with.
 * The codes seen here are 1 for a picked team, 2 for pending (id 0) and 3 for rests (id -1). The
 * group type extra decides the label of the rest button: type 1 shows "descansa" and type 2 shows
 * "clasificado".
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElegirEquipoTest {
    /**
     * Set by each call to `open`, so markRestsOrQualified can relaunch the screen on the same
     * group with a different type.
     */
    private int groupId;

    /** A football group with teams "Los Linces" and "Las Águilas"; the screen for one side of its match. */
    private ElegirEquipoActivity open(int tipoGrupo) throws Exception {
        // Each call signs in and creates a new organizer, competition and group, so two calls in
        // one test give two unrelated groups.
        int organizer = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        int competition = TestAppBellarel.server.addCompetition(organizer, "Liga de barrio", "Fútbol");
        groupId = TestAppBellarel.server.addGroup(competition, "Grupo A", tipoGrupo);
        TestAppBellarel.server.addTeam(groupId, "Los Linces");
        TestAppBellarel.server.addTeam(groupId, "Las Águilas");
        // The screen reads the group from "grupo_id" and the type from "tipo_grupo"; setup()
        // drives the activity through its lifecycle until it is visible.
        Intent intent = new Intent().putExtra("grupo_id", groupId).putExtra("tipo_grupo", tipoGrupo);
        return Robolectric.buildActivity(ElegirEquipoActivity.class, intent).setup().get();
    }

    /** D13: the group's teams are offered; a tap hands back the team. */
    @Test
    public void pickAvailableTeam() throws Exception {
        ElegirEquipoActivity activity = open(1);
        ListView list = activity.findViewById(R.id.lista_equipos);
        // The teams arrive asynchronously, so the test polls until both rows are laid out;
        // getChildAt below needs real child views.
        assertTrue(Screens.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 2, 10000));
        assertTrue(Screens.visibleTexts(activity).contains("Los Linces"));
        // Position 1 should be the second team added, which the assertion on "Las Águilas" checks.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(activity.isFinishing());
        // Result code 1 marks a chosen team, as opposed to 2 and 3 in the tests below.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Las Águilas", result.getStringExtra("nombre_equipo"));
        // The id is assigned by the server, so only its sign is checked.
        assertTrue(result.getIntExtra("equipo_id", 0) > 0);
    }

    /** D14: "pendiente" hands back team 0. */
    @Test
    public void markPending() throws Exception {
        ElegirEquipoActivity activity = open(1);
        activity.findViewById(R.id.bt_pendiente).performClick();
        assertEquals(2, shadowOf(activity).getResultCode());
        // Default 99 makes a missing extra fail instead of matching 0.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("equipo_id", 99));
    }

    /** D15: in a league the side "descansa" (team -1); elsewhere the same button reads "clasificado". */
    @Test
    public void markRestsOrQualified() throws Exception {
        ElegirEquipoActivity league = open(1);
        assertEquals(league.getString(R.string.descansa), ((TextView) league.findViewById(R.id.text_descansa_clasificado)).getText().toString());
        league.findViewById(R.id.bt_descansa_clasificado).performClick();
        assertEquals(3, shadowOf(league).getResultCode());
        // Default 0 ensures the -1 really came from the extra.
        assertEquals(-1, shadowOf(league).getResultIntent().getIntExtra("equipo_id", 0));
        // Same group, which was created as type 1, but passed type 2: the label follows the
        // "tipo_grupo" extra, not the stored group type.
        Intent other = new Intent().putExtra("grupo_id", groupId).putExtra("tipo_grupo", 2);
        ElegirEquipoActivity knockout = Robolectric.buildActivity(ElegirEquipoActivity.class, other).setup().get();
        assertEquals(knockout.getString(R.string.clasificado), ((TextView) knockout.findViewById(R.id.text_descansa_clasificado)).getText().toString());
    }
}
