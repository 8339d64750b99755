package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import api.ApiRequest;
import api.model.Group;
import api.client.ResponseParser;
import task.BaseTask;
import util.DialogUtils;
import util.StringUtils;

/**
 * Actividad para generar una eliminatoria de un torneo
 */
public class EliminatoriaNuevaActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used as the context by the click listener and the task.
     */
    private Activity activity;

    // Identificador del torneo para el que se generan los grupos
    private int torneoId;
    // Identificador del grupo si este ya existe
    private int grupoId;
    // Nombre del grupo si este ya existe
    private String nombreGrupo;


    private Button createButton;

    // Campo de texto con el nombre de la eliminatoria
    private EditText editNombre;
    // Selector del numero de equipos
    private Spinner equiposSpinner;
    // Selector del numero de partidos por enfrentamiento
    private Spinner partidosSpinner;
    // Selector para indicar si se organiza o no un partido por el 3/4 puesto
    private SwitchCompat tercerCuartoSwitch;
    // Adaptador para el selector de equipos
    private ArrayAdapter equiposAdapter;
    // Adaptador para el selector de partidos
    private ArrayAdapter partidosAdapter;
    // Valores del selector del numero de equipos
    private Integer[] equiposValues;
    // Etiquetas del selector del numero de equipos
    private String[] equiposLabels;
    // Valores del selector del numero de partidos
    private Integer[] partidosValues;

    // Nombre de la eliminatoria creada
    private String nombreEliminatoria;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eliminatoria_nueva_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.nueva_eliminatoria));

        activity = this;

        // The match-count spinner shows these values directly, and the selected item's text, for
        // example "3", is sent as numero_partidos.
        partidosValues = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9};

        // Labels and equiposValues are parallel arrays. Spinner position i shows a range and sends
        // the value at the same index, so position 3 shows 9 to 16 and sends "16". Both arrays
        // must keep the same length and order.
        equiposLabels = new String[]{getString(R.string.entre_que_y_que, "1", "2"), getString(R.string.entre_que_y_que, "3", "4"),
                getString(R.string.entre_que_y_que, "5", "8"), getString(R.string.entre_que_y_que, "9", "16"),
                getString(R.string.entre_que_y_que, "17", "32"), getString(R.string.entre_que_y_que, "33", "64"),
                getString(R.string.entre_que_y_que, "65", "128")};
        // Each value is the upper bound of the range in its label.
        equiposValues = new Integer[]{2, 4, 8, 16, 32, 64, 128};

        // Obtener los datos del intent
        Bundle bundle = getIntent().getExtras();
        // The extras bundle itself must be present, but each key is optional. A missing key leaves
        // torneoId or grupoId at 0 and nombreGrupo null.
        if (bundle.containsKey("torneo_id")) {
            torneoId = bundle.getInt("torneo_id");
        }
        if (bundle.containsKey("grupo_id")) {
            grupoId = bundle.getInt("grupo_id");
        }
        if (bundle.containsKey("nombre_grupo")) {
            nombreGrupo = bundle.getString("nombre_grupo");
        }

        equiposSpinner = (Spinner) findViewById(R.id.spinner_numero_equipos);
        equiposAdapter = new ArrayAdapter<String>(this, R.layout.spinner_gris, equiposLabels);
        equiposAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        equiposSpinner.setAdapter(equiposAdapter);

        tercerCuartoSwitch = (SwitchCompat) findViewById(R.id.switch_tercer_cuarto);

        editNombre = (EditText) findViewById(R.id.edit_nombre);

        // An existing group's name is offered for editing. Otherwise the default is the label plus
        // " 1".
        if (StringUtils.isNotEmpty(nombreGrupo)) {
            editNombre.setText(nombreGrupo);
        } else {
            editNombre.setText(activity.getResources().getString(R.string.eliminatoria) + " 1");
        }

        partidosSpinner = (Spinner) findViewById(R.id.numero_partidos);
        partidosAdapter = new ArrayAdapter<Integer>(this, R.layout.spinner_gris, partidosValues);
        partidosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        partidosSpinner.setAdapter(partidosAdapter);

        createButton = (Button) findViewById(R.id.bt_crear);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // A name needs at least four characters. Shorter input shows an error and
                // refocuses the field instead of starting the task.
                if (StringUtils.isNotEmpty(editNombre.getText().toString()) && editNombre.getText().toString().length() > 3) {

                    // Argument order matters: doInBackground reads params[0] as the name, params[1] as the
                    // match count, params[2] as the team count and params[3] as "1" or "0" for the
                    // third-place switch.
                    new CrearEliminatoriaTask().start(editNombre.getText().toString(),
                            partidosSpinner.getSelectedItem().toString(),
                            String.valueOf(equiposValues[equiposSpinner.getSelectedItemPosition()]),
                            tercerCuartoSwitch.isChecked() ? "1" : "0");
                } else {

                    // Mostrar mensaje de error
                    Toast.makeText(activity, activity.getResources().getString(R.string.nombre_competicion_no_valido), Toast.LENGTH_LONG).show();
                    editNombre.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Tarea en segundo plano para crear una nueva eliminatoria
     */
    private class CrearEliminatoriaTask extends BaseTask<String, Void, Group> {

        // Instancia de las clase para realizar la petición al servicio
        private final ApiRequest request = new ApiRequest("torneos/generar_eliminatoria");

        Dialog progressDialog;
        boolean failed;

        @Override protected void onPreExecute() {

            // Mostrar dialogo de progreso
            progressDialog = DialogUtils.showProgressDialog(EliminatoriaNuevaActivity.this);
            // The dialog cannot be cancelled, so the form cannot be used while the request runs.
            // onPostExecute closes it whatever the outcome.
            progressDialog.setCancelable(false);
        }

        @Override protected Group doInBackground(String... params) {

            // Identificador del torneo
            request.putInt("torneo_id", torneoId);
            // Indica si se organiza o no un partido por el 3º/4º puesto
            request.putString("tercer_cuarto_puesto", params[3]);
            // Numero de equipos
            request.putString("numero_equipos", params[2]);
            // Numero de partidos por enfrentamiento
            request.putString("numero_partidos", params[1]);
            // Nombre de la eliminatoria
            request.putString("grupo_nombre", params[0]);

            // grupo_id is sent only when a nonzero id was passed in, since 0 means no existing
            // group.
            if (grupoId != 0) {
                // Identificador del grupo
                request.putInt("grupo_id", grupoId);
            }

            try {
                // Obtener la respuesta
                final String response = request.send(5);
                failed = ResponseParser.isUnreadable(response);
                // Analizar los datos
                return ResponseParser.parseEliminationGroup(response);

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override protected void onPostExecute(final Group group) {

            progressDialog.cancel();

            // On null the dialog closes and the form stays open so the user can try again; a
            // failed request also shows the connection message.
            if (failed) {
                Toast.makeText(activity, activity.getResources().getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
            if (group != null) {

                // The name is read from the field again, not taken from the task argument.
                nombreEliminatoria = editNombre.getText().toString();

                // Abrir actividad con la eliminatoria
                Intent intent = new Intent(activity, EliminatoriaDetalleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("nombre_eliminatoria", nombreEliminatoria);
                bundle.putInt("grupo_id", group.getId());
                bundle.putInt("tipo_competicion", group.getCompetitionType());
                bundle.putString("url", group.getUrlCrosses());
                bundle.putBoolean("eliminatoria", true);
                intent.putExtras(bundle);
                // The detail screen is started without waiting for a result. Result 205 is then
                // set for this activity's caller, and the activity closes so Back does not return
                // to the form.
                startActivity(intent);
                // Indicar el resultado a la actividad anterior
                setResult(205);
                // Finalizar la actividad
                finish();
            }
        }
    }
}
