/*
 * Runs the sign-in screen with three ways in: email and password login, login with a Google
 * account on the device, and registration. The Google path goes from the accounts permission check
 * to an account list. GoogleTokenTask then fetches an OAuth token and account id off the UI thread
 * and hands over to GoogleLoginTask, which posts them to the server. The chosen email, contact
 * name, account id and token live in activity fields that these steps fill in order and the tasks
 * read later. Password login, registration and password recovery each start their own BaseTask
 * from a dialog, and a successful login or registration opens MainActivity and finishes this
 * screen.
 */
package com.bellarel.manager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.EmailAdapter;
import analytics.AnalyticsHelper;
import analytics.EventBuilder;
import analytics.Tracker;
import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.SessionResponse;
import api.ApiRequest;
import auth.AuthException;
import auth.AuthTokens;
import auth.PlayServicesException;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

/**
 * Pantalla inicial para el acceso en la que se muestran 3 opciones.
 * <p/>
 * Entrar a la aplicación
 * Entrar con una cuenta de Google
 * Registrarse en la aplicación
 */
public class PreLoginActivity extends Activity implements View.OnClickListener {

    /**
     * Held in a field, unlike the other popups, so RecoverPasswordTask can close the recovery
     * popup once the server accepts the request.
     */
    private AlertDialog recoverDialog;
    /**
     * Shared by the two Google steps: GoogleTokenTask opens it, it stays up through
     * GoogleLoginTask, and that task cancels it when the server answers.
     */
    private Dialog progressDialog;

    private Button loginButton;
    private Button googleButton;
    private Button registerButton;

    /**
     * Filled by the account picker, the account creation list or an account chooser result; null
     * means no account has been chosen yet, which makes startGoogleLogin show the account creation
     * list.
     */
    private String selectedEmail;
    /**
     * userId and accessToken are written by GoogleTokenTask on its background thread and read by
     * GoogleLoginTask; userName is filled by lookUpUserName just before the token task starts.
     */
    private String userId;
    private String userName;
    private String accessToken;

    /**
     * Set to this in onCreate; listeners and tasks use it as their Context.
     */
    private Activity activity;

    /**
     * Returns true only when Play Services is ready. A resolvable problem shows the platform's
     * error dialog, and an unsupported device closes the screen; either way the caller stops and
     * the user has to tap again.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(code)) {
                api.getErrorDialog(this, code, 1972).show();
            } else {
                AppFlags.log("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Looks up the chosen account's name in the contacts (the longest name wins). If it has no
     * contact, or contacts may not be read, userName stays empty and GoogleLoginTask sends the part of the email before '@' instead.
     */
    private void lookUpUserName(final String email) {
        // Reset first so a name from an earlier account choice is never reused; it stays empty on
        // every early return.
        userName = "";
        // Only the accounts permission is asked for; without the contacts one the query would throw.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
        final ContentResolver cr = this.getContentResolver();
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.DATA + " = ?", new String[]{email}, null);

