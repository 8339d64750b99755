package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class ConfiguracionEquipoTest {
    private int organizerId;
    private int groupId;
    private int teamId;

    /** Team "Los Linces" in a football league group; opens its settings once loaded. */
    private ConfiguracionEquipoActivity open() throws Exception {
        organizerId = TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        int competition = TestAppBellarel.server.addCompetition(organizerId, "Liga de barrio", "Fútbol");
        groupId = TestAppBellarel.server.addGroup(competition, "Grupo A", 1);
        teamId = TestAppBellarel.server.addTeam(groupId, "Los Linces");
        Intent intent = new Intent().putExtra("equipo_id", teamId).putExtra("grupo_id", groupId);
        ConfiguracionEquipoActivity activity = Robolectric.buildActivity(ConfiguracionEquipoActivity.class, intent).setup().get();
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.contenedor).getVisibility() == View.VISIBLE, 10000));
        return activity;
    }

    /** D6: the team's name is shown for editing. */
    @Test
    public void showsTeam() throws Exception {
        ConfiguracionEquipoActivity activity = open();
        assertEquals("Los Linces", ((EditText) activity.findViewById(R.id.nombre_equipo)).getText().toString());
    }

    /** D7: a new name is saved and handed back (205); on the free plan the avatar button shows the pro prompt. */
    @Test
    public void renameAndSave() throws Exception {
        ConfiguracionEquipoActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_avatar).getVisibility());
        activity.findViewById(R.id.bt_avatar).performClick();
        assertEquals(PopupPremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((EditText) activity.findViewById(R.id.nombre_equipo)).setText("Linces FC");
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(205, shadowOf(activity).getResultCode());
        assertEquals("Linces FC", shadowOf(activity).getResultIntent().getStringExtra("equipo_nombre"));
        assertEquals(Arrays.asList("Linces FC"), TestAppBellarel.server.teams(groupId));
    }

    /** D8: after confirming, the team leaves the group and Main opens. */
    @Test
    public void removeFromGroup() throws Exception {
        ConfiguracionEquipoActivity activity = open();
        activity.findViewById(R.id.bt_eliminar_equipo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_aceptar).performClick();
        Intent[] next = new Intent[1];
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(Collections.emptyList(), TestAppBellarel.server.teams(groupId));
    }

    /** D7 rule: on a paid plan the camera gets a content Uri (a file one fails on Android 7+) and the crop gets its shot; a cancelled camera starts no crop. */
    @Test
    public void avatarFromTheCamera() throws Exception {
        ConfiguracionEquipoActivity activity = open();
        Screens.pay(organizerId);
        Intent crop = Screens.cameraShot(activity, activity.findViewById(R.id.bt_avatar));
        assertEquals(80, BitmapFactory.decodeFile(crop.getStringExtra("image-path")).getWidth());
    }
}
