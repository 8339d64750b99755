/*
 * Shows a tournament's settings, loaded from the server by the id passed in the launching intent,
 * and lets the user edit them, change the tournament's state or delete it. onCreate binds the
 * views and starts FetchTorneoTask, which fills the form and stores the loaded Tournament in the
 * torneo field. The save action, the state dialog and the delete dialog each start their own task,
 * and each task builds one ApiRequest. Each task's doInBackground sends the request, and its
 * onPostExecute passes the parsed response to a handler. After a successful save or state change,
 * the caller gets result code 205 with the name, url and state.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Random;

import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.Tournament;
import api.ApiRequest;
import analytics.AnalyticsHelper;
import analytics.EventBuilder;
import task.BaseTask;
import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;

public class ConfiguracionCompeticionActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Stays 0 when the intent has no "torneo_id" extra, and 0 is then sent in every request.
	 */
	private int 				torneoId;
	/**
	 * Null until the fetch succeeds; the save action checks it, and the result handlers read the
	 * url and state from it.
	 */
	private Tournament torneo;
	/**
	 * Keeps a reference to the activity so the anonymous listeners and task handlers can use it as
	 * a Context.
	 */
	private Activity activity;


	private LinearLayout cargandoLayout;
	private LinearLayout contenedorLayout;
	private EditText nombreInput;
	private EditText ciudadInput;
	private TextView estadoText;
	private LinearLayout estadoButton;
	private EditText puntosGanarInput;
	private EditText puntosEmpatarInput;
	private EditText puntosPerderInput;
	private Button eliminarButton;
	private ImageView infoPuntosButton;
	private SwitchCompat switchPuntosPartido;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuracion_competicion);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
    	// The tracker is only requested outside debug builds, and its return value is not used
    	// here.
    	if (!AppFlags.debug) {
    		((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
	        if (extras.containsKey("torneo_id")) {
	        	torneoId = extras.getInt("torneo_id");
			}
		}
		
		activity = this;

		cargandoLayout = (LinearLayout) findViewById(R.id.cargando);
		contenedorLayout = (LinearLayout) findViewById(R.id.contenedor);
		nombreInput = (EditText) findViewById(R.id.nombre_torneo);
		estadoButton = (LinearLayout) findViewById(R.id.bt_estado);
		estadoButton.setOnClickListener(this);
		estadoText = (TextView) findViewById(R.id.estado_torneo);
		ciudadInput = (EditText) findViewById(R.id.ciudad_torneo);
		puntosGanarInput = (EditText) findViewById(R.id.puntos_ganar_torneo);
		puntosEmpatarInput = (EditText) findViewById(R.id.puntos_empatar_torneo);
		puntosPerderInput = (EditText) findViewById(R.id.puntos_perder_torneo);
		eliminarButton = (Button) findViewById(R.id.bt_eliminar_torneo);
		eliminarButton.setOnClickListener(this);
		infoPuntosButton = (ImageView) findViewById(R.id.bt_info_puntos);
		infoPuntosButton.setOnClickListener(this);
		switchPuntosPartido = (SwitchCompat) findViewById(R.id.switch_puntos_partido);
		
		// The empty argument array is passed through but never read, because fetchTorneo takes the
		// id from torneoId.
		new FetchTorneoTask().start(new String[0]);
	}

	private class FetchTorneoTask extends BaseTask
	{
		/**
		 * Each start creates a new task, so parameters put on this request never carry over from
		 * an earlier run.
		 */
		private final ApiRequest request = new ApiRequest("torneos/torneo");
		
		/**
		 * Any exception while sending or parsing is printed and turned into null, which showTorneo
		 * treats as a failed load.
		 */
		protected Tournament fetchTorneo(final String... args)
		{
			try {
				request.putInt("torneo_id", torneoId);
				return ResponseParser.parseTournament(request.send(5));
			}
			catch (Exception e) { e.printStackTrace(); } return null;
		}
		
		protected void showTorneo(final Tournament torneo)
		{
			
			// The loading view is hidden in both cases, so after a failed load neither the loader
			// nor the form is visible.
			cargandoLayout.setVisibility(View.GONE);
			
			if (torneo != null) {
				contenedorLayout.setVisibility(View.VISIBLE);
				// The outer-class qualifier is needed because the parameter shadows the field of
				// the same name.
				ConfiguracionCompeticionActivity.this.torneo = torneo;
				
				// An empty name or city leaves the input as the layout defined it instead of
				// clearing it.
				if (StringUtils.isNotEmpty(torneo.getName())) {
					nombreInput.setText(torneo.getName());
				}
				
				if (StringUtils.isNotEmpty(torneo.getCiudad())) {
					ciudadInput.setText(torneo.getCiudad());
				}
				
				// The state is used as an index into both the label array and the parallel colour
				// array; a state of 2 picks the third label and the third colour. A state beyond
				// the label count leaves the text unchanged.
				String[] estados = getResources().getStringArray(R.array.estados_torneo);
				int[] coloresEstados = getResources().getIntArray(R.array.colores_estados_torneo);
				if(estados.length > ConfiguracionCompeticionActivity.this.torneo.getState()) {
					estadoText.setText(estados[ConfiguracionCompeticionActivity.this.torneo.getState()]);
					estadoText.setTextColor(coloresEstados[ConfiguracionCompeticionActivity.this.torneo.getState()]);
				}
				
				// Concatenating with an empty string turns each int into text for the input.
				puntosGanarInput.setText(torneo.getPuntosGanar()+"");
				puntosEmpatarInput.setText(torneo.getPuntosEmpatar()+"");
				puntosPerderInput.setText(torneo.getPuntosPerder()+"");
				
				
				// The switch is on only when the value is exactly 1; any other value leaves it
				// off.
				switchPuntosPartido.setChecked((torneo.getEditarPuntos() == 1)?true:false);
			}
		}
		
		protected void onPreExecute() {
			contenedorLayout.setVisibility(View.GONE);
			cargandoLayout.setVisibility(View.VISIBLE);
		};
		
		@Override
		protected Object doInBackground(Object[] args) { return fetchTorneo((String[]) args); }
		@Override
		protected void onPostExecute(Object torneo) { showTorneo((Tournament) torneo); }
	}
	
	private class EditarTorneoTask extends BaseTask
	{
		private final ApiRequest request = new ApiRequest("torneos/editar_torneo");
		
		/**
		 * The arguments are ignored, because onPreExecute has already filled the request from the
		 * form.
		 */
		protected ApiResponse sendEditarTorneo(String... args)
		{
			try { return ResponseParser.parseValidResponse(request.send(5)); }
			catch (Exception e) { e.printStackTrace(); }
			
			return null;
		}
		
		protected void finishWithResult(ApiResponse response)
		{
			// On a null or unsuccessful response a message is shown, and the screen stays open
			// with the user's edits.
			if (response != null && response.isSuccess()) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("competicion_nombre", nombreInput.getText().toString());
				resultIntent.putExtra("competicion_url", torneo.getUrl());
				resultIntent.putExtra("competicion_estado", torneo.getState());

				// Both saving and changing state return result code 205 with the name, url and state.
				// Saving also closes the screen; a state change only sets the result, which the
				// caller receives once the user leaves.
				setResult(205, resultIntent);
				finish();
			} else {
				Toast.makeText(activity, getString(R.string.noconex), Toast.LENGTH_LONG).show();
			}
		}
		
		protected void onPreExecute()
		{
			// Name and city are always sent, even when empty. Each points value is sent only when
			// its field is non-empty and differs from the loaded value. For example, if the
			// tournament loaded with 3 points for a win, a field of "3" omits puntos_ganar and a
			// field of "4" sends 4.
			request.putInt("torneo_id", torneoId);
			request.putString("torneo_nombre", nombreInput.getText().toString());
			request.putString("torneo_ciudad", ciudadInput.getText().toString());
			if (StringUtils.isNotEmpty(puntosGanarInput.getText().toString())) {
				if(torneo.getPuntosGanar() != Integer.parseInt(puntosGanarInput.getText().toString())){
						request.putInt("puntos_ganar", Integer.parseInt(puntosGanarInput.getText().toString()));

				}
			}
			if (StringUtils.isNotEmpty(puntosEmpatarInput.getText().toString())) {
				if(torneo.getPuntosEmpatar() != Integer.parseInt(puntosEmpatarInput.getText().toString())) {
					request.putInt("puntos_empatar", Integer.parseInt(puntosEmpatarInput.getText().toString()));
				}
			}
			if (StringUtils.isNotEmpty(puntosPerderInput.getText().toString())) {
				if(torneo.getPuntosPerder() != Integer.parseInt(puntosPerderInput.getText().toString())) {
					request.putInt("puntos_perder", Integer.parseInt(puntosPerderInput.getText().toString()));
				}
			}
			// The switch state is always sent, as 1 or 0.
			request.putInt("editar_puntos", (switchPuntosPartido.isChecked())?1:0);
		}
		
		@Override
		protected Object doInBackground(Object[] args) { return sendEditarTorneo((String[]) args); }
		@Override
		protected void onPostExecute(Object response) { finishWithResult((ApiResponse) response); }
	}
	
	private class CambiarEstadoTask extends BaseTask
	{
		private final ApiRequest request = new ApiRequest("torneos/cambiar_estado");
		/**
		 * Keeps the parsed state so the result handler can apply it after the request returns.
		 */
		int estado;
		/**
		 * Expects the state as args[0]. It is parsed to an int for local use but sent to the
		 * server as the original string.
		 */
		protected ApiResponse sendCambiarEstado(String... args)
		{
			request.putInt("torneo_id", torneoId);
			estado = Integer.parseInt(args[0]);
			request.putString("torneo_estado", args[0]);
			

			try { return ResponseParser.parseValidResponse(request.send(5)); }
			catch (Exception e) { e.printStackTrace(); }
			
			return null;
		}

		protected void onCambiarEstadoResult(ApiResponse response)
		{

			
			// A failed or null response does nothing here: no message is shown and the displayed
			// state stays as it was.
			if (response != null && response.isSuccess())
			{
				// The analytics event is sent only for state 1, which is what the publish button
				// sends, and only outside debug builds.
				if(estado == 1 && !AppFlags.debug) {
					((AppBellarel) activity.getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER)
							.send(new EventBuilder()
									.setCategory("UX")
									.setAction("publicar")
									.setLabel("publicar-competicion-" + torneoId)
									.build());
				}

				// The local model is updated first, so the label, the colour and the returned
				// extra all reflect the new state.
				torneo.setEstado(estado);
				Intent resultIntent = new Intent();
				resultIntent.putExtra("competicion_nombre", nombreInput.getText().toString());

				String[] estados = getResources().getStringArray(R.array.estados_torneo);
				int[] coloresEstados = getResources().getIntArray(R.array.colores_estados_torneo);
				if(estados.length > torneo.getState()) {
					estadoText.setText(estados[torneo.getState()]);
					estadoText.setTextColor(coloresEstados[torneo.getState()]);
				}

				resultIntent.putExtra("competicion_url", torneo.getUrl());
				resultIntent.putExtra("competicion_estado", torneo.getState());
				
				setResult(205, resultIntent);
			}
		}
		
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] args) { return sendCambiarEstado((String[]) args); }
		@Override
		protected void onPostExecute(Object response) { onCambiarEstadoResult((ApiResponse) response); }
	}
	
	private class EliminarTorneoTask extends BaseTask
	{

		/**
		 * Created in onPreExecute and cancelled in onEliminarResult, whatever the outcome.
		 */
		Dialog loadingDialog;
		
		private final ApiRequest request = new ApiRequest("torneos/eliminar_torneo");
		
		protected ApiResponse sendEliminarTorneo(String... args)
		{
			request.putInt("torneo_id", torneoId);
			
			try { return ResponseParser.parseValidResponse(request.send(5)); }
			catch (Exception e) { e.printStackTrace(); }
			
			return null;
		}
		
		protected void onEliminarResult(ApiResponse response)
		{
			// The progress dialog is closed before the response is checked, so a failed delete
			// just returns the user to the form with no message.
			loadingDialog.cancel();
			
			if (response != null && response.isSuccess())
			{
				// CLEAR_TOP takes the user back to MainActivity and closes any screens above it in
				// the task. This screen then finishes, since its tournament no longer exists.
				Intent intent = new Intent(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
                finish();
			}
		}
		
		protected void onPreExecute()
		{
			loadingDialog = DialogUtils.showProgressDialog(activity);
		}
		
		@Override
		protected Object doInBackground(Object[] args) { return sendEliminarTorneo((String[]) args); }
		@Override
		protected void onPostExecute(Object response) { onEliminarResult((ApiResponse) response); }
	}


	/**
	 * Deletion only starts after the user types back the random code shown in the popup.
	 */
	private void showDeleteConfirmDialog() {
    	
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View layout = getLayoutInflater().inflate(R.layout.popup_pregunta_confirmacion, null);
        dialog.setView(layout);
        dialog.setCancelable(true);
		// Four-digit code the user has to type back to confirm the deletion
		final int codigo = (new Random().nextInt(9000)) + 1000;
        ((TextView) layout.findViewById(R.id.titulo_popup)).setText(getString(R.string.eliminar_torneo));
        ((TextView) layout.findViewById(R.id.texto_pregunta)).setText(getString(R.string.pregunta_eliminar_confirmacion) + " " + codigo);
        final EditText codigoInput = (EditText) layout.findViewById(R.id.codigo_confirmacion);
        
        FrameLayout bt_aceptar = (FrameLayout) layout.findViewById(R.id.bt_aceptar);
        bt_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (StringUtils.isNotEmpty(codigoInput.getText().toString())) { 
            		// The input is compared as text with the code, so "1234" matches but "01234"
            		// or " 1234" does not and shows the wrong-code message.
            		if (codigoInput.getText().toString().equals(codigo+"" )) {
            			dialog.cancel();
            			// The confirmation dialog is closed before the task shows its own progress
            			// dialog.
            			new EliminarTorneoTask().start();
            			return;
            		}
            	}
            	Toast.makeText(activity, getString(R.string.codigo_incorrecto), Toast.LENGTH_LONG).show();
            }
        });
        
        FrameLayout bt_cancelar = (FrameLayout) layout.findViewById(R.id.bt_cancelar);
        bt_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
	
