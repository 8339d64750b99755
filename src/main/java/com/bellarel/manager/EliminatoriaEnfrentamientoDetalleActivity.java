/*
 * Shows one knockout pairing (enfrentamiento) and the matches played in it, and lets the user open
 * team, player and match screens from it. onCreate reads ids, names and avatars from the intent
 * extras, binds the views and starts two background loads keyed by matchId: LoadEnfrentamientoTask
 * fills the header with both sides, their avatars and the result, and LoadPartidosTask fills the
 * match list. The header load overwrites the team and player fields, which the click handlers then
 * pass to child activities started for result. onActivityResult reloads one or both parts
 * depending on the request and result codes, and calls setResult(3) so this screen's own caller
 * sees that something changed.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bellarel.manager.componentes.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import adapter.MatchAdapter;
import api.ApiRequest;
import api.model.Match;
import api.model.Match2;
import api.client.ResponseParser;
import task.BaseTask;
import util.StringUtils;

/**
 * Actividad que muestra todos los detalles del enfrentamiento con sus partidos
 */
public class EliminatoriaEnfrentamientoDetalleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the activity as a Context for the anonymous listeners and inner tasks; it is set in
     * onCreate before any task starts.
     */
    private Activity activity;

    /**
     * LoadPartidosTask fills this list, and each row holds a Match2 that the item click listener
     * opens.
     */
    private ListView matchList;

    // Id del grupo al que pertenecen el equipo
    private int groupId;
    // Id del enfremtamiento que se esta mostrando
    private int matchId;
    // Id de los equipos que compiten en el enfrentamiento
    private int team1Id, team2Id;
    // Id de los jugadores que compiten en el enfrentamiento
    private int player1Id, player2Id;
    // Nombre de los equipos que compiten
    private String team1Name, team2Name;
    // Url de la imagen de los equipos
    private String team1Avatar, team2Avatar;
    // El nombre de la jornada
    private String jornadaName;


    // Tipo de competicion
    private int competitionType;

    /**
     * LoadPartidosTask switches these two blocks: the loading block shows while the request runs
     * and the list block comes back afterwards, whatever the outcome.
     */
    private RelativeLayout loadingBlock;
    private RelativeLayout listBlock;

    /**
     * avatarImage1 and team1Selector come from the same view id, so they are one view, and the
     * same holds for the second pair; its click listener is replaced after each successful header
     * load.
     */
    private CircleImageView avatarImage1, avatarImage2;
    /**
     * The icon shows add, editable or locked depending on whether that side has a name and a
     * result.
     */
    private CircleImageView editImage1, editImage2;
    private CircleImageView team1Selector, team2Selector;
    private TextView team1NameView, team2NameView;
    private TextView textResultado;

    /**
     * The labels inside the two players buttons; their text depends on competitionType and on the
     * player counts returned by the server.
     */
    private TextView textJugadoresEquipo1;
    private TextView textJugadoresEquipo2;
    private LinearLayout playersButton1;
    private LinearLayout playersButton2;

    /**
     * Shows the match count, e.g. three matches give the partidos string followed by " (3)"; it is
     * left unchanged when the loaded list is empty.
     */
    private TextView listTitle;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Choosing a team can change both the header and the matches, so both tasks restart.
        if (requestCode == 1) {
            if (resultCode == 1) {
                // Actualizar datos de los equipos
                new LoadEnfrentamientoTask().start();
                // Actualizar la lista de partidos
                new LoadPartidosTask().start();
                // Marks this screen as changed for its own caller; each branch that reloads data
                // also sets this.
                setResult(3);
            }
        } else if (requestCode == 2) {
            // A reply of 7 or 205 from the player or team screen only affects header data such as
            // names and player counts, so the match list is not reloaded.
            if (resultCode == 7) {
                // Actualizar datos de los equipos
                new LoadEnfrentamientoTask().start();
                setResult(3);

            } else if (resultCode == 205) {
                // Actualizar datos de los equipos
                new LoadEnfrentamientoTask().start();
                setResult(3);
            }
        } else if (requestCode == 4) {
            // A match screen replying 205 can change the pairing result as well as the list, so
            // both are reloaded.
            if (resultCode == 205) {
                // Actualizar datos de los equipos
                new LoadEnfrentamientoTask().start();
                // Actualizar la lista de partidos
                new LoadPartidosTask().start();
                setResult(3);
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == playersButton1) {

            if (team1Id != 0) {

                // Type 1 opens the participant configuration keyed by player1Id, which stays 0
                // until LoadEnfrentamientoTask succeeds. Other types open the team screen with the
                // team's name and avatar.
                if (competitionType == 1) {

                    Intent intent = new Intent(activity, ConfiguracionJugadorActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("jugador_id", player1Id);
                    bundle.putInt("grupo_id", groupId);
                    bundle.putInt("tipo_competicion", competitionType);
                    bundle.putString("url_avatar", team1Avatar);
                    intent.putExtras(bundle);
                    // Request code 2 sends the reply to the branch in onActivityResult that
                    // reloads only the header.
                    startActivityForResult(intent, 2);

                } else {

                    Intent intent = new Intent(activity, EquipoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("equipo_id", team1Id);
                    bundle.putString("equipo_nombre", team1Name);
                    bundle.putInt("grupo_id", groupId);
                    bundle.putString("url_avatar", team1Avatar);
                    bundle.putInt("tipo_grupo", 2);
                    bundle.putInt("tipo_competicion", competitionType);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }
            }
        } else if (view == playersButton2) {

            // Mirrors the first button using the second side's fields.
            if (team2Id != 0) {

                if (competitionType == 1) {

                    Intent intent = new Intent(activity, ConfiguracionJugadorActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("jugador_id", player2Id);
                    bundle.putInt("grupo_id", groupId);
                    bundle.putInt("tipo_competicion", competitionType);
                    bundle.putString("url_avatar", team2Avatar);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                } else {

                    Intent intent = new Intent(activity, EquipoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("equipo_id", team2Id);
                    bundle.putString("equipo_nombre", team2Name);
                    bundle.putInt("grupo_id", groupId);
                    bundle.putString("url_avatar", team2Avatar);
                    bundle.putInt("tipo_grupo", 2);
                    bundle.putInt("tipo_competicion", competitionType);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eliminatoria_enfrentamiento_detalle_activity);

        activity = this;

        // Obtener los datos del intent
        Bundle bundle = getIntent().getExtras();
        // Each extra is read only when present, so a missing one leaves its field at 0 or null;
        // the header load later overwrites the team fields with server values.
        if (bundle != null) {

            if (bundle.containsKey("grupo_id")) {
                groupId = bundle.getInt("grupo_id");
            }
            if (bundle.containsKey("enfrentamiento_id")) {
                matchId = bundle.getInt("enfrentamiento_id");
            }
            if (bundle.containsKey("equipo_1_id")) {
                team1Id = bundle.getInt("equipo_1_id");
            }
            if (bundle.containsKey("equipo_2_id")) {
                team2Id = bundle.getInt("equipo_2_id");
            }
            if (bundle.containsKey("equipo_1_nombre")) {
                team1Name = bundle.getString("equipo_1_nombre");
            }
            if (bundle.containsKey("equipo_2_nombre")) {
                team2Name = bundle.getString("equipo_2_nombre");
            }
            if (bundle.containsKey("equipo_1_avatar")) {
                team1Avatar = bundle.getString("equipo_1_avatar");
            }
            if (bundle.containsKey("equipo_2_avatar")) {
                team2Avatar = bundle.getString("equipo_2_avatar");
            }
            if (bundle.containsKey("tipo_competicion")) {
                competitionType = bundle.getInt("tipo_competicion");
            }
            // The bar title is set only when a jornada name is passed; jornadaName is also
            // forwarded to PartidoActivity and may be null there.
            if (bundle.containsKey("jornada_nombre")) {
                jornadaName = bundle.getString("jornada_nombre");
                getSupportActionBar().setTitle(jornadaName);
            }
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listBlock = (RelativeLayout) findViewById(R.id.bloque_lista);
        loadingBlock = (RelativeLayout) findViewById(R.id.cargando);

        // Inicializar elementos de la vista
        avatarImage1 = (CircleImageView) findViewById(R.id.imagen_equipo1);
        avatarImage2 = (CircleImageView) findViewById(R.id.imagen_equipo2);
        team1NameView = (TextView) findViewById(R.id.nombre_equipo1);
        team2NameView = (TextView) findViewById(R.id.nombre_equipo2);
        textResultado = (TextView) findViewById(R.id.resultado);
        editImage1 = (CircleImageView) findViewById(R.id.imagen_editar_equipo_1);
        editImage2 = (CircleImageView) findViewById(R.id.imagen_editar_equipo_2);
        textJugadoresEquipo1 = (TextView) findViewById(R.id.text_bt_jugadores_equipo1);
        textJugadoresEquipo2 = (TextView) findViewById(R.id.text_bt_jugadores_equipo2);
        playersButton1 = (LinearLayout) findViewById(R.id.bt_jugadores_equipo1);
        playersButton1.setOnClickListener(this);
        playersButton2 = (LinearLayout) findViewById(R.id.bt_jugadores_equipo2);
        playersButton2.setOnClickListener(this);

        matchList = findViewById(R.id.lista_partidos);

        // Same view ids as avatarImage1 and avatarImage2. The listener set here is this activity,
        // whose onClick ignores these views until LoadEnfrentamientoTask installs its own
        // listeners.
        team1Selector = (CircleImageView) findViewById(R.id.imagen_equipo1);
        team1Selector.setOnClickListener(this);
        team2Selector = (CircleImageView) findViewById(R.id.imagen_equipo2);
        team2Selector.setOnClickListener(this);

        listTitle = (TextView) findViewById(R.id.titulo_lista);


        // Cargar datos
        new LoadEnfrentamientoTask().start();
        new LoadPartidosTask().start();

        matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                // Recuperar partido
                Match2 match = (Match2) matchList.getAdapter().getItem(i);
                // Abrir actividad con los detalles del partido
                Intent intent = new Intent(activity, PartidoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("partido_id", match.getId());
                bundle.putString("jornada_nombre", jornadaName);
                bundle.putInt("estado_partido", match.getStatus());
                bundle.putInt("tipo_competicion", match.getCompetitionType());
                bundle.putInt("grupo_id", groupId);
                bundle.putInt("tipo_grupo", 2);
                intent.putExtras(bundle);
                // Request code 4 makes a 205 reply reload both the header and the list.
                startActivityForResult(intent, 4);
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Closing here returns any result already set with setResult(3) to the caller.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Tarea en segundo plano para cargar los datos del enfrentamiento
     */
    private class LoadEnfrentamientoTask extends BaseTask<String, Void, Match> {

        // Instancia de las clase para realizar la petición al servicio
        private final ApiRequest request = new ApiRequest("torneos/enfrentamiento");

        @Override protected void onPreExecute() {

        }

        /**
         * Sends enfrentamiento_id to the service and parses the reply into a Match. Any exception,
         * parse errors included, is printed and turned into null.
         */
        @Override protected Match doInBackground(String... strings) {

            try {

                request.putInt("enfrentamiento_id", matchId);

                String json = request.send(5);

                return ResponseParser.parseEncounter(json);

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override protected void onPostExecute(final Match match) {

            // On null nothing on screen changes, so the previous header data and listeners stay in
            // place.
            if (match != null) {

                // Replaces the values taken from the intent, so later clicks and child screens use
                // what the server returned.
                team1Id = match.getTeam1Id();
                player1Id = match.getParticipant1Id();
                team2Id = match.getTeam2Id();
                player2Id = match.getParticipant2Id();

                team1Name = match.getTeam1Name();
                team2Name = match.getTeam2Name();

                team1Avatar = match.getTeam1Avatar();
                team2Avatar = match.getTeam2Avatar();

                // Type 1 shows a fixed configuration label. Other types append the count, e.g.
                // five players give the jugadores string followed by " (5)".
                if (competitionType == 1) {
                    textJugadoresEquipo1.setText(activity.getResources().getString(R.string.configuracion));
                    textJugadoresEquipo2.setText(activity.getResources().getString(R.string.configuracion));
                } else {
                    textJugadoresEquipo1.setText(activity.getResources().getString(R.string.jugadores) + " (" + match.getPlayers1Count() + ")");
                    textJugadoresEquipo2.setText(activity.getResources().getString(R.string.jugadores) + " (" + match.getPlayers2Count() + ")");
                }

                // An empty avatar URL clears the image to transparent so an earlier picture is not
                // left showing after a reload.
                if (StringUtils.isNotEmpty(match.getTeam1Avatar())) {
                    Picasso.get().load(match.getTeam1Avatar()).into(avatarImage1);
                } else {
                    avatarImage1.setImageResource(android.R.color.transparent);
                }
                if (StringUtils.isNotEmpty(match.getTeam2Avatar())) {
                    Picasso.get().load(match.getTeam2Avatar()).into(avatarImage2);
                } else {
                    avatarImage2.setImageResource(android.R.color.transparent);
                }

                // A named side gets the locked icon when it has a result and the editable icon
                // otherwise. An unnamed side gets the add icon and an add prompt worded for
                // participants under type 1 and for teams otherwise.
                if (StringUtils.isNotEmpty(match.getTeam1Name())) {
                    team1NameView.setText(match.getTeam1Name());

                    if (StringUtils.isNotEmpty(match.getResult1())) {
                        editImage1.setImageResource(R.drawable.ic_editoff_filled);
                    } else {
                        editImage1.setImageResource(R.drawable.ic_editon_filled);
                    }
                } else {
                    editImage1.setImageResource(R.drawable.ic_add_circle_filled);

                    if (competitionType == 1) {
                        team1NameView.setText(activity.getResources().getString(R.string.add_participante));
                    } else {
                        team1NameView.setText(activity.getResources().getString(R.string.add_equipo));
                    }
                }

                if (StringUtils.isNotEmpty(match.getTeam2Name())) {

                    team2NameView.setText(match.getTeam2Name());

                    if (StringUtils.isNotEmpty(match.getResult2())) {
                        editImage2.setImageResource(R.drawable.ic_editoff_filled);
                    } else {
                        editImage2.setImageResource(R.drawable.ic_editon_filled);
                    }
                } else {
                    editImage2.setImageResource(R.drawable.ic_add_circle_filled);
                    if (competitionType == 1) {
                        team2NameView.setText(activity.getResources().getString(R.string.add_participante));
                    } else {
                        team2NameView.setText(activity.getResources().getString(R.string.add_equipo));
                    }
                }

                // These listeners are replaced on every successful load and capture that load's
                // match, so they always check the latest result.
                team1Selector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // El enfrentamiento ya tiene resultado por lo cual no se puede modificar
                        if (StringUtils.isNotEmpty(match.getResult1()) && StringUtils.isNotEmpty(match.getResult1())) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_partidos_con_resultados), Toast.LENGTH_LONG).show();
                        } else {

                            // Abrir actividad para elegir un equipo
                            Intent intent = new Intent(activity, ElegirEquipoEnfrentamientoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("enfrentamiento_id", matchId);
                            bundle.putInt("equipo_seleccionado", 1);
                            bundle.putInt("tipo_competicion", competitionType);
                            intent.putExtras(bundle);
                            // Request code 1 means a reply of 1 reloads both the header and the
                            // list.
                            startActivityForResult(intent, 1);
                        }
                    }
                });

                // Same as side 1 but passes equipo_seleccionado 2, and it checks the same first
                // result.
                team2Selector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // El enfrentamiento ya tiene resultado por lo cual no se puede modificar
                        if (StringUtils.isNotEmpty(match.getResult1()) && StringUtils.isNotEmpty(match.getResult1())) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.error_partidos_con_resultados), Toast.LENGTH_LONG).show();
                        } else {

                            // Abrir actividad para elegir un equipo
                            Intent intent = new Intent(activity, ElegirEquipoEnfrentamientoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("enfrentamiento_id", matchId);
                            bundle.putInt("equipo_seleccionado", 2);
                            bundle.putInt("tipo_competicion", competitionType);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);
                        }
                    }
                });

                // The score is built only when result1 is present, e.g. 2 and 1 give "2 : 1";
                // otherwise the placeholder is shown.
                if (StringUtils.isNotEmpty(match.getResult1())) {
                    textResultado.setText(match.getResult1() + " : " + match.getResult2());
                } else {
                    textResultado.setText("- : -");
                }
            }
        }
    }

    /**
     * Tarea en segundo plano para cargar los partidos de un enfrentamiento
     */
    private class LoadPartidosTask extends BaseTask<String, Void, ArrayList<Match2>> {

        // Instancia de las clase para realizar la petición al servicio
        private final ApiRequest request = new ApiRequest("torneos/partidos_enfrentamiento");

        @Override protected void onPreExecute() {
            // Hides the list while loading; onPostExecute brings it back.
            listBlock.setVisibility(View.GONE);
            loadingBlock.setVisibility(View.VISIBLE);
        }

        /**
         * Uses the same request pattern as the header load but parses the reply into a list of
         * Match2; failures return null.
         */
        @Override protected ArrayList<Match2> doInBackground(String... strings) {

            try {

                request.putInt("enfrentamiento_id", matchId);

                String json = request.send(5);

                return ResponseParser.parseMatches(json);

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override protected void onPostExecute(final ArrayList<Match2> matches) {

            // The loading block is hidden before the null check, so a failed or empty load still
            // shows the list block with whatever adapter and title it already had.
            loadingBlock.setVisibility(View.GONE);
            listBlock.setVisibility(View.VISIBLE);

            if (matches != null && matches.size() > 0) {

                listTitle.setText(activity.getResources().getString(R.string.partidos) + " (" + matches.size() + ")");

                // Crear adaptador para la lista de partidos
                MatchAdapter matchAdapter = new MatchAdapter(activity, matches, competitionType);
                matchList.setAdapter(matchAdapter);

                // Runs after setAdapter, on the list's new contents.
                StringUtils.fixListViewHeight(matchList);
            }
        }
    }
}
