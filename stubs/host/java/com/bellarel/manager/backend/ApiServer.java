package com.bellarel.manager.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend API stand-in for the tests and the start (RunApp): a small HTTP server on 127.0.0.1
 * that answers the app's API calls from its own in-memory data (ApiStore), plus the plain web
 * pages the app opens (login by token, plan page, terms, competition and bracket pages) and the
 * avatars it stored.
 *
 * Wire format, as the app's ApiRequest speaks it: a POST to /&lt;lang&gt;/api/v&lt;N&gt;/&lt;endpoint&gt;
 * whose body is one JSON object of parameters plus "session_id" and "session" when signed in.
 * Every reply is {"code":int,"op":int,"message":String,"content":"&lt;JSON object as a string&gt;"}:
 * code 0 on success, 99 when the endpoint needs a session and the one sent is unknown, 1 for any
 * other refusal (the message says why), including an unknown endpoint.
 *
 * Billing: every plan is unpaid. Only a test's call to {@link #markPaid(int)} makes an organizer
 * paid (plan_movil 1, trial check passes); there is no endpoint or setting for it.
 */
public final class ApiServer {

    /** A refusal: the reply's code (1 unless said) and message. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(String message) {
            this(1, message);
        }

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One endpoint: computes the reply's content from the call and the store. */
    interface Handler {
        JSONObject handle(ApiCall call) throws ApiError, JSONException;
    }

    /** One API call: its parameters, the signed-in user (null without a valid session) and the reply message. */
    static final class ApiCall {
        final String endpoint;
        final JSONObject params;
        final ApiStore.User user;
        final String session;
        String message = "Operación realizada correctamente";

        ApiCall(String endpoint, JSONObject params, ApiStore.User user, String session) {
            this.endpoint = endpoint;
            this.params = params;
            this.user = user;
            this.session = session;
        }

        boolean has(String key) {
            return params.has(key) && !params.isNull(key);
        }

        /** An int sent as a number or a numeric string; 0 when absent or empty. */
        int integer(String key) throws ApiError {
            if (!has(key)) return 0;
            String value = params.optString(key).trim();
            if (value.isEmpty()) return 0;
            try {
                return (int) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new ApiError("El parámetro " + key + " no es un número");
            }
        }

        /** A string; "" when absent or null. */
        String text(String key) {
            return has(key) ? params.optString(key) : "";
        }

        /** A non-blank string, or a refusal with the given message. */
        String required(String key, String message) throws ApiError {
            String value = text(key).trim();
            if (value.isEmpty()) throw new ApiError(message);
            return value;
        }

        /** A JSON array sent as an array or as a string holding one; empty when absent. */
        JSONArray array(String key) throws ApiError {
            if (!has(key)) return new JSONArray();
            Object value = params.opt(key);
            if (value instanceof JSONArray) return (JSONArray) value;
            try {
                return new JSONArray(value.toString());
            } catch (JSONException e) {
                throw new ApiError("El parámetro " + key + " no es una lista");
            }
        }

        /** A JSON object sent as an object or as a string holding one. */
        JSONObject object(String key) throws ApiError {
            Object value = params.opt(key);
            if (value instanceof JSONObject) return (JSONObject) value;
            try {
                return new JSONObject(String.valueOf(value));
            } catch (JSONException e) {
                throw new ApiError("Falta el parámetro " + key);
            }
        }
    }

    private static final class Route {
        final boolean session;
        final Handler handler;

        Route(boolean session, Handler handler) {
            this.session = session;
            this.handler = handler;
        }
    }

    private static final Pattern API_PATH = Pattern.compile("^/(?:([a-z]{2})/)?api/v(\\d+)/(.+?)/*$");
    static final String PLANS_ENDPOINT = "usuarios/webview-pagos";

    private final ApiStore store = new ApiStore();
    private final Replies replies = new Replies(store);
    private final WebPages pages = new WebPages(store, replies);
    private final Map<String, Route> routes = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer() {
        new AccountHandlers(store, replies).register(this);
        new CompetitionHandlers(store, replies).register(this);
        new TeamHandlers(store, replies).register(this);
        new MatchHandlers(store, replies).register(this);
        new KnockoutHandlers(store, replies).register(this);
    }

    /** Registers an endpoint; session says whether it needs a signed-in user. */
    void on(String endpoint, boolean session, Handler handler) {
        routes.put(endpoint, new Route(session, handler));
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts listening on 127.0.0.1:port (0 = a free port). */
    public synchronized ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        synchronized (store) {
            store.baseUrl = getUrl();
        }
        return this;
    }

    /** The base URL, e.g. http://127.0.0.1:PORT (the value for the bellarel.server setting). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    // ---------------------------------------------------------------- for tests: seeding and billing

    /** A user who can log in with email and password; returns the user id. */
    public int addUser(String email, String password, String name) {
        synchronized (store) {
            return store.addUser(email, password, name).id;
        }
    }

    /** A new session token for the user, as login would return it (session_id is the user id). */
    public String createSession(int userId) {
        synchronized (store) {
            return store.createSession(store.users.get(userId));
        }
    }

