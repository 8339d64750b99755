/*
 * Turns the server's JSON reply bodies into model objects. Each parse method other than
 * parseResponse first hands the raw body to parseResponse. That method reads the
 * code/op/message/content envelope and reacts to the code on its own: code 99 ends the session and
 * opens the pre-login screen, and any other nonzero code shows the server message as a long toast.
 * Most callers then stop with null unless ApiResponse.isSuccess holds, read one named key from the
 * content with getJsonString, and build a model object or a list from it. The class keeps no state
 * of its own, but it writes to the shared AppBellarel instance in parseResponse (code 99) and in
 * parseSession. Depending on the method, a failure shows up as null, an empty list or a partly
 * filled list, and JSON errors are logged through AppFlags.
 */
package api.client;

import android.content.Intent;
import android.widget.Toast;

import util.AppFlags;
import util.StringUtils;

import com.bellarel.manager.AppBellarel;
import com.bellarel.manager.PreLoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.model.Announcement;
import api.model.ApiResponse;
import api.model.Category;
import api.model.Competition;
import api.model.Group;
import api.model.Incidence;
import api.model.Manager;
import api.model.Match;
import api.model.Match2;
import api.model.NamedItem;
import api.model.Player;
import api.model.Round;
import api.model.SessionResponse;
import api.model.Team;
import api.model.Tournament;
import api.model.User;
import api.model.Venue;

/**
 * Abstract and made only of static methods, so it cannot be instantiated directly and is used
 * through its class name.
 */
public abstract class ResponseParser {

    /**
     * Reads the "partidos" array of a successful reply into Match2 objects. The result is null
     * when parseResponse gives null, when isSuccess fails, or when the array itself cannot be
     * built, because the list is only created after that step. A JSON error on a later element
     * returns the elements parsed before it, so a malformed third item yields a list of two.
     */
    public static ArrayList parseMatches(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        String juegosEnfrentamiento = modelo.getJsonString("partidos");
        ArrayList<Match2> partidosEn = null;
        try {
            JSONArray juegos = new JSONArray(juegosEnfrentamiento);
            partidosEn = new ArrayList<>();
            for (int a = 0; a < juegos.length(); a++){
                JSONObject itemAux = juegos.getJSONObject(a);
                partidosEn.add(new Match2(itemAux));
            }
        } catch (JSONException e) {
            AppFlags.logError("parseaPartidosEnfrentamiento", e.toString());
        }
        return partidosEn;
    }
    /**
     * Same flow as parseMatches, but reads the "juegos" key. The null-versus-partial outcome on
     * JSON errors follows the same rule: null if the array cannot be built, otherwise the items
     * read before the error.
     */
    public static ArrayList parseRoundMatches(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        String juegosJornada = modelo.getJsonString("juegos");
        ArrayList<Match2> partidosJornada = null;
        try {
            JSONArray juegos = new JSONArray(juegosJornada);
            partidosJornada = new ArrayList<>();
            for (int a = 0; a < juegos.length(); a++){
                JSONObject itemAux = juegos.getJSONObject(a);
                partidosJornada.add(new Match2(itemAux));
            }
        } catch (JSONException e) {
            AppFlags.logError("parseaPartidosJornada", e.toString());
        }
        return partidosJornada;
    }
    /**
     * Builds a SessionResponse from the whole reply and stores it in AppBellarel, so the stored
     * session always ends up equal to the return value. It is null when the reply is unreadable or
     * unsuccessful, or when the SessionResponse constructor throws a JSONException; otherwise it
     * is the new session.
     */
    public static SessionResponse parseSession(String jsonResp){
        ApiResponse modelo = parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            AppBellarel.getInstance().setSession(null);
            return null;
        }

