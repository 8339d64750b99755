package com.bellarel.manager.backend;

import com.bellarel.manager.backend.ApiServer.ApiCall;
import com.bellarel.manager.backend.ApiServer.ApiError;
import com.bellarel.manager.backend.ApiStore.Game;
import com.bellarel.manager.backend.ApiStore.Group;
import com.bellarel.manager.backend.ApiStore.IncidenceType;
import com.bellarel.manager.backend.ApiStore.Lineup;
import com.bellarel.manager.backend.ApiStore.Partial;
import com.bellarel.manager.backend.ApiStore.Player;
import com.bellarel.manager.backend.ApiStore.Team;
import com.bellarel.manager.backend.ApiStore.Tournament;
import com.bellarel.manager.backend.ApiStore.Venue;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend API stand-in for the tests and the start (RunApp): matches. Reading a match, saving it
 * (sides, result, set scores, date, time, venue, notes, points, and each side's attendance and
 * incidences), the organizer's venues, deleting a set score, and a match's lineup table. Saving
 * a knockout game moves decided ties' winners on to the next round.
 */
final class MatchHandlers {

    private static final Pattern TIME = Pattern.compile("^\\s*(\\d{1,2}):(\\d{2})(:\\d{2})?\\s*$");

    private final ApiStore store;
    private final Replies replies;

    MatchHandlers(ApiStore store, Replies replies) {
        this.store = store;
        this.replies = replies;
    }

    void register(ApiServer server) {
        server.on("juegos", true, this::juego);
        server.on("juegos/guardar_partido", true, this::guardarPartido);
        server.on("juegos/lugares_organizador", true, this::lugares);
        server.on("juegos/nuevo_lugar_organizador", true, this::nuevoLugar);
        server.on("juegos/borrar_parcial", true, this::borrarParcial);
        server.on("torneo/estadisticas/partido", true, this::estadisticasPartido);
    }

    private JSONObject juego(ApiCall call) throws ApiError, JSONException {
        return new JSONObject().put("juego", replies.game(store.game(call.user, call.integer("juego_id"))));
    }

    // ---------------------------------------------------------------- saving

    private JSONObject guardarPartido(ApiCall call) throws ApiError, JSONException {
        JSONObject partido = call.object("partido");
        Game g = store.game(call.user, partido.optInt("id"));
        Group group = store.groups.get(g.groupId);
        Tournament t = store.tournaments.get(g.tournamentId);

        int team1 = store.side(g, 1), team2 = store.side(g, 2);
        if (g.tieId == 0) {
            if (partido.has("equipo1_id")) team1 = side(group, partido.optInt("equipo1_id"));
            if (partido.has("equipo2_id")) team2 = side(group, partido.optInt("equipo2_id"));
            if (team1 == ApiStore.DESCANSA && team2 == ApiStore.DESCANSA) throw new ApiError("Los dos lados no pueden descansar");
            if (team1 > 0 && team1 == team2) throw new ApiError("Un equipo no puede jugar contra sí mismo");
        }
        String r1 = partido.optString("resultado_1", "").trim(), r2 = partido.optString("resultado_2", "").trim();
        boolean resultado = !r1.isEmpty() || !r2.isEmpty();
        if (resultado && !(ApiStore.isScore(r1) && ApiStore.isScore(r2))) throw new ApiError("El resultado no es válido");
        boolean descansa = team1 == ApiStore.DESCANSA || team2 == ApiStore.DESCANSA;
        if (resultado && (team1 <= 0 || team2 <= 0))
            throw new ApiError(descansa ? "Un partido de descanso no tiene resultado" : "Elige los dos equipos antes de anotar el resultado");
        String fecha = date(partido.optString("fecha", ""));
        String hora = time(partido.optString("hora", ""));
        Venue venue = null;
        if (partido.optInt("lugar_id") != 0) {
            venue = store.venues.get(partido.optInt("lugar_id"));
            if (venue == null || venue.organizerId != t.organizerId) throw new ApiError("El lugar no existe");
        }
        List<Partial> parciales = partials(g, partido.optJSONArray("parciales"));

        if (g.tieId == 0) {
            g.team1 = team1;
            g.team2 = team2;
        }
        g.resultado1 = r1;
        g.resultado2 = r2;
        g.estado = descansa ? ApiStore.ESTADO_DESCANSA : resultado ? ApiStore.ESTADO_JUGADO : ApiStore.ESTADO_PENDIENTE;
        g.fecha = fecha;
        g.hora = hora;
        g.lugarId = venue == null ? 0 : venue.id;
        if (partido.has("observaciones_acta")) g.observaciones = partido.optString("observaciones_acta", "");
        if (t.editarPuntos == 1) {
            g.puntosGanar = points(partido, "puntos_ganar", g.puntosGanar);
            g.puntosEmpatar = points(partido, "puntos_empatar", g.puntosEmpatar);
            g.puntosPerder = points(partido, "puntos_perder", g.puntosPerder);
        }
        g.parciales.clear();
        g.parciales.addAll(parciales);
        lineups(g, t, team1, call.array("equipo_1"));
        lineups(g, t, team2, call.array("equipo_2"));
        if (g.tieId != 0) store.advance(group);
        call.message = "Partido guardado";
        return new JSONObject().put("juego", replies.game(g));
    }

