/*
 * Shows the plan payment page in a WebView after logging the user into the site with a one-time
 * token. onCreate configures the WebView and starts LoginTokenTask with the page path to open
 * after login. That task shows the shared progress dialog, fetches a token and loads a login URL
 * carrying the session id, the token and the redirect; the dialog is closed by onPageFinished or,
 * if no token came back, directly. When the activity is destroyed, OrganizerProfileTask reloads
 * the user's organizers, recomputes an app-wide plan flag and asks MainActivity to rebuild its
 * organizers if the flag changed.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import api.ApiRequest;
import api.model.Manager;
import api.client.ResponseParser;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import analytics.AnalyticsHelper;

public class BajaPlanActivity extends AppCompatActivity {

    private Activity activity;
    /**
     * Shared between LoginTokenTask, which creates it, and the WebViewClient, which cancels it
     * when a page finishes.
     */
    private Dialog progressDialog;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago_plan);

        activity = this;

        if (!AppFlags.debug) {
            AppBellarel application = (AppBellarel) getApplication();
            application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.plan_pro));
        getSupportActionBar().setElevation(0f);

        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the loaded web pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // onPageFinished can fire for each page loaded, including later redirects and
                // navigation, so only a dialog still showing is cancelled.
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

            }
        });

        // Target page for after login; it reaches the task as params[0] and ends up as the url
        // parameter of the login link.
        String redirect = AppBellarel.getInstance().getUrl(AppBellarel.URL_BASE) + "/api/v5/usuarios/webview-pagos";

        LoginTokenTask task = new LoginTokenTask();
        task.start(redirect);
    }

    @Override
    public void onDestroy() {
        // Started before super.onDestroy so the plan status is refreshed once this screen closes;
        // its result touches only app-wide state, not this activity's views.
        OrganizerProfileTask profileTask = new OrganizerProfileTask();
        profileTask.start();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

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

    private class LoginTokenTask extends BaseTask<String, Void, String> {

        private final ApiRequest request;
        String url;

        public LoginTokenTask() {
            request = new ApiRequest("token_login");
        }

        @Override
        protected String doInBackground(String... params) {
            // Saved on the background thread and read later by openLoginUrl on the UI thread,
            // after doInBackground has returned.
            url = params[0];
            try {
                // The token request carries no added parameters.
                String json = request.send(4);
                return ResponseParser.parseToken(json);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        @Override
        protected void onPostExecute(String token) {
            openLoginUrl(token);
        }

        private void openLoginUrl(String token) {
            // A null or empty token (failed request) loads nothing into the WebView, so the
            // dialog is closed here instead of by onPageFinished.
            if (token != null && token.length() > 0) {
                // Example with session id 42 and token "abc": base +
                // "/login-token?id=42&token=abc&url=" + base + "/api/v5/usuarios/webview-pagos";
                // the redirect is appended as is, without URL encoding.
                String loginUrl = AppBellarel.getInstance().getUrl(AppBellarel.URL_BASE) + "/login-token?id=" + AppBellarel.getInstance().getSession().getId() + "&token=" + token + "&url=" + this.url;
                webView.loadUrl(loginUrl);
            } else {
                progressDialog.cancel();
            }
        }
    }

    private class OrganizerProfileTask extends BaseTask<String, Void, ArrayList<Manager>> {

        private final ApiRequest request;

        public OrganizerProfileTask() {
            request = new ApiRequest("perfil/organizadores");
        }

        @Override
        protected ArrayList<Manager> doInBackground(String... params) {
            try {
                String json = request.send(5);
                return ResponseParser.parseOrganizers(json);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // The user id is added on the UI thread before the request is sent in the background.
            request.putInt("user_id", AppBellarel.getInstance().getSession().getId());
        }

        @Override
        protected void onPostExecute(ArrayList<Manager> organizers) {
            updateOrganizerStatus(organizers);
        }

        private void updateOrganizerStatus(ArrayList<Manager> organizers) {
            // The flag starts true and becomes false once any organizer has planMovil 1 or 2; with
            // organizers [0, 2] it ends false, with [0, 0], an empty list or null it stays true.
            boolean fl = true;

            // Reduces to a null check; an empty list runs no loop iterations.
            if (organizers != null || (organizers != null && organizers.size() > 0)) {
                for (Manager organizer : organizers) {
                    if (organizer.getPlanMovil() == 1 || organizer.getPlanMovil() == 2) {
                        fl = false;
                    }

                    organizer.getPlanMovil();
                }
            }

            // A changed plan also rebuilds the main screen's drawer, whose plan entry shows it.
            boolean changed = fl != AppBellarel.getInstance().isFl();
            // Stored even when unchanged; changed only decides whether the main screen is
            // refreshed.
            AppBellarel.getInstance().setFl(fl);
            // MainActivity is refreshed only when it is the app's current activity at that moment.
            if (changed && AppBellarel.getInstance().getCurrentActivity() instanceof MainActivity) {
                ((MainActivity) AppBellarel.getInstance().getCurrentActivity()).reloadOrganizers();
            }
        }
    }

}
