package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import api.ApiRequest;
import com.bellarel.manager.backend.ApiServer;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Area E: the match screen (jobs E1-E3), saving and the trial check. Also the helpers of the area's tests. */
@RunWith(RobolectricTestRunner.class)
public class PartidoTest {

    /** A signed-in user's football league: one group, two teams with a player each, a one-leg calendar. */
    static final class Liga {
        int userId, organizerId, competitionId, groupId, team1, team2;
        List<Integer> games;

        static Liga seed() {
            ApiServer server = TestAppBellarel.server;
            Liga l = new Liga();
            l.userId = Screens.signIn("ana@example.com");
            l.organizerId = server.addOrganizer(l.userId, "Club Norte");
            l.competitionId = server.addCompetition(l.organizerId, "Liga de primavera", "Fútbol");
            l.groupId = server.addGroup(l.competitionId, "Grupo A", 1);
            l.team1 = server.addTeam(l.groupId, "Leones");
            l.team2 = server.addTeam(l.groupId, "Tigres");
            server.addPlayer(l.team1, "Luis", "Gil");
            server.addPlayer(l.team2, "Pablo", "Ruiz");
            l.games = server.generateCalendar(l.groupId, 1);
            return l;
        }

        /** The match screen of the first game, as JornadaDetalle opens it, once its three tabs have loaded. */
        PartidoActivity open() throws InterruptedException {
            Intent intent = new Intent(AppBellarel.getInstance(), PartidoActivity.class)
                    .putExtra("partido_id", games.get(0)).putExtra("jornada_nombre", "Jornada 1").putExtra("estado_partido", 1)
                    .putExtra("tipo_competicion", 2).putExtra("grupo_id", groupId).putExtra("tipo_grupo", 1);
            PartidoActivity activity = Robolectric.buildActivity(PartidoActivity.class, intent).setup().get();
            assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.bloque_bt_resultado).getVisibility() == View.VISIBLE
                    && activity.findViewById(R.id.add_observaciones).getVisibility() == View.VISIBLE
                    && activity.findViewById(R.id.tabla).getVisibility() == View.VISIBLE, 10000));
            return activity;
        }

        /** The plan is paid (a test's own call) and the app learns it from the server as it does, at the main screen. */
        void pay() throws InterruptedException {
            TestAppBellarel.server.markPaid(organizerId);
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Screens.idleUntil(() -> !AppBellarel.getInstance().isFl(), 10000));
        }

        JSONObject game() throws Exception {
            return api("juegos", "juego_id", games.get(0)).getJSONObject("juego");
        }
    }

    /** A call to the API stand-in as the app makes it (the stored session); returns the reply's content. */
    static JSONObject api(String path, Object... params) throws Exception {
        ApiRequest request = new ApiRequest(path);
        for (int i = 0; i < params.length; i += 2) {
            String key = (String) params[i];
            Object value = params[i + 1];
            if (value instanceof Integer) request.putInt(key, (Integer) value);
            else if (value instanceof JSONObject) request.addObject(key, (JSONObject) value);
            else if (value instanceof JSONArray) request.putArray(key, (JSONArray) value);
            else request.putString(key, (String) value);
        }
        JSONObject reply = new JSONObject(request.send(5));
        assertEquals(reply.optString("message"), 0, reply.getInt("code"));
        return new JSONObject(reply.getString("content"));
    }

    /** The first shown view of that type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown TextView with exactly that text under root. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The result dialog of the match tab: the result typed in and sent to the match. */
    static void enterResult(Activity activity, String r1, String r2) {
        activity.findViewById(R.id.boton_resultado).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.puntuacion1)).setText(r1);
        ((EditText) dialog.findViewById(R.id.puntuacion2)).setText(r2);
        dialog.findViewById(R.id.enviar).performClick();
    }

    /** The menu's "guardar" → trial check → save. */
    static void save(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
    }

    /** E1: the match screen has the tabs Partido, Estadísticas and Observaciones; a tab shows its page. */
    @Test
    public void threeTabs() throws Exception {
        PartidoActivity activity = Liga.seed().open();
        View root = activity.getWindow().getDecorView();
        assertNotNull(withText(root, "PARTIDO"));
        assertNotNull(withText(root, "OBSERVACIONES"));
        withText(root, "ESTADÍSTICAS").performClick();
        Screens.idleUntil(() -> false, 300);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.bt_estadisticas_equipo1).isShown());
    }

    /** E2 and the standings: with a paid plan the result is saved (205) and the group's table counts it. */
    @Test
    public void savedResultChangesStandings() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        PartidoActivity activity = liga.open();
        String home = ((TextView) activity.findViewById(R.id.nombre_capitan1)).getText().toString();
        enterResult(activity, "3", "1");
        save(activity);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(205, shadowOf(activity).getResultCode());

        JSONObject first = api("torneo/clasificacion_grupo", "grupo_id", liga.groupId).getJSONArray("clasificacion").getJSONObject(0);
        assertEquals(home, first.getString("nombre"));
        assertEquals("3", first.getJSONArray("incidencias").getJSONObject(0).getString("valor"));
    }

    /** E2, trial over: the trial check's false stops the save and shows the premium notice. */
    @Test
    public void trialOverStopsSave() throws Exception {
        Liga liga = Liga.seed();
        PartidoActivity activity = liga.open();
        enterResult(activity, "3", "1");
        save(activity);
        Intent[] next = new Intent[1];
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(PopupPremiumActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("mostrar_limite", false));
        assertFalse(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", liga.game().getString("resultado_1"));
    }

    /** E3: leaving with unsaved changes asks to save; accepting saves them. */
    @Test
    public void leavingAsksToSave() throws Exception {
        Liga liga = Liga.seed();
        liga.pay();
        PartidoActivity activity = liga.open();
        enterResult(activity, "2", "2");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.deseaguardarcambios), ((TextView) ask.findViewById(R.id.texto_pregunta)).getText().toString());
        ask.findViewById(R.id.bt_aceptar).performClick();
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(205, shadowOf(activity).getResultCode());
        assertEquals("2", liga.game().getString("resultado_1"));
    }
}