    /** A side sent by the app: a team of the group, 0 pending or -1 rests. */
    private int side(Group group, int id) throws ApiError {
        if (id == 0 || id == ApiStore.DESCANSA) return id;
        if (!group.teamIds.contains(id)) throw new ApiError("El equipo no está en este grupo");
        return id;
    }

    /** "yyyy-M-d" as the app sends it, stored as yyyy-MM-dd; "" for none. */
    private static String date(String value) throws ApiError {
        if (value.trim().isEmpty()) return "";
        SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d", Locale.ROOT);
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(in.parse(value.trim()));
        } catch (ParseException e) {
            throw new ApiError("La fecha no es válida");
        }
    }

    /** " H:mm:00" as the app sends it, stored as HH:mm; "" for none. */
    private static String time(String value) throws ApiError {
        if (value.trim().isEmpty()) return "";
        Matcher m = TIME.matcher(value);
        if (!m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(2)) > 59)
            throw new ApiError("La hora no es válida");
        return String.format(Locale.ROOT, "%02d:%s", Integer.parseInt(m.group(1)), m.group(2));
    }

    private static String points(JSONObject partido, String key, String current) throws ApiError {
        if (!partido.has(key) || partido.isNull(key)) return current;
        String value = partido.optString(key).trim();
        if (value.isEmpty()) return null;
        if (!ApiStore.isScore(value)) throw new ApiError("Los puntos no son válidos");
        return value;
    }

    /** The set scores sent: a known pair of ids updates that set, ids 0 make a new one; sets not sent are dropped. */
    private List<Partial> partials(Game g, JSONArray sent) throws ApiError, JSONException {
        List<Partial> list = new ArrayList<>();
        if (sent == null) return list;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            String s1 = item.optString("puntuacion_1", "").trim(), s2 = item.optString("puntuacion_2", "").trim();
            if (!ApiStore.isScore(s1) || !ApiStore.isScore(s2)) throw new ApiError("El parcial " + (i + 1) + " no es válido");
            Partial p = null;
            for (Partial old : g.parciales)
                if (old.id1 == item.optInt("resultado1_id") && old.id2 == item.optInt("resultado2_id")) p = old;
            if (p == null) {
                p = new Partial();
                p.id1 = store.next("resultado");
                p.id2 = store.next("resultado");
            }
            p.score1 = s1;
            p.score2 = s2;
            list.add(p);
        }
        return list;
    }

    /** One side's attendance and incidences: [{id, asistencia, incidencias:[{tipo_id, valor}]}]; players of other teams are ignored. */
    private void lineups(Game g, Tournament t, int teamId, JSONArray sent) throws ApiError, JSONException {
        Team team = store.teams.get(teamId);
        if (team == null) return;
        List<Integer> types = new ArrayList<>();
        for (IncidenceType type : store.typesOf(t)) types.add(type.id);
        for (Player p : store.playersOf(team)) g.lineups.remove(p.id);
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            Player p = store.players.get(item.optInt("id"));
            if (p == null || p.teamId != team.id) continue;
            Lineup l = new Lineup();
            l.asistencia = item.optInt("asistencia", 1) == 1 ? 1 : 0;
            JSONArray incidencias = item.optJSONArray("incidencias");
            for (int k = 0; l.asistencia == 1 && incidencias != null && k < incidencias.length(); k++) {
                JSONObject inc = incidencias.getJSONObject(k);
                String valor = inc.optString("valor", "").trim();
                if (!types.contains(inc.optInt("tipo_id")) || valor.isEmpty()) continue;
                if (!ApiStore.isScore(valor)) throw new ApiError("El valor de " + ApiStore.fullName(p) + " no es válido");
                l.valores.put(inc.optInt("tipo_id"), valor);
            }
            g.lineups.put(p.id, l);
        }
    }

    // ---------------------------------------------------------------- venues and sets

    private JSONObject lugares(ApiCall call) throws ApiError, JSONException {
        Game g = store.game(call.user, call.integer("juego_id"));
        int organizerId = store.tournaments.get(g.tournamentId).organizerId;
        JSONArray list = new JSONArray();
        for (Venue v : store.venues.values())
            if (v.organizerId == organizerId) list.put(replies.venue(v));
        return new JSONObject().put("lugares", list);
    }

    private JSONObject nuevoLugar(ApiCall call) throws ApiError, JSONException {
        Game g = store.game(call.user, call.integer("juego_id"));
        Venue v = new Venue();
        v.nombre = call.required("nombre", "Escribe el nombre del lugar");
        v.latitud = call.text("latitud").trim();
        v.longitud = call.text("longitud").trim();
        try {
            if (Math.abs(Double.parseDouble(v.latitud)) > 90 || Math.abs(Double.parseDouble(v.longitud)) > 180)
                throw new ApiError("Las coordenadas no son válidas");
        } catch (NumberFormatException e) {
            throw new ApiError("Las coordenadas no son válidas");
        }
        v.id = store.next("lugar");
        v.organizerId = store.tournaments.get(g.tournamentId).organizerId;
        store.venues.put(v.id, v);
        call.message = "Lugar guardado";
        return new JSONObject().put("lugar", replies.venue(v));
    }

    private JSONObject borrarParcial(ApiCall call) throws ApiError {
        int id1 = call.integer("resultado1_id"), id2 = call.integer("resultado2_id");
        for (Game g : store.games.values()) {
            for (Iterator<Partial> it = g.parciales.iterator(); it.hasNext(); ) {
                Partial p = it.next();
                if (p.id1 == id1 && p.id2 == id2) {
                    store.game(call.user, g.id);
                    it.remove();
                    call.message = "Parcial eliminado";
                    return new JSONObject();
                }
            }
        }
        throw new ApiError("El parcial no existe");
    }

    // ---------------------------------------------------------------- lineup table

    /**
     * Both sides' players with attendance and one value per incidence type of the sport, for the
     * teams sent (equipo1_id, equipo2_id), else the match's own sides.
     */
    private JSONObject estadisticasPartido(ApiCall call) throws ApiError, JSONException {
        Game g = store.game(call.user, call.integer("juego_id"));
        Tournament t = store.tournaments.get(g.tournamentId);
        int team1 = call.integer("equipo1_id") != 0 ? call.integer("equipo1_id") : store.side(g, 1);
        int team2 = call.integer("equipo2_id") != 0 ? call.integer("equipo2_id") : store.side(g, 2);
        List<IncidenceType> types = store.typesOf(t);
        JSONArray nombres = new JSONArray(), cortos = new JSONArray(), ids = new JSONArray();
        for (IncidenceType type : types) {
            nombres.put(type.nombreCompleto);
            cortos.put(type.nombre);
            ids.put(type.id);
        }
        JSONObject estadisticas = new JSONObject().put("incidencias_nombre", nombres).put("incidencias", cortos)
                .put("incidencias_id", ids).put("equipo_1", lineupTable(g, team1, types)).put("equipo_2", lineupTable(g, team2, types));
        return new JSONObject().put("estadisticas", estadisticas);
    }

    private JSONObject lineupTable(Game g, int teamId, List<IncidenceType> types) throws ApiError, JSONException {
        Team team = store.teams.get(teamId);
        JSONArray jugadores = new JSONArray();
        if (team == null || store.organizers.get(team.organizerId).userId != store.organizerOf(store.tournaments.get(g.tournamentId)).userId)
            return new JSONObject().put("equipo_nombre", "").put("equipo_id", "0").put("jugadores", jugadores);
        for (Player p : store.playersOf(team)) {
            Lineup l = g.lineups.get(p.id);
            JSONArray valores = new JSONArray();
            for (IncidenceType type : types) valores.put(l == null ? "" : l.valores.getOrDefault(type.id, ""));
            jugadores.put(new JSONObject().put("jugador_id", p.id).put("dorsal", p.dorsal).put("jugador_nombre", ApiStore.fullName(p))
                    .put("avatar", p.avatar).put("email", p.email).put("sancionado", p.sancionado)
                    .put("asistencia", l == null ? JSONObject.NULL : l.asistencia).put("incidencias", valores));
        }
        return new JSONObject().put("equipo_nombre", team.nombre).put("equipo_id", "" + team.id).put("jugadores", jugadores);
    }
}