        SessionResponse currSession = null;
        try {
            currSession = new SessionResponse(modelo);
        } catch (JSONException e) {
            AppBellarel.getInstance().setSession(null);
        }
        AppBellarel.getInstance().setSession(currSession);
        return currSession;
    }
    /**
     * Returns whatever getJsonString gives for "token" in a successful reply, and null for an
     * unreadable or unsuccessful one. No JSON parsing happens here, so the value is passed on as
     * it stands.
     */
    public static String parseToken(String jsonResp) {
        ApiResponse modelo = ResponseParser.parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        return modelo.getJsonString("token");
    }
    /**
     * Reads the "torneo" object of a successful reply into a Tournament. A JSON error in the
     * content or inside the Tournament constructor is logged and leaves the result null, so
     * callers get null both for a failed reply and for malformed content.
     */
    public static Tournament parseTournament(String jsonResp){
        ApiResponse modelo = parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Tournament torneoAux = null;
        try {
            String jsonTorneo = modelo.getJsonString("torneo");
            JSONObject itemAux = new JSONObject(jsonTorneo);
            torneoAux = new Tournament(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaTorneo", e.toString());
        }
        return torneoAux;
    }
    /**
     * Same as parseTournament for the "usuario" object, but it returns straight from inside the
     * try block. A User is therefore only returned once its constructor finishes without a
     * JSONException.
     */
    public static User parseUser(String jsonResp) {
        ApiResponse modelo = parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        try {
            String jsonUsuario = modelo.getJsonString("usuario");
            return new User(new JSONObject(jsonUsuario));
        } catch (JSONException e) {
            AppFlags.logError("parseausuario", e.toString());
            return null;
        }
    }
    /**
     * Reads the reply envelope: an integer "code", an integer "op" stored as the status, a string
     * "message" and an optional "content". It returns null for a null or empty body and for a body
     * that is not a JSON object, because that exception is thrown before the ApiResponse exists. A
     * JSONException after that point, for example a missing "message", returns the ApiResponse
     * with only the fields set so far and skips the code handling below.
     */
    public static ApiResponse parseResponse(String json){
        AppFlags.logCall("ServicioParser", "getModelo", json);
        JSONObject jsonObject = null;
        ApiResponse modelo = null;
        if(json == null || json.length() <=0 ){
            return null;
        }

        if(json == null || json.length() == 0)    return null;
        try {
            jsonObject = new JSONObject(json);
            modelo = new ApiResponse();
            modelo.setCode(jsonObject.getInt("code"));
            modelo.setStatus(jsonObject.getInt("op"));
            modelo.setMessage(jsonObject.getString("message"));
            // isNull is true both for a missing key and for an explicit JSON null. Either case,
            // like an empty string, leaves the content null, which is why several list parsers
            // below test getJson before reading a key.
            if(jsonObject.isNull("content") || jsonObject.getString("content").length() <= 0){
                modelo.setJson(null);
            }else{
                // getString turns a nested object into its JSON text, so content may arrive either
                // as a nested object or as a string holding one. Both forms are parsed again here
                // into the same JSONObject, and content that is not object text throws and ends
                // parsing.
                modelo.setJson(new JSONObject(jsonObject.getString("content")));
            }


            // Code 99: the session is no longer valid, clear it and go back to the pre-login screen
            if(modelo.getCode() == 99){
                AppBellarel.getInstance().setSession(null);
                AppBellarel.getInstance().setToken(null);
                AppBellarel.getInstance().setCookie(null);
                AppBellarel.getInstance().setMensajeCalendario(true);
                Intent preLogin = new Intent(AppBellarel.getInstance().getApplicationContext(), PreLoginActivity.class);
                // NEW_TASK is required to start an activity from the application context rather
                // than from an activity. CLEAR_TASK drops the existing back stack, so the user
                // cannot navigate back into screens of the ended session.
                preLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AppBellarel.getInstance().getApplicationContext().startActivity(preLogin);
            }else if (modelo.getCode() != 0) {
                final String mensaje = modelo.getMessage();

                AppBellarel.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AppBellarel.getInstance().getCurrentActivity(), mensaje, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (JSONException e) {
            AppFlags.logError("getModelo", "Ex: " + e.toString());
        }

        // The model is returned for every code, 99 and the other error codes included. Whether it
        // counts as a success is left to isSuccess in the callers.
        return modelo;
    }
    /**
     * True when the body is empty or not JSON, the bodies parseResponse returns null for: every
     * parser then returns null and no server message has been shown.
     */
    public static boolean isUnreadable(String json) {
        if (json == null || json.length() == 0) return true;
        // Unlike parseResponse, it neither logs nor touches the session nor shows a toast; it only
        // tries to parse the body as an object.
        try {
            new JSONObject(json);
            return false;
        } catch (JSONException e) {
            return true;
        }
    }
    /**
     * Reads the "articulo" object of a successful reply into an Announcement. The result is null
     * after any failure, since the variable is only set once the constructor succeeds.
     */
    public static Announcement parseArticle(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Announcement articuloAux = null;
        try {
            String jsonArticulo = modelo.getJsonString("articulo");
            JSONObject itemAux = new JSONObject(jsonArticulo);
            articuloAux = new Announcement(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaArticulo", e.toString());
        }
        return articuloAux;
    }
    /**
     * Reads a list of Announcement objects from whichever of three keys is present. The checks run
     * in order and each later match overwrites the earlier one, so "resultados" wins over
     * "articulos", which wins over "destacados". For example, content holding both "destacados"
     * and "resultados" yields the results list. A successful reply without content gives an empty
     * list, and a JSON error keeps the items parsed before it.
     */
    public static ArrayList parseArticles(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        ArrayList<Announcement> listaArticulos = new ArrayList<>();
        try {
            if(modelo.getJson() != null){
                String articles = null;
                if(modelo.getJson().has("destacados"))
                    articles = modelo.getJsonString("destacados");
                if(modelo.getJson().has("articulos"))
                    articles = modelo.getJsonString("articulos");
                if(modelo.getJson().has("resultados"))
                    articles = modelo.getJsonString("resultados");
                JSONArray jsonArticulos = new JSONArray(articles);
                for (int a = 0; a < jsonArticulos.length(); a++) {
                    JSONObject itemAux = jsonArticulos.getJSONObject(a);
                    listaArticulos.add(new Announcement(itemAux));
                }
            }
        } catch (JSONException e) {
            AppFlags.log("parseaArticulos" + e.toString());
        }
        return listaArticulos;
    }
    /**
     * Reads "categorias" into Category objects. The result is null only when the reply is
     * unreadable or unsuccessful, empty when there is no content, and partial after a JSON error
     * in a later element.
     */
    public static ArrayList parseCategories(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }

        ArrayList<Category> categories = new ArrayList<>();
        try {
            if(modelo.getJson() != null){
                String categorias = modelo.getJsonString("categorias");
                JSONArray jsonCategorias = new JSONArray(categorias);
                for (int a = 0; a < jsonCategorias.length(); a++) {
                    JSONObject itemAux = jsonCategorias.getJSONObject(a);
                    categories.add(new Category(itemAux));
                }
            }
        } catch (JSONException e) {
            AppFlags.log("parseaCategorias" + e.toString());
        }
        return categories;
    }
    /**
     * Passes the model on only when isSuccess holds, so callers can test for null instead. Any
     * toast or return to pre-login has already happened inside parseResponse by the time this
     * returns.
     */
    public static ApiResponse parseValidResponse(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        return modelo;
    }
    /**
     * Returns the content object of a successful reply. This is also null when the reply succeeded
     * but its content was missing, JSON null or empty, so null alone does not mean the call
     * failed.
     */
    public static JSONObject parseContent(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        return modelo.getJson();
    }
    /**
     * Unlike most parsers here, it does not check isSuccess, so an unsuccessful reply is still
     * read for "deportes". Any JSON error returns null rather than a partial list, because the
     * list is only returned from inside the try block.
     */
    public static ArrayList parseSports(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null) return null;
        try {
            String deportesJson = modelo.getJsonString("deportes");
            JSONArray jsonDeportes = new JSONArray(deportesJson);
            ArrayList<Competition> arrayListDeportes = new ArrayList<Competition>();
            for(int a=0;a<jsonDeportes.length();a++){
                JSONObject itemAux = jsonDeportes.getJSONObject(a);
                arrayListDeportes.add(new Competition(itemAux));
            }
            return arrayListDeportes;
        } catch (JSONException e) {
            AppFlags.logError("parseaDeportes", e.toString());
            return null;
        }
    }
    /**
     * Reads the "enfrentamiento" object of a successful reply into a Match. The result is null
     * after any failure of the reply or of the JSON.
     */
    public static Match parseEncounter(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Match enfrentamientoAux = null;
        try {
            String jsonEnfrentamiento = modelo.getJsonString("enfrentamiento");
            JSONObject itemAux = new JSONObject(jsonEnfrentamiento);
            enfrentamientoAux = new Match(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaUnEnfrentamiento", e.toString());
        }
        return enfrentamientoAux;
    }
    /**
     * Reads the "enfrentamientos" array into Match objects held in a raw list. The list is empty
     * without content and partial after a JSON error; null comes only from an unreadable or
     * unsuccessful reply.
     */
    public static ArrayList parseEncounters(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        ArrayList listaEnfrentamientos = new ArrayList();
        try {
            if(modelo.getJson() != null){
                String jsonEnfrentamientos = modelo.getJsonString("enfrentamientos");
                JSONArray jsonEnfrentamientosVector = new JSONArray(jsonEnfrentamientos);
                for (int a = 0; a < jsonEnfrentamientosVector.length(); a++) {
                    JSONObject itemAux = jsonEnfrentamientosVector.getJSONObject(a);
                    listaEnfrentamientos.add(new Match(itemAux));
                }
            }
        } catch (JSONException e) {
            AppFlags.log("parseaEnfrentamientos" + e.toString());
        }
        return listaEnfrentamientos;
    }
    /**
     * Reads the "equipo" object of a successful reply into a Team. It is null after any failure,
     * with JSON errors logged.
     */
    public static Team parseTeam(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Team equipoAux = null;
        try {
            String jsonEquipo = modelo.getJsonString("equipo");
            JSONObject itemAux = new JSONObject(jsonEquipo);
            equipoAux = new Team(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaEquipo", e.toString());
        }
        return equipoAux;
    }
    /**
     * Reads the "equipos" array into Team objects in server order. The list is empty without
     * content and partial after a JSON error in a later element.
     */
    public static ArrayList parseAvailableTeams(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        ArrayList listaEquipos = new ArrayList();
        try {
            if(modelo.getJson() != null){
                String equipos = modelo.getJsonString("equipos");
                JSONArray jsonEquipos = new JSONArray(equipos);
                for (int a = 0; a < jsonEquipos.length(); a++) {
                    JSONObject itemAux = jsonEquipos.getJSONObject(a);
                    listaEquipos.add(new Team(itemAux));
                }
            }
        } catch (JSONException e) {
            AppFlags.log("parseaEquiposDisponibles" + e.toString());
        }
        return listaEquipos;
    }
    /**
     * Reads the "clasificacion" entries with the same Team constructor, so standing rows come back
     * as Team objects in the order the server sent them.
     */
    public static ArrayList parseStandingTeams(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        ArrayList listaEquipos = new ArrayList();
        try {
            if(modelo.getJson() != null){
                String equipos = modelo.getJsonString("clasificacion");
                JSONArray jsonEquipos = new JSONArray(equipos);
                for (int a = 0; a < jsonEquipos.length(); a++) {
                    JSONObject itemAux = jsonEquipos.getJSONObject(a);
                    listaEquipos.add(new Team(itemAux));
                }
            }
        } catch (JSONException e) {
            AppFlags.log("parseaEquiposGrupo" + e.toString());
        }
        return listaEquipos;
    }
    /**
     * Same key and same result as parseAvailableTeams; only the log tag differs, and it matches
     * the one in parseStandingTeams.
     */
    public static ArrayList parseTeams(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        ArrayList listaEquipos = new ArrayList();
        try {
            if(modelo.getJson() != null){
                String equipos = modelo.getJsonString("equipos");
                JSONArray jsonEquipos = new JSONArray(equipos);
                for (int a = 0; a < jsonEquipos.length(); a++) {
                    JSONObject itemAux = jsonEquipos.getJSONObject(a);
                    listaEquipos.add(new Team(itemAux));
                }
            }
        } catch (JSONException e) {
            AppFlags.log("parseaEquiposGrupo" + e.toString());
        }
        return listaEquipos;
    }
    // Result: team 1 name, team 2 name, team 1 players, team 2 players, team 1 id, team 2 id
    public static ArrayList parseMatchStatistics(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        // These defaults are used when the reply has no content. The six-item result is still
        // built, holding two empty names, two empty player lists and two ids of 0.
        ArrayList resultado = new ArrayList();
        String nombreEquipo1 = "", nombreEquipo2 = "";
        Integer equipo_id1 = 0, equipo_id2 = 0;
        ArrayList listaJugadoresEquipo1 = new ArrayList();
        ArrayList listaJugadoresEquipo2 = new ArrayList();
        ArrayList nombresCompletos = new ArrayList();
        ArrayList nombresCortos = new ArrayList();
        ArrayList idsIncidencias = new ArrayList();
        try {
            if(modelo.getJson() != null){
                String estadisticas = modelo.getJsonString("estadisticas");
                JSONObject itemAux = new JSONObject(estadisticas);
                // The three incidence-type arrays are parallel: position b of each holds the full
                // name, the short name and the id of the same incidence type.
                JSONArray nombresIncidencias = itemAux.getJSONArray("incidencias_nombre");
                if(nombresIncidencias != null){
                    for (int a = 0; a < nombresIncidencias.length(); a++) {
                        nombresCompletos.add((String)nombresIncidencias.get(a));
                    }
                }
                JSONArray nombresCortosIncidencias = itemAux.getJSONArray("incidencias");
                if(nombresCortosIncidencias != null){
                    for (int a = 0; a < nombresCortosIncidencias.length(); a++) {
                        nombresCortos.add((String)nombresCortosIncidencias.get(a));
                    }
                }

                JSONArray idsIncidence = itemAux.getJSONArray("incidencias_id");
                if(idsIncidence != null){
                    for (int a = 0; a < idsIncidence.length(); a++) {
                        // Ids must be JSON integers. A quoted value such as "5" is a String, so
                        // the cast throws a ClassCastException, which is not a JSONException and
                        // so leaves this method uncaught.
                        idsIncidencias.add((Integer)idsIncidence.get(a));
                    }
                }

                JSONObject equipo1 = itemAux.getJSONObject("equipo_1");
                nombreEquipo1 = equipo1.getString("equipo_nombre");
                // The team id arrives as a string and is parsed only when StringUtils.isNumeric
                // accepts it. For example, "12" gives 12, while a rejected value leaves the
                // default 0, which is then set on every player of that team.
                if(StringUtils.isNumeric(equipo1.getString("equipo_id"))){
                    equipo_id1 = Integer.parseInt(equipo1.getString("equipo_id"));
                }
                JSONArray jugadoresEquipo1 = equipo1.getJSONArray("jugadores");
                if(jugadoresEquipo1 != null){
                    for (int a = 0; a < jugadoresEquipo1.length(); a++) {
                        JSONObject jugadorItem = jugadoresEquipo1.getJSONObject(a);
                        Player jugador = new Player();
                        jugador.setId(jugadorItem.getInt("jugador_id"));
                        jugador.setDorsal(jugadorItem.getString("dorsal"));
                        jugador.setTeamId(equipo_id1);
                        jugador.setName(jugadorItem.getString("jugador_nombre"));
                        jugador.setAvatar(jugadorItem.getString("avatar"));
                        jugador.setEmail(jugadorItem.getString("email"));
                        // State defaults to 1 and is replaced by "asistencia" only when that key
                        // exists and is not JSON null. So an absent or null value gives 1, and a
                        // value of 0 gives 0.
                        jugador.setState(1);
                        jugador.setSanctioned(jugadorItem.getInt("sancionado"));

                        if(jugadorItem.has("asistencia")){
                            if(!jugadorItem.isNull("asistencia"))
                                jugador.setState(jugadorItem.getInt("asistencia"));
                        }
                        ArrayList listaIncidenciasJugador = new ArrayList();
                        JSONArray jugadorIncidencias = jugadorItem.getJSONArray("incidencias");
                        if(jugadorIncidencias != null){
                            // Each player's incidence values are matched to types by position, so
                            // value b belongs to type b. The player's array must be no longer than
                            // the type arrays: four values against three types makes get(3) throw
                            // an IndexOutOfBoundsException.
                            for (int b = 0; b < jugadorIncidencias.length(); b++) {
                                String valorIncidence = (String)jugadorIncidencias.get(b);
                                Incidence incidence = new Incidence();
                                incidence.setId((Integer)idsIncidencias.get(b));
                                incidence.setFullName((String)nombresCompletos.get(b));
                                incidence.setName((String)nombresCortosIncidencias.get(b));
                                incidence.setValue(valorIncidence);
                                listaIncidenciasJugador.add(incidence);
                            }
                        }
                        jugador.setIncidences(listaIncidenciasJugador);
                        listaJugadoresEquipo1.add(jugador);
                    }
                }

                // Team 2 is read exactly like team 1, with its own id set on its players and the
                // same positional matching of incidence values.
                JSONObject equipo2 = itemAux.getJSONObject("equipo_2");
                nombreEquipo2 = equipo2.getString("equipo_nombre");
                if(StringUtils.isNumeric(equipo2.getString("equipo_id"))){
                    equipo_id2 = Integer.parseInt(equipo2.getString("equipo_id"));
                }
                JSONArray jugadoresEquipo2 = equipo2.getJSONArray("jugadores");
                if(jugadoresEquipo2 != null){
                    for (int a = 0; a < jugadoresEquipo2.length(); a++) {
                        JSONObject jugadorItem = jugadoresEquipo2.getJSONObject(a);
                        Player jugador = new Player();
                        jugador.setId(jugadorItem.getInt("jugador_id"));
                        jugador.setDorsal(jugadorItem.getString("dorsal"));
                        jugador.setTeamId(equipo_id2);
                        jugador.setName(jugadorItem.getString("jugador_nombre"));
                        jugador.setAvatar(jugadorItem.getString("avatar"));
                        jugador.setEmail(jugadorItem.getString("email"));
                        jugador.setState(1);
                        jugador.setSanctioned(jugadorItem.getInt("sancionado"));
                        if(jugadorItem.has("asistencia")){
                            if(!jugadorItem.isNull("asistencia"))
                                jugador.setState(jugadorItem.getInt("asistencia"));
                        }
                        ArrayList listaIncidenciasJugador = new ArrayList();
                        JSONArray jugadorIncidencias = jugadorItem.getJSONArray("incidencias");
                        if(jugadorIncidencias != null){
                            for (int b = 0; b < jugadorIncidencias.length(); b++) {
                                String valorIncidence = (String)jugadorIncidencias.get(b);
                                Incidence incidence = new Incidence();
                                incidence.setId((Integer)idsIncidencias.get(b));
                                incidence.setName((String)nombresCortosIncidencias.get(b));
                                incidence.setFullName((String)nombresCompletos.get(b));

                                incidence.setValue(valorIncidence);
                                listaIncidenciasJugador.add(incidence);
                            }
                        }
                        jugador.setIncidences(listaIncidenciasJugador);
                        listaJugadoresEquipo2.add(jugador);
                    }
                }
            }
            // The result is an untyped list whose meaning rests only on position. Inserting or
            // reordering entries changes the index at which every later value is found.
            resultado.add(nombreEquipo1);
            resultado.add(nombreEquipo2);
            resultado.add(listaJugadoresEquipo1);
            resultado.add(listaJugadoresEquipo2);
            resultado.add(equipo_id1);
            resultado.add(equipo_id2);
        } catch (JSONException e) {
            AppFlags.log("parseaEstadisticasJuego" + e.toString());
            // Any JSON error discards everything parsed so far, including a fully read team 1, and
            // returns null.
            return null;
        }

        return resultado;
    }
    /**
     * Returns a two-item list: first the Player objects from "jugadores", then the NamedItem
     * incidence types from "tipos_incidencias". isSuccess is not checked, and a JSON error in
     * either array returns null rather than a one-item or partial list.
     */
    public static ArrayList parseTournamentStats(String json, int tournamentId) {
        ArrayList resultado = new ArrayList();
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null) return null;
        try {
            String jugadores = modelo.getJsonString("jugadores");
            JSONArray jsonJugadores = new JSONArray(jugadores);
            ArrayList<Player> arrayListJugadores = new ArrayList<Player>();
            for(int a = 0; a < jsonJugadores.length(); a++){
                JSONObject itemAux = jsonJugadores.getJSONObject(a);
                arrayListJugadores.add(new Player(itemAux));
            }
            String tipos_incidencia = modelo.getJsonString("tipos_incidencias");
            JSONArray jsonIncidencia = new JSONArray(tipos_incidencia);
            ArrayList<NamedItem> arrayListIncidencias = new ArrayList<NamedItem>();
            for(int a = 0; a < jsonIncidencia.length(); a++){
                JSONObject itemAux = jsonIncidencia.getJSONObject(a);
                arrayListIncidencias.add(new NamedItem(itemAux));
            }
            resultado.add(arrayListJugadores);
            resultado.add(arrayListIncidencias);
            return resultado;
        } catch (JSONException e) {
            AppFlags.logError("parseaEstadisticasTorneo", e.toString());
            return null;
        }
    }
    /**
     * Reads the "grupo" object of a successful reply into a Group. It is null after any failure,
     * with JSON errors logged.
     */
    public static Group parseGroup(String jsonResp) {
        ApiResponse modelo = parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Group grupoAux = null;
        try {
            String jsonGrupo = modelo.getJsonString("grupo");
            JSONObject itemAux = new JSONObject(jsonGrupo);
            grupoAux = new Group(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaGrupo", e.toString());
        }
        return grupoAux;
    }

    /**
     * Reads the same "grupo" key with the same Group constructor as parseGroup; only the log tag
     * differs.
     */
    public static Group parseEliminationGroup(String jsonResp) {
        ApiResponse modelo = parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Group grupoAux = null;
        try {
            String jsonGrupo = modelo.getJsonString("grupo");
            JSONObject itemAux = new JSONObject(jsonGrupo);
            grupoAux = new Group(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaGrupoEliminatoria", e.toString());
        }
        return grupoAux;
    }
    /**
     * Reads "grupos" into Group objects and sets on each the competition type from
     * "tipo_competicion". isSuccess is not checked. A JSON error returns the groups parsed so far,
     * or an empty list if the array itself fails, so null comes only from an unreadable body.
     */
    public static ArrayList parseTournamentGroups(String json){
        ApiResponse modelo = parseResponse(json);
        if (modelo == null) return null;
        String tipoCompeticion = modelo.getJsonString("tipo_competicion");
        ArrayList grupos = new ArrayList<>();
        String jsonGrupos = modelo.getJsonString("grupos");
        try {
            JSONArray array = new JSONArray(jsonGrupos);
            grupos = new ArrayList<>();
            for (int a = 0; a < array.length(); a++) {
                JSONObject itemAux = array.getJSONObject(a);
                Group group = new Group(itemAux);
                // "tipo_competicion" must be a decimal integer string such as "2", because
                // Integer.parseInt throws a NumberFormatException otherwise and it is not caught
                // here. It is parsed once per group, so with no groups it is never parsed at all.
                group.setCompetitionType(Integer.parseInt(tipoCompeticion));
                grupos.add(group);
            }
        } catch (JSONException e) {
            AppFlags.logError("parseaGruposTorneo", e.toString());
        }
        return grupos;
    }
    /**
     * Does not check isSuccess. After a JSON error, the rounds parsed so far are returned, so the
     * result is null only for an empty or non-JSON body.
     */
    public static ArrayList parseGroupRounds(String json){
        ArrayList jornadas = new ArrayList();

        ApiResponse modelo = parseResponse(json);
        if (modelo == null) return null;
        String jornadaWrapper = modelo.getJsonString("jornadas");
        try {
            JSONArray array = new JSONArray(jornadaWrapper);

            for(int a = 0; a < array.length(); a++){
                JSONObject itemAux = array.getJSONObject(a);
                jornadas.add(new Round(itemAux));
            }

        } catch (JSONException e) {
            AppFlags.logError("parseaJornadasGrupo", e.toString());
        }
        return jornadas;
    }
    /**
     * Reads the "jugador" object of a successful reply into a Player. It is null after any
     * failure, with JSON errors logged.
     */
    public static Player parsePlayer(String jsonResp) {
        ApiResponse modelo = parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Player jugadorAux = null;
        try {
            String jsonJugador = modelo.getJsonString("jugador");
            JSONObject itemAux = new JSONObject(jsonJugador);
            jugadorAux = new Player(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaJugador", e.toString());
        }
        return jugadorAux;
    }
    /**
     * Reads "jugadores" into Player objects without checking isSuccess. Any JSON error returns
     * null instead of the players read so far.
     */
    public static ArrayList parsePlayers(String jsonResp){
        ApiResponse modelo = ResponseParser.parseResponse(jsonResp);
        if (modelo == null) return null;
        try {
            String jugadoresJson = modelo.getJsonString("jugadores");
            JSONArray jsonJugadores = new JSONArray(jugadoresJson);
            ArrayList<Player> arrayListJugadores = new ArrayList<Player>();
            for(int a=0;a<jsonJugadores.length();a++){
                JSONObject itemAux = jsonJugadores.getJSONObject(a);
                arrayListJugadores.add(new Player(itemAux));
            }
            return arrayListJugadores;
        } catch (JSONException e) {
            AppFlags.logError("parseaJugadoresEquipo", e.toString());
            return null;
        }
    }
    /**
     * Reads the "lugar" object of a successful reply into a Venue. It is null after any failure of
     * the reply or of the JSON.
     */
    public static Venue parseVenue(String jsonResp){
        ApiResponse modelo = ResponseParser.parseResponse(jsonResp);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Venue lugarAux = null;
        try {
            String jsonLugar = modelo.getJsonString("lugar");
            JSONObject itemAux = new JSONObject(jsonLugar);
            lugarAux = new Venue(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaLugar", e.toString());
        }
        return lugarAux;
    }
    /**
     * Reads "lugares" into Venue objects without checking isSuccess. Like parsePlayers, it returns
     * null on any JSON error rather than a partial list.
     */
    public static ArrayList parseVenues(String jsonResp){
        ApiResponse modelo = ResponseParser.parseResponse(jsonResp);
        if (modelo == null) return null;
        try {
            String jsonLugares = modelo.getJsonString("lugares");
            JSONArray jsonLugaresVector = new JSONArray(jsonLugares);
            ArrayList<Venue> listaLugares = new ArrayList<Venue>();
            for(int a=0;a<jsonLugaresVector.length();a++){
                JSONObject itemAux = jsonLugaresVector.getJSONObject(a);
                listaLugares.add(new Venue(itemAux));
            }
            return listaLugares;
        } catch (JSONException e) {
            AppFlags.logError("parseaLugaresOrganizador", e.toString());
            return null;
        }
    }
    /**
     * Behaves exactly like parseValidResponse: it returns the model for a successful reply and
     * null otherwise.
     */
    public static ApiResponse parseSuccessfulResponse(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        return modelo;
    }
    /**
     * Reads "organizadores" into Manager objects. The list is empty without content, partial after
     * a JSON error, and null only for an unreadable or unsuccessful reply.
     */
    public static ArrayList parseOrganizers(String json) {
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        ArrayList<Manager> listaOrganizadores = new ArrayList<>();
        try {
            if(modelo.getJson() != null){
                String jsonOrganizadores = modelo.getJsonString("organizadores");
                JSONArray jsonOrganizadoresVector = new JSONArray(jsonOrganizadores);
                for (int a = 0; a < jsonOrganizadoresVector.length(); a++) {
                    JSONObject itemAux = jsonOrganizadoresVector.getJSONObject(a);
                    listaOrganizadores.add(new Manager(itemAux));
                }
            }
        } catch (JSONException e) {
            AppFlags.log("parseaOrganizadores" + e.toString());
        }
        return listaOrganizadores;
    }
    /**
     * Reads the single "juego" object of a successful reply into a Match2, the same model type the
     * match lists use. It is null after any failure.
     */
    public static Match2 parseGame(String json){
        ApiResponse modelo = ResponseParser.parseResponse(json);
        if (modelo == null || !modelo.isSuccess()) {
            return null;
        }
        Match2 partidoAux = null;
        try {
            String jsonPartido = modelo.getJsonString("juego");
            JSONObject itemAux = new JSONObject(jsonPartido);
            partidoAux = new Match2(itemAux);
        } catch (JSONException e) {
            AppFlags.logError("parseaPartido", e.toString());
        }
        return partidoAux;
    }
}