    /** An organizer of the user; returns its id. */
    public int addOrganizer(int userId, String name) {
        synchronized (store) {
            return store.addOrganizer(store.users.get(userId), name).id;
        }
    }

    /** A competition (state 0, configuring) of the organizer in the named sport, e.g. "Fútbol"; returns its id. */
    public int addCompetition(int organizerId, String name, String sportName) {
        synchronized (store) {
            for (ApiStore.Sport s : store.sports.values())
                if (s.nombre.equalsIgnoreCase(sportName)) return store.addTournament(store.organizers.get(organizerId), name, s).id;
            throw new IllegalArgumentException("No such sport: " + sportName);
        }
    }

    /** A group of the competition, type 1 league or 2 knockout; returns its id. */
    public int addGroup(int competitionId, String name, int type) {
        synchronized (store) {
            return store.addGroup(store.tournaments.get(competitionId), name, type).id;
        }
    }

    /** A team in the group (a participant with one player in individual competitions); returns its id. */
    public int addTeam(int groupId, String name) {
        synchronized (store) {
            ApiStore.Group g = store.groups.get(groupId);
            ApiStore.Tournament t = store.tournamentOf(g);
            ApiStore.Organizer o = store.organizerOf(t);
            ApiStore.Team team = t.tipoCompeticion == 1 ? store.addParticipant(o, name, "") : store.addTeam(o, 2, name);
            g.teamIds.add(team.id);
            return team.id;
        }
    }

    /** A player of the team; returns its id. */
    public int addPlayer(int teamId, String name, String surname) {
        synchronized (store) {
            return store.addPlayer(store.teams.get(teamId), name, surname).id;
        }
    }

    /** The league group's round-robin calendar (legs 1-7); returns the ids of its games in round order. */
    public List<Integer> generateCalendar(int groupId, int legs) {
        synchronized (store) {
            ApiStore.Group g = store.groups.get(groupId);
            store.clearCalendar(g);
            store.generateLeague(g, legs, false);
            List<Integer> ids = new ArrayList<>();
            for (ApiStore.Round r : store.roundsOf(g))
                for (ApiStore.Game game : store.gamesOf(r)) ids.add(game.id);
            return ids;
        }
    }

    /** The competition's points for a win, a draw and a loss. */
    public void setPoints(int competitionId, int win, int draw, int loss) {
        synchronized (store) {
            ApiStore.Tournament t = store.tournaments.get(competitionId);
            t.puntosGanar = win;
            t.puntosEmpatar = draw;
            t.puntosPerder = loss;
        }
    }

    /** Plays the group's first pending game between the two teams (generated calendar): score1 is team1's. */
    public void setResult(int groupId, int team1, int team2, int score1, int score2) {
        synchronized (store) {
            for (ApiStore.Game g : store.gamesOfGroup(store.groups.get(groupId))) {
                if (g.estado != ApiStore.ESTADO_PENDIENTE) continue;
                boolean same = g.team1 == team1 && g.team2 == team2;
                if (!same && !(g.team1 == team2 && g.team2 == team1)) continue;
                g.resultado1 = "" + (same ? score1 : score2);
                g.resultado2 = "" + (same ? score2 : score1);
                g.estado = ApiStore.ESTADO_JUGADO;
                return;
            }
            throw new IllegalArgumentException("No pending game between " + team1 + " and " + team2);
        }
    }

    /**
     * The knockout group's bracket for size participants (2, 4 … 128), its teams seeding the first
     * round in order; returns the ids of its ties round by round (the third-place tie before the final).
     */
    public List<Integer> generateBracket(int groupId, int size, int gamesPerTie, boolean thirdPlace) {
        synchronized (store) {
            ApiStore.Group g = store.groups.get(groupId);
            store.clearCalendar(g);
            g.numeroEquipos = size;
            g.numeroPartidos = gamesPerTie;
            g.tercerCuarto = thirdPlace && size >= 4;
            store.buildBracket(g, new ArrayList<>(g.teamIds));
            List<Integer> ids = new ArrayList<>();
            for (ApiStore.Round r : store.roundsOf(g))
                for (ApiStore.Tie t : store.tiesOf(r)) ids.add(t.id);
            return ids;
        }
    }

    /** The names of the tie's two sides ("" for an empty slot). */
    public List<String> tieTeams(int tieId) {
        synchronized (store) {
            ApiStore.Tie t = store.ties.get(tieId);
            List<String> names = new ArrayList<>();
            for (int id : new int[]{t.team1, t.team2}) names.add(store.teams.containsKey(id) ? store.teams.get(id).nombre : "");
            return names;
        }
    }

    /** The ids of the tie's games, leg by leg. */
    public List<Integer> tieGames(int tieId) {
        synchronized (store) {
            List<Integer> ids = new ArrayList<>();
            for (ApiStore.Game g : store.gamesOf(store.ties.get(tieId))) ids.add(g.id);
            return ids;
        }
    }

