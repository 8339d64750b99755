/*
 * Edits an organizer's name, contact phone and type. onCreate fills the form from the intent
 * extras organizador_id, organizador_nombre, organizador_telefono and organizador_tipo. The save
 * menu item starts SaveOrganizerTask, which reads the current widget values and posts them to
 * perfil/editar_organizador. On success the task returns result code 205 to the caller and
 * finishes the activity.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import analytics.AnalyticsHelper;
import api.client.ResponseParser;
import api.model.ApiResponse;
import api.ApiRequest;
import task.BaseTask;
import util.AppFlags;
import util.StringUtils;

public class ConfiguracionOrganizadorActivity extends AppCompatActivity {
    private EditText nombre;
    private EditText telefono;
    private Spinner tipo;
    private int organizadorId;
    private String organizadorNombre;
    private String organizadorTelefono;
    private int organizadorTipo;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion_organizador);
        activity = this;
        // Missing extras leave organizadorId and organizadorTipo at 0 and the strings null. Null
        // or empty strings leave their fields blank.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("organizador_id")) {
                organizadorId = extras.getInt("organizador_id");
            }
            if (extras.containsKey("organizador_nombre")) {
                organizadorNombre = extras.getString("organizador_nombre");
            }
            if (extras.containsKey("organizador_telefono")) {
                organizadorTelefono = extras.getString("organizador_telefono");
            }
            if (extras.containsKey("organizador_tipo")) {
                organizadorTipo = extras.getInt("organizador_tipo");
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (! AppFlags.debug) {
            //Obtenemos una instancia del objeto tracker
            AppBellarel application = (AppBellarel) getApplication();
            application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        nombre = (EditText) findViewById(R.id.nombre_organizador);
        telefono = (EditText) findViewById(R.id.telefono_organizador);
        tipo = (Spinner) findViewById(R.id.tipo_organizador);

        if (StringUtils.isNotEmpty(organizadorNombre)) {
            nombre.setText(organizadorNombre);
        }
        if (StringUtils.isNotEmpty(organizadorTelefono)) {
            telefono.setText(organizadorTelefono);
        }

        // Array de tipos de organizador
        ArrayAdapter<CharSequence> adapterTipo = ArrayAdapter.createFromResource(this,
                R.array.tipos_organizador, android.R.layout.simple_spinner_item);

        adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tipo.setAdapter(adapterTipo);
        // organizadorTipo is used as a spinner position, so it must be an index into
        // R.array.tipos_organizador. A missing extra selects the first entry (0).
        tipo.setSelection(organizadorTipo);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.configuracion_organizador, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_guardar:
                // Nothing is validated before saving, so empty name or phone fields are sent as
                // empty strings.
                new SaveOrganizerTask().start();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (! AppFlags.debug) {
            AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance(this);
            analyticsHelper.reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (! AppFlags.debug) {
            AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance(this);
            analyticsHelper.reportActivityStop(this);
        }
    }

    /**
     * Does nothing before the request, and no progress dialog is shown. The params passed to the
     * task are not used.
     */
    private class SaveOrganizerTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("perfil/editar_organizador");

        @Override
        protected Object doInBackground(Object[] params) {
            return updateOrganizer((String[]) params);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Object response) {
            handleUpdateResult((ApiResponse) response);
        }

        protected ApiResponse updateOrganizer(String... params) {
            request.putInt("organizador_id", organizadorId);
            request.putString("organizador_nombre", nombre.getText().toString());
            request.putString("telefono_contacto", telefono.getText().toString());
            // The selected position is sent as the type, so it round-trips with the setSelection
            // call in onCreate. For example, choosing the third entry sends 2.
            request.putInt("tipo", tipo.getSelectedItemPosition());
            try {
                String responseJSON = request.send(5);

                return ResponseParser.parseValidResponse(responseJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleUpdateResult(ApiResponse response) {
            // A failed or null response leaves the activity open without any message.
            if (response != null && response.isSuccess()) {
                Intent intent = new Intent();
                setResult(205, intent);
                finish();
            }
        }
    }
}
