package com.bellarel.manager.backend;

import com.bellarel.manager.backend.ApiServer.ApiCall;
import com.bellarel.manager.backend.ApiServer.ApiError;
import com.bellarel.manager.backend.ApiStore.Group;
import com.bellarel.manager.backend.ApiStore.IncidenceType;
import com.bellarel.manager.backend.ApiStore.Organizer;
import com.bellarel.manager.backend.ApiStore.Player;
import com.bellarel.manager.backend.ApiStore.Round;
import com.bellarel.manager.backend.ApiStore.Sport;
import com.bellarel.manager.backend.ApiStore.Standing;
import com.bellarel.manager.backend.ApiStore.Tournament;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend API stand-in for the tests and the start (RunApp): competitions and groups. Sports,
 * creating, editing, publishing and deleting competitions (torneos/*), their groups (leagues and
 * knockouts), league calendars (a round robin with legs; an odd count rests one team a round),
 * rounds and their games, standings computed from the results with the competition's points, and
 * player statistics summed from the games' incidences (torneo/estadisticas, pages of 30).
 */
final class CompetitionHandlers {

    static final int PAGE = 30;

    private final ApiStore store;
    private final Replies replies;

    CompetitionHandlers(ApiStore store, Replies replies) {
        this.store = store;
        this.replies = replies;
    }

    void register(ApiServer server) {
        server.on("torneos/deportes", false, this::deportes);
        server.on("torneos/crear", true, this::crear);
        server.on("torneos/torneo", true, this::torneo);
        server.on("torneos/editar_torneo", true, this::editarTorneo);
        server.on("torneos/cambiar_estado", true, this::cambiarEstado);
        server.on("torneos/eliminar_torneo", true, this::eliminarTorneo);
        server.on("torneos/crear_grupo", true, this::crearGrupo);
        server.on("torneos/crear_grupos", true, this::crearGrupos);
        server.on("torneo/grupos", true, this::grupos);
        server.on("torneos/grupo", true, this::grupo);
        server.on("torneos/editar_grupo", true, this::editarGrupo);
        server.on("torneos/eliminar_grupo", true, this::eliminarGrupo);
        server.on("torneos/eliminar_calendario_grupo", true, this::eliminarCalendario);
        server.on("torneos/generar_calendario_grupo", true, call -> generarCalendario(call, false));
        server.on("torneos/generar_calendario_grupo_vacio", true, call -> generarCalendario(call, true));
        server.on("torneo/jornadas_grupo", true, this::jornadas);
        server.on("perfil/torneo/obtenerpartidosjornada", true, this::partidosJornada);
        server.on("torneo/clasificacion_grupo", true, this::clasificacion);
        server.on("torneo/estadisticas", true, this::estadisticas);
    }

    // ---------------------------------------------------------------- competitions

    /** Sports of the category tipo_deporte: 1 sports, 2 games, 3 others. */
    private JSONObject deportes(ApiCall call) throws ApiError, JSONException {
        int categoria = call.has("tipo_deporte") ? call.integer("tipo_deporte") : 1;
        JSONArray list = new JSONArray();
        for (Sport s : store.sports.values())
            if (s.categoria == categoria)
                list.put(new JSONObject().put("id", s.id).put("nombre", s.nombre).put("tipo_competicion", s.tipoCompeticion));
        return new JSONObject().put("deportes", list);
    }

    /** A new competition of the given organizer, or of the user's first one (created when the user has none). */
    private JSONObject crear(ApiCall call) throws ApiError, JSONException {
        String nombre = call.required("torneo_nombre", "Escribe el nombre de la competición");
        if (nombre.length() <= 3) throw new ApiError("El nombre de la competición debe tener más de 3 caracteres");
        Sport sport = store.sports.get(call.integer("deporte_id"));
        if (sport == null) throw new ApiError("Elige un deporte");
        Organizer o;
        if (call.integer("organizador_id") != 0) o = store.organizer(call.user, call.integer("organizador_id"));
        else {
            List<Organizer> own = store.organizersOf(call.user);
            o = own.isEmpty() ? store.addOrganizer(call.user, call.user.nombre) : own.get(0);
        }
        Tournament t = store.addTournament(o, nombre, sport);
        call.message = "Competición creada";
        return new JSONObject().put("torneo", replies.tournament(t));
    }

    private JSONObject torneo(ApiCall call) throws ApiError, JSONException {
        return new JSONObject().put("torneo", replies.tournament(store.tournament(call.user, call.integer("torneo_id"))));
    }

    private JSONObject editarTorneo(ApiCall call) throws ApiError, JSONException {
        Tournament t = store.tournament(call.user, call.integer("torneo_id"));
        String nombre = call.required("torneo_nombre", "Escribe el nombre de la competición");
        int ganar = call.has("puntos_ganar") ? call.integer("puntos_ganar") : t.puntosGanar;
        int empatar = call.has("puntos_empatar") ? call.integer("puntos_empatar") : t.puntosEmpatar;
        int perder = call.has("puntos_perder") ? call.integer("puntos_perder") : t.puntosPerder;
        if (ganar < 0 || empatar < 0 || perder < 0) throw new ApiError("Los puntos no pueden ser negativos");
        t.nombre = nombre;
        t.ciudad = call.text("torneo_ciudad").trim();
        t.puntosGanar = ganar;
        t.puntosEmpatar = empatar;
        t.puntosPerder = perder;
        if (call.has("editar_puntos")) t.editarPuntos = call.integer("editar_puntos") == 1 ? 1 : 0;
        call.message = "Competición guardada";
        return new JSONObject().put("torneo", replies.tournament(t));
    }

    /** State 0 configuring, 1 published, 2 finished, 3 cancelled. */
    private JSONObject cambiarEstado(ApiCall call) throws ApiError, JSONException {
        Tournament t = store.tournament(call.user, call.integer("torneo_id"));
        int estado = call.integer("torneo_estado");
        if (!call.has("torneo_estado") || estado < 0 || estado > 3) throw new ApiError("Estado no válido");
        t.estado = estado;
        call.message = "Estado cambiado";
        return new JSONObject().put("torneo", replies.tournament(t));
    }

    private JSONObject eliminarTorneo(ApiCall call) throws ApiError {
        store.deleteTournament(store.tournament(call.user, call.integer("torneo_id")));
        call.message = "Competición eliminada";
        return new JSONObject();
    }

    // ---------------------------------------------------------------- groups

    private static int groupType(int tipo) throws ApiError {
        if (tipo != 1 && tipo != 2) throw new ApiError("Tipo de grupo no válido");
        return tipo;
    }

    private JSONObject crearGrupo(ApiCall call) throws ApiError, JSONException {
        Tournament t = store.tournament(call.user, call.integer("torneo_id"));
        int tipo = groupType(call.integer("tipo_grupo"));
        Group g = store.addGroup(t, store.defaultGroupName(t, tipo), tipo);
        call.message = "Grupo creado";
        return new JSONObject().put("grupo", replies.group(g));
    }

    private JSONObject crearGrupos(ApiCall call) throws ApiError, JSONException {
        Tournament t = store.tournament(call.user, call.integer("torneo_id"));
        JSONArray pedidos = call.array("grupos");
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject item = pedidos.optJSONObject(i);
            if (item == null) throw new ApiError("Grupo no válido");
            groupType(item.optInt("tipo_grupo"));
        }
        JSONArray creados = new JSONArray();
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject item = pedidos.getJSONObject(i);
            int tipo = item.optInt("tipo_grupo");
            String nombre = item.optString("nombre", "").trim();
            creados.put(replies.group(store.addGroup(t, nombre.isEmpty() ? store.defaultGroupName(t, tipo) : nombre, tipo)));
        }
        call.message = "Grupos creados";
        return new JSONObject().put("grupos", creados);
    }

    private JSONObject grupos(ApiCall call) throws ApiError, JSONException {
        Tournament t = store.tournament(call.user, call.integer("torneo_id"));
        JSONArray list = new JSONArray();
        for (Group g : store.groupsOf(t)) list.put(replies.group(g));
        return new JSONObject().put("tipo_competicion", t.tipoCompeticion).put("grupos", list);
    }

    private JSONObject grupo(ApiCall call) throws ApiError, JSONException {
        return new JSONObject().put("grupo", replies.group(store.group(call.user, call.integer("grupo_id"))));
    }

    private JSONObject editarGrupo(ApiCall call) throws ApiError, JSONException {
        Group g = store.group(call.user, call.integer("grupo_id"));
        String nombre = call.required("grupo_nombre", "Escribe el nombre del grupo");
        int ascienden = call.integer("ascienden"), descienden = call.integer("descienden");
        if (ascienden < 0 || descienden < 0) throw new ApiError("Los puestos de ascenso y descenso no pueden ser negativos");
        if (g.tipo == 2 && call.has("tercer_cuarto_puesto")) thirdPlace(g, call.integer("tercer_cuarto_puesto") == 1);
        g.nombre = nombre;
        g.ascienden = ascienden;
        g.descienden = descienden;
        call.message = "Grupo guardado";
        return new JSONObject().put("grupo", replies.group(g));
    }

    /** Turns the third-place tie on or off; a built bracket gains or loses its third-place round. */
    private void thirdPlace(Group g, boolean wanted) throws ApiError {
        if (wanted == g.tercerCuarto) return;
        for (Round r : store.roundsOf(g))
            if (r.tercerPuesto && store.anyPlayed(store.gamesOf(r)))
                throw new ApiError("El tercer y cuarto puesto ya tiene resultados");
        store.setThirdPlace(g, wanted);
    }

    private JSONObject eliminarGrupo(ApiCall call) throws ApiError {
        store.deleteGroup(store.group(call.user, call.integer("grupo_id")));
        call.message = "Grupo eliminado";
        return new JSONObject();
    }

    private JSONObject eliminarCalendario(ApiCall call) throws ApiError {
        Group g = store.group(call.user, call.integer("grupo_id"));
        if (store.roundsOf(g).isEmpty()) throw new ApiError("El grupo no tiene calendario");
        store.clearCalendar(g);
        call.message = "Calendario eliminado";
        return new JSONObject();
    }

    // ---------------------------------------------------------------- calendars and rounds

    private JSONObject generarCalendario(ApiCall call, boolean empty) throws ApiError, JSONException {
        Group g = store.group(call.user, call.integer("grupo_id"));
        if (g.tipo != 1) throw new ApiError("Solo las ligas tienen calendario");
        if (!store.roundsOf(g).isEmpty()) throw new ApiError("El grupo ya tiene calendario");
        if (g.teamIds.size() < 2) throw new ApiError("Añade al menos dos participantes al grupo");
        int vueltas = call.has("vuelta") ? call.integer("vuelta") : 1;
        if (vueltas < 1 || vueltas > 7) throw new ApiError("El número de vueltas debe estar entre 1 y 7");
        int jornadas = store.generateLeague(g, vueltas, empty);
        call.message = "Calendario generado: " + jornadas + " jornadas";
        return new JSONObject().put("num_jornadas", jornadas);
    }

    private JSONObject jornadas(ApiCall call) throws ApiError, JSONException {
        Group g = store.group(call.user, call.integer("grupo_id"));
        JSONArray list = new JSONArray();
        for (Round r : store.roundsOf(g)) list.put(replies.round(r));
        return new JSONObject().put("jornadas", list);
    }

    private JSONObject partidosJornada(ApiCall call) throws ApiError, JSONException {
        Round r = store.round(call.user, call.integer("jornada_id"));
        return new JSONObject().put("juegos", replies.games(store.gamesOf(r)));
    }

    // ---------------------------------------------------------------- standings and statistics

    /**
     * League: the table (rank = order) with one incidence per column, points first. Knockout: the
     * teams with the furthest round reached as posicion.
     */
    private JSONObject clasificacion(ApiCall call) throws ApiError, JSONException {
        Group g = store.group(call.user, call.integer("grupo_id"));
        JSONArray list = new JSONArray();
        if (g.tipo == 2) {
            Map<Integer, String> phases = store.phases(g);
            for (int id : g.teamIds)
                list.put(replies.team(store.teams.get(id), g.id).put("posicion", phases.getOrDefault(id, "")));
            return new JSONObject().put("clasificacion", list);
        }
        int rank = 0;
        for (Standing s : store.standings(g)) {
            JSONArray columns = new JSONArray()
                    .put(Replies.incidence(1, "PT", "Puntos", "" + s.puntos))
                    .put(Replies.incidence(2, "PJ", "Partidos jugados", "" + s.jugados))
                    .put(Replies.incidence(3, "PG", "Partidos ganados", "" + s.ganados))
                    .put(Replies.incidence(4, "PE", "Partidos empatados", "" + s.empatados))
                    .put(Replies.incidence(5, "PP", "Partidos perdidos", "" + s.perdidos))
                    .put(Replies.incidence(6, "F", "A favor", "" + s.favor))
                    .put(Replies.incidence(7, "C", "En contra", "" + s.contra))
                    .put(Replies.incidence(8, "DIF", "Diferencia", "" + (s.favor - s.contra)));
            list.put(replies.team(s.team, g.id).put("posicion", "" + (++rank)).put("incidencias", columns));
        }
        return new JSONObject().put("clasificacion", list);
    }

    /**
     * The players ranked by one statistic (tipo_incidencia_id, else the sport's first), summed over
     * the competition or one group, highest first, 30 from desde; players without any are left out.
     */
    private JSONObject estadisticas(ApiCall call) throws ApiError, JSONException {
        Tournament t = store.tournament(call.user, call.integer("torneo_id"));
        Group only = null;
        if (call.integer("grupo_id") != 0) {
            only = store.group(call.user, call.integer("grupo_id"));
            if (only.tournamentId != t.id) throw new ApiError("El grupo no es de esta competición");
        }
        List<IncidenceType> types = store.typesOf(t);
        JSONArray tipos = new JSONArray();
        for (IncidenceType type : types) tipos.put(new JSONObject().put("id", type.id).put("nombre", type.nombreCompleto));
        JSONArray jugadores = new JSONArray();
        if (types.isEmpty()) return new JSONObject().put("jugadores", jugadores).put("tipos_incidencias", tipos);
        int typeId = call.has("tipo_incidencia_id") ? call.integer("tipo_incidencia_id") : types.get(0).id;
        if (!store.incidenceTypes.containsKey(typeId)) throw new ApiError("Estadística no válida");

        Map<Integer, Map<Integer, Integer>> totals = store.totals(t, only);
        List<Integer> ranked = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, Integer>> e : totals.entrySet())
            if (e.getValue().getOrDefault(typeId, 0) > 0) ranked.add(e.getKey());
        ranked.sort((a, b) -> {
            int byValue = Integer.compare(totals.get(b).get(typeId), totals.get(a).get(typeId));
            return byValue != 0 ? byValue : ApiStore.fullName(store.players.get(a)).compareToIgnoreCase(ApiStore.fullName(store.players.get(b)));
        });
        int desde = Math.max(0, call.integer("desde"));
        for (int i = desde; i < ranked.size() && i < desde + PAGE; i++) {
            Player p = store.players.get(ranked.get(i));
            JSONArray incidencias = new JSONArray();
            for (IncidenceType type : types)
                incidencias.put(Replies.incidence(type.id, type.nombre, type.nombreCompleto, "" + totals.get(p.id).getOrDefault(type.id, 0)));
            jugadores.put(replies.player(p).put("nombre", ApiStore.fullName(p)).put("incidencias", incidencias));
        }
        return new JSONObject().put("jugadores", jugadores).put("tipos_incidencias", tipos);
    }
}
