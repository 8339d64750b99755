/*
 * Tests the sign-in screens end to end on Robolectric against the backend held in
 * TestAppBellarel.server, with each test seeding that server and device state (accounts,
 * permissions, contacts) before building its activity. Each test drives the UI by clicking views
 * found by id in the latest dialog, then waits through Screens.idleUntil with a 10000 ms limit for
 * the asynchronous reply. It checks the result through the next started activity, toasts, the
 * stored session and direct API queries.
 */
package com.bellarel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import api.ApiRequest;
import api.client.ResponseParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreLoginTest {

    /** A1: no session → PreLogin; a stored session → Main. */
    @Test
    public void splashRoutesBySession() {
        // No session is stored yet, so the first Splash must route to PreLoginActivity.
        Splash first = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(PreLoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Screens.signIn stores a session for the address, so the second Splash, built after it,
        // must go to MainActivity instead.
        Screens.signIn("ana@example.com");
        Splash second = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    /** A2: log in with e-mail (suggested from the device's accounts) and password → session stored, Main. */
    @Test
    public void logInWithEmailAndPassword() throws Exception {
        // The returned id is kept so that the session stored by the login can be checked against
        // it at the end.
        int userId = TestAppBellarel.server.addUser("ana@example.com", "secreta", "Ana");
        Application app = RuntimeEnvironment.getApplication();
        // The account and the permission must be in place before the activity is built, so that
        // the e-mail field's suggestions can include the device account.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana@example.com", "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first suggestion in the AutoCompleteTextView's adapter must be the device account's
        // name.
        assertEquals("ana@example.com", ((AutoCompleteTextView) dialog.findViewById(R.id.email)).getAdapter().getItem(0));
        ((EditText) dialog.findViewById(R.id.email)).setText("ana@example.com");
        ((EditText) dialog.findViewById(R.id.password)).setText("secreta");
        dialog.findViewById(R.id.bt_entrar).performClick();
        // A one-element array lets the lambda store the started Intent, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // The condition both stores the next started activity and checks that it is non-null, and
        // it must become true within 10000 ms.
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The logged-in session's id must equal the id that addUser returned.
        assertEquals(userId, AppBellarel.getInstance().getSession().getId());
    }

    /** A2 refusals: an empty field sends nothing; a wrong password shows the server's message and stays. */
    @Test
    public void logInRefused() throws Exception {
        TestAppBellarel.server.addUser("ana@example.com", "secreta", "Ana");
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("ana@example.com");
        // Only the e-mail is filled and the password is still empty, so the click must send
        // nothing.
        dialog.findViewById(R.id.bt_entrar).performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog()); // no loading dialog: no request

        ((EditText) dialog.findViewById(R.id.password)).setText("otra");
        // Now both fields are set but the password does not match, so the server refuses the
        // login.
        dialog.findViewById(R.id.bt_entrar).performClick();
        assertTrue(Screens.idleUntil(() -> ShadowToast.showedToast("El email o la contraseña no son correctos"), 10000));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the refusal the session string must still be empty, meaning nothing was stored.
        assertFalse(util.StringUtils.isNotEmpty(AppBellarel.getInstance().getSession().getSession()));
    }

    /** A3: "forgot password" in the login dialog → toast with the server's message. */
    @Test
    public void recoverPassword() throws Exception {
        TestAppBellarel.server.addUser("ana@example.com", "secreta", "Ana");
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_login).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.email)).setText("ana@example.com");
        login.findViewById(R.id.bt_recuperar_pass).performClick();
        AlertDialog recover = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ana@example.com", ((EditText) recover.findViewById(R.id.email)).getText().toString());
        recover.findViewById(R.id.bt_entrar).performClick();
        // The recovery dialog closing is the sign that the reply arrived, and only after that is
        // the latest toast read.
        assertTrue(Screens.idleUntil(() -> !recover.isShowing(), 10000));
        assertEquals("Te hemos enviado a ana@example.com las instrucciones para recuperar tu cuenta", ShadowToast.getTextOfLatestToast());
    }

    /** A4: Google sign-in with the picked device account; its id and its contact's name are sent. */
    @Test
    public void signInWithGoogleAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("x@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("luis@gmail.com", "com.google"));
        // READ_CONTACTS is granted along with GET_ACCOUNTS so that a contact's name can be looked
        // up for the picked account.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        ContactsStandIn.install().add("Equis", "x@gmail.com").add("Luis Gómez", "luis@gmail.com");
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_google).performClick();
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.listado);
        assertEquals(2, accounts.getAdapter().getCount());
        accounts.performItemClick(null, 1, 1);
        Intent[] next = new Intent[1];
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The profile is fetched from the server with the session that was just stored, so the
        // name and e-mail come from the backend, not from the UI.
        api.model.User user = ResponseParser.parseUser(new ApiRequest("perfil").send(5));
        assertEquals("Luis Gómez", user.getName());
        assertEquals("luis@gmail.com", user.getEmail());
        // The backend got the account's id as uid, not its token ("standin." + id).
        assertEquals(auth.AuthTokens.getAccountId(app, "luis@gmail.com"), TestAppBellarel.server.googleUid(AppBellarel.getInstance().getSession().getId()));
    }

    /** A5: create an account with the registro form → session stored, Main. */
    @Test
    public void createAccountWithEmail() throws Exception {
        PreLoginActivity activity = registerForm();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.nombre)).setText("Berta");
        ((EditText) form.findViewById(R.id.email)).setText("berta@example.com");
        ((EditText) form.findViewById(R.id.password)).setText("secreta");
        form.findViewById(R.id.bt_aceptar).performClick();
        Intent[] next = new Intent[1];
        assertTrue(Screens.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Berta", ResponseParser.parseUser(new ApiRequest("perfil").send(5)).getName());
    }

    /** A6: "terms" in the registro form opens the terms page in the browser. */
    @Test
    public void readTerms() {
        PreLoginActivity activity = registerForm();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.terminos).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent's data must start with the test server's URL followed by "/terms?",
        // with a query string after it.
        assertTrue(browser.getDataString().startsWith(TestAppBellarel.server.getUrl() + "/terms?"));
    }

    /** Opens the account creation list and picks its last entry, "register with your e-mail". */
    private static PreLoginActivity registerForm() {
        // GET_ACCOUNTS is granted before the activity is built, because the creation list is shown
        // from the account picker dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_registro).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listado);
        // Index getCount() - 1 picks the last entry however many device accounts are listed above
        // it.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        return activity;
    }
}