    /** The competition's state (0 configuring, 1 published, 2 finished, 3 cancelled), as torneos/cambiar_estado sets it. */
    public void setState(int competitionId, int state) {
        synchronized (store) {
            store.tournaments.get(competitionId).estado = state;
        }
    }

    /** The user's avatar (JPEG or PNG bytes), stored and served as perfil/editar_perfil does; returns its URL. */
    public String setAvatar(int userId, byte[] image) {
        synchronized (store) {
            try {
                return store.users.get(userId).avatar = store.storeImage(java.util.Base64.getEncoder().encodeToString(image));
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /** Billing, for tests only: the organizer's plan becomes paid (plan_movil 1) and its user passes the trial check. */
    public void markPaid(int organizerId) {
        synchronized (store) {
            store.organizers.get(organizerId).planMovil = 1;
        }
    }

    /** For tests: the stored competition as torneos/torneo shows it (nombre, ciudad, estado, organizador_id, puntos_*), or null once deleted. */
    public JSONObject competition(int competitionId) {
        synchronized (store) {
            ApiStore.Tournament t = store.tournaments.get(competitionId);
            try {
                return t == null ? null : replies.tournament(t);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The player's second surname and e-mail. */
    public void setPlayerDetails(int playerId, String apellido2, String email) {
        synchronized (store) {
            ApiStore.Player p = store.players.get(playerId);
            p.apellido2 = apellido2;
            p.email = email;
        }
    }

    /** The id of the team's captain: a participant's own player in individual competitions. */
    public int captain(int teamId) {
        synchronized (store) {
            return store.teams.get(teamId).captainId;
        }
    }

    /** For tests: the Google account id the user last signed in with (null if none). */
    public String googleUid(int userId) {
        synchronized (store) {
            return store.users.get(userId).googleUid;
        }
    }

    /** For tests: the endpoints called so far, in order. */
    public List<String> calls() {
        synchronized (store) {
            return new ArrayList<>(calls);
        }
    }

    /** For tests: the team's players in creation order, each as their full name plus " <email>" when they have one. */
    public List<String> players(int teamId) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (ApiStore.Player p : store.playersOf(store.teams.get(teamId)))
                list.add(ApiStore.fullName(p) + (p.email.isEmpty() ? "" : " <" + p.email + ">"));
            return list;
        }
    }

    /** For tests: the names of the group's teams (participants), in the order they joined. */
    public List<String> teams(int groupId) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (int id : store.groups.get(groupId).teamIds) list.add(store.teams.get(id).nombre);
            return list;
        }
    }

    /** For tests: the competition's groups in creation order, each as "name:type" (1 league, 2 knockout). */
    public List<String> groups(int competitionId) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (ApiStore.Group g : store.groupsOf(store.tournaments.get(competitionId))) list.add(g.nombre + ":" + g.tipo);
            return list;
        }
    }

    /** For tests: the texts of the suggestions the user sent, in order. */
    public List<String> suggestions(int userId) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (ApiStore.Suggestion s : store.suggestions)
                if (s.userId == userId) list.add(s.texto);
            return list;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher api = API_PATH.matcher(path);
            if (api.matches() && !api.group(3).equals(PLANS_ENDPOINT)) {
                String reply = answer(api.group(3), readParams(exchange));
                send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            WebPages.Page page;
            synchronized (store) {
                page = api.matches() ? pages.plans(exchange) : pages.page(exchange, path);
            }
            send(exchange, page.status, page.contentType, page.body, page.headers);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    /** The envelope for one API call. */
    private String answer(String endpoint, JSONObject params) {
        int code;
        String message;
        JSONObject content = new JSONObject();
        synchronized (store) {
            String session = params.optString("session", "");
            ApiStore.User user = null;
            Integer userId = store.sessions.get(session);
            if (userId != null && (params.optInt("session_id", 0) == 0 || params.optInt("session_id", 0) == userId))
                user = store.users.get(userId);
            calls.add(endpoint);
            Route route = routes.get(endpoint);
            if (route == null) {
                code = 1;
                message = "Ruta desconocida: " + endpoint;
            } else if (route.session && user == null) {
                code = 99;
                message = "Tu sesión ha caducado. Vuelve a entrar.";
            } else {
                ApiCall call = new ApiCall(endpoint, params, user, session);
                try {
                    content = route.handler.handle(call);
                    code = 0;
                    message = call.message;
                } catch (ApiError e) {
                    code = e.code;
                    message = e.getMessage();
                } catch (JSONException e) {
                    code = 1;
                    message = "Petición no válida: " + e.getMessage();
                }
            }
        }
        try {
            return new JSONObject().put("code", code).put("op", code == 0 ? 1 : 0).put("message", message)
                    .put("content", content == null ? "{}" : content.toString()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON body's object (the request's parameters). */
    private static JSONObject readParams(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject params;
        try {
            params = new JSONObject(body);
        } catch (JSONException e) {
            params = new JSONObject();
        }
        return params;
    }

    /** Decodes a query string (a=1&b=2). */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, Map<String, String> headers) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (headers != null)
            for (Map.Entry<String, String> h : headers.entrySet()) exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
