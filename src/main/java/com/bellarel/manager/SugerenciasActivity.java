package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiRequest;
import api.model.ApiResponse;
import api.client.ResponseParser;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import analytics.AnalyticsHelper;

/**
 * Screen for writing a suggestion; it is sent from the action bar and the screen then closes.
 */
public class SugerenciasActivity extends AppCompatActivity {

    private EditText suggestionInput;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sugerencias);

        // Kept so the inner task can show its dialog and toast against this activity.
        activity = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        suggestionInput = (EditText) findViewById(R.id.sugerencia);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sugerencias, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_enviar) {
            // The task reads the text field itself, so no parameters are passed.
            new SendSuggestionTask().start(new String[0]);
            return true;
        }
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Tracking runs only while AppFlags.debug is false; onStop checks the same
        // flag, so both calls stay paired.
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

    private class SendSuggestionTask extends BaseTask {

        Dialog progressDialog;
        private final ApiRequest request = new ApiRequest("perfil/enviar_sugerencia");

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        /**
         * Any exception while sending is printed and turns into a null result.
         */
        protected ApiResponse sendSuggestion(String... params) {
            try {
                request.putInt("aplicacion_id", 5);
                request.putString("sugerencia", suggestionInput.getText().toString());
                return ResponseParser.parseResponse(request.send(5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendSuggestion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((ApiResponse) result);
        }

        /**
         * The dialog is cancelled either way; only an accepted suggestion shows the toast and
         * closes the screen, so a rejected one keeps its text (the parser toasts the reason) and
         * so does a failed send (a connection message).
         */
        protected void handleResult(ApiResponse result) {
            progressDialog.cancel();
            if (result != null && result.isSuccess()) { 
            	Toast.makeText(activity, getString(R.string.sugerencia_enviada), Toast.LENGTH_LONG).show();
            	finish();
            } else if (result == null) {
            	Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }
    }

}
