package com.bellarel.manager.backend;

import com.bellarel.manager.backend.ApiStore.Game;
import com.bellarel.manager.backend.ApiStore.Group;
import com.bellarel.manager.backend.ApiStore.Organizer;
import com.bellarel.manager.backend.ApiStore.Partial;
import com.bellarel.manager.backend.ApiStore.Player;
import com.bellarel.manager.backend.ApiStore.Round;
import com.bellarel.manager.backend.ApiStore.Team;
import com.bellarel.manager.backend.ApiStore.Tie;
import com.bellarel.manager.backend.ApiStore.Tournament;
import com.bellarel.manager.backend.ApiStore.User;
import com.bellarel.manager.backend.ApiStore.Venue;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend API stand-in for the tests and the start (RunApp): the JSON objects of its replies,
 * with the keys and value types that the app's api.client.ResponseParser and api.model classes
 * read (User, Manager, Tournament, Group, Round, Team, Player, Match, Match2, Venue, ...).
 */
final class Replies {

    private final ApiStore store;

    Replies(ApiStore store) {
        this.store = store;
    }

    JSONObject user(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("nombre", u.nombre).put("email", u.email).put("avatar", u.avatar);
    }

    String organizerUrl(Organizer o) {
        return store.baseUrl + "/organizador/" + o.id;
    }

    /** Manager: torneos holds the organizer's tournaments whose state is in states (all when null). */
    JSONObject organizer(Organizer o, List<Integer> states) throws JSONException {
        JSONArray torneos = new JSONArray();
        List<Tournament> list = store.tournamentsOf(o);
        for (int i = list.size() - 1; i >= 0; i--)
            if (states == null || states.contains(list.get(i).estado)) torneos.put(tournament(list.get(i)));
        return new JSONObject().put("id", o.id).put("nombre", o.nombre).put("telefono", o.telefono)
                .put("tipo", o.tipo).put("torneos", torneos).put("url", organizerUrl(o)).put("plan_movil", o.planMovil);
    }

    String tournamentUrl(Tournament t) {
        return store.baseUrl + "/torneo/" + t.id;
    }

    JSONObject tournament(Tournament t) throws JSONException {
        return new JSONObject().put("id", t.id).put("nombre", t.nombre).put("ciudad", t.ciudad).put("estado", t.estado)
                .put("organizador_id", t.organizerId).put("url", tournamentUrl(t))
                .put("deporte_id", t.sportId).put("tipo_competicion", t.tipoCompeticion)
                .put("puntos_ganar", t.puntosGanar).put("puntos_empatar", t.puntosEmpatar).put("puntos_perder", t.puntosPerder)
                .put("editar_puntos", t.editarPuntos);
    }

    /** The bracket page of a knockout that has its rounds; empty otherwise. */
    String bracketUrl(Group g) {
        return g.tipo == 2 && !store.roundsOf(g).isEmpty() ? store.baseUrl + "/cruces/" + g.id : "";
    }

    JSONObject group(Group g) throws JSONException {
        return new JSONObject().put("id", g.id).put("nombre", g.nombre).put("torneo_id", g.tournamentId)
                .put("tipo_grupo", g.tipo).put("tipo_competicion", store.tournamentOf(g).tipoCompeticion)
                .put("ascienden", g.ascienden).put("descienden", g.descienden).put("url_cruces", bracketUrl(g))
                .put("num_jornadas", store.roundsOf(g).size()).put("tercer_cuarto_puesto", g.tercerCuarto ? 1 : 0)
                .put("numero_equipos", g.numeroEquipos).put("numero_partidos", g.numeroPartidos);
    }

