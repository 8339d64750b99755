/*
 * Lets a user edit one tournament group, loaded from the server by the id and type passed in the
 * launching intent. After loading, the screen shows one of two field sets, chosen by whether the
 * group's type is 2. For other types it shows promotion and relegation counts and a calendar
 * block; for type 2 it shows a third and fourth place switch. Saving, deleting the group and
 * deleting its calendar each run as a BaseTask: onPreExecute runs on the UI thread, a background
 * method sends an ApiRequest, and onPostExecute handles the parsed result. Both deletions first
 * require the user to type a random four-digit code. After a successful save or calendar deletion
 * the screen returns result code 205 or 204 and finishes, while a successful group deletion jumps
 * back to MainActivity; the field grupo is set only by a successful load and decides whether a
 * save sends the third and fourth place flag.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Random;

import analytics.AnalyticsHelper;
import api.model.ApiResponse;
import api.model.Group;
import api.ApiRequest;
import api.client.ResponseParser;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

public class ConfiguracionGrupoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds this activity so the anonymous listeners and inner tasks can use it as the Context for
     * toasts and progress dialogs.
     */
    private Activity activity;
    /**
     * Read from the "grupo_id" extra and stays 0 when that key is absent; every request sends it
     * as grupo_id.
     */
    private int grupoId;
    /**
     * Read from the "grupo_tipo" extra; 2 selects the knockout wording for the delete button and
     * dialog title, and any other value, including the default 0, selects the league wording.
     */
    private int grupoTipo;
    /**
     * Null until CargarGrupoTask returns a group; GuardarGrupoTask reads its type to decide
     * whether to send the third and fourth place flag.
     */
    private Group grupo;


    /**
     * Views are looked up in onCreate; cargandoLayout and contenidoLayout switch between the
     * loading indicator and the form.
     */
    private LinearLayout cargandoLayout;
    private LinearLayout contenidoLayout;
    private EditText nombreGrupoEditText;
    /**
     * The promotion and relegation block and the calendar block are visible only for groups whose
     * type is not 2.
     */
    private LinearLayout ascensoDescensoBlock;
    private EditText ascendidosEditText;
    private EditText descendidosEditText;
    private Button eliminarGrupoButton;
    private Button eliminarCalendarioButton;
    private LinearLayout calendarioBlock;
    /**
     * The third and fourth place block is shown only for groups of type 2, and its switch starts
     * from the loaded group's value.
     */
    private RelativeLayout tercerCuartoBlock;
    private SwitchCompat tercerCuartoSwitch;
    private ImageView calendarioSeparator;

    /**
     * Builds a cancelable dialog from the shared confirmation layout and shows a new random code
     * in the question text. EliminarCalendarioTask starts only when the user types that code; a
     * new code is drawn each time the dialog opens.
     */
    private void showDeleteCalendarDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();

        View confirmationPopUPView = getLayoutInflater().inflate(R.layout.popup_pregunta_confirmacion, null);

        dialog.setView(confirmationPopUPView);
        dialog.setCancelable(true);

        Random rand = new Random();
        // nextInt(9000) yields 0 to 8999, so codigo is always a four-digit code from 1000 to 9999. For
        // example, 0 becomes 1000 and 8999 becomes 9999.
        int codigo = rand.nextInt(9000) + 1000;

        ((TextView) confirmationPopUPView.findViewById(R.id.titulo_popup)).setText(getString(R.string.eliminar_calendario));
        final TextView preguntaText = ((TextView) confirmationPopUPView.findViewById(R.id.texto_pregunta));
        final EditText codigoConfirmacion = ((EditText) confirmationPopUPView.findViewById(R.id.codigo_confirmacion));
        // The question ends with the code, for example a draw of 3821 shows the question followed
        // by " 4821", which the user must type back.
        preguntaText.setText(getString(R.string.pregunta_eliminar_confirmacion)+" "+codigo);

        (confirmationPopUPView.findViewById(R.id.bt_aceptar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text must match the decimal form of codigo exactly, so " 1234" or "01234"
                // is rejected. On a mismatch the dialog stays open so the user can try again.
                if(StringUtils.isNotEmpty(codigoConfirmacion.getText().toString()) && codigoConfirmacion.getText().toString().equals(""+codigo)){
                    // The dialog is dismissed before the task starts, so its accept button cannot
                    // start a second deletion.
                    dialog.cancel();
                    // The empty array is passed only to satisfy start; the background method
                    // ignores its arguments.
                    new EliminarCalendarioTask().start(new String[0]);
                }else{
                    Toast.makeText(activity, getString(R.string.codigo_incorrecto), Toast.LENGTH_LONG).show();
                }
            }
        });
        (confirmationPopUPView.findViewById(R.id.bt_cancelar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling just closes the dialog, and nothing is sent to the server.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Uses the same confirmation flow as the calendar dialog. The title names a league or a
     * knockout from grupoTipo, and a correct code starts EliminarGrupoTask.
     */
    private void showDeleteGroupDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();

        View confirmationPopUPView = getLayoutInflater().inflate(R.layout.popup_pregunta_confirmacion, null);

        dialog.setView(confirmationPopUPView);
        dialog.setCancelable(true);

        Random rand = new Random();
        // Same range as the calendar dialog, 1000 to 9999, drawn again for every opening.
        int codigo = rand.nextInt(9000) + 1000;

        ((TextView) confirmationPopUPView.findViewById(R.id.titulo_popup)).setText(getString(R.string.eliminar_que,grupoTipo == 2 ? getString(R.string.eliminatoria).toLowerCase() : getString(R.string.liga).toLowerCase()));
        final TextView preguntaText = ((TextView) confirmationPopUPView.findViewById(R.id.texto_pregunta));
        final EditText codigoConfirmacion = ((EditText) confirmationPopUPView.findViewById(R.id.codigo_confirmacion));
        preguntaText.setText(getString(R.string.pregunta_eliminar_confirmacion)+" "+codigo);

        (confirmationPopUPView.findViewById(R.id.bt_aceptar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exact-match rule as the calendar dialog: a wrong or empty entry only shows
                // a toast and leaves the dialog open.
                if(StringUtils.isNotEmpty(codigoConfirmacion.getText().toString()) && codigoConfirmacion.getText().toString().equals(""+codigo)){
                    dialog.cancel();
                    new EliminarGrupoTask().start(new String[0]);
                }else{
                    Toast.makeText(activity, getString(R.string.codigo_incorrecto), Toast.LENGTH_LONG).show();
                }
            }
        });
        (confirmationPopUPView.findViewById(R.id.bt_cancelar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Both delete buttons share this listener, and comparing the view by identity picks which
     * confirmation dialog to open; any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if(v == eliminarGrupoButton){
            showDeleteGroupDialog();
        }
        if(v == eliminarCalendarioButton){
            showDeleteCalendarDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion_grupo);

        // Each extra is read only if present, so a missing key leaves grupoId or grupoTipo at 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("grupo_id")){
                grupoId = extras.getInt("grupo_id");
            }
            if(extras.containsKey("grupo_tipo")){
                grupoTipo = extras.getInt("grupo_tipo");
            }
        }
        // Outside debug mode the application's app tracker is requested.
        if(!AppFlags.debug){
            ((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }
        activity = this;
        cargandoLayout = (LinearLayout) findViewById(R.id.cargando);
        contenidoLayout = (LinearLayout) findViewById(R.id.contenido);
        nombreGrupoEditText = (EditText) findViewById(R.id.nombre_grupo);
        ascensoDescensoBlock = (LinearLayout) findViewById(R.id.bloque_ascenso_descenso);
        ascendidosEditText = (EditText) findViewById(R.id.et_ascienden);
        descendidosEditText = (EditText) findViewById(R.id.et_descienden);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        eliminarGrupoButton = (Button) findViewById(R.id.bt_eliminar_grupo);
        // The button label depends on grupoTipo from the intent, because the group itself has not
        // loaded yet.
        eliminarGrupoButton.setText(getString(R.string.eliminar_que,grupoTipo == 2 ? getString(R.string.eliminatoria).toLowerCase() : getString(R.string.liga).toLowerCase()));
        eliminarGrupoButton.setOnClickListener(this);
        eliminarCalendarioButton = (Button) findViewById(R.id.bt_eliminar_calendario);
        eliminarCalendarioButton.setOnClickListener(this);
        calendarioBlock = (LinearLayout) findViewById(R.id.bloque_calendario);
        tercerCuartoBlock = (RelativeLayout) findViewById(R.id.bloque_tercer_cuarto);
        tercerCuartoSwitch = (SwitchCompat) findViewById(R.id.switch_tercer_cuarto);
        calendarioSeparator = (ImageView) findViewById(R.id.separador_calendario);


        // The load starts last, after every view it touches in onPreExecute and bindGrupo has been
        // assigned.
        new CargarGrupoTask().start(new String[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configuracion_grupo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Saving happens only when the name field is not empty; an empty name does nothing
        // visible, but the item still counts as handled.
        if (id == R.id.action_guardar) {
            if (StringUtils.isNotEmpty(nombreGrupoEditText.getText().toString())) {
                new GuardarGrupoTask().start(new String[0]);
            }
            return true;
        }
        // The action bar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are reported only when AppFlags.debug is false, paired between
        // onStart and onStop.
        if(!AppFlags.debug){
            AnalyticsHelper.getInstance(this).reportActivityStart(this);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if(!AppFlags.debug){
            AnalyticsHelper.getInstance(this).reportActivityStop(this);
        }
    }
    /**
     * Sends the edited values to torneos/editar_grupo. Parameters are collected in onPreExecute on
     * the UI thread, where reading the EditText fields is allowed, and the background method only
     * sends them.
     */
    private class GuardarGrupoTask extends BaseTask {
        private final ApiRequest request = new ApiRequest("torneos/editar_grupo");
        /**
         * Set on the background thread and read in handleSaveResult, so a null result can be told
         * apart from a request that failed.
         */
        private boolean failed;

        @Override
        protected Object doInBackground(Object[] params) {
            return sendSaveRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleSaveResult((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            request.putInt("grupo_id", grupoId);
            request.putString("grupo_nombre", nombreGrupoEditText.getText().toString());
            request.putString("ascienden", ascendidosEditText.getText().toString());
            request.putString("descienden", descendidosEditText.getText().toString());
            // The flag is sent only when a loaded group has type 2; the switch maps to "1" when
            // checked and "0" otherwise. If loading failed, grupo is null and the flag is omitted.
            if(grupo != null && grupo.getGroupType() == 2) {
                request.putString("tercer_cuarto_puesto", tercerCuartoSwitch.isChecked() ? "1" : "0");
            }
        }

        /**
         * Background thread
         */
        protected ApiResponse sendSaveRequest(String... args) {
            try {
                String response = request.send(5);
                // failed records whether the reply was unreadable, and the parsed response becomes
                // the task's result.
                failed = ResponseParser.isUnreadable(response);
                return ResponseParser.parseValidResponse(response);

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            // Any failure ends as null and the screen stays open; a failed request shows the
            // connection message, a refusal from the server has already shown its own.
            return null;
        }

        /**
         * UI Thread
         */
        protected void handleSaveResult(ApiResponse validResponse) {
            if (validResponse != null) {
                if(validResponse.isSuccess()){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("grupo_nombre",nombreGrupoEditText.getText().toString());
                    // The counts go back to the caller as ints, and an empty field becomes 0; for
                    // example "3" becomes 3.
                    returnIntent.putExtra("ascienden",StringUtils.isNotEmpty(ascendidosEditText.getText().toString()) ? Integer.parseInt(ascendidosEditText.getText().toString()) : 0);
                    returnIntent.putExtra("descienden",StringUtils.isNotEmpty(descendidosEditText.getText().toString()) ? Integer.parseInt(descendidosEditText.getText().toString()) : 0);
                    // Result code 205 carries the saved name and counts back to the caller before
                    // the screen closes.
                    setResult(205,returnIntent);
                    finish();
                }

            } else if (failed) {
                Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the group from torneos/grupo. onPreExecute swaps the form for the loading view,
     * fetchGrupo parses the reply into a Group, and bindGrupo fills the form and picks which
     * blocks are visible.
     */
    private class CargarGrupoTask extends BaseTask {

        private final ApiRequest request = new ApiRequest("torneos/grupo");
        private boolean failed;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchGrupo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            bindGrupo((Group) result);
        }

        @Override
        protected void onPreExecute() {
            cargandoLayout.setVisibility(LinearLayout.VISIBLE);
            contenidoLayout.setVisibility(LinearLayout.GONE);
            request.putInt("grupo_id", grupoId);
        }

        /**
         * Background thread
         */
        protected Group fetchGrupo(String... args) {
            try {
                String response = request.send(5);
                failed = ResponseParser.isUnreadable(response);
                return ResponseParser.parseGroup(response);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        /**
         * UI thread
         */
        protected void bindGrupo(Group group) {
            // The loading view is hidden even when the group is null. The form is then not shown,
            // so no empty values can be saved over the group, and grupo stays null.
            cargandoLayout.setVisibility(LinearLayout.GONE);
            if (failed) {
                Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
            if (group != null) {
                contenidoLayout.setVisibility(LinearLayout.VISIBLE);
                grupo = group;
                // The name and counts are filled only when the name is not empty; the block
                // visibility below is set either way.
                if (StringUtils.isNotEmpty(group.getName())) {
                    nombreGrupoEditText.setText(group.getName());
                    // Appending "" turns the int into text, for example 2 becomes "2".
                    ascendidosEditText.setText(group.getAscend() + "");
                    descendidosEditText.setText(group.getDescend() + "");
                }
                // Type 2 hides the calendar block, its separator and the promotion and relegation
                // block, shows the third and fourth place switch and sets it from the group; every
                // other type does the reverse.
                if(group.getGroupType() == 2) {
                    calendarioBlock.setVisibility(LinearLayout.GONE);
                    calendarioSeparator.setVisibility(LinearLayout.GONE);
                    ascensoDescensoBlock.setVisibility(LinearLayout.GONE);
                    tercerCuartoBlock.setVisibility(LinearLayout.VISIBLE);
                    tercerCuartoSwitch.setChecked(group.isThirdPlace());
                }else{
                    calendarioBlock.setVisibility(LinearLayout.VISIBLE);
                    calendarioSeparator.setVisibility(LinearLayout.VISIBLE);
                    ascensoDescensoBlock.setVisibility(LinearLayout.VISIBLE);
                    tercerCuartoBlock.setVisibility(LinearLayout.GONE);
                }
            }
        }
    }

    /**
     * Posts grupo_id to torneos/eliminar_grupo while a progress dialog is shown.
     */
    private class EliminarGrupoTask extends BaseTask {
        Dialog progressDialog;
        private final ApiRequest request = new ApiRequest("torneos/eliminar_grupo");
        private boolean failed;

        @Override
        protected Object doInBackground(Object[] params) {
            return sendDeleteGroupRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleDeleteGroupResult((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        /**
         * Background thread
         */
        protected ApiResponse sendDeleteGroupRequest(String... args) {
            // The parameter is added on the background thread, which only reads the int field
            // grupoId and no views.
            request.putInt("grupo_id", grupoId);
            try {
                String response = request.send(5);
                failed = ResponseParser.isUnreadable(response);
                return ResponseParser.parseValidResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        /**
         * UI thread
         */
        protected void handleDeleteGroupResult(ApiResponse validResponse) {
            // Closing the progress dialog before checking the result means it is dismissed on
            // failure as well as on success; a failed request then shows the connection message.
            progressDialog.cancel();
            if (validResponse != null) {
                if(validResponse.isSuccess()){
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above MainActivity when it is
                    // already in the task, so no screens for the deleted group remain open.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

            } else if (failed) {
                Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Follows the same flow as EliminarGrupoTask but posts grupo_id to
     * torneos/eliminar_calendario_grupo.
     */
    private class EliminarCalendarioTask extends BaseTask {
        Dialog progressDialog;
        private final ApiRequest request = new ApiRequest("torneos/eliminar_calendario_grupo");
        private boolean failed;

        @Override
        protected Object doInBackground(Object[] params) {
            return sendDeleteCalendarRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleDeleteCalendarResult((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity);
        }

        /**
         * Background thread
         */
        protected ApiResponse sendDeleteCalendarRequest(String... args) {
            request.putInt("grupo_id", grupoId);
            try {
                String response = request.send(5);
                failed = ResponseParser.isUnreadable(response);
                return ResponseParser.parseValidResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        /**
         * UI thread
         */
        protected void handleDeleteCalendarResult(ApiResponse validResponse) {
            // The progress dialog is closed first, whatever the outcome, so it is never left on
            // screen.
            progressDialog.cancel();
            if (validResponse != null) {
                if(validResponse.isSuccess()){
                    Intent returnIntent = new Intent();
                    // Result code 204 with an empty intent tells the caller the calendar was
                    // deleted; the group still exists, so only this screen closes.
                    setResult(204,returnIntent);
                    finish();
                }

            } else if (failed) {
                Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
            }
        }
    }
}