/**
 * Each of the four buttons starts a state change with a fixed value from "0" to "3" and then
 * closes the popup without waiting for the server.
 */
private void showEstadoDialog() {
    	
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View layout = getLayoutInflater().inflate(R.layout.popup_estado_torneo, null);
        dialog.setView(layout);
        dialog.setCancelable(true);
        
        LinearLayout bt_configurar = (LinearLayout) layout.findViewById(R.id.bt_configurar);
        bt_configurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Sends state 0.
            	new CambiarEstadoTask().start("0");
            	dialog.cancel();
            }
        });
        
        LinearLayout bt_publicar = (LinearLayout) layout.findViewById(R.id.bt_publicar);
        bt_publicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Sends state 1, the only value that also triggers the publish analytics event.
            	new CambiarEstadoTask().start("1");
            	dialog.cancel();
            }
        });
        
        LinearLayout bt_finalizar = (LinearLayout) layout.findViewById(R.id.bt_finalizar);
        bt_finalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Sends state 2.
            	new CambiarEstadoTask().start("2");
            	dialog.cancel();
            }
        });
        
        LinearLayout bt_cancelar = (LinearLayout) layout.findViewById(R.id.bt_cancelar);
        bt_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Sends state 3.
            	new CambiarEstadoTask().start("3");
            	dialog.cancel();
            }
        });

        dialog.show();
    }

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields bound in onCreate, and clicks on other
		// views are ignored.
		if (v == eliminarButton) {
			showDeleteConfirmDialog();
		} else if(v == estadoButton) {
			showEstadoDialog();
		} else if(v == infoPuntosButton) {
			Toast.makeText(activity, getString(R.string.info_editar_puntos_partido), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.configuracion_competicion, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_guardar) {
			// Nothing is sent before the tournament has loaded, so empty fields overwrite nothing.
			if (torneo != null) new EditarTorneoTask().start();
			return true;
		}
		// The up arrow behaves like back, so any result already set by a state change reaches the
		// caller.
		if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Activity start and stop are reported in pairs, and both are skipped in debug builds.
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

}