    /** Round: desde and hasta are the first and last dates of its games, when they have dates. */
    JSONObject round(Round r) throws JSONException {
        List<String> dates = new ArrayList<>();
        for (Game g : store.gamesOf(r))
            if (!g.fecha.isEmpty()) dates.add(g.fecha);
        dates.sort(null);
        Group g = store.groups.get(r.groupId);
        return new JSONObject().put("jornada_id", r.id).put("jornadas_desc", r.descripcion)
                .put("desde", dates.isEmpty() ? "" : displayDate(dates.get(0)))
                .put("hasta", dates.isEmpty() ? "" : displayDate(dates.get(dates.size() - 1)))
                .put("grupo_id", r.groupId).put("url", bracketUrl(g))
                .put("torneo_nombre", store.tournamentOf(g).nombre);
    }

    static String displayDate(String isoDate) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(isoDate));
        } catch (java.text.ParseException e) {
            return isoDate;
        }
    }

    /** Team (or participant); groupId gives its group context (0 for none). */
    JSONObject team(Team t, int groupId) throws JSONException {
        Player captain = store.players.get(t.captainId);
        JSONObject o = new JSONObject().put("id", t.id).put("nombre", t.nombre).put("avatar", t.avatar)
                .put("capitan", captain == null ? JSONObject.NULL : captain.id)
                .put("capitan_email", captain == null ? "" : captain.email)
                .put("grupo_id", groupId).put("nivel", 0).put("url", "")
                .put("num_jugadores", store.playersOf(t).size());
        Group g = store.groups.get(groupId);
        if (g != null) {
            Tournament tournament = store.tournamentOf(g);
            o.put("deporte_id", tournament.sportId).put("torneo_nombre", tournament.nombre);
        }
        return o;
    }

    JSONArray teams(List<Team> list, int groupId) throws JSONException {
        JSONArray a = new JSONArray();
        for (Team t : list) a.put(team(t, groupId));
        return a;
    }

    JSONObject player(Player p) throws JSONException {
        Team t = store.teams.get(p.teamId);
        return new JSONObject().put("id", p.id).put("jugador_id", p.id).put("nombre", p.nombre)
                .put("apellido1", p.apellido1).put("apellido2", p.apellido2).put("email", p.email)
                .put("avatar", p.avatar).put("dorsal", p.dorsal).put("estado", 1).put("sancionado", p.sancionado)
                .put("equipo_id", p.teamId).put("equipo_nombre", t == null ? "" : t.nombre);
    }

    private String sideName(int teamId) {
        Team t = store.teams.get(teamId);
        return t == null ? "" : t.nombre;
    }

    private String sideAvatar(int teamId) {
        Team t = store.teams.get(teamId);
        return t == null ? "" : t.avatar;
    }

    /** Match2: one game as the match screens and lists read it. */
    JSONObject game(Game g) throws JSONException {
        Tournament t = store.tournaments.get(g.tournamentId);
        Organizer o = store.organizerOf(t);
        User creator = store.users.get(o.userId);
        Round r = store.rounds.get(g.roundId);
        ApiStore.Sport sport = store.sports.get(t.sportId);
        Venue v = store.venues.get(g.lugarId);
        int team1 = store.side(g, 1), team2 = store.side(g, 2);
        JSONArray parciales = new JSONArray();
        for (Partial p : g.parciales)
            parciales.put(new JSONObject().put("resultado1_id", p.id1).put("resultado2_id", p.id2)
                    .put("puntuacion_1", p.score1).put("puntuacion_2", p.score2));
        int count = 0;
        for (int side : new int[]{team1, team2})
            if (store.teams.containsKey(side)) count += store.playersOf(store.teams.get(side)).size();
        return new JSONObject().put("id", g.id).put("estado", g.estado)
                .put("deporte_id", sport.id).put("deporte_nombre", sport.nombre).put("puntuacion_nombre", sport.puntuacion)
                .put("tipo_competicion", t.tipoCompeticion).put("torneo_id", t.id).put("torneo_nombre", t.nombre)
                .put("torneo_jornada", r.descripcion).put("creador_id", creator.id).put("creador_nombre", creator.nombre)
                .put("fecha_partido", g.fecha).put("hora", g.hora)
                .put("lugar", v == null ? "" : v.nombre).put("lugar_id", v == null ? JSONObject.NULL : v.id)
                .put("latitud", v == null ? "" : v.latitud).put("longitud", v == null ? "" : v.longitud)
                .put("capitan_1_id", team1).put("capitan_2_id", team2)
                .put("capitan_nombre_1", sideName(team1)).put("capitan_nombre_2", sideName(team2))
                .put("img_1", sideAvatar(team1)).put("img_2", sideAvatar(team2))
                .put("resultado_1", g.resultado1).put("resultado_2", g.resultado2).put("parciales", parciales)
                .put("jugadores", count).put("arbitro_nombre", "").put("arbitro_avatar", "")
                .put("observaciones_acta", g.observaciones).put("megusta", 0).put("cantidad_megusta", 0)
                .put("cantidad_comentarios", "0").put("url", store.baseUrl + "/torneo/" + t.id)
                .put("editar_puntos", "" + t.editarPuntos)
                .put("puntos_ganar", g.puntosGanar != null ? g.puntosGanar : "" + t.puntosGanar)
                .put("puntos_empatar", g.puntosEmpatar != null ? g.puntosEmpatar : "" + t.puntosEmpatar)
                .put("puntos_perder", g.puntosPerder != null ? g.puntosPerder : "" + t.puntosPerder);
    }

    JSONArray games(List<Game> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (Game g : list) a.put(game(g));
        return a;
    }

    /** Match: one knockout tie. */
    JSONObject tie(Tie t) throws JSONException {
        Team t1 = store.teams.get(t.team1), t2 = store.teams.get(t.team2);
        int w = store.winner(t);
        String[] score = store.tieScore(t);
        return new JSONObject().put("id", t.id).put("jornada_id", t.roundId)
                .put("equipo_1_id", t.team1 > 0 ? t.team1 : 0).put("equipo_2_id", t.team2 > 0 ? t.team2 : 0)
                .put("grupo_equipo_torneo_id_1", t1 == null ? JSONObject.NULL : t1.id)
                .put("grupo_equipo_torneo_id_2", t2 == null ? JSONObject.NULL : t2.id)
                .put("equipo_1_nombre", t1 == null ? "" : t1.nombre).put("equipo_2_nombre", t2 == null ? "" : t2.nombre)
                .put("equipo_1_avatar", t1 == null ? "" : t1.avatar).put("equipo_2_avatar", t2 == null ? "" : t2.avatar)
                .put("participante_1_id", t1 == null ? 0 : t1.captainId).put("participante_2_id", t2 == null ? 0 : t2.captainId)
                .put("num_jugadores_equipo_1", t1 == null ? 0 : store.playersOf(t1).size())
                .put("num_jugadores_equipo_2", t2 == null ? 0 : store.playersOf(t2).size())
                .put("ganador", w == 0 ? JSONObject.NULL : w)
                .put("resultado_equipo_1", score == null ? JSONObject.NULL : score[0])
                .put("resultado_equipo_2", score == null ? JSONObject.NULL : score[1]);
    }

    JSONObject venue(Venue v) throws JSONException {
        return new JSONObject().put("id", v.id).put("nombre", v.nombre).put("latitud", v.latitud).put("longitud", v.longitud);
    }

    static JSONObject article(ApiStore.Article a) throws JSONException {
        return new JSONObject().put("id", a.id).put("titulo", a.titulo).put("cuerpo", a.cuerpo);
    }

    /** An incidence as Team and Player read it. */
    static JSONObject incidence(int typeId, String nombre, String nombreCompleto, String valor) throws JSONException {
        return new JSONObject().put("tipo_incidencia_id", typeId).put("nombre", nombre)
                .put("nombre_completo", nombreCompleto).put("valor", valor);
    }
}
