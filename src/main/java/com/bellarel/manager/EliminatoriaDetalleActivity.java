/*
 * Shows one knockout group as swipeable tabs, with one fragment per round, loaded from the server
 * for the group id that the launching intent supplies. onCreate reads the extras, wires up the tab
 * strip and the bracket button, then starts JornadasTask. The same task runs again when the
 * settings screen returns 205, or after EditNumeroEquiposTask succeeds. Both tasks and the menu
 * handlers read the fields filled in onCreate, so those extras must be present before any request
 * is made.
 */
package com.bellarel.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bellarel.manager.componentes.SlidingTabLayout;

import java.util.ArrayList;

import app.standings.EliminatoriaDetalleFragment;
import api.model.ApiResponse;
import api.model.Round;
import api.ApiRequest;
import api.client.ResponseParser;
import task.BaseTask;
import util.DialogUtils;
import util.StringUtils;

public class EliminatoriaDetalleActivity extends AppCompatActivity {
	private int grupoId;
	private int tipoCompeticion;
	private String nombreEliminatoria;
	private Activity activity;
	private Spinner numeroEquiposSpinner;
	private FrameLayout cancelButton;
	private FrameLayout acceptButton;
	/**
	 * Rebuilt on every opening of the team-count dialog and bound to rangeLabels.
	 */
	private ArrayAdapter spinnerAdapter;
	/**
	 * Parallel to rangeValues: the label at index i describes the range whose upper bound is
	 * rangeValues[i].
	 */
	private String[] rangeLabels;
	private Integer[] rangeValues;
	private String url;
	private RelativeLayout verCrucesButton;
	/**
	 * Not used on this screen beyond being forwarded unchanged to the group settings screen.
	 */
	private boolean eliminatoria;

	private ViewPager viewPager;
	private SlidingTabLayout slidingTabs;

