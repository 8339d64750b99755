package com.bellarel.manager.backend;

import com.bellarel.manager.backend.ApiServer.ApiCall;
import com.bellarel.manager.backend.ApiServer.ApiError;
import com.bellarel.manager.backend.ApiStore.Game;
import com.bellarel.manager.backend.ApiStore.Group;
import com.bellarel.manager.backend.ApiStore.Round;
import com.bellarel.manager.backend.ApiStore.Team;
import com.bellarel.manager.backend.ApiStore.Tie;
import com.bellarel.manager.backend.ApiStore.Tournament;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend API stand-in for the tests and the start (RunApp): knockouts. Generating a bracket
 * (rounds from the participant count down to the final, an optional third-place tie, ties of N
 * games), resizing it, the ties of a round and their games, changing a round's games per tie,
 * and filling a tie's slots with available, imported or newly created teams or participants.
 */
final class KnockoutHandlers {

    private final ApiStore store;
    private final Replies replies;

    KnockoutHandlers(ApiStore store, Replies replies) {
        this.store = store;
        this.replies = replies;
    }

    void register(ApiServer server) {
        server.on("torneos/generar_eliminatoria", true, this::generar);
        server.on("torneos/editar_numero_equipos_eliminatoria", true, this::editarNumeroEquipos);
        server.on("torneos/enfrentamientos_jornada", true, this::enfrentamientosJornada);
        server.on("torneos/editar_numero_partidos_eliminatoria", true, this::editarNumeroPartidos);
        server.on("torneos/enfrentamiento", true, this::enfrentamiento);
        server.on("torneos/partidos_enfrentamiento", true, this::partidos);
        server.on("torneos/equipos_disponibles_enfrentamiento", true, this::disponibles);
        server.on("torneos/equipos_importar_enfrentamiento", true, this::importar);
        server.on("torneos/editar_equipos_enfrentamiento", true, this::editarEquipos);
        server.on("torneos/crear_jugador_enfrentamiento", true, this::crearJugador);
        server.on("torneos/crear_equipo_enfrentamiento", true, this::crearEquipo);
    }

    private static int size(ApiCall call) throws ApiError {
        int n = call.integer("numero_equipos");
        if (n < 2 || n > 128 || Integer.bitCount(n) != 1) throw new ApiError("El número de participantes no es válido");
        return n;
    }

    private static int gamesPerTie(ApiCall call) throws ApiError {
        int n = call.has("numero_partidos") ? call.integer("numero_partidos") : 1;
        if (n < 1 || n > 9) throw new ApiError("Los partidos por enfrentamiento deben ser de 1 a 9");
        return n;
    }

    // ---------------------------------------------------------------- brackets

    /** Builds the bracket of an existing knockout group (grupo_id) or of a new one named grupo_nombre. */
    private JSONObject generar(ApiCall call) throws ApiError, JSONException {
        Tournament t = store.tournament(call.user, call.integer("torneo_id"));
        int size = size(call), partidos = gamesPerTie(call);
        String nombre = call.text("grupo_nombre").trim();
        Group g;
        if (call.integer("grupo_id") != 0) {
            g = store.group(call.user, call.integer("grupo_id"));
            if (g.tournamentId != t.id || g.tipo != 2) throw new ApiError("El grupo no es una eliminatoria de esta competición");
            if (!store.roundsOf(g).isEmpty()) throw new ApiError("La eliminatoria ya tiene su cuadro");
            if (!nombre.isEmpty()) g.nombre = nombre;
        } else {
            if (nombre.length() <= 3) throw new ApiError("El nombre debe tener más de 3 caracteres");
            g = store.addGroup(t, nombre, 2);
        }
        if (g.teamIds.size() > size) throw new ApiError("La eliminatoria ya tiene " + g.teamIds.size() + " participantes");
        g.numeroEquipos = size;
        g.numeroPartidos = partidos;
        g.tercerCuarto = call.integer("tercer_cuarto_puesto") == 1 && size >= 4;
        store.buildBracket(g, new ArrayList<>(g.teamIds));
        call.message = "Eliminatoria generada";
        return new JSONObject().put("grupo", replies.group(g));
    }

