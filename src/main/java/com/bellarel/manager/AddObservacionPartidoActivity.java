/*
 * Lets the user edit a free-text note and hand it back to the activity that opened this screen.
 * onCreate prefills the field from the "observacion" extra, and the save menu item returns the
 * current text under the same key with RESULT_OK before closing. Analytics start and stop reports
 * are sent only when AppFlags.debug is false.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import util.AppFlags;
import util.StringUtils;
import analytics.AnalyticsHelper;

public class AddObservacionPartidoActivity extends AppCompatActivity{

    private Activity activity;
    private EditText observacionEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_observacion_partido);
        activity = this;

        observacionEditText = (EditText) findViewById(R.id.observacion);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The key check together with isNotEmpty leaves the field as the layout defines it
            // when the extra is absent, null or empty.
            if (bundle.containsKey("observacion") && StringUtils.isNotEmpty(bundle.getString("observacion"))) {
                observacionEditText.setText(bundle.getString("observacion"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_observacion_partido, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_guardar) {
            Intent intent = new Intent();
            // The key matches the one read in onCreate. The text is returned even when it is
            // empty.
            intent.putExtra("observacion", observacionEditText.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden using the field's window token before finish(), so it does
            // not stay on screen after the activity closes.
            imm.hideSoftInputFromWindow(observacionEditText.getWindowToken(), 0);
            finish();
            return true;
        }
        else if (id == android.R.id.home) {
            // The Up arrow behaves like Back. No setResult call is made on this path, so the
            // caller gets the platform's default RESULT_CANCELED.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(!AppFlags.debug) {
            AnalyticsHelper.getInstance(this).reportActivityStop(this);
        }
    }
}
