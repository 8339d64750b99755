/*
 * First step of a wizard that picks how a tournament's groups are organised. Tapping one of five
 * mode rows records modoSeleccionado 1–5 and shows a check on that row while restoring the others'
 * icons. The Next button then acts on the stored mode. Modes 1 and 2 ask the server to create the
 * group through CrearGrupoTask and open CompeticionActivity on success. Modes 3 and 4 open
 * AsistenteGruposActivity2 with playoff_promocion set to true or false, and mode 5 opens
 * CompeticionActivity directly. The tournament extras received in onCreate are passed on unchanged
 * on every path.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bellarel.manager.componentes.CircleImageView;

import api.client.ResponseParser;
import util.AppFlags;
import util.DialogUtils;
import api.ApiRequest;
import analytics.AnalyticsHelper;
import task.BaseTask;
import api.model.ApiResponse;

public class AsistenteGruposActivity extends AppCompatActivity implements View.OnClickListener {

	private Activity activity;
	private RelativeLayout modoLiga;
	private RelativeLayout modoEliminatoria;
	private RelativeLayout modoVariasDivisiones;
	private RelativeLayout modoGruposPlayoff;
	private RelativeLayout modoManual;
	private CircleImageView imagenModoLiga;
	private CircleImageView imagenModoEliminatoria;
	private CircleImageView imagenModoVariasDivisiones;
	private CircleImageView imagenModoGruposPlayoff;
	private CircleImageView imagenModoManual;
	private Button siguienteButton;
	
	private String torneoNombre;
	private String torneoUrl;
	private int torneoId;
	private int torneoEstado;
	private int organizadorId;
	/**
	 * 0 means no mode has been chosen yet; pressing Next in that state only shows a toast.
	 */
	private int modoSeleccionado = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asistente_grupos_activity);
		
		getSupportActionBar().setTitle(getResources().getString(R.string.paso1));
		
		Bundle bundle = getIntent().getExtras();
		// Every extra is optional. A missing one leaves the field at 0 or null, and that value is
		// forwarded as is.
		if(bundle != null) {
			if(bundle.containsKey("torneo_id")) {
				torneoId = bundle.getInt("torneo_id");
			}
			
			if(bundle.containsKey("torneo_nombre")) {
				torneoNombre = bundle.getString("torneo_nombre");
			}
			
			if(bundle.containsKey("torneo_url")) {
				torneoUrl = bundle.getString("torneo_url");
			}
			
			if(bundle.containsKey("torneo_estado")) {
				torneoEstado = bundle.getInt("torneo_estado");
			}
			
			if(bundle.containsKey("organizador_id")) {
				organizadorId = bundle.getInt("organizador_id");
			}
		}
		
		activity = this;
		
		if(!AppFlags.debug) {
	        AppBellarel app = (AppBellarel) getApplication();
	        // Creates and caches the app tracker; the return value is not used.
	        app.getTracker(AppBellarel.TrackerType.APP_TRACKER);
	    }
		
		modoLiga = (RelativeLayout) findViewById(R.id.modo_liga);
		modoLiga.setOnClickListener(this);
		
		modoEliminatoria = (RelativeLayout) findViewById(R.id.modo_eliminatoria);
		modoEliminatoria.setOnClickListener(this);
		
		modoVariasDivisiones = (RelativeLayout) findViewById(R.id.modo_varias_divisiones);
		modoVariasDivisiones.setOnClickListener(this);
		
		modoGruposPlayoff = (RelativeLayout) findViewById(R.id.modo_grupos_playoff);
		modoGruposPlayoff.setOnClickListener(this);
		
		modoManual = (RelativeLayout) findViewById(R.id.modo_manual);
		modoManual.setOnClickListener(this);
		
		imagenModoLiga = (CircleImageView) findViewById(R.id.imagen_modo_liga);
		imagenModoEliminatoria = (CircleImageView) findViewById(R.id.imagen_modo_eliminatoria);
		imagenModoVariasDivisiones = (CircleImageView) findViewById(R.id.imagen_modo_varias_divisiones);
		imagenModoGruposPlayoff = (CircleImageView) findViewById(R.id.imagen_modo_grupos_playoff);
		imagenModoManual = (CircleImageView) findViewById(R.id.imagen_modo_manual);
		
		siguienteButton = (Button) findViewById(R.id.bt_siguiente);
		siguienteButton.setOnClickListener(this);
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
	
	@Override
	public void onClick(View v) {
		// Each branch resets all five icons, so exactly one row shows the check no matter what was
		// chosen before. For example, tapping Eliminatoria after Liga sets the mode to 2, restores
		// ic_liga_nueva on Liga and puts ic_check on Eliminatoria.
		if(v == modoLiga) {
			modoSeleccionado = 1;
			imagenModoLiga.setImageResource(R.drawable.ic_check);
			imagenModoEliminatoria.setImageResource(R.drawable.ic_eliminatoria);
			imagenModoVariasDivisiones.setImageResource(R.drawable.ic_divisiones);
			imagenModoGruposPlayoff.setImageResource(R.drawable.ic_grupo_mas);
			imagenModoManual.setImageResource(R.drawable.ic_grupos_manual);
		}
		
		if(v == modoEliminatoria) {
			modoSeleccionado = 2;
			imagenModoLiga.setImageResource(R.drawable.ic_liga_nueva);
			imagenModoEliminatoria.setImageResource(R.drawable.ic_check);
			imagenModoVariasDivisiones.setImageResource(R.drawable.ic_divisiones);
			imagenModoGruposPlayoff.setImageResource(R.drawable.ic_grupo_mas);
			imagenModoManual.setImageResource(R.drawable.ic_grupos_manual);
		}
		
		if(v == modoVariasDivisiones) {
			modoSeleccionado = 3;
			imagenModoLiga.setImageResource(R.drawable.ic_liga_nueva);
			imagenModoEliminatoria.setImageResource(R.drawable.ic_eliminatoria);
			imagenModoVariasDivisiones.setImageResource(R.drawable.ic_check);
			imagenModoGruposPlayoff.setImageResource(R.drawable.ic_grupo_mas);
			imagenModoManual.setImageResource(R.drawable.ic_grupos_manual);
		}
		
		if(v == modoGruposPlayoff) {
			modoSeleccionado = 4;
			imagenModoLiga.setImageResource(R.drawable.ic_liga_nueva);
			imagenModoEliminatoria.setImageResource(R.drawable.ic_eliminatoria);
			imagenModoVariasDivisiones.setImageResource(R.drawable.ic_divisiones);
			imagenModoGruposPlayoff.setImageResource(R.drawable.ic_check);
			imagenModoManual.setImageResource(R.drawable.ic_grupos_manual);
		}
		
		if(v == modoManual) {
			modoSeleccionado = 5;
			imagenModoLiga.setImageResource(R.drawable.ic_liga_nueva);
			imagenModoEliminatoria.setImageResource(R.drawable.ic_eliminatoria);
			imagenModoVariasDivisiones.setImageResource(R.drawable.ic_divisiones);
			imagenModoGruposPlayoff.setImageResource(R.drawable.ic_grupo_mas);
			imagenModoManual.setImageResource(R.drawable.ic_check);
		}
		
		// Next does nothing locally beyond dispatching on the stored mode; the mode rows
		// themselves never navigate.
		if(v == siguienteButton) {
			switch(modoSeleccionado) {
			case 0:
				Toast.makeText(this, getResources().getString(R.string.selecciona_tipo_competicion), Toast.LENGTH_LONG).show();
				break;
			case 1:
				CrearGrupoTask task = new CrearGrupoTask();
				// The mode number is sent to the server as the string tipo_grupo, "1" here and "2"
				// for mode 2.
				task.start(new String[]{"1"});
				break;
			case 2:
				task = new CrearGrupoTask();
				task.start(new String[]{"2"});
				break;
			case 3:
				Intent intent = new Intent(activity, AsistenteGruposActivity2.class);
				Bundle bundle = new Bundle();
				bundle.putInt("torneo_id", torneoId);
				// Modes 3 and 4 build the same extras and differ only in this flag.
				bundle.putBoolean("playoff_promocion", true);	
				bundle.putString("torneo_nombre", torneoNombre);
				bundle.putString("torneo_url", torneoUrl);
				bundle.putInt("torneo_estado", torneoEstado);
				bundle.putInt("organizador_id", organizadorId);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing after startActivity removes this step from the back stack, so Back
				// from the next screen does not return here.
				finish();
				break;
			case 4:
				intent = new Intent(activity, AsistenteGruposActivity2.class);
				bundle = new Bundle();
				bundle.putInt("torneo_id", torneoId);
				bundle.putBoolean("playoff_promocion", false);
				bundle.putString("torneo_nombre", torneoNombre);
				bundle.putString("torneo_url", torneoUrl);
				bundle.putInt("torneo_estado", torneoEstado);
				bundle.putInt("organizador_id", organizadorId);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case 5:
				// The manual mode skips the server call and opens the competition screen directly.
				intent = new Intent(activity, CompeticionActivity.class);
				bundle = new Bundle();
				bundle.putInt("torneo_id", torneoId);
				bundle.putString("torneo_nombre", torneoNombre);
				bundle.putString("torneo_url", torneoUrl);
				bundle.putInt("torneo_estado", torneoEstado);
				bundle.putInt("organizador_id", organizadorId);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			}
		}
	}
	
	private class CrearGrupoTask extends BaseTask {
		/**
		 * Created in onPreExecute and cancelled in showGrupoResult.
		 */
		Dialog progressDialog;
		private final ApiRequest request = new ApiRequest("torneos/crear_grupo");
		private boolean failed;
		
		protected ApiResponse crearGrupo(String... strings) {
			// strings[0] must be present; onClick always passes a one-element array.
			request.putString("tipo_grupo", strings[0]);
			request.putInt("torneo_id", torneoId);
			try {
				String response = request.send(5);
				// As in ArticuloActivity, failed marks an unreadable response or an exception, not
				// a readable refusal.
				failed = ResponseParser.isUnreadable(response);
				return ResponseParser.parseValidResponse(response);
			} catch(Exception ex) {
				ex.printStackTrace();
				failed = true;
			}
			
			return null;
		}
		
		protected void showGrupoResult(ApiResponse response) {
			// The dialog is closed before the result is checked, so it is dismissed on both
			// success and failure.
			progressDialog.cancel();
			// Navigation needs a parsed response that reports success. If the request failed, a
			// connection toast is shown; a readable unsuccessful reply closes the dialog and stays
			// on this screen.
			if(response != null && response.isSuccess()) {
				Intent intent = new Intent(activity, CompeticionActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putInt("torneo_id", torneoId);
				bundle.putString("torneo_nombre", torneoNombre);
				bundle.putString("torneo_url", torneoUrl);
				bundle.putInt("torneo_estado", torneoEstado);
				bundle.putInt("organizador_id", organizadorId);
				intent.putExtras(bundle);
				// The tournament extras are forwarded just as on the mode-5 path.
				startActivityForResult(intent, 2);
				finish();
			} else if(failed) {
				Toast.makeText(activity, getResources().getString(R.string.noconex), Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return crearGrupo((String[]) params);
		}
		
		@Override
		protected void onPostExecute(Object params) {
			showGrupoResult((ApiResponse) params);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(activity);
			// Made non-cancelable so the user cannot dismiss it while the create request is still
			// running.
			progressDialog.setCancelable(false);
		}		
	}
}