    /** Rebuilds the bracket for a new size, keeping the first round's teams; refused once there are results. */
    private JSONObject editarNumeroEquipos(ApiCall call) throws ApiError, JSONException {
        Group g = store.group(call.user, call.integer("grupo_id"));
        if (g.tipo != 2) throw new ApiError("El grupo no es una eliminatoria");
        int size = size(call);
        if (store.anyPlayed(store.gamesOfGroup(g))) throw new ApiError("La eliminatoria ya tiene resultados");
        List<Integer> seeds = store.firstRoundTeams(g);
        if (seeds.size() > size) throw new ApiError("La eliminatoria ya tiene " + seeds.size() + " participantes");
        store.clearCalendar(g);
        g.numeroEquipos = size;
        store.buildBracket(g, seeds);
        call.message = "Número de participantes cambiado";
        return new JSONObject().put("grupo", replies.group(g));
    }

    private JSONObject enfrentamientosJornada(ApiCall call) throws ApiError, JSONException {
        Round r = store.round(call.user, call.integer("jornada_id"));
        JSONArray list = new JSONArray();
        for (Tie t : store.tiesOf(r)) list.put(replies.tie(t));
        return new JSONObject().put("enfrentamientos", list);
    }

    /** Sets every tie of the round to numero_partidos games; refused once the round has results. */
    private JSONObject editarNumeroPartidos(ApiCall call) throws ApiError, JSONException {
        Round r = store.round(call.user, call.integer("jornada_id"));
        int partidos = gamesPerTie(call);
        if (store.anyPlayed(store.gamesOf(r))) throw new ApiError("Esta ronda ya tiene resultados");
        Group g = store.groups.get(r.groupId);
        for (Tie t : store.tiesOf(r)) {
            List<Game> list = store.gamesOf(t);
            for (int leg = list.size(); leg < partidos; leg++) store.addTieGame(g, r, t, leg);
            for (int leg = partidos; leg < list.size(); leg++) store.games.remove(list.get(leg).id);
        }
        r.numeroPartidos = partidos;
        call.message = "Partidos por enfrentamiento cambiados";
        return new JSONObject();
    }

    // ---------------------------------------------------------------- ties

    private JSONObject enfrentamiento(ApiCall call) throws ApiError, JSONException {
        return new JSONObject().put("enfrentamiento", replies.tie(store.tie(call.user, call.integer("enfrentamiento_id"))));
    }

    private JSONObject partidos(ApiCall call) throws ApiError, JSONException {
        Tie t = store.tie(call.user, call.integer("enfrentamiento_id"));
        return new JSONObject().put("partidos", replies.games(store.gamesOf(t)));
    }

    private List<Integer> teamsInRound(Round r) {
        List<Integer> ids = new ArrayList<>();
        for (Tie t : store.tiesOf(r)) {
            ids.add(t.team1);
            ids.add(t.team2);
        }
        return ids;
    }

    /** The knockout's teams not yet placed in any tie of this round. */
    private JSONObject disponibles(ApiCall call) throws ApiError, JSONException {
        Tie t = store.tie(call.user, call.integer("enfrentamiento_id"));
        Round r = store.rounds.get(t.roundId);
        Group g = store.groups.get(r.groupId);
        List<Integer> placed = teamsInRound(r);
        List<Team> list = new ArrayList<>();
        for (int id : g.teamIds)
            if (!placed.contains(id)) list.add(store.teams.get(id));
        return new JSONObject().put("equipos", replies.teams(list, g.id));
    }

    /** The organizer's teams of the competition's kind that are not in the knockout yet. */
    private JSONObject importar(ApiCall call) throws ApiError, JSONException {
        Tie t = store.tie(call.user, call.integer("enfrentamiento_id"));
        Group g = store.groups.get(store.rounds.get(t.roundId).groupId);
        Tournament tournament = store.tournamentOf(g);
        return new JSONObject().put("equipos", replies.teams(TeamHandlers.importable(store, tournament.organizerId, tournament.tipoCompeticion, g), g.id));
    }

