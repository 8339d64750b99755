/*
 * Shows one match in three swipeable tabs (match, statistics, minutes notes) built from the intent
 * extras, and uploads the edits made in them. On the back key or the up arrow it pulls the current
 * match and both player lists from the tabs, compares them with the copies the tabs hand out, and
 * asks whether to save only when something differs. Saving, from that prompt or the save menu
 * item, shows a non-cancellable progress dialog and runs CheckTrialTask, which either shows the
 * premium notice or chains SaveMatchTask. On success, SaveMatchTask returns result code 205 and
 * finishes. The fields match, homeLineup and awayLineup are the state both tasks read, so they are
 * refreshed from the fragments before any task starts.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.client.ResponseParser;
import api.model.ApiResponse;
import api.model.Incidence;
import api.model.Match2;
import api.model.PartialScore;
import api.model.Player;

import util.AppFlags;
import util.DialogUtils;
import util.StringUtils;
import api.ApiRequest;
import task.BaseTask;

import com.bellarel.manager.componentes.SlidingTabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import analytics.AnalyticsHelper;
import analytics.EventBuilder;

public class PartidoActivity extends AppCompatActivity {

	private Toolbar toolbar;
	private Activity activity;
	private SlidingTabLayout tabLayout;
	private ViewPager viewPager;
	private FragmentStatePagerAdapter pagerAdapter;
	private String jornadaName;
	private int partidoId;

	/**
	 * These default to 0 when the matching extra is absent and are only forwarded to the tabs as
	 * fragment arguments.
	 */
	private int matchStatus;
	private int competitionType;
	private int groupId;
	private int groupType;

	/**
	 * Set by MatchPagerAdapter.getItem when a tab is created; each stays null until its tab
	 * exists, and every reader checks for that.
	 */
	private MatchFragment lineupFragment;
	private FragmentEstadisticasPartido eventsFragment;
	private MatchObservationsFragment notesFragment;

	/**
	 * match is the live object edited in the first tab; originalMatch is the copy it is compared
	 * against before leaving.
	 */
	private Match2 match, originalMatch;
	/**
	 * Raw lists of Player; SaveMatchTask casts them when building the request.
	 */
	private ArrayList homeLineup, awayLineup, originalHomeLineup, originalAwayLineup;
	/**
	 * Shared by the save paths and both tasks; each path that ends a save without finishing is
	 * expected to cancel it.
	 */
	private Dialog savingDialog;

	/**
	 * The popup itself is cancelable, so dismissing it by tapping outside keeps the activity open
	 * with the edits in memory. Accept with a null match just closes the popup and nothing is
	 * saved.
	 */
	public void showSaveDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_pregunta);
		dialog.setCancelable(true);

		TextView titulo = (TextView)dialog.findViewById(R.id.titulo_popup);
		titulo.setText(getString(R.string.guardar));

		TextView texto = (TextView)dialog.findViewById(R.id.texto_pregunta);
		texto.setText(getString(R.string.deseaguardarcambios));

		FrameLayout btCancelar = (FrameLayout)dialog.findViewById(R.id.bt_cancelar);
		btCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves without saving: the pending edits are dropped.
				onBackPressed();
				finish();
				dialog.dismiss();
			}
		});

		FrameLayout btAceptar = (FrameLayout)dialog.findViewById(R.id.bt_aceptar);
		btAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (match != null)
				{
					savingDialog = DialogUtils.showProgressDialog(activity);
					savingDialog.setCancelable(false);

					(new CheckTrialTask()).start(new String[0]);
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Forwards the team ids to the statistics tab; ignored if that tab has not been created yet.
	 */
	public void reloadStats(int team1Id, int team2Id)
	{
		if (eventsFragment != null) {
			eventsFragment.reloadStats(team1Id, team2Id);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partido);

		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		activity = this;

		// The same AppFlags.debug gate guards onStart, onStop and the save event, so debug builds
		// send no analytics.
		if (!AppFlags.debug) {
			//Inicializamos el analytics
			AppBellarel appBellarel = (AppBellarel) getApplication();
			appBellarel.getTracker(AppBellarel.TrackerType.APP_TRACKER);
		}

		// With no extras, partidoId and the other ints stay 0 and jornadaName stays null, so the
		// title below is not set.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			if (extras.containsKey("partido_id"))
				partidoId = extras.getInt("partido_id");
			if (extras.containsKey("jornada_nombre"))
				jornadaName = extras.getString("jornada_nombre");
			if (extras.containsKey("estado_partido"))
				matchStatus = extras.getInt("estado_partido");

			if (extras.containsKey("tipo_competicion"))
				competitionType = extras.getInt("tipo_competicion");
			if (extras.containsKey("grupo_id"))
				groupId = extras.getInt("grupo_id");
			if (extras.containsKey("tipo_grupo"))
				groupType = extras.getInt("tipo_grupo");
		}

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (StringUtils.isNotEmpty(jornadaName))
			getSupportActionBar().setTitle(jornadaName);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// With only three tabs, an offscreen limit of 3 makes the pager create all tabs up front
		// and keep them, so the fragment fields are filled without the user visiting each tab.
		pagerAdapter = new MatchPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(3);

		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

		// The indicator uses the same color for every position.
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.amarilloSupernova);
			}
		});
		tabLayout.setCustomTabView(R.layout.custom_tab_adaptable, R.id.customText);
		tabLayout.setViewPager(viewPager);

		// Empty baselines; the back and up handlers replace them with the fragments' copies before
		// comparing.
		originalMatch = new Match2();
		originalHomeLineup = new ArrayList();
		originalAwayLineup = new ArrayList();
	}

	/**
	 * Adapter that creates the three tabs of the match.
	 */
	public class MatchPagerAdapter extends FragmentStatePagerAdapter {
		public MatchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			//Cada partido va a tener 3 pestañas:
			//-> Partido
			//-> Estadisticas
			//-> Observaciones del acta
			return 3;
		}

		/**
		 * Each call builds a new fragment and overwrites the matching field, so the activity
		 * always talks to the latest instance. Position 0 gets the group ids, 1 gets status and
		 * competition type, and any other position gets the notes tab.
		 */
		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				Bundle bundle = new Bundle();
				bundle.putInt("partido_id", partidoId);
				bundle.putInt("grupo_id", groupId);
				bundle.putInt("tipo_grupo", groupType);
				lineupFragment = new MatchFragment();
				lineupFragment.setArguments(bundle);
				return lineupFragment;
			}
			else if (position == 1){
				Bundle bundle = new Bundle();
				bundle.putInt("partido_id", partidoId);
				bundle.putInt("estado_partido", matchStatus);
				bundle.putInt("tipo_competicion", competitionType);
				eventsFragment = new FragmentEstadisticasPartido();
				eventsFragment.setArguments(bundle);
				return eventsFragment;
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putInt("partido_id", partidoId);
				notesFragment = new MatchObservationsFragment();
				notesFragment.setArguments(bundle);
				return notesFragment;
			}
		}

		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, which runs
		 * getItem again and refreshes the fragment fields.
		 */
		@Override
		public int getItemPosition(Object object) {

			return POSITION_NONE;
		}

		/**
		 * Positions outside 0 to 2 get no title.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.partido).toUpperCase();
				case 1:
					return getString(R.string.estadisticas).toUpperCase();
				case 2:
					return getString(R.string.observaciones).toUpperCase();
			}
			return null;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.partido, menu);
		return true;
	}

	/**
	 * Back key: collect the tab state, then either prompt or leave. Worked case: if the statistics
	 * tab was never created, homeLineup is still null, the guard below fails and the activity
	 * leaves without asking.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lineupFragment != null) {
				match = lineupFragment.getMatch();
				originalMatch = lineupFragment.getMatchCopy();
			}
			if (eventsFragment != null) {
				originalHomeLineup = eventsFragment.getEquipo1PlayersCopy();
				originalAwayLineup = eventsFragment.getEquipo2PlayersCopy();
				homeLineup = eventsFragment.getEquipo1Players();
				awayLineup = eventsFragment.getEquipo2Players();
			}

			// Notes are written into match after both match and its copy were read, so a notes
			// edit is part of what the comparison below sees.
			if (notesFragment != null) {
				String observations = notesFragment.getObservation();
				// The notes tab's text, also when emptied, replaces the match's minutes notes.
				if (match != null && observations != null)
					match.setMinutesNotes(observations);
			}

			// All six values must be present to compare; if any is null the activity leaves at
			// once.
			if (match != null && originalMatch != null && originalHomeLineup != null && originalAwayLineup != null && homeLineup != null && awayLineup != null)
			{
				// ArrayList.equals checks size and each element in order, so reordering the same
				// players also counts as a change.
				if (match.equals(originalMatch) == false || originalHomeLineup.equals(homeLineup) == false || originalAwayLineup.equals(awayLineup) == false)
					showSaveDialog();
				else {
					onBackPressed();
					return true;
				}
			}
			else
			{
				onBackPressed();
				return true;
			}

			// While the save prompt is open the key is consumed and the activity stays.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The save item skips the change check and sends whatever the tabs currently hold.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_guardar) {
			// Shown before collecting data; this branch either hands it to the tasks or cancels it
			// below.
			savingDialog = DialogUtils.showProgressDialog(activity);
			savingDialog.setCancelable(false);

			if (lineupFragment != null)
				match = lineupFragment.getMatch();

			if (eventsFragment != null)
			{
				homeLineup = eventsFragment.getEquipo1Players();
				awayLineup = eventsFragment.getEquipo2Players();
			}

			if (notesFragment != null)
			{
				String observations = notesFragment.getObservation();
				if (match != null && observations != null)
					match.setMinutesNotes(observations);
			}

			// A null match means the first tab never supplied one, so nothing is sent and the
			// progress closes at once.
			if (match != null)
				(new CheckTrialTask()).start(new String[0]);
			else {
				try
				{
					// Any failure while cancelling is ignored.
					savingDialog.cancel();
				}
				catch (Exception ex)
				{}
			}

			return true;
		}
		else if (id == android.R.id.home)
		{
			if (lineupFragment != null)
			{
				match = lineupFragment.getMatch();
				originalMatch = lineupFragment.getMatchCopy();
			}
			if (eventsFragment != null)
			{
				originalHomeLineup = eventsFragment.getEquipo1PlayersCopy();
				originalAwayLineup = eventsFragment.getEquipo2PlayersCopy();
				homeLineup = eventsFragment.getEquipo1Players();
				awayLineup = eventsFragment.getEquipo2Players();
			}

			if (notesFragment != null)
			{
				String observations = notesFragment.getObservation();
				if (match != null && observations != null)
					match.setMinutesNotes(observations);
			}

			if (match != null && originalMatch != null && originalHomeLineup != null && originalAwayLineup != null && homeLineup != null && awayLineup != null)
			{
				if (match.equals(originalMatch) == false || originalHomeLineup.equals(homeLineup) == false || originalAwayLineup.equals(awayLineup) == false)
					showSaveDialog();
				else {
					onBackPressed();
					return true;
				}
			}
			else
			{
				onBackPressed();
				return true;
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Builds the full match upload and runs only after CheckTrialTask has let the save through.
	 */
	private class SaveMatchTask extends BaseTask {
		private final ApiRequest request;

		public SaveMatchTask()
		{
			this.request = new ApiRequest("juegos/guardar_partido");
		}
		/**
		 * Result, date and time strings are sent only when non-empty; every other match field is
		 * sent as is. Any exception while building or sending is logged and turns into a null
		 * result.
		 */
		protected ApiResponse doInBackground(String... strings) {

			try {
				JSONObject partido = new JSONObject();
				partido.put("id", match.getId());
				if (StringUtils.isNotEmpty(match.getResult1()))
					partido.put("resultado_1", match.getResult1());
				if (StringUtils.isNotEmpty(match.getResult2()))
					partido.put("resultado_2", match.getResult2());

				if (StringUtils.isNotEmpty(match.getMatchDate()))
					partido.put("fecha", match.getMatchDate());
				if (StringUtils.isNotEmpty(match.getTime()))
					partido.put("hora", match.getTime());

				partido.put("lugar_id", match.getPlaceId());
				partido.put("observaciones_acta", match.getMinutesNotes());
				partido.put("puntos_ganar", match.getPointsWin());
				partido.put("puntos_empatar", match.getPointsDraw());
				partido.put("puntos_perder", match.getPointsLose());

				partido.put("equipo1_id", match.getCaptain1Id());
				partido.put("equipo2_id", match.getCaptain2Id());

				// parciales is always sent, as an empty array when the match has no partials.
				JSONArray parciales = new JSONArray();
				if (match.getPartials() != null)
				{
					for (PartialScore score : (ArrayList<PartialScore>)match.getPartials()) {
						JSONObject parcial = new JSONObject();

						parcial.put("resultado1_id", score.getResult1Id());
						parcial.put("resultado2_id", score.getResult2Id());
						parcial.put("puntuacion_1", score.getScore1());
						parcial.put("puntuacion_2", score.getScore2());

						parciales.put(parcial);
					}
				}
				partido.put("parciales", parciales);
				request.addObject("partido", partido);

				JSONArray equipo1 = new JSONArray();
				if (homeLineup != null) {
					for (Player jugador : (ArrayList<Player>) homeLineup) {
						JSONObject jugadorMatch = new JSONObject();

						jugadorMatch.put("id", jugador.getId());
						jugadorMatch.put("asistencia", jugador.getState());

						JSONArray jugadorIncidencias = new JSONArray();
						// Only players with state 1 send their incidences; for any other state,
						// such as 0, incidencias goes out as an empty array.
						if (jugador.getState() == 1) {
							for (Incidence incidencia : jugador.getIncidences()) {
								JSONObject incidenciaMatch = new JSONObject();
								incidenciaMatch.put("tipo_id", incidencia.getId());
								incidenciaMatch.put("valor", incidencia.getValue());
								jugadorIncidencias.put(incidenciaMatch);
							}
						}
						jugadorMatch.put("incidencias", jugadorIncidencias);
						equipo1.put(jugadorMatch);
					}
				}
				request.putArray("equipo_1", equipo1);

				JSONArray equipo2 = new JSONArray();
				if (awayLineup != null) {
					for (Player jugador : (ArrayList<Player>) awayLineup) {
						JSONObject jugadorMatch = new JSONObject();

						jugadorMatch.put("id", jugador.getId());
						jugadorMatch.put("asistencia", jugador.getState());

						JSONArray jugadorIncidencias = new JSONArray();
						if (jugador.getState() == 1) {
							for (Incidence incidencia : jugador.getIncidences()) {
								JSONObject incidenciaMatch = new JSONObject();
								incidenciaMatch.put("tipo_id", incidencia.getId());
								incidenciaMatch.put("valor", incidencia.getValue());
								jugadorIncidencias.put(incidenciaMatch);
							}
						}
						jugadorMatch.put("incidencias", jugadorIncidencias);
						equipo2.put(jugadorMatch);
					}
				}
				request.putArray("equipo_2", equipo2);

				String result = request.send(5);
				return ResponseParser.parseValidResponse(result);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return null;
		}

		/**
		 * Only a successful response finishes the screen; a null or failed result just closes the
		 * progress, leaving the edits in place for another try.
		 */
		protected void onPostExecute(ApiResponse result) {
			try {
				savingDialog.cancel();
			} catch (Exception ex) {
			}

			if (result != null && result.isSuccess()) {
				if (!AppFlags.debug) {
					((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER)
							.send(new EventBuilder()
							.setCategory("UX")
							.setAction("finalizar-partido")
							.setLabel("finalizar-partido" + partidoId)
							.build());
				}

				Intent resultData = new Intent();
				// The caller receives result code 205 with an empty intent.
				setResult(205, resultData);

				finish();
			}
		}

		/**
		 * Bridges BaseTask's untyped callbacks to the typed versions above by casting.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {}
	}

	/**
	 * Checks the free-trial status before every save; it decides whether SaveMatchTask runs at
	 * all.
	 */
	private class CheckTrialTask extends BaseTask
	{
		private final ApiRequest request;

		public CheckTrialTask()
		{
			this.request = new ApiRequest("perfil/comprobar_prueba_gratuita");
		}

		@Override
		protected void onPreExecute() {}

		/**
		 * A failed request or a response the parser rejects yields null.
		 */
		protected ApiResponse doInBackground(String... strings) {
			try
			{
				String serverResponse = request.send(5);
				return ResponseParser.parseSuccessfulResponse(serverResponse);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				return null;
			}
		}

		/**
		 * Three outcomes: prueba_gratuita false shows the premium notice; a null result, or a true
		 * flag, goes on to save; an exception while reading the flag logs it, closes the progress
		 * and saves nothing.
		 */
		protected void onPostExecute(ApiResponse result)
		{
			try
			{
				if (result != null && result.getJson().getBoolean("prueba_gratuita") == false) {
					savingDialog.cancel();
					StringUtils.showPremiumRequired(activity);
				}
				else
					(new SaveMatchTask()).start(new String[0]);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				savingDialog.cancel();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((ApiResponse) result);
		}
	}
	/**
	 * Activity start and stop are reported to analytics only outside debug builds.
	 */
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
}