        // One row per contact email entry matching the address, so several contacts sharing the
        // email give several candidate names.
        while (cur.moveToNext()) {
            String contactId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            String emailAddress = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            final String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
            // se queda con el nombre más largo
            if (userName == null || name.length() > userName.length()) {
                userName = name;
            }
        }
        cur.close();
    }

    /**
     * Entry point of the Google token flow, called again after each account choice or successful
     * recovery prompt. The contact name is looked up here on the UI thread, before the task
     * starts, so GoogleLoginTask can send it.
     */
    private void startGoogleLogin() {
        if (selectedEmail == null) {
            showAccountCreation();
        } else {
            // With no connection nothing starts and the user only sees the connection message;
            // selectedEmail is kept for the next try.
            if(AppBellarel.getInstance().isConnected()) {
                lookUpUserName(selectedEmail);
                new GoogleTokenTask(this, selectedEmail, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
            }else {
                Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * requestCode picks what follows once the accounts permission is held: 1 opens the account
     * picker for Google login, 2 the account creation list. When the permission is missing, the
     * same code goes to the system request so onRequestPermissionsResult can carry on the same
     * way.
     */
    private void requestAccountsPermission(final int requestCode) {
        if (checkPlayServices()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // If the user has refused before, an explanation popup comes first and the request
                // is sent only from its accept button; cancelling ends the flow.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_pregunta);
                    dialog.setCancelable(true);
                    ((TextView) dialog.findViewById(R.id.titulo_popup)).setText(getString(R.string.atencion));
                    ((TextView) dialog.findViewById(R.id.texto_pregunta)).setText(R.string.msg_permiso_login);

                    FrameLayout bt_cancelar = (FrameLayout) dialog.findViewById(R.id.bt_cancelar);
                    final TextView txt_bt_cancelar = (TextView) dialog.findViewById(R.id.txt_bt_cancelar);
                    bt_cancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    txt_bt_cancelar.setTextColor(getResources().getColor(R.color.grisSilverChalice));

                    FrameLayout bt_aceptar = (FrameLayout) dialog.findViewById(R.id.bt_aceptar);
                    bt_aceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
                        }
                    });
                    dialog.show();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
                }
            } else {
                // Already granted: the next step runs at once, with the same code-to-dialog
                // mapping as onRequestPermissionsResult.
                if (requestCode == 1) {
                    showAccountPicker();
                } else if (requestCode == 2) {
                    showAccountCreation();
                }
            }
        }
    }

    /**
     * Lists each distinct Google account name that looks like an email. Tapping an entry stores it
     * in selectedEmail and starts the token flow.
     */
    private void showAccountPicker() {

        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        final ArrayList<String> emails = new ArrayList();

        for (Account account : accounts) {
            // The contains check collapses duplicates, so an address listed by two accounts gives
            // one row.
            if (emailPattern.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.account_popup);
        dialog.setCancelable(true);

        TextView titulo_popup = (TextView) dialog.findViewById(R.id.titulo_popup);
        titulo_popup.setText(getString(R.string.seleccionar_cuenta));

        final ListView listado = (ListView) dialog.findViewById(R.id.listado);
        final EmailAdapter adapter = new EmailAdapter(this, emails);
        listado.setAdapter(adapter);
        listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final String item = (String) adapter.getItem(position);

                // Only a non-empty, email-shaped item is accepted; any other tap leaves the popup
                // open.
                if (StringUtils.isNotEmpty(item) && emailPattern.matcher(item).matches()) {
                    selectedEmail = item;
                    startGoogleLogin();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /*
    * Método que muestra el popup para el inicio de sesíon
    * */
    private void showLoginDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .create();

        final View view = getLayoutInflater().inflate(R.layout.login_popup, null);
        dialog.setView(view);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.setCancelable(true);

        final AutoCompleteTextView emailField = (AutoCompleteTextView) view.findViewById(R.id.email);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // getAccounts returns accounts of every type, not only Google ones, so any
            // email-shaped account name can be suggested.
            Account[] accounts = AccountManager.get(this).getAccounts();
            final List<String> emails = new ArrayList();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches() && !emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
            if (emails.size() > 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.select_dialog_item, emails);
                // With a threshold of 1, suggestions appear after one typed character, and a tap
                // on the field opens the full list at once.
                emailField.setThreshold(1);
                emailField.setAdapter(adapter);
                emailField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emailField.showDropDown();
                    }
                });
            }
        }
        final EditText passwordField = (EditText) view.findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);

        TextView recoverButton = (TextView) view.findViewById(R.id.bt_recuperar_pass);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed email, even if partial, goes to the recovery popup to prefill it, and
                // this login popup closes.
                showPasswordRecovery(emailField.getText().toString());
                dialog.dismiss();
            }
        });

        FrameLayout loginButton = (FrameLayout) view.findViewById(R.id.bt_entrar);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty, else the tap does nothing. The popup stays open
                // while LoginTask runs; on success the task finishes the whole activity.
                if (StringUtils.isNotEmpty(emailField.getText().toString()) && StringUtils.isNotEmpty(passwordField.getText().toString())) {

                    // Analytics events are sent only outside debug builds.
                    if (!AppFlags.debug) {
                        // Tracker
                        AppBellarel application = (AppBellarel) getApplication();
                        Tracker tracker = application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
                        tracker.send(new EventBuilder().setCategory("UX").setAction("login").setLabel("login-acmeapp").build());
                    }

                    new LoginTask().start(new String[]{emailField.getText().toString(), passwordField.getText().toString()});
                }
            }
        });
        dialog.show();
    }

    /*
    * Método que muestra el popup para recuperar la contraseña
    * */
    private void showPasswordRecovery(String email) {
        recoverDialog = new AlertDialog.Builder(activity)
                .create();

        final View view = getLayoutInflater().inflate(R.layout.popup_recordar_pass, null);
        recoverDialog.setView(view);

        recoverDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        recoverDialog.setCancelable(true);

        final AutoCompleteTextView emailField = (AutoCompleteTextView) view.findViewById(R.id.email);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {

            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            final List<String> emails = new ArrayList();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches() && !emails.contains(account.name)) {
                    emails.add(account.name);
                }
            }
            if (emails.size() > 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.select_dialog_item, emails);
                emailField.setThreshold(1);
                emailField.setAdapter(adapter);
                emailField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        emailField.showDropDown();
                    }
                });
            }
        }

        if (StringUtils.isNotEmpty(email)) {
            emailField.setText(email);
        }

        FrameLayout loginButton = (FrameLayout) view.findViewById(R.id.bt_entrar);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty email does nothing; each tap starts a new RecoverPasswordTask, which
                // owns a fresh request object.
                if (StringUtils.isNotEmpty(emailField.getText().toString())) {
                    // Solicitamos la recuperación de la contraseña
                    new RecoverPasswordTask().start(new String[]{emailField.getText().toString()});
                }
            }
        });
        recoverDialog.show();
    }

    /*
    * Método para la creación de la cuenta
    * */
    private void showAccountCreation() {

        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        final ArrayList<String> emails = new ArrayList<String>();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        // Added after the loop, so it is always the last row and is not subject to the duplicate
        // or email checks.
        emails.add(getString(R.string.registrar_tu_email));

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.account_popup);
        dialog.setCancelable(true);

        TextView titulo_popup = (TextView) dialog.findViewById(R.id.titulo_popup);
        titulo_popup.setText(getString(R.string.crea_tu_cuenta));

        final ListView listado = (ListView) dialog.findViewById(R.id.listado);
        final EmailAdapter adapter = new EmailAdapter(this, emails);
        listado.setAdapter(adapter);
        listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final String item = (String) adapter.getItem(position);

                if (StringUtils.isNotEmpty(item) && emailPattern.matcher(item).matches()) {
                    selectedEmail = item;
                    startGoogleLogin();
                    dialog.dismiss();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);


                    View viewReg = getLayoutInflater().inflate(R.layout.registro_popup, null);

                    builder.setView(viewReg);

                    builder.setCancelable(true);

                    final EditText nameField = (EditText) viewReg.findViewById(R.id.nombre);
                    final EditText emailField = (EditText) viewReg.findViewById(R.id.email);
                    final EditText passwordField = (EditText) viewReg.findViewById(R.id.password);

                    FrameLayout registerBtn = (FrameLayout) viewReg.findViewById(R.id.bt_aceptar);
                    registerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // All three fields must be non-empty; no email format check is made
                            // here.
                            if (StringUtils.isNotEmpty(nameField.getText().toString()) && StringUtils.isNotEmpty(emailField.getText().toString())
                                    && StringUtils.isNotEmpty(passwordField.getText().toString())) {

                                // The arguments go in the order name, email, password, which
                                // RegisterTask.doRequest reads by index.
                                new RegisterTask().start(new String[]{nameField.getText().toString(), emailField.getText().toString(), passwordField.getText().toString()});
                            }
                        }
                    });

                    TextView terminosBtn = (TextView) viewReg.findViewById(R.id.terminos);
                    terminosBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the terms page in a browser, with campaign tracking parameters
                            // appended as a query string.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppBellarel.getInstance().getUrl(AppBellarel.URL_TERMS) + "?utm_campaign=apptoweb&utm_source=acmeco&utm_medium=android&utm_content=manager"));
                            startActivity(browserIntent);
                        }
                    });

                    builder.show();
                }
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                selectedEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                startGoogleLogin();
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                startGoogleLogin();
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                startGoogleLogin();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            showLoginDialog();
        }
        if (v == googleButton) {
            requestAccountsPermission(1);
        }
        if (v == registerButton) {
            requestAccountsPermission(2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_login);

        try {
            // Draws the layout under the status bar and tints the bar black with alpha 0x80, about
            // half transparent. Any exception from these calls is swallowed so the screen still
            // opens.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.parseColor("#80000000"));
        } catch (Exception e) {
        }

        // Set before any listener can fire; dialogs and tasks use this field.
        activity = this;

        // Se guarda la pantalla actual
        AppBellarel.getInstance().setCurrentActivity(this);

        if (!AppFlags.debug) {
            // Tracker
            AppBellarel application = (AppBellarel) getApplication();
            application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        loginButton = (Button) findViewById(R.id.bt_login);
        loginButton.setOnClickListener(this);

        googleButton = (Button) findViewById(R.id.bt_google);
        googleButton.setOnClickListener(this);

        registerButton = (Button) findViewById(R.id.bt_registro);
        registerButton.setOnClickListener(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAccountPicker();
                }
                break;
            }
            case 2: {
                showAccountCreation();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * Fetches the OAuth token for scope and the account id of account on a background thread, then
     * decides in onPostExecute whether to go on to the server login. Results go into the
     * activity's fields rather than the Void result.
     */
    public class GoogleTokenTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the outer activity field; onPreExecute reaches past it with
         * PreLoginActivity.this.
         */
        Activity activity;
        String scope;
        String account;
        /**
         * Set only by an IOException, so it tells a network failure apart from an auth failure,
         * which leaves it false.
         */
        boolean failed;

        GoogleTokenTask(Activity activity, String account, String scope) {
            this.activity = activity;
            this.scope = scope;
            this.account = account;
        }

        /**
         * An IOException clears accessToken, so a token from an earlier attempt is never sent, and
         * marks the task failed. Only accessToken decides whether onPostExecute goes on to log in.
         */
        protected Void fetchTokenAndUid(Void... voids) {
            try {
                // The account id is fetched even when the token came back null; an IOException in
                // either call skips the rest.
                accessToken = fetchAccessToken();
                userId = fetchUserId();
            } catch (IOException ex) {
                accessToken = null;
                failed = true;
            }
            return null;
        }

        /**
         * Returns null when no token can be had. A recoverable error first queues its prompt on
         * the UI thread through handleAuthException, and any other AuthException is dropped. Only
         * IOException reaches the caller.
         */
        protected String fetchAccessToken() throws IOException {
            try {
                return AuthTokens.getToken(activity, account, scope);
            } catch (UserRecoverableAuthException userRecoverableException) {
                handleAuthException(userRecoverableException);
            } catch (AuthException authException) {
                // se ignora
            }
            return null;
        }

        /**
         * Same null rules as fetchAccessToken, for the account id.
         */
        protected String fetchUserId() throws IOException {
            try {
                return AuthTokens.getAccountId(activity, account);
            } catch (UserRecoverableAuthException e) {
                handleAuthException(e);
            } catch (AuthException authEx) {
                // se ignora
            }
            return null;
        }

        protected void handleTokenResult(Void result) {
            if (accessToken != null) {
                if (!AppFlags.debug) {
                    // Tracker
                    AppBellarel application = (AppBellarel) getApplication();
                    Tracker tracker = application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
                    tracker.send(new EventBuilder().setCategory("UX").setAction("login").setLabel("login-google").build());
                }

                // No arguments are needed, because GoogleLoginTask reads selectedEmail, userName,
                // userId and accessToken from the activity. The progress dialog is left open for
                // it.
                new GoogleLoginTask().start(new String[0]);

            } else {
                // Without a token the flow stops here. A recoverable error has already opened its
                // prompt, whose result restarts the login; a failed request shows the connection
                // message.
                progressDialog.cancel();
                if (failed) {
                    Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchTokenAndUid(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleTokenResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Not cancellable, so the user can't dismiss it while the token request runs; the
            // field is overwritten on each run.
            progressDialog = DialogUtils.showProgressDialog(PreLoginActivity.this.activity);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Called from the token task's background thread, so the dialog or intent is posted to the UI
     * thread. Both prompts use request code 1001, whose OK result in onActivityResult calls
     * startGoogleLogin again.
     */
    public void handleAuthException(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Play Services case is tested first, so an exception of both types gets the
                // error dialog rather than its intent.
                if (e instanceof PlayServicesException) {
                    PlayServicesException playEx = (PlayServicesException) e;
                    int code = playEx.getConnectionStatusCode();
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, PreLoginActivity.this, 1001);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    UserRecoverableAuthException userEx = (UserRecoverableAuthException) e;
                    Intent intent = userEx.getIntent();
                    startActivityForResult(intent, 1001);
                }
            }
        });
    }

    /**
     * Posts the Google identity to the server and, on a successful session, opens MainActivity. It
     * closes the progress dialog opened by GoogleTokenTask, since its own onPreExecute opens
     * nothing.
     */
    private class GoogleLoginTask extends BaseTask {
        private final ApiRequest request = new ApiRequest();

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread; any exception here becomes null, which leads to the connection
         * message.
         */
        protected ApiResponse doRequest(String... param) {
            try {
                request.setPath("google/login");
                request.putString("uid", userId);
                if (StringUtils.isNotEmpty(userName)) {
                    request.putString("name", userName);
                } else {
                    // Without a contact name the local part of the email is sent: an address of
                    // the form local@domain sends local.
                    request.putString("name", selectedEmail.split("@")[0]);
                }
                request.putString("email", selectedEmail);
                request.putString("access_token", accessToken);
                request.putInt("client_id", 5);
                return ResponseParser.parseSuccessfulResponse(request.send(5));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLoginResult((ApiResponse) result);
        }

        /**
         * A null result means the request failed and shows the connection message. Otherwise the
         * stored session becomes the parsed SessionResponse, or null when the server reports
         * failure or the JSON can't be read.
         */
        protected void handleLoginResult(ApiResponse result) {

            if (result != null) {

                SessionResponse response = null;
                try {
                    if (!result.isSuccess()) {
                        AppBellarel.getInstance().setSession(null);
                    } else {
                        response = new SessionResponse(result);
                    }
                } catch (JSONException jsonException) {
                    AppBellarel.getInstance().setSession(null);
                }

                // Overwrites the earlier null assignments with the same outcome, because response
                // is still null on every failure path.
                AppBellarel.getInstance().setSession(response);
                progressDialog.cancel();

                // When response is null only the progress dialog closes; no message is shown and
                // the screen stays.
                if (response != null) {
                    try {
                        // MainActivity opens only when the session itself reports success; finish
                        // removes this screen from the back stack.
                        if (response.isSuccess()) {

                            boolean firstAccess = false;
                            if(result.getJson().has("registro")) {
                                String registro = result.getJson().getString("registro");
                                if("1".equals(registro)){
                                    firstAccess = true;
                                }
                            }

                            Intent intent = new Intent(activity, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                progressDialog.cancel();
                Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Registers a new user with name, email and password in param[0..2]. A non-null session is
     * stored and MainActivity opens; a null result, which any exception produces, only closes the
     * loading dialog and leaves the form open.
     */
    private class RegisterTask extends BaseTask {
        Dialog loadingDialog;
        private final String actionName = "registro";

        @Override
        protected void onPreExecute() {
            loadingDialog = DialogUtils.showProgressDialog(activity);
        }

        protected SessionResponse doRequest(String... param) {

            try {
                JSONObject params = new JSONObject();
                params.put("name", param[0]);
                params.put("email", param[1]);
                params.put("password", param[2]);
                params.put("client_id", 5);

                return ResponseParser.parseSession(ApiRequest.buildRequest(actionName, params.toString()));

            } catch (Exception e) {
                AppFlags.log("Error: " + e.toString());
                return null;
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleRegisterResult((SessionResponse) result);
        }

        protected void handleRegisterResult(SessionResponse result) {

            loadingDialog.cancel();
            if (result != null) {
                try {
                    AppBellarel.getInstance().setSession(result);
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Asks the server for account recovery for param[0]. The ApiRequest belongs to the task
     * instance, so each tap's task starts from an empty request.
     */
    private class RecoverPasswordTask extends BaseTask {
        Dialog loadingDialog;

        private final ApiRequest request = new ApiRequest("usuarios/recuperar_cuenta");

        @Override
        protected void onPreExecute() {
            loadingDialog = DialogUtils.showProgressDialog(activity);
        }

        protected ApiResponse doRequest(String... param) {

            try {
                request.putString("email", param[0]);

                return ResponseParser.parseValidResponse(request.send(5));

            } catch (Exception e) {
                AppFlags.log("Error: " + e.toString());
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showRecoveryResult((ApiResponse) result);
        }

        /**
         * On success the server's own message is shown and the popup held in recoverDialog closes.
         * A null or unsuccessful result only closes the loading dialog and leaves the popup for
         * another try.
         */
        protected void showRecoveryResult(ApiResponse result) {
            loadingDialog.cancel();
            if (result != null) {
                try {
                    if (result.isSuccess()) {
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();

                        recoverDialog.dismiss();
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Email and password login from the login popup, with param[0] as email and param[1] as
     * password.
     */
    private class LoginTask extends BaseTask {
        Dialog loadingDialog;

        private final String actionName = "login";

        @Override
        protected void onPreExecute() {
            loadingDialog = DialogUtils.showProgressDialog(activity);
        }

        protected SessionResponse doRequest(String... param) {

            try {
                JSONObject params = new JSONObject();
                params.put("email", param[0]);
                params.put("password", param[1]);
                params.put("client_id", 5);

                return ResponseParser.parseSession(ApiRequest.buildRequest(actionName, params.toString()));

            } catch (Exception e) {
                AppFlags.log("Error: " + e.toString());
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLoginResult((SessionResponse) result);
        }

        /**
         * Unlike the Google and register tasks, every failure here shows the connection message: a
         * null result, a session that reports failure, or an exception while checking it.
         */
        protected void handleLoginResult(SessionResponse result) {

            loadingDialog.cancel();
            try {
                if (result != null && result.isSuccess()) {

                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    finish();

                }else {
                    Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }

    }
}
