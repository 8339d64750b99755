/*
 * Third and last step of the group-setup wizard: chooses optional playoff groups and then creates
 * all groups on the server through torneos/crear_grupos. Pressing next runs two requests in order,
 * first the regular groups received from step two with tipo_grupo 1, then the playoff groups with
 * tipo_grupo 2, taken from the editable promotion list and the single title-playoff name. The
 * playoff request starts only after the first succeeds, and the gruposCreados flag lets a retry
 * skip straight to it. On success the wizard ends by opening CompeticionActivity; back and home
 * return to step two with the group names so they can be edited.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.AsistenteAdapter;
import analytics.AnalyticsHelper;
import api.client.ResponseParser;
import api.model.ApiResponse;
import api.ApiRequest;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

public class AsistenteGruposActivity3 extends AppCompatActivity {

    private int torneoId;
    private String torneoNombre;
    private String torneoUrl;
    private int torneoEstado;
    private int organizadorId;
    private String[] nombresGrupos;
    private boolean playoffPromocion;
    /**
     * Default names for the promotion list, rebuilt each time the promotion switch turns on.
     */
    private String[] nombresAscenso;
    private Button botonSiguiente;
    private Activity actividad;
    /**
     * Count of regular groups from step two, 0 if absent; it sizes the promotion list.
     */
    private int numeroGrupos;
    private EditText campoNombrePlayoff;
    private ListView listAscenso;
    private RelativeLayout contenedorTituloList;
    private LinearLayout contenedorPlayoffPorTitulo;
    private SwitchCompat switchPlayoffPromotion;
    private SwitchCompat switchPlayoffPorTitulo;
    private LinearLayout editarContenedor;
    // Set once the regular groups exist, so a retry after a failed playoff call sends only the playoffs.
    private boolean gruposCreados;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asistente_grupos_activity3);
        actividad = this;
        getSupportActionBar().setTitle(getResources().getString(R.string.paso3));

        if (!AppFlags.debug) {
            AppBellarel application = (AppBellarel) getApplication();
            application.getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("numero_grupos")) {
                numeroGrupos = extras.getInt("numero_grupos");
            }
            if (extras.containsKey("playoff_promocion")) {
                playoffPromocion = extras.getBoolean("playoff_promocion");
            }
            if (extras.containsKey("torneo_id")) {
                torneoId = extras.getInt("torneo_id");
            }
            if (extras.containsKey("torneo_nombre")) {
                torneoNombre = extras.getString("torneo_nombre");
            }
            if (extras.containsKey("torneo_url")) {
                torneoUrl = extras.getString("torneo_url");
            }
            if (extras.containsKey("torneo_estado")) {
                torneoEstado = extras.getInt("torneo_estado");
            }
            if (extras.containsKey("organizador_id")) {
                organizadorId = extras.getInt("organizador_id");
            }
            if (extras.containsKey("nombres_grupos")) {
                nombresGrupos = extras.getStringArray("nombres_grupos");
            }
        }

        //Find Views.
        contenedorTituloList = findViewById(R.id.titulo_list);
        switchPlayoffPorTitulo = findViewById(R.id.switch_playoff_por_titulo);
        switchPlayoffPromotion = findViewById(R.id.switch_playoff_promotion);
        contenedorPlayoffPorTitulo = findViewById(R.id.contenedor_playoff_por_titulo);
        campoNombrePlayoff = findViewById(R.id.nombre);
        listAscenso = findViewById(R.id.list);
        editarContenedor = findViewById(R.id.editar);
        // Tapping the edit area focuses the playoff name, selects its text so typing replaces it,
        // and asks for the soft keyboard.
        editarContenedor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                campoNombrePlayoff.requestFocus();
                campoNombrePlayoff.selectAll();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(campoNombrePlayoff, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        botonSiguiente = findViewById(R.id.bt_siguiente);
        botonSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag decides which request to start: after a failed playoff call, re-sending
                // the regular groups is skipped.
                if (gruposCreados) (new CrearGruposPlayoffTask()).start(new String[0]);
                else (new CrearGruposTask()).start(new String[0]);
            }
        });

        // Default settings.
        if (!playoffPromocion) {
            // When playoffPromocion is false the list and its heading stay hidden; the switches
            // are still wired below.
            contenedorTituloList.setVisibility(View.GONE);
            listAscenso.setVisibility(View.GONE);
        }

        // The listener is registered before setChecked below, so the initial check can show the
        // title-playoff block and fill in the default name.
        switchPlayoffPorTitulo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    contenedorPlayoffPorTitulo.setVisibility(View.VISIBLE);
                    // Each time the switch is turned on the name resets to the default, discarding
                    // any edit.
                    campoNombrePlayoff.setText(getResources().getString(R.string.titulo_playoff_titulo));
                }
                else {
                    contenedorPlayoffPorTitulo.setVisibility(View.GONE);
                }
            }
        });
        switchPlayoffPorTitulo.setChecked(true);

        switchPlayoffPromotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    listAscenso.setVisibility(View.VISIBLE);
                    // One promotion group unless there are more than two regular groups, then one
                    // fewer than the groups: 1 or 2 groups give 1, 4 groups give 3. Names append
                    // the number to the resource string with no separator.
                    int numAscenso = 1;
                    if (numeroGrupos > 2) {
                        numAscenso = numeroGrupos - 1;
                    }
                    nombresAscenso = new String[numAscenso];
                    for (int n = 0; n < numAscenso; n++) {
                        nombresAscenso[n] = getResources().getString(R.string.titulo_playoff_ascenso) + (n + 1);
                    }
                    // A new adapter each time means earlier edits to these names are lost when the
                    // switch is toggled off and on.
                    AsistenteAdapter adapter = new AsistenteAdapter(actividad, nombresAscenso);
                    listAscenso.setAdapter(adapter);
                    //fix listview cut off.
                    StringUtils.fixListViewHeight(listAscenso);
                }
                else {
                    listAscenso.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends step two its inputs plus nombresGrupos, so that step restores the chosen
        // count and names instead of defaults.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(actividad, AsistenteGruposActivity2.class);
            Bundle b = new Bundle();
            b.putInt("torneo_id", torneoId);
            b.putBoolean("playoff_promocion", playoffPromocion);
            b.putString("torneo_nombre", torneoNombre);
            b.putString("torneo_url", torneoUrl);
            b.putInt("torneo_estado", torneoEstado);
            b.putInt("organizador_id", organizadorId);
            b.putStringArray("nombres_grupos", nombresGrupos);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same route as the back key, for the action bar's up button.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(actividad, AsistenteGruposActivity2.class);
                Bundle b = new Bundle();
                b.putInt("torneo_id", torneoId);
                b.putBoolean("playoff_promocion", playoffPromocion);
                b.putString("torneo_nombre", torneoNombre);
                b.putString("torneo_url", torneoUrl);
                b.putInt("torneo_estado", torneoEstado);
                b.putInt("organizador_id", organizadorId);
                b.putStringArray("nombres_grupos", nombresGrupos);
                intent.putExtras(b);
                startActivity(intent);
                finish();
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

    /**
     * Sends the regular groups and, on success, chains the playoff request; onPreExecute fills
     * peticion, which enviarPeticion then sends as built.
     */
    private class CrearGruposTask extends BaseTask {
        Dialog dialogo;
        private final ApiRequest peticion;

        CrearGruposTask() {
            peticion = new ApiRequest("torneos/crear_grupos");
        }

        /**
         * Any exception during sending or parsing is printed and turned into null, which
         * manejarRespuesta treats as a failure.
         */
        protected ApiResponse enviarPeticion(String... params) {
            try {
                return ResponseParser.parseValidResponse(peticion.send(5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void manejarRespuesta(ApiResponse response) {
            // The dialog is dismissed whatever the outcome. On failure the user stays on this step
            // with nothing sent for playoffs and a message.
            dialogo.cancel();
            // The flag is set before starting the playoff task so that, if that task fails, the
            // next button retries only the playoffs.
            if (response != null) {
                gruposCreados = true;
                (new CrearGruposPlayoffTask()).start(new String[0]);
            } else {
                Toast.makeText(actividad, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return enviarPeticion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            manejarRespuesta((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable progress dialog covers the screen until manejarRespuesta cancels
            // it.
            dialogo = DialogUtils.showProgressDialog(actividad);
            dialogo.setCancelable(false);

            // Send the group names to the server.
            JSONArray allGrupos = new JSONArray();
            // Every name from step two becomes one object with tipo_grupo 1; if a put fails the
            // object is still added with whatever it holds.
            for (String unNombre : nombresGrupos) {
                JSONObject unGrupo = new JSONObject();
                try {
                    unGrupo.put("nombre", unNombre);
                    unGrupo.put("tipo_grupo", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                allGrupos.put(unGrupo);
            }

            // Body: grupos holds the array and torneo_id the tournament; e.g. two names give
            // [{nombre: first, tipo_grupo: 1}, {nombre: second, tipo_grupo: 1}].
            peticion.putArray("grupos", allGrupos);
            peticion.putInt("torneo_id", torneoId);
        }
    }

    //Creación de los grupos subsecuentes.
    private class CrearGruposPlayoffTask extends BaseTask {

        /**
         * Progress dialog shown in onPreExecute and cancelled in manejarRespuesta on either
         * outcome.
         */
        Dialog dialogo;
        private final ApiRequest peticion;

        CrearGruposPlayoffTask() {
            peticion = new ApiRequest("torneos/crear_grupos");
        }

        /**
         * Same send-and-parse as the first task against the same endpoint; only the body built in
         * onPreExecute differs.
         */
        protected  ApiResponse enviarPeticion(String... params) {
            try {
                return ResponseParser.parseValidResponse(peticion.send(5));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void manejarRespuesta(ApiResponse response) {
            dialogo.cancel();
            // Success ends the wizard: CompeticionActivity gets the tournament fields and this
            // activity finishes. On failure the toast appears and gruposCreados stays true, so
            // another press repeats only this call.
            if (response != null) {
                Intent intent = new Intent(actividad, CompeticionActivity.class);
                Bundle b = new Bundle();
                b.putInt("torneo_id", torneoId);
                b.putString("torneo_nombre", torneoNombre);
                b.putString("torneo_url", torneoUrl);
                b.putInt("torneo_estado", torneoEstado);
                b.putInt("organizador_id", organizadorId);
                intent.putExtras(b);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(actividad, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return enviarPeticion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            manejarRespuesta((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            dialogo = DialogUtils.showProgressDialog(actividad);
            dialogo.setCancelable(false);

            JSONArray allGrupos = new JSONArray();
            // Promotion names are read back from the adapter, so user edits are sent; they are
            // skipped when the switch is off even if the list was filled earlier.
            if (switchPlayoffPromotion.isChecked() && listAscenso.getAdapter() != null) {
                String[] nombres = ((AsistenteAdapter) listAscenso.getAdapter()).resolveNames();
                for (String unNombre: nombres) {
                    JSONObject unGrupo = new JSONObject();
                    try {
                        unGrupo.put("nombre", unNombre);
                        unGrupo.put("tipo_grupo", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    allGrupos.put(unGrupo);
                }
            }
            // The title playoff adds one more tipo_grupo 2 entry named from the text field; e.g.
            // both switches on with 4 regular groups send 3 promotion entries plus this one, 4 in
            // all.
            if (switchPlayoffPorTitulo.isChecked()) {
                JSONObject unGrupo = new JSONObject();
                try {
                    unGrupo.put("nombre", campoNombrePlayoff.getText().toString());
                    unGrupo.put("tipo_grupo", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                allGrupos.put(unGrupo);
            }
            // If both switches are off the array is empty and the request is still sent.
            peticion.putArray("grupos", allGrupos);
            peticion.putInt("torneo_id", torneoId);
        }
    }
}
