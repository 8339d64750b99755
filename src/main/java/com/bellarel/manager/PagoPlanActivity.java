/*
 * Shows the plan payment page in a WebView after obtaining a login token for it. onCreate sets up
 * the WebView and starts the token task with the payments page address. The task shows a progress
 * dialog, requests the token, then loads a login-token URL carrying the session id, the token and
 * that address. When the activity is destroyed it starts a check of the organizers' plans that
 * updates the global fl flag and, if fl changed while the main screen is the current activity,
 * asks it to rebuild its drawer.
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

import org.json.JSONObject;

import api.client.ResponseParser;
import api.model.Manager;
import util.AppFlags;
import util.DialogUtils;
import api.ApiRequest;
import analytics.AnalyticsHelper;
import task.BaseTask;

public class PagoPlanActivity extends AppCompatActivity {

    private Activity activity;
    private Dialog loadingDialog;
    private WebView webView;

    private class PaymentTokenTask extends BaseTask {
        private final ApiRequest request;
        /**
         * Set from params[0] in loadPaymentToken and read in openPaymentPage, so the first
         * parameter must be the target address.
         */
        String requestUrl;
        protected PaymentTokenTask() {
            this.request = new ApiRequest("token_login");
        }
        protected String loadPaymentToken(String... params) {
            requestUrl = params[0];
            try {
                // Any failure is logged and gives null, which openPaymentPage treats like an empty
                // token.
                String response = this.request.send(4);
                String token = ResponseParser.parseToken(response);
                return token;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        protected void openPaymentPage(String token) {
            if (token != null && token.length() > 0) {
                // For session id 7 and token abc the URL ends in /login-token?id=7&token=abc&url=
                // followed by requestUrl as it stands, with no encoding.
                webView.loadUrl(AppBellarel.getInstance().getUrl(AppBellarel.URL_BASE) + "/login-token?id=" + AppBellarel.getInstance().getSession().getId() + "&token=" + token + "&url=" + requestUrl);
            } else {
                // No page loads, so onPageFinished will not close the dialog.
                loadingDialog.cancel();
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return loadPaymentToken((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            openPaymentPage((String) result);
        }
        @Override
        protected void onPreExecute() {
            // The dialog is shown before the token request and is dismissed by onPageFinished, or
            // by openPaymentPage when no token came back.
            loadingDialog = DialogUtils.showProgressDialog(activity);
        }
    }

    /**
     * Fetches the organizers again only to recompute fl; it changes no views of its own.
     */
    private class OrganizersCheckTask extends BaseTask {
        private final ApiRequest request;
        protected OrganizersCheckTask() {
            this.request = new ApiRequest("perfil/organizadores");
        }
        protected ArrayList loadOrganizers(String... params) {
            try {
                String response = this.request.send(5);
                ArrayList<Manager> organizers = ResponseParser.parseOrganizers(response);
                return organizers;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        protected void updatePlanStatus(ArrayList organizers) {
            // Same rule as MainActivity.showOrganizers: fl stays true unless some organizer has
            // plan value 1 or 2, and a null or empty list keeps it true.
            boolean fl = true;
            if (organizers != null || organizers != null && organizers.size() > 0) {
                fl = true;
                for (Manager manager : (ArrayList<Manager>) organizers) {
                    if (manager.getPlanMovil() == 1 || manager.getPlanMovil() == 2) {
                        fl = false;
                    }
                    manager.getPlanMovil();
                }
            }
            // A changed plan also rebuilds the main screen's drawer, whose plan entry shows it.
            boolean changed = fl != AppBellarel.getInstance().isFl();
            AppBellarel.getInstance().setFl(fl);
            // The instanceof test is false when no current activity is set, so no reload happens
            // then.
            if (changed && AppBellarel.getInstance().getCurrentActivity() instanceof MainActivity) {
                ((MainActivity) AppBellarel.getInstance().getCurrentActivity()).reloadOrganizers();
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return loadOrganizers((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            updatePlanStatus((ArrayList) result);
        }
        @Override
        protected void onPreExecute() {
            // The request carries the signed-in user's id as user_id.
            this.request.putInt("user_id", AppBellarel.getInstance().getSession().getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago_plan);
        this.activity = this;
        // Get the tracker.
        if (!AppFlags.debug) {
            ((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        // The Up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.hazte_pro));
        getSupportActionBar().setElevation(0.0F);

        this.webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire once per page the WebView loads, so the check stops a
                // second cancel after the dialog has already closed.
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        });

        // The payments address goes in as params[0], where loadPaymentToken stores it as
        // requestUrl.
        new PaymentTokenTask().start(new String[]{AppBellarel.getInstance().getUrl(AppBellarel.URL_BASE) + "/api/v5/usuarios/webview-pagos"});
    }

    @Override
    public void onDestroy() {
        // The plan check starts on each destroy, whether the user leaves with Back or Up, and
        // before super.onDestroy.
        new OrganizersCheckTask().start(new String[0]);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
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
        // Get an analytics global instance variable to send out analytics data.
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Get an analytics global instance variable to send out analytics data.
        if (!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStop(this);
        }
    }

}
