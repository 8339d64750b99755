package com.bellarel.manager.backend;

import com.bellarel.manager.backend.ApiServer.ApiCall;
import com.bellarel.manager.backend.ApiServer.ApiError;
import com.bellarel.manager.backend.ApiStore.Group;
import com.bellarel.manager.backend.ApiStore.Organizer;
import com.bellarel.manager.backend.ApiStore.Player;
import com.bellarel.manager.backend.ApiStore.Team;
import com.bellarel.manager.backend.ApiStore.Tournament;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend API stand-in for the tests and the start (RunApp): teams, participants and players.
 * Teams belong to the organizer and join groups (created there, or imported from the
 * organizer's other teams); in individual competitions each participant is a team of one player,
 * its captain, named after them. Players are added by hand or from contacts, edited and deleted.
 */
final class TeamHandlers {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final ApiStore store;
    private final Replies replies;

    TeamHandlers(ApiStore store, Replies replies) {
        this.store = store;
        this.replies = replies;
    }

    void register(ApiServer server) {
        server.on("manager/torneos/jugadores/equipo", true, this::jugadoresEquipo);
        server.on("torneos/add_jugador_equipo", true, this::addJugador);
        server.on("torneos/add_jugadores_equipo", true, this::addJugadores);
        server.on("perfil/equipo", true, this::equipo);
        server.on("torneos/editar_equipo", true, this::editarEquipo);
        server.on("torneos/eliminar_equipo_grupo", true, this::eliminarEquipoGrupo);
        server.on("torneos/jugador_equipo", true, this::jugador);
        server.on("torneos/editar_jugador", true, this::editarJugador);
        server.on("torneos/eliminar_jugador", true, this::eliminarJugador);
        server.on("juegos/equipos_disponibles", true, this::equiposDisponibles);
        server.on("torneos/crear_equipo", true, this::crearEquipo);
        server.on("torneos/add_participante_grupo", true, this::addParticipante);
        server.on("torneos/add_participantes_grupo", true, this::addParticipantes);
        server.on("torneos/equipos_importar", true, this::equiposImportar);
        server.on("torneos/importar_equipo", true, this::importarEquipo);
    }

    /** The group, checked to belong to the competition when torneo_id is sent. */
    private Group group(ApiCall call) throws ApiError {
        Group g = store.group(call.user, call.integer("grupo_id"));
        if (call.has("torneo_id") && call.integer("torneo_id") != g.tournamentId)
            throw new ApiError("El grupo no es de esta competición");
        return g;
    }

    private String avatar(ApiCall call) throws ApiError {
        String base64 = call.text("avatar");
        return base64.isEmpty() ? "" : store.storeImage(base64);
    }

    // ---------------------------------------------------------------- players

    private JSONObject jugadoresEquipo(ApiCall call) throws ApiError, JSONException {
        Team t = store.team(call.user, call.integer("equipo_id"));
        JSONArray list = new JSONArray();
        for (Player p : store.playersOf(t)) list.put(replies.player(p));
        return new JSONObject().put("jugadores", list);
    }

    private JSONObject addJugador(ApiCall call) throws ApiError, JSONException {
        if (call.integer("equipo_torneo_id") == 0) throw new ApiError("Elige el equipo del jugador");
        Team t = store.team(call.user, call.integer("equipo_torneo_id"));
        String nombre = call.required("nombre", "Escribe el nombre del jugador");
        String avatar = avatar(call);
        Player p = store.addPlayer(t, nombre, call.text("apellido_1").trim());
        p.avatar = avatar;
        call.message = "Jugador añadido";
        return new JSONObject().put("jugador", replies.player(p));
    }

    /** Players from the phone's contacts: {nombre, email, avatar}; a contact already in the team (same e-mail) is skipped. */
    private JSONObject addJugadores(ApiCall call) throws ApiError, JSONException {
        Team t = store.team(call.user, call.integer("equipo_torneo_id"));
        JSONArray contacts = call.array("jugadores");
        List<String> emails = new ArrayList<>();
        for (Player p : store.playersOf(t)) emails.add(p.email.toLowerCase());
        int added = 0;
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            String email = c.optString("email", "").trim();
            if (!email.isEmpty() && emails.contains(email.toLowerCase())) continue;
            String[] name = splitName(c.optString("nombre", ""), email);
            Player p = store.addPlayer(t, name[0], name[1]);
            p.email = email;
            if (!c.optString("avatar", "").isEmpty()) p.avatar = store.storeImage(c.getString("avatar"));
            emails.add(email.toLowerCase());
            added++;
        }
        call.message = added == 1 ? "1 jugador añadido" : added + " jugadores añadidos";
        return new JSONObject().put("num_jugadores", added);
    }

    /** A contact's name split into first name and surname; the e-mail's user part when there is no name. */
    private static String[] splitName(String full, String email) {
        full = full.trim();
        if (full.isEmpty()) full = email.contains("@") ? email.substring(0, email.indexOf('@')) : "Jugador";
        int space = full.indexOf(' ');
        return space < 0 ? new String[]{full, ""} : new String[]{full.substring(0, space), full.substring(space + 1).trim()};
    }

    private JSONObject jugador(ApiCall call) throws ApiError, JSONException {
        return new JSONObject().put("jugador", replies.player(store.player(call.user, call.integer("jugador_id"))));
    }

    private JSONObject editarJugador(ApiCall call) throws ApiError, JSONException {
        Player p = store.player(call.user, call.integer("jugador_id"));
        String nombre = call.required("nombre", "Escribe el nombre del jugador");
        String email = call.text("email").trim();
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) throw new ApiError("El email no es válido");
        String avatar = avatar(call);
        p.nombre = nombre;
        p.apellido1 = call.text("apellido_1").trim();
        p.apellido2 = call.text("apellido_2").trim();
        p.email = email;
        if (!avatar.isEmpty()) p.avatar = avatar;
        Team t = store.teams.get(p.teamId);
        if (t.captainId == p.id && t.tipoCompeticion == 1) {
            // a participant is named and pictured after its player
            t.nombre = ApiStore.fullName(p);
            t.avatar = p.avatar;
        }
        call.message = "Jugador guardado";
        return new JSONObject().put("jugador", replies.player(p));
    }

    private JSONObject eliminarJugador(ApiCall call) throws ApiError {
        Player p = store.player(call.user, call.integer("jugador_id"));
        Team t = store.teams.get(p.teamId);
        if (t.captainId == p.id && t.tipoCompeticion == 1) throw new ApiError("Para quitar un participante, elimínalo del grupo");
        store.deletePlayer(p);
        call.message = "Jugador eliminado";
        return new JSONObject();
    }

    // ---------------------------------------------------------------- teams

    private JSONObject equipo(ApiCall call) throws ApiError, JSONException {
        return new JSONObject().put("equipo", replies.team(store.team(call.user, call.integer("equipo_id")), 0));
    }

    private JSONObject editarEquipo(ApiCall call) throws ApiError, JSONException {
        Team t = store.team(call.user, call.integer("equipo_id"));
        String nombre = call.required("nombre", "Escribe el nombre del equipo");
        String avatar = avatar(call);
        t.nombre = nombre;
        if (!avatar.isEmpty()) t.avatar = avatar;
        call.message = "Equipo guardado";
        return new JSONObject().put("equipo", replies.team(t, 0));
    }

    private JSONObject eliminarEquipoGrupo(ApiCall call) throws ApiError {
        Team t = store.team(call.user, call.integer("equipo_id"));
        Group g = store.group(call.user, call.integer("grupo_id"));
        if (!g.teamIds.contains(t.id)) throw new ApiError("El equipo no está en este grupo");
        store.removeFromGroup(t, g);
        call.message = t.tipoCompeticion == 1 ? "Participante eliminado del grupo" : "Equipo eliminado del grupo";
        return new JSONObject();
    }

    private JSONObject equiposDisponibles(ApiCall call) throws ApiError, JSONException {
        Group g = store.group(call.user, call.integer("grupo_id"));
        List<Team> list = new ArrayList<>();
        for (int id : g.teamIds) list.add(store.teams.get(id));
        return new JSONObject().put("equipos", replies.teams(list, g.id));
    }

    private JSONObject crearEquipo(ApiCall call) throws ApiError, JSONException {
        Group g = group(call);
        Tournament t = store.tournamentOf(g);
        String nombre = call.required("nombre", "Escribe el nombre del equipo");
        String avatar = avatar(call);
        Team team = store.addTeam(store.organizerOf(t), t.tipoCompeticion, nombre);
        team.avatar = avatar;
        g.teamIds.add(team.id);
        call.message = "Equipo creado";
        return new JSONObject().put("equipo", replies.team(team, g.id));
    }

    private JSONObject addParticipante(ApiCall call) throws ApiError, JSONException {
        Group g = group(call);
        String nombre = call.required("nombre", "Escribe el nombre del participante");
        String avatar = avatar(call);
        Team team = store.addParticipant(store.organizerOf(store.tournamentOf(g)), nombre, call.text("apellido_1").trim());
        team.avatar = avatar;
        store.players.get(team.captainId).avatar = avatar;
        g.teamIds.add(team.id);
        call.message = "Participante añadido";
        return new JSONObject().put("equipo", replies.team(team, g.id));
    }

    /** Participants from the phone's contacts: {nombre, email, avatar}; one already in the group (same e-mail) is skipped. */
    private JSONObject addParticipantes(ApiCall call) throws ApiError, JSONException {
        Group g = group(call);
        Organizer o = store.organizerOf(store.tournamentOf(g));
        List<String> emails = new ArrayList<>();
        for (int id : g.teamIds) {
            Player captain = store.players.get(store.teams.get(id).captainId);
            if (captain != null) emails.add(captain.email.toLowerCase());
        }
        JSONArray contacts = call.array("jugadores");
        int added = 0;
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            String email = c.optString("email", "").trim();
            if (!email.isEmpty() && emails.contains(email.toLowerCase())) continue;
            String[] name = splitName(c.optString("nombre", ""), email);
            Team team = store.addParticipant(o, name[0], name[1]);
            Player p = store.players.get(team.captainId);
            p.email = email;
            if (!c.optString("avatar", "").isEmpty()) p.avatar = team.avatar = store.storeImage(c.getString("avatar"));
            g.teamIds.add(team.id);
            emails.add(email.toLowerCase());
            added++;
        }
        call.message = added == 1 ? "1 participante añadido" : added + " participantes añadidos";
        return new JSONObject().put("num_participantes", added);
    }

    /** The organizer's teams of the same kind (team or participant) that are not in the group yet. */
    private JSONObject equiposImportar(ApiCall call) throws ApiError, JSONException {
        Group g = store.group(call.user, call.integer("grupo_id"));
        Tournament t = store.tournamentOf(g);
        if (call.integer("organizador_id") != 0 && call.integer("organizador_id") != t.organizerId)
            throw new ApiError("El grupo no es de este organizador");
        return new JSONObject().put("equipos", replies.teams(importable(store, t.organizerId, t.tipoCompeticion, g), g.id));
    }

    static List<Team> importable(ApiStore store, int organizerId, int tipoCompeticion, Group g) {
        List<Team> list = new ArrayList<>();
        for (Team team : store.teams.values())
            if (team.organizerId == organizerId && team.tipoCompeticion == tipoCompeticion && !g.teamIds.contains(team.id))
                list.add(team);
        return list;
    }

    private JSONObject importarEquipo(ApiCall call) throws ApiError, JSONException {
        Group g = group(call);
        Team team = store.team(call.user, call.integer("equipo_id"));
        Tournament t = store.tournamentOf(g);
        if (team.organizerId != t.organizerId || team.tipoCompeticion != t.tipoCompeticion)
            throw new ApiError("Ese equipo no se puede importar en esta competición");
        if (g.teamIds.contains(team.id)) throw new ApiError("El equipo ya está en el grupo");
        g.teamIds.add(team.id);
        call.message = "Equipo importado";
        return new JSONObject().put("equipo", replies.team(team, g.id));
    }
}