    /** equipo_1_id or equipo_2_id: the team for that slot, "0" to empty it. */
    private JSONObject editarEquipos(ApiCall call) throws ApiError, JSONException {
        Tie t = store.tie(call.user, call.integer("enfrentamiento_id"));
        int slot = call.has("equipo_1_id") ? 1 : call.has("equipo_2_id") ? 2 : 0;
        if (slot == 0) throw new ApiError("Elige qué lado del enfrentamiento cambiar");
        int teamId = call.integer(slot == 1 ? "equipo_1_id" : "equipo_2_id");
        Team team = teamId == 0 ? null : store.team(call.user, teamId);
        place(t, slot, team);
        call.message = team == null ? "Lado vacío" : team.nombre + " añadido al enfrentamiento";
        return new JSONObject().put("enfrentamiento", replies.tie(t));
    }

    /** Puts the team (null = nobody) in the tie's slot, adding it to the knockout when it is new there. */
    private void place(Tie t, int slot, Team team) throws ApiError {
        if (store.anyPlayed(store.gamesOf(t))) throw new ApiError("El enfrentamiento ya tiene resultados");
        Round r = store.rounds.get(t.roundId);
        Group g = store.groups.get(r.groupId);
        if (team != null) {
            Tournament tournament = store.tournamentOf(g);
            if (team.organizerId != tournament.organizerId || team.tipoCompeticion != tournament.tipoCompeticion)
                throw new ApiError("Ese equipo no puede jugar en esta competición");
            int other = slot == 1 ? t.team2 : t.team1;
            List<Integer> placed = teamsInRound(r);
            placed.remove((Integer) (slot == 1 ? t.team1 : t.team2));
            if (other == team.id || placed.contains(team.id)) throw new ApiError(team.nombre + " ya juega en esta ronda");
            if (!g.teamIds.contains(team.id)) g.teamIds.add(team.id);
        }
        if (slot == 1) t.team1 = team == null ? 0 : team.id;
        else t.team2 = team == null ? 0 : team.id;
    }

    private JSONObject crearJugador(ApiCall call) throws ApiError, JSONException {
        Tie t = store.tie(call.user, call.integer("enfrentamiento_id"));
        String nombre = call.required("nombre", "Escribe el nombre del participante");
        String avatar = call.text("avatar").isEmpty() ? "" : store.storeImage(call.text("avatar"));
        Group g = store.groups.get(store.rounds.get(t.roundId).groupId);
        if (store.tournamentOf(g).tipoCompeticion != 1) throw new ApiError("En esta competición se juega por equipos");
        checkSlot(call, t);
        Team team = store.addParticipant(store.organizerOf(store.tournamentOf(g)), nombre, call.text("apellido").trim());
        team.avatar = avatar;
        store.players.get(team.captainId).avatar = avatar;
        return created(call, t, g, team, "Participante creado");
    }

    private JSONObject crearEquipo(ApiCall call) throws ApiError, JSONException {
        Tie t = store.tie(call.user, call.integer("enfrentamiento_id"));
        String nombre = call.required("nombre", "Escribe el nombre del equipo");
        String avatar = call.text("avatar").isEmpty() ? "" : store.storeImage(call.text("avatar"));
        Group g = store.groups.get(store.rounds.get(t.roundId).groupId);
        Tournament tournament = store.tournamentOf(g);
        checkSlot(call, t);
        Team team = store.addTeam(store.organizerOf(tournament), tournament.tipoCompeticion, nombre);
        team.avatar = avatar;
        return created(call, t, g, team, "Equipo creado");
    }

    private void checkSlot(ApiCall call, Tie t) throws ApiError {
        if (call.integer("equipo_seleccionado") != 0 && store.anyPlayed(store.gamesOf(t)))
            throw new ApiError("El enfrentamiento ya tiene resultados");
    }

    /** A new team joins the knockout, and the slot equipo_seleccionado (1 or 2) when sent. */
    private JSONObject created(ApiCall call, Tie t, Group g, Team team, String message) throws ApiError, JSONException {
        int slot = call.integer("equipo_seleccionado");
        if (slot == 1 || slot == 2) place(t, slot, team);
        else g.teamIds.add(team.id);
        call.message = message;
        return new JSONObject().put("equipo", replies.team(team, g.id));
    }
}
