/*
 * Robolectric tests for the profile settings screen, run against the server held in
 * TestAppBellarel.server. Each test signs in with Screens.signIn, seeds organizers on the server
 * and opens ConfiguracionActivity through open(), which waits until the content view is visible.
 * It then acts on the views and checks both the screen and the stored data, which it reads back
 * with direct API requests that bypass the screen. The static helpers keep no state. The session
 * lives in the AppBellarel singleton, which logOutEndsTheSession overwrites on purpose. Native
 * graphics mode makes BitmapFactory decode real image data, so avatar sizes can be measured.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import api.ApiRequest;
import api.client.ResponseParser;
import api.model.Manager;
import java.io.InputStream;
import java.net.URL;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfiguracionTest {

    /** I1, I2: the profile shows the user's name and e-mail and lists the organizers. */
    @Test
    public void viewProfileAndOrganizers() throws Exception {
        // The returned user id is what the organizers are attached to; both are added before the
        // screen opens, so the first load already contains them.
        int userId = Screens.signIn("ana@example.com");
        TestAppBellarel.server.addOrganizer(userId, "Club Norte");
        TestAppBellarel.server.addOrganizer(userId, "Liga Sur");
        ConfiguracionActivity activity = open();
        assertEquals("Ana Pérez", text(activity, R.id.nombre_usuario));
        assertEquals("ana@example.com", text(activity, R.id.email));
        // organizerRow returns null while the list is not filled, so this fails rather than throws
        // if the organizer load lags behind the profile.
        assertEquals("Club Norte", organizerRow(activity, 0));
        assertEquals("Liga Sur", organizerRow(activity, 1));
    }

    /** I3, I7: tap an organizer, edit name, phone and type, save; the list reloads on return. */
    @Test
    public void editOrganizer() throws Exception {
        int userId = Screens.signIn("ana@example.com");
        TestAppBellarel.server.addOrganizer(userId, "Club Norte");
        ConfiguracionActivity activity = open();
        ListView list = activity.findViewById(R.id.lista_organizadores);
        // No row view is passed; the click goes to the list's item listener with position 0.
        // Robolectric records started activities instead of launching them, so the edit screen is
        // built by hand from the captured intent.
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        ConfiguracionOrganizadorActivity organizer = Robolectric.buildActivity(ConfiguracionOrganizadorActivity.class, edit).setup().get();
        assertEquals("Club Norte", text(organizer, R.id.nombre_organizador));
        ((EditText) organizer.findViewById(R.id.nombre_organizador)).setText("Club Norte Atlético");
        ((EditText) organizer.findViewById(R.id.telefono_organizador)).setText("600111222");
        ((Spinner) organizer.findViewById(R.id.tipo_organizador)).setSelection(1);
        shadowOf(organizer).clickMenuItem(R.id.action_guardar);
        assertTrue(Screens.idleUntil(organizer::isFinishing, 10000));
        assertEquals(205, shadowOf(organizer).getResultCode());

        // Delivers the edit screen's own result intent back to the settings screen, paired with
        // the intent that started it, as if the user had returned. The list reloads
        // asynchronously, so the next line polls for the new name.
        shadowOf(activity).receiveResult(edit, 205, shadowOf(organizer).getResultIntent());
        assertTrue(Screens.idleUntil(() -> "Club Norte Atlético".equals(organizerRow(activity, 0)), 10000));
        // The settings screen is expected to record 205 for itself after receiving 205 from the
        // child.
        assertEquals(205, shadowOf(activity).getResultCode());
        // Reads the organizer list straight from the API, so phone and type are checked where they
        // are stored, not only on screen.
        Manager saved = (Manager) ResponseParser.parseOrganizers(new ApiRequest("perfil/organizadores").send(5)).get(0);
        assertEquals("600111222", saved.getPhone());
        assertEquals(1, saved.getType());
    }

    /** I4, I5: the camera gets a content Uri (Android 7+); a cancelled photo is not cropped; a taken one is cropped square and saved with the new name. */
    @Test
    public void changeAvatarAndSaveProfile() throws Exception {
        Screens.signIn("ana@example.com");
        // Granted at the application level before opening, so the screen already holds the
        // permission when the avatar button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConfiguracionActivity activity = open();
        // cameraShot taps the avatar button and returns the crop intent. Screens.crop then
        // completes that crop, so a cropped picture exists before the profile is saved.
        Screens.crop(activity, Screens.cameraShot(activity, activity.findViewById(R.id.bt_avatar)));

        ((EditText) activity.findViewById(R.id.nombre_usuario)).setText("Ana María");
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertEquals(205, shadowOf(activity).getResultCode());
        api.model.User user = ResponseParser.parseUser(new ApiRequest("perfil").send(5));
        assertEquals("Ana María", user.getName());
        // inJustDecodeBounds makes BitmapFactory fill in only outWidth and outHeight without
        // building the bitmap. That is enough to prove the uploaded avatar is a 60 by 60 square.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = new URL(user.getAvatarUrl()).openStream()) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(60, bounds.outWidth);
        assertEquals(60, bounds.outHeight);
    }

    /** I5 rule: the password changes only when old, new and repeated password are all filled. */
    @Test
    public void passwordChangeNeedsAllThreeFields() throws Exception {
        Screens.signIn("ana@example.com");
        ConfiguracionActivity first = open();
        ((EditText) first.findViewById(R.id.password_nueva)).setText("nueva123");
        ((EditText) first.findViewById(R.id.password_nueva_re)).setText("nueva123");
        // The old-password field is left empty, yet save still has to finish the screen. Only the
        // password is expected to be left unchanged.
        save(first);
        // A code of 0 is what a working password yields here, as the later pair of checks shows: 0
        // for the new password and 1 for the replaced one.
        assertEquals(0, loginCode("secreta"));

        // A new screen is needed because the first one finished on save.
        ConfiguracionActivity second = open();
        ((EditText) second.findViewById(R.id.password_antigua)).setText("secreta");
        ((EditText) second.findViewById(R.id.password_nueva)).setText("nueva123");
        ((EditText) second.findViewById(R.id.password_nueva_re)).setText("nueva123");
        save(second);
        assertEquals(0, loginCode("nueva123"));
        assertEquals(1, loginCode("secreta"));
    }

    /** I6: log out after confirming → PreLogin, session cleared, Main closed; the old session then answers 99 → PreLogin. */
    @Test
    public void logOutEndsTheSession() throws Exception {
        TestAppBellarel.server.addOrganizer(Screens.signIn("ana@example.com"), "Club Norte");
        // Keeps the session object from before logout, so it can be put back later to act as a
        // stale session.
        api.model.SessionResponse old = AppBellarel.getInstance().getSession();
        // Main is built first so the test can check that logging out also finishes it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfiguracionActivity activity = open();
        activity.findViewById(R.id.bt_cerrar_sesion).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.bt_aceptar).performClick();
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
        assertTrue(main.isFinishing());
        assertEquals(PreLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After logout the stored session string must be empty.
        assertFalse(util.StringUtils.isNotEmpty(AppBellarel.getInstance().getSession().getSession()));

        AppBellarel.getInstance().setSession(old); // a stale copy of the ended session
        ConfiguracionActivity stale = open(); // both of its requests answer 99
        assertEquals(PreLoginActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
        assertFalse(util.StringUtils.isNotEmpty(AppBellarel.getInstance().getSession().getSession()));
    }

    /**
     * Polls for up to 10 seconds until the content container is visible, which is the sign the
     * profile load finished. Times out into a failed assertion.
     */
    private static ConfiguracionActivity open() throws InterruptedException {
        ConfiguracionActivity activity = Robolectric.buildActivity(ConfiguracionActivity.class).setup().get();
        assertTrue(Screens.idleUntil(() -> activity.findViewById(R.id.contenido).getVisibility() == View.VISIBLE, 10000));
        return activity;
    }

    /**
     * Taps the save menu item and requires the screen to finish within 10 seconds; the result code
     * is left to callers.
     */
    private static void save(ConfiguracionActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertTrue(Screens.idleUntil(activity::isFinishing, 10000));
    }

    /**
     * Casts to TextView, so the helper works for plain labels and for EditText fields alike.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String organizerRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.lista_organizadores);
        // Returns null instead of throwing while the adapter is missing or shorter than the
        // position. This lets callers poll it inside idleUntil.
        if (list.getAdapter() == null || list.getAdapter().getCount() <= position) return null;
        // getView with a null convertView builds a fresh row, so the text read is exactly what the
        // adapter would show at that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.nombre_organizador)).getText().toString();
    }

    /** The code of a login with ana@example.com and the password. */
    private static int loginCode(String password) throws Exception {
        // Builds the login body by hand and posts it with ApiRequest.buildRequest. Only the
        // numeric code field of the JSON reply is returned.
        JSONObject params = new JSONObject().put("email", "ana@example.com").put("password", password).put("client_id", 5);
        return new JSONObject(ApiRequest.buildRequest("login", params.toString())).getInt("code");
    }
}