	/**
	 * Each call inflates a fresh layout and reassigns the spinner, button and adapter fields, so
	 * they always refer to the dialog currently shown.
	 */
	@SuppressLint("InflateParams")
	private void showEditNumeroEquiposDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.popup_editar_numero_equipos_enfrentamiento, null);
		dialog.setView(dialogView);
		dialog.setCancelable(true);

		numeroEquiposSpinner = dialogView.findViewById(R.id.numero_partidos);
		cancelButton = dialogView.findViewById(R.id.bt_cancelar);
		acceptButton = dialogView.findViewById(R.id.bt_aceptar);
		spinnerAdapter = new ArrayAdapter(activity, R.layout.spinner_gris, rangeLabels);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		numeroEquiposSpinner.setAdapter(spinnerAdapter);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditNumeroEquiposTask requestTask = new EditNumeroEquiposTask();
				// The spinner position indexes rangeValues directly, so the label order must match
				// the value order. For example, position 3 (the label built from "9" and "16")
				// sends "16". The value is turned into a String because the task casts params to
				// String[].
				requestTask.start(new String[]{rangeValues[numeroEquiposSpinner.getSelectedItemPosition()]+""});
				// The dialog closes as soon as the request starts; progress and the result are
				// handled by the task.
				dialog.cancel();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Creates a new adapter on every call, replacing whatever tabs were shown before. Each
	 * fragment gets its round id, name and group id from the Round, and the competition type from
	 * this activity. The tab title is the round description in upper case.
	 */
	private void populateTabs(ViewPager viewPager, ArrayList<Round> jornadas) {
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		for (Round jornada : jornadas) {
			EliminatoriaDetalleFragment jornadaFragment = new EliminatoriaDetalleFragment();
			Bundle args = new Bundle();
			args.putInt("jornada_id", jornada.getJornadaId());
			args.putString("nombre_jornada", jornada.getDescription());
			args.putInt("grupo_id", jornada.getGroupId());
			args.putInt("tipo_competicion", tipoCompeticion);
			jornadaFragment.setArguments(args);
			adapter.addFragment(jornadaFragment, jornada.getDescription().toUpperCase());
		}
		viewPager.setAdapter(adapter);
		slidingTabs.setViewPager(viewPager);
	}

	/**
	 * Loads the group's rounds for grupoId. Any exception from sending or parsing is printed and
	 * turned into a null result.
	 */
	class JornadasTask extends BaseTask {
		private final ApiRequest request = new ApiRequest("torneo/jornadas_grupo");

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				request.putInt("grupo_id", grupoId);
				return ResponseParser.parseGroupRounds(request.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			showJornadas((ArrayList<Round>) result);
		}

		protected void showJornadas(ArrayList<Round> result) {
			// A null or empty result leaves the current tabs untouched, so a failed reload keeps
			// the old rounds on screen.
			if (result != null && result.size() > 0) {
				populateTabs(viewPager, result);
				// A limit equal to the round count keeps every round fragment alive, so swiping
				// never recreates one.
				viewPager.setOffscreenPageLimit(result.size());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The group settings screen answers with 205 when the rounds must be reloaded
		if (requestCode == 2 && resultCode == 205) {
			JornadasTask requestTask = new JornadasTask();
			requestTask.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eliminatoria_detalle_activity);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;

		// Seven labels, one per entry in rangeValues. Each is formatted from the lower and upper
		// team count of its range.
		rangeLabels = new String[]{getString(R.string.entre_que_y_que, "1", "2"),
				getString(R.string.entre_que_y_que, "3", "4"),
				getString(R.string.entre_que_y_que, "5", "8"),
				getString(R.string.entre_que_y_que, "9", "16"),
				getString(R.string.entre_que_y_que, "17", "32"),
				getString(R.string.entre_que_y_que, "33", "64"),
				getString(R.string.entre_que_y_que, "65", "128")};

		rangeValues = new Integer[] {2,4,8,16,32,64,128};

		Bundle bundle = getIntent().getExtras();
		// Every extra is optional. A missing key leaves its field at the Java default (0, null or
		// false), so a missing grupo_id makes the requests use 0.
		if (bundle != null) {
			if (bundle.containsKey("nombre_eliminatoria")) {
				nombreEliminatoria = bundle.getString("nombre_eliminatoria");
				getSupportActionBar().setTitle(nombreEliminatoria);
			}
			if (bundle.containsKey("grupo_id")) {
				grupoId = bundle.getInt("grupo_id");
			}
			if (bundle.containsKey("tipo_competicion")) {
				tipoCompeticion = bundle.getInt("tipo_competicion");
			}
			if (bundle.containsKey("url")) {
				url= bundle.getString("url");
			}
			if (bundle.containsKey("eliminatoria")) {
				eliminatoria = bundle.getBoolean("eliminatoria");
			}
		}

		viewPager = findViewById(R.id.viewpager);
		slidingTabs = findViewById(R.id.sliding_tabs);
		slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.amarilloSupernova);
			}
		});
		slidingTabs.setCustomTabView(R.layout.custom_tab_adaptable, R.id.customText);

		verCrucesButton = findViewById(R.id.bt_ver_cruces);
		verCrucesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bracket screen opens only when a url was passed in. Otherwise the tap does
				// nothing.
				if(StringUtils.isNotEmpty(url)){
					Intent intent = new Intent(activity, CrucesEliminatoriaActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url",url);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// First load of the rounds. Later reloads come from onActivityResult and
		// EditNumeroEquiposTask.
		JornadasTask requestTask = new JornadasTask();
		requestTask.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.eliminatoria_detalle_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		if (id == R.id.action_settings) {
			Intent configuracionIntent = new Intent(this, ConfiguracionGrupoActivity.class);
			Bundle b = new Bundle();
			b.putInt("grupo_id", grupoId);
			b.putInt("grupo_tipo", 2);
			b.putString("grupo_nombre", nombreEliminatoria);
			b.putBoolean("eliminatoria", eliminatoria);
			configuracionIntent.putExtras(b);
			// Opened for a result so that onActivityResult can reload the rounds when this code
			// comes back with result 205.
			startActivityForResult(configuracionIntent, 2);
			return true;

		}

		if (id == R.id.action_compartir_competicion) {
			// Sharing needs the group's url. Without it the user gets a toast instead of the share
			// chooser.
			if(StringUtils.isNotEmpty(url)){
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.compartir_torneo,nombreEliminatoria,url));
				startActivity(Intent.createChooser(intent, getString(R.string.compartir)));
			}else{
				Toast.makeText(activity,getString(R.string.competicion_debe_publicada),Toast.LENGTH_LONG).show();
			}
			return true;
		}

		if (id == R.id.editar_participantes) {
			showEditNumeroEquiposDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends the new team count for grupoId and reloads the rounds when the server accepts it. A
	 * progress dialog blocks the screen while the request runs.
	 */
	private class EditNumeroEquiposTask extends BaseTask {
		Dialog progressDialog;
		private final ApiRequest request = new ApiRequest("torneos/editar_numero_equipos_eliminatoria");

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(EliminatoriaDetalleActivity.this);
			// Not cancelable, so it stays up until onUpdateResult closes it.
			progressDialog.setCancelable(false);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			request.putInt("grupo_id", grupoId);
			// Assumes the task was started with a String[]; the only caller, in the accept button
			// listener, passes one.
			request.putString("numero_equipos", ((String[]) params)[0]);
			try {
				return ResponseParser.parseValidResponse(request.send(5));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			onUpdateResult((ApiResponse) result);
		}

		protected void onUpdateResult(ApiResponse result) {
			// Closed on every outcome, including the null result left by an exception.
			progressDialog.cancel();
			// Only a successful response triggers a reload. A failure is dropped without any
			// message to the user.
			if (result != null && result.isSuccess()) {
				JornadasTask jornadasTask = new JornadasTask();
				jornadasTask.start();
			}
		}
	}
}
