/*
 * Lists the matches of one round, loaded from the API for the round id passed in the intent, and
 * opens a match screen when a row is tapped. LoadMatchesTask shows the loading view, fetches and
 * parses the matches, then either fills the list or shows the empty view. It runs once in onCreate
 * and again whenever a match screen returns code 205. A dismissible card appears over a non-empty
 * list while an app-wide flag stays set, and closing the card clears that flag.
 */
package com.bellarel.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import adapter.GameListAdapter;
import api.client.ResponseParser;
import api.model.Match2;
import api.ApiRequest;
import task.BaseTask;
import util.AppFlags;
import util.StringUtils;
import analytics.AnalyticsHelper;

public class JornadaDetalleActivity extends AppCompatActivity {
    private Activity activity;
    private int jornadaId;
    private int tipoGrupo;
    private String jornadaNombre;
    private ListView partidosList;
    private LinearLayout cargando;
    private LinearLayout sinDatos;
    private CardView cardViewEditarEquipo;
    private RelativeLayout bt_cerrar_msg_calendario;
    private int grupoId;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the match screen. Code 205 reloads the list with a new task and forwards
        // 205 to this screen's caller.
        if (requestCode == 1
                && resultCode == 205) {
            final LoadMatchesTask loadMatchesTask = new LoadMatchesTask();
            loadMatchesTask.start(new String[0]);

            setResult(205);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jornada_detalle);

        activity = this;

        final Bundle parametros = getIntent().getExtras();

        // Absent extras leave the id fields at 0 and the name null. A jornadaId of 0 is still sent
        // in the request.
        if (parametros != null) {
            if (parametros.containsKey("jornada_id")) {
                jornadaId = parametros.getInt("jornada_id");
            }

            if (parametros.containsKey("tipo_grupo")) {
                tipoGrupo = parametros.getInt("tipo_grupo");
            }

            if (parametros.containsKey("jornada_nombre")) {
                jornadaNombre = parametros.getString("jornada_nombre");
            }

            if (parametros.containsKey("grupo_id")) {
                grupoId = parametros.getInt("grupo_id");
            }
        }

        if (!AppFlags.debug) {
            ((AppBellarel) getApplication()).getTracker(AppBellarel.TrackerType.APP_TRACKER);
        }

        sinDatos = (LinearLayout) findViewById(R.id.sin_datos);
        cargando = (LinearLayout) findViewById(R.id.cargando);
        cardViewEditarEquipo = (CardView) findViewById(R.id.cardview_editar_equipo);
        bt_cerrar_msg_calendario = (RelativeLayout) findViewById(R.id.bt_cerrar_msg_calendario);

        // Hiding the card also clears the app-wide flag that showMatches checks, so later loads no
        // longer show the card.
        bt_cerrar_msg_calendario.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cardViewEditarEquipo.setVisibility(View.GONE);
                AppBellarel.getInstance().setMensajeCalendario(false);			
			}
		});


        partidosList = (ListView) findViewById(R.id.partidos_jornada);

        partidosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position,
                                    final long id) {
                // Rows that are not Match2 are ignored. A tapped match opens its screen with
                // request code 1, the code onActivityResult reloads on, and passes along this
                // round's name and group data.
                if (partidosList.getAdapter().getItem(position) instanceof Match2) {
					final Match2 match = (Match2) partidosList.getAdapter().getItem(
                            position);

                    if (match != null) {
                        final Intent intent = new Intent(JornadaDetalleActivity.this, PartidoActivity.class);
                        final Bundle bundle = new Bundle();

                        bundle.putInt("partido_id", match.getId());
                        bundle.putString("jornada_nombre", jornadaNombre);
                        bundle.putInt("estado_partido", match.getStatus());
                        bundle.putInt("tipo_competicion", match.getCompetitionType());
                        bundle.putInt("grupo_id", grupoId);
                        bundle.putInt("tipo_grupo", tipoGrupo);

                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });

        // The round name becomes the action bar title only when present.
        if (StringUtils.isNotEmpty(jornadaNombre)) {
            getSupportActionBar().setTitle(
                    jornadaNombre);
        }

        // Starts the first load only after the list, loading and empty views are found, since the
        // task's hooks change their visibility.
        final LoadMatchesTask loadMatchesTask = new LoadMatchesTask();
        loadMatchesTask.start(new String[0]);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
     * One task per load. Its request object is built in the constructor and receives the round id
     * when loadMatches runs.
     */
    private class LoadMatchesTask extends BaseTask {

        private final ApiRequest loadMatchesRequest;

        private LoadMatchesTask() {
            loadMatchesRequest = new ApiRequest("perfil/torneo/obtenerpartidosjornada");
        }

        /**
         * Returns the parsed matches, or null when sending or parsing throws, after printing the
         * stack trace. showMatches treats that null like an empty list.
         */
        protected ArrayList loadMatches(final String... params) {
            try {
                loadMatchesRequest.putInt("jornada_id", jornadaId);

                return ResponseParser.parseRoundMatches(loadMatchesRequest.send(5));
            } catch (final Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The loading view is hidden in every case. Example: 3 matches show the list with a new
         * GameListAdapter and hide the empty view, and the card also appears if the flag is set.
         * Null or 0 matches hide the list and show the empty view.
         */
        protected void showMatches(final ArrayList matches) {
            cargando.setVisibility(View.GONE);

            if (matches != null && matches.size() > 0) {
                if (AppBellarel.getInstance().isMensajeCalendario()) {
                    cardViewEditarEquipo.setVisibility(View.VISIBLE);
                }
                partidosList.setVisibility(View.VISIBLE);
                sinDatos.setVisibility(View.GONE);

                final GameListAdapter adapter = new GameListAdapter(activity, matches, tipoGrupo);
                partidosList.setAdapter(adapter);
            } else {
                partidosList.setVisibility(View.GONE);
                sinDatos.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return loadMatches((String[]) params);
        }

        /**
         * Runs before the fetch, swapping the list for the loading view.
         */
        @Override
        protected void onPreExecute() {
            partidosList.setVisibility(View.GONE);
            cargando.setVisibility(View.VISIBLE);
        }

		/**
		 * Hands the fetched result, which may be null, to showMatches.
		 */
		@Override
		protected void onPostExecute(Object t) {
			showMatches((ArrayList) t);
		}
    }
}
