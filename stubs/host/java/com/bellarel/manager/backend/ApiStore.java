/*
 * Holds the backend's data in memory as maps keyed by ids that next() hands out from one counter
 * per kind, and computes replies from that data. Look-ups such as tournament, group, round, tie,
 * game, team and player climb parent links to the owning organizer, and they throw
 * ApiServer.ApiError when the record is absent or belongs to another user. A group's calendar is
 * one of two kinds. It is either league rounds built by generateLeague, whose played games feed
 * standings, or a knockout bracket from buildBracket, where advance moves the winners of decided
 * ties into the next round. Per-player statistics sum the numeric lineup values of attended games,
 * and storeImage keeps decoded avatar bytes under a URL built from baseUrl.
 */
package com.bellarel.manager.backend;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Backend API stand-in for the tests and the start (RunApp): the data behind ApiServer, kept in
 * memory, and the work done on it (calendars, standings, brackets, statistics). Every reply of the
 * stand-in is computed from this state; nothing here is a canned answer. Sports, incidence types
 * and help articles are seeded at construction.
 */
final class ApiStore {

    // ---------------------------------------------------------------- entities

    static final class User {
        int id;
        String nombre, email, password, avatar = "", googleUid;
        String resetToken;
    }

    static final class Organizer {
        int id, userId, tipo, planMovil;
        String nombre, telefono = "";
    }

    static final class Sport {
        int id, categoria, tipoCompeticion;
        String nombre, puntuacion;
        int[] incidencias;
    }

    static final class IncidenceType {
        int id;
        String nombre, nombreCompleto;
    }

    static final class Tournament {
        int id, organizerId, sportId, tipoCompeticion, estado;
        String nombre, ciudad = "";
        int puntosGanar = 3, puntosEmpatar = 1, puntosPerder = 0, editarPuntos;
    }

    static final class Group {
        int id, tournamentId, tipo, ascienden, descienden;
        String nombre;
        boolean tercerCuarto;
        int numeroEquipos, numeroPartidos = 1;
        final List<Integer> teamIds = new ArrayList<>();
    }

    /** A team, or for individual competitions a participant (a team holding one player, its captain). */
    static final class Team {
        int id, organizerId, tipoCompeticion, captainId;
        String nombre, avatar = "";
    }

    static final class Player {
        int id, teamId, sancionado;
        String nombre, apellido1 = "", apellido2 = "", email = "", avatar = "", dorsal = "";
    }

    /** A league round (jornada) or a knockout round; knockout rounds hold ties. */
    static final class Round {
        int id, groupId, numero, numeroPartidos = 1;
        String descripcion;
        boolean tercerPuesto;
    }

    /** A knockout tie (enfrentamiento): two slots, 0 = empty, and its games (legs). */
    static final class Tie {
        int id, roundId, posicion, team1, team2;
    }

    /** A match (juego / partido). Sides: team id, 0 = pending, -1 = rests. Tie games take their sides from the tie. */
    static final class Game {
        int id, roundId, groupId, tournamentId, tieId, leg;
        int team1, team2;
        int estado = ESTADO_PENDIENTE;
        String resultado1 = "", resultado2 = "", fecha = "", hora = "";
        int lugarId;
        String observaciones = "";
        String puntosGanar, puntosEmpatar, puntosPerder;
        final List<Partial> parciales = new ArrayList<>();
        final Map<Integer, Lineup> lineups = new LinkedHashMap<>();
    }

    static final class Partial {
        int id1, id2;
        String score1, score2;
    }

    static final class Lineup {
        int asistencia = 1;
        final Map<Integer, String> valores = new LinkedHashMap<>();
    }

    static final class Venue {
        int id, organizerId;
        String nombre, latitud, longitud;
    }

    static final class Category {
        int id;
        String nombre;
    }

    static final class Article {
        int id, categoryId;
        boolean destacado;
        String titulo, cuerpo;
    }

    static final class Suggestion {
        int userId;
        String texto;
    }

    static final int ESTADO_PENDIENTE = 1, ESTADO_JUGADO = 2, ESTADO_DESCANSA = 5;
    static final int DESCANSA = -1;

    // ---------------------------------------------------------------- state

    String baseUrl = "";
    final Random random = new Random();
    private final Map<String, Integer> counters = new HashMap<>();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Integer> loginTokens = new HashMap<>();
    final Map<String, Integer> webSessions = new HashMap<>();
    final Map<Integer, Organizer> organizers = new LinkedHashMap<>();
    final Map<Integer, Sport> sports = new LinkedHashMap<>();
    final Map<Integer, IncidenceType> incidenceTypes = new LinkedHashMap<>();
    final Map<Integer, Tournament> tournaments = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    final Map<Integer, Player> players = new LinkedHashMap<>();
    final Map<Integer, Round> rounds = new LinkedHashMap<>();
    final Map<Integer, Tie> ties = new LinkedHashMap<>();
    final Map<Integer, Game> games = new LinkedHashMap<>();
    final Map<Integer, Venue> venues = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Article> articles = new LinkedHashMap<>();
    final List<Suggestion> suggestions = new ArrayList<>();
    final Map<Integer, byte[]> images = new HashMap<>();

    ApiStore() {
        seedSports();
        seedHelp();
    }

    int next(String kind) {
        int id = counters.getOrDefault(kind, 0) + 1;
        counters.put(kind, id);
        return id;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---------------------------------------------------------------- seeded data

    private void seedSports() {
        int goles = type("G", "Goles"), asist = type("A", "Asistencias"), amarillas = type("TA", "Tarjetas amarillas"),
                rojas = type("TR", "Tarjetas rojas"), puntos = type("P", "Puntos"), triples = type("T", "Triples"),
                rebotes = type("R", "Rebotes"), faltas = type("F", "Faltas personales"), bloqueos = type("B", "Bloqueos"),
                saques = type("SD", "Saques directos"), ensayos = type("E", "Ensayos"), aces = type("AC", "Aces"),
                dobles = type("DF", "Dobles faltas"), ganadas = type("PG", "Partidas ganadas");
        // categoria 1 deporte, 2 juego, 3 otro; tipo de competición 1 individual, 2 por equipos
        sport("Fútbol", 1, 2, "Goles", goles, asist, amarillas, rojas);
        sport("Fútbol sala", 1, 2, "Goles", goles, asist, amarillas, rojas);
        sport("Baloncesto", 1, 2, "Puntos", puntos, triples, rebotes, faltas);
        sport("Balonmano", 1, 2, "Goles", goles, asist, amarillas, rojas);
        sport("Voleibol", 1, 2, "Sets", puntos, bloqueos, saques);
        sport("Rugby", 1, 2, "Puntos", ensayos, puntos, amarillas);
        sport("Hockey", 1, 2, "Goles", goles, asist, amarillas);
        sport("Pádel", 1, 2, "Sets", puntos);
        sport("Tenis", 1, 1, "Sets", aces, dobles);
        sport("Tenis de mesa", 1, 1, "Sets", puntos);
        sport("Ajedrez", 2, 1, "Puntos", ganadas);
        sport("Mus", 2, 2, "Juegos", puntos);
        sport("Parchís", 2, 1, "Partidas", ganadas);
        sport("Dardos", 2, 1, "Puntos", puntos);
        sport("Billar", 2, 1, "Partidas", ganadas);
        sport("Videojuegos", 2, 1, "Puntos", puntos, ganadas);
        sport("Otro (por equipos)", 3, 2, "Puntos", puntos);
        sport("Otro (individual)", 3, 1, "Puntos", puntos);
    }

    private int type(String nombre, String nombreCompleto) {
        IncidenceType t = new IncidenceType();
        t.id = next("tipo_incidencia");
        t.nombre = nombre;
        t.nombreCompleto = nombreCompleto;
        incidenceTypes.put(t.id, t);
        return t.id;
    }

    private void sport(String nombre, int categoria, int tipoCompeticion, String puntuacion, int... incidencias) {
        Sport s = new Sport();
        s.id = next("deporte");
        s.nombre = nombre;
        s.categoria = categoria;
        s.tipoCompeticion = tipoCompeticion;
        s.puntuacion = puntuacion;
        s.incidencias = incidencias;
        sports.put(s.id, s);
    }

    private void seedHelp() {
        int empezar = category("Primeros pasos");
        int competiciones = category("Competiciones y grupos");
        int partidos = category("Partidos y resultados");
        int cuenta = category("Cuenta y planes");
        article(empezar, true, "¿Cómo creo mi primera competición?",
                "<p>Pulsa el botón <b>+</b> de la pantalla de inicio, escribe el nombre de la competición y elige el deporte. "
                + "Después el asistente te ayuda a crear una liga, una eliminatoria, varias divisiones o grupos con playoff.</p>");
        article(empezar, false, "¿Qué es un organizador?",
                "<p>El organizador es la entidad (club, asociación, empresa o tú mismo) que gestiona las competiciones. "
                + "Puedes cambiar su nombre, teléfono de contacto y tipo en <i>Configuración</i>.</p>");
        article(competiciones, true, "¿Cómo genero el calendario de una liga?",
                "<p>Entra en el grupo, abre la pestaña <b>Calendario</b> y pulsa <i>Generar calendario</i>. "
                + "Elige el número de vueltas y si los emparejamientos son aleatorios o manuales. "
                + "Con un número impar de equipos, en cada jornada descansa uno.</p>");
        article(competiciones, false, "¿Cómo funciona la clasificación?",
                "<p>La clasificación se calcula con los resultados de los partidos jugados y los puntos por victoria, "
                + "empate y derrota de la competición. Se ordena por puntos, diferencia y tantos a favor.</p>");
        article(competiciones, false, "¿Cómo creo una eliminatoria?",
                "<p>Elige el número de participantes, los partidos por enfrentamiento y si se juega el tercer y cuarto puesto. "
                + "Los ganadores de cada enfrentamiento pasan a la siguiente ronda.</p>");
        article(partidos, true, "¿Cómo anoto el resultado de un partido?",
                "<p>Abre el partido desde su jornada, pulsa sobre el marcador, escribe el resultado y, si quieres, los parciales. "
                + "Guarda con el botón de la barra superior.</p>");
        article(partidos, false, "¿Cómo registro goles, tarjetas y otras estadísticas?",
                "<p>En la pestaña <b>Estadísticas</b> del partido marca la asistencia de cada jugador y toca su fila para "
                + "sumar incidencias. Las estadísticas de la competición se calculan con ellas.</p>");
        article(cuenta, false, "¿Cómo cambio mi contraseña?",
                "<p>En <i>Configuración</i> escribe tu contraseña actual, la nueva y su confirmación, y guarda.</p>");
        article(cuenta, false, "¿Qué incluye el plan Pro?",
                "<p>El plan Pro permite fechas, horas y lugares de los partidos, avatares, asistencia y estadísticas de jugadores.</p>");
    }

    private int category(String nombre) {
        Category c = new Category();
        c.id = next("categoria");
        c.nombre = nombre;
        categories.put(c.id, c);
        return c.id;
    }

    private void article(int categoryId, boolean destacado, String titulo, String cuerpo) {
        Article a = new Article();
        a.id = next("articulo");
        a.categoryId = categoryId;
        a.destacado = destacado;
        a.titulo = titulo;
        a.cuerpo = cuerpo;
        articles.put(a.id, a);
    }

    // ---------------------------------------------------------------- users, organizers

    User userByEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User addUser(String email, String password, String nombre) {
        User u = new User();
        u.id = next("usuario");
        u.email = email.trim();
        u.password = password;
        u.nombre = nombre;
        users.put(u.id, u);
        return u;
    }

    String createSession(User u) {
        String token = newToken();
        sessions.put(token, u.id);
        return token;
    }

    List<Organizer> organizersOf(User u) {
        List<Organizer> list = new ArrayList<>();
        for (Organizer o : organizers.values())
            if (o.userId == u.id) list.add(o);
        return list;
    }

    Organizer addOrganizer(User u, String nombre) {
        Organizer o = new Organizer();
        o.id = next("organizador");
        o.userId = u.id;
        o.nombre = nombre;
        organizers.put(o.id, o);
        return o;
    }

    /** A paid organizer has plan_movil 1; only a test's call to ApiServer.markPaid sets it. */
    boolean hasPaidPlan(User u) {
        for (Organizer o : organizersOf(u))
            if (o.planMovil > 0) return true;
        return false;
    }

    // ---------------------------------------------------------------- look-ups with ownership

    Organizer organizer(User u, int id) throws ApiServer.ApiError {
        Organizer o = organizers.get(id);
        if (o == null || o.userId != u.id) throw new ApiServer.ApiError("El organizador no existe");
        return o;
    }

    Tournament tournament(User u, int id) throws ApiServer.ApiError {
        Tournament t = tournaments.get(id);
        if (t == null || organizers.get(t.organizerId).userId != u.id) throw new ApiServer.ApiError("La competición no existe");
        return t;
    }

    Group group(User u, int id) throws ApiServer.ApiError {
        Group g = groups.get(id);
        if (g == null) throw new ApiServer.ApiError("El grupo no existe");
        tournament(u, g.tournamentId);
        return g;
    }

    Round round(User u, int id) throws ApiServer.ApiError {
        Round r = rounds.get(id);
        if (r == null) throw new ApiServer.ApiError("La jornada no existe");
        group(u, r.groupId);
        return r;
    }

    Tie tie(User u, int id) throws ApiServer.ApiError {
        Tie t = ties.get(id);
        if (t == null) throw new ApiServer.ApiError("El enfrentamiento no existe");
        round(u, t.roundId);
        return t;
    }

    Game game(User u, int id) throws ApiServer.ApiError {
        Game g = games.get(id);
        if (g == null) throw new ApiServer.ApiError("El partido no existe");
        tournament(u, g.tournamentId);
        return g;
    }

    Team team(User u, int id) throws ApiServer.ApiError {
        Team t = teams.get(id);
        if (t == null || organizers.get(t.organizerId).userId != u.id) throw new ApiServer.ApiError("El equipo no existe");
        return t;
    }

    Player player(User u, int id) throws ApiServer.ApiError {
        Player p = players.get(id);
        if (p == null) throw new ApiServer.ApiError("El jugador no existe");
        team(u, p.teamId);
        return p;
    }

    Organizer organizerOf(Tournament t) {
        return organizers.get(t.organizerId);
    }

    Tournament tournamentOf(Group g) {
        return tournaments.get(g.tournamentId);
    }

    // ---------------------------------------------------------------- competitions and groups

    Tournament addTournament(Organizer o, String nombre, Sport s) {
        Tournament t = new Tournament();
        t.id = next("torneo");
        t.organizerId = o.id;
        t.nombre = nombre;
        t.sportId = s.id;
        t.tipoCompeticion = s.tipoCompeticion;
        tournaments.put(t.id, t);
        return t;
    }

    List<Tournament> tournamentsOf(Organizer o) {
        List<Tournament> list = new ArrayList<>();
        for (Tournament t : tournaments.values())
            if (t.organizerId == o.id) list.add(t);
        return list;
    }

    Group addGroup(Tournament t, String nombre, int tipo) {
        Group g = new Group();
        g.id = next("grupo");
        g.tournamentId = t.id;
        g.nombre = nombre;
        g.tipo = tipo;
        groups.put(g.id, g);
        return g;
    }

    List<Group> groupsOf(Tournament t) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values())
            if (g.tournamentId == t.id) list.add(g);
        return list;
    }

    /** A default name for a new group: "Liga", "Liga 2", ... or "Eliminatoria", "Eliminatoria 2", ... */
    String defaultGroupName(Tournament t, int tipo) {
        String base = tipo == 2 ? "Eliminatoria" : "Liga";
        int count = 0;
        for (Group g : groupsOf(t))
            if (g.tipo == tipo) count++;
        return count == 0 ? base : base + " " + (count + 1);
    }

    void deleteTournament(Tournament t) {
        for (Group g : groupsOf(t)) deleteGroup(g);
        tournaments.remove(t.id);
    }

    void deleteGroup(Group g) {
        clearCalendar(g);
        groups.remove(g.id);
    }

    /** Removes every round, tie and game of the group (its calendar or its bracket). */
    void clearCalendar(Group g) {
        for (Round r : roundsOf(g)) {
            for (Game game : gamesOf(r)) games.remove(game.id);
            for (Tie tie : tiesOf(r)) ties.remove(tie.id);
            rounds.remove(r.id);
        }
    }

    List<Round> roundsOf(Group g) {
        List<Round> list = new ArrayList<>();
        for (Round r : rounds.values())
            if (r.groupId == g.id) list.add(r);
        list.sort(Comparator.comparingInt(r -> r.numero));
        return list;
    }

    List<Game> gamesOf(Round r) {
        List<Game> list = new ArrayList<>();
        for (Game g : games.values())
            if (g.roundId == r.id) list.add(g);
        return list;
    }

    List<Game> gamesOf(Tie t) {
        List<Game> list = new ArrayList<>();
        for (Game g : games.values())
            if (g.tieId == t.id) list.add(g);
        list.sort(Comparator.comparingInt(g -> g.leg));
        return list;
    }

    List<Game> gamesOfGroup(Group group) {
        List<Game> list = new ArrayList<>();
        for (Game g : games.values())
            if (g.groupId == group.id) list.add(g);
        return list;
    }

    List<Tie> tiesOf(Round r) {
        List<Tie> list = new ArrayList<>();
        for (Tie t : ties.values())
            if (t.roundId == r.id) list.add(t);
        list.sort(Comparator.comparingInt(t -> t.posicion));
        return list;
    }

    Round addRound(Group g, int numero, String descripcion) {
        Round r = new Round();
        r.id = next("jornada");
        r.groupId = g.id;
        r.numero = numero;
        r.descripcion = descripcion;
        rounds.put(r.id, r);
        return r;
    }

    Game addGame(Group group, Round r, int team1, int team2) {
        Game g = new Game();
        g.id = next("juego");
        g.roundId = r.id;
        g.groupId = group.id;
        g.tournamentId = group.tournamentId;
        g.team1 = team1;
        g.team2 = team2;
        if (team1 == DESCANSA || team2 == DESCANSA) g.estado = ESTADO_DESCANSA;
        games.put(g.id, g);
        return g;
    }

    // ---------------------------------------------------------------- league calendar

    /**
     * A round robin by the circle method over the group's teams in random order, repeated legs
     * times with home and away swapped on every other leg. An odd count adds a rest: the team
     * paired with it rests that round. Empty (manual pairing) keeps the same rounds and games with
     * both sides pending. Returns the number of rounds created.
     */
    int generateLeague(Group g, int legs, boolean empty) {
        List<Integer> order = new ArrayList<>(g.teamIds);
        Collections.shuffle(order, random);
        if (order.size() % 2 == 1) order.add(DESCANSA);
        int n = order.size();
        int numero = 0;
        for (int leg = 0; leg < legs; leg++) {
            List<Integer> circle = new ArrayList<>(order);
            for (int day = 0; day < n - 1; day++) {
                numero++;
                Round r = addRound(g, numero, "Jornada " + numero);
                for (int i = 0; i < n / 2; i++) {
                    int a = circle.get(i), b = circle.get(n - 1 - i);
                    // alternate the fixed team's home games, and swap all of them on even legs
                    if ((i == 0 && day % 2 == 1) != (leg % 2 == 1)) {
                        int swap = a; a = b; b = swap;
                    }
                    // the team that rests is shown as side 1
                    if (a == DESCANSA) { a = b; b = DESCANSA; }
                    if (empty) addGame(g, r, 0, 0);
                    else addGame(g, r, a, b);
                }
                // rotate every position but the first
                circle.add(1, circle.remove(n - 1));
            }
        }
        return numero;
    }

    // ---------------------------------------------------------------- results and standings

    static boolean isScore(String s) {
        return s != null && s.trim().matches("\\d{1,4}");
    }

    static int score(String s) {
        return Integer.parseInt(s.trim());
    }

    /** Side 1 or 2 of a game: its own for league games, the tie's slot (swapped on even legs) for knockout games. */
    int side(Game g, int side) {
        if (g.tieId == 0) return side == 1 ? g.team1 : g.team2;
        Tie t = ties.get(g.tieId);
        boolean swapped = g.leg % 2 == 1;
        return (side == 1) != swapped ? t.team1 : t.team2;
    }

    boolean played(Game g) {
        return g.estado == ESTADO_JUGADO && isScore(g.resultado1) && isScore(g.resultado2);
    }

    int points(Tournament t, Game g, int outcome) {
        String custom = outcome > 0 ? g.puntosGanar : outcome == 0 ? g.puntosEmpatar : g.puntosPerder;
        if (t.editarPuntos == 1 && isScore(custom)) return score(custom);
        return outcome > 0 ? t.puntosGanar : outcome == 0 ? t.puntosEmpatar : t.puntosPerder;
    }

    static final class Standing {
        Team team;
        int puntos, jugados, ganados, empatados, perdidos, favor, contra;
    }

    /** The league table from the played games, ordered by points, then difference, then scored, then name. */
    List<Standing> standings(Group group) {
        Tournament t = tournamentOf(group);
        Map<Integer, Standing> table = new LinkedHashMap<>();
        for (int id : group.teamIds) {
            Standing s = new Standing();
            s.team = teams.get(id);
            table.put(id, s);
        }
        for (Game g : gamesOfGroup(group)) {
            if (!played(g)) continue;
            Standing s1 = table.get(side(g, 1)), s2 = table.get(side(g, 2));
            if (s1 == null || s2 == null) continue;
            int r1 = score(g.resultado1), r2 = score(g.resultado2);
            add(t, g, s1, r1, r2);
            add(t, g, s2, r2, r1);
        }
        List<Standing> list = new ArrayList<>(table.values());
        list.sort(Comparator.<Standing>comparingInt(s -> -s.puntos)
                .thenComparingInt(s -> -(s.favor - s.contra))
                .thenComparingInt(s -> -s.favor)
                .thenComparing(s -> s.team.nombre, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    private void add(Tournament t, Game g, Standing s, int own, int other) {
        int outcome = Integer.compare(own, other);
        s.jugados++;
        s.favor += own;
        s.contra += other;
        if (outcome > 0) s.ganados++;
        else if (outcome == 0) s.empatados++;
        else s.perdidos++;
        s.puntos += points(t, g, outcome);
    }

    // ---------------------------------------------------------------- knockouts

    static String roundName(int tiesInRound) {
        switch (tiesInRound) {
            case 1: return "Final";
            case 2: return "Semifinales";
            case 4: return "Cuartos de final";
            case 8: return "Octavos de final";
            case 16: return "Dieciseisavos de final";
            case 32: return "Treintaidosavos de final";
            default: return "Ronda de " + (tiesInRound * 2);
        }
    }

    /**
     * Builds the bracket for size teams (a power of two): rounds from the first to the final,
     * each tie with the group's number of games, and a third-place round before the final when
     * asked for (size 4 or more). The seeds fill the first round's slots in order.
     */
    void buildBracket(Group g, List<Integer> seeds) {
        int size = g.numeroEquipos;
        int numero = 0;
        Round first = null;
        for (int count = size / 2; count >= 1; count /= 2) {
            if (count == 1 && g.tercerCuarto && size >= 4) addKnockoutRound(g, ++numero, "Tercer y cuarto puesto", 1, true);
            Round r = addKnockoutRound(g, ++numero, roundName(count), count, false);
            if (first == null) first = r;
        }
        List<Tie> slots = tiesOf(first);
        for (int i = 0; i < seeds.size() && i < size; i++) {
            Tie t = slots.get(i / 2);
            if (i % 2 == 0) t.team1 = seeds.get(i);
            else t.team2 = seeds.get(i);
        }
    }

    /** Adds (before the final) or removes the third-place round of a built bracket. */
    void setThirdPlace(Group g, boolean wanted) {
        g.tercerCuarto = wanted;
        List<Round> list = roundsOf(g);
        if (list.isEmpty()) return;
        Round third = null;
        for (Round r : list)
            if (r.tercerPuesto) third = r;
        if (!wanted && third != null) {
            for (Game game : gamesOf(third)) games.remove(game.id);
            for (Tie t : tiesOf(third)) ties.remove(t.id);
            rounds.remove(third.id);
        }
        if (wanted && third == null && g.numeroEquipos >= 4) {
            Round fin = list.get(list.size() - 1);
            int numero = fin.numero;
            fin.numero++;
            addKnockoutRound(g, numero, "Tercer y cuarto puesto", 1, true);
            advance(g);
        }
    }

    private Round addKnockoutRound(Group g, int numero, String nombre, int count, boolean tercerPuesto) {
        Round r = addRound(g, numero, nombre);
        r.tercerPuesto = tercerPuesto;
        r.numeroPartidos = g.numeroPartidos;
        for (int p = 0; p < count; p++) {
            Tie t = new Tie();
            t.id = next("enfrentamiento");
            t.roundId = r.id;
            t.posicion = p;
            ties.put(t.id, t);
            for (int leg = 0; leg < r.numeroPartidos; leg++) addTieGame(g, r, t, leg);
        }
        return r;
    }

    Game addTieGame(Group g, Round r, Tie t, int leg) {
        Game game = addGame(g, r, 0, 0);
        game.tieId = t.id;
        game.leg = leg;
        return game;
    }

    /** The first-round teams in slot order, to seed a rebuilt bracket. */
    List<Integer> firstRoundTeams(Group g) {
        List<Integer> seeds = new ArrayList<>();
        List<Round> list = roundsOf(g);
        if (list.isEmpty()) return new ArrayList<>(g.teamIds);
        for (Tie t : tiesOf(list.get(0))) {
            if (t.team1 > 0) seeds.add(t.team1);
            if (t.team2 > 0) seeds.add(t.team2);
        }
        return seeds;
    }

    boolean anyPlayed(List<Game> list) {
        for (Game g : list)
            if (played(g)) return true;
        return false;
    }

    /** Games won by slot 1 and slot 2, and their aggregate scores: {wins1, wins2, total1, total2, playedGames}. */
    int[] tally(Tie t) {
        int[] r = new int[5];
        for (Game g : gamesOf(t)) {
            if (!played(g)) continue;
            boolean swapped = g.leg % 2 == 1;
            int s1 = score(swapped ? g.resultado2 : g.resultado1), s2 = score(swapped ? g.resultado1 : g.resultado2);
            if (s1 > s2) r[0]++;
            else if (s2 > s1) r[1]++;
            r[2] += s1;
            r[3] += s2;
            r[4]++;
        }
        return r;
    }

    /**
     * The winning slot (1 or 2) or 0: a slot wins with more than half of the tie's games, or,
     * once every game is played, with more games won, then with the higher aggregate score.
     */
    int winner(Tie t) {
        if (t.team1 <= 0 || t.team2 <= 0) return 0;
        int total = gamesOf(t).size();
        int[] r = tally(t);
        if (r[0] > total / 2) return 1;
        if (r[1] > total / 2) return 2;
        if (r[4] < total) return 0;
        if (r[0] != r[1]) return r[0] > r[1] ? 1 : 2;
        if (r[2] != r[3]) return r[2] > r[3] ? 1 : 2;
        return 0;
    }

    /** The tie's score as shown: the game's score for single-game ties, games won otherwise; null before any result. */
    String[] tieScore(Tie t) {
        int[] r = tally(t);
        if (r[4] == 0) return null;
        if (gamesOf(t).size() == 1) return new String[]{"" + r[2], "" + r[3]};
        return new String[]{"" + r[0], "" + r[1]};
    }

    /**
     * Moves every decided tie's winner into its slot of the next round, and the semifinal losers
     * into the third-place tie. A slot of a tie that already has results is left alone.
     */
    void advance(Group g) {
        List<Round> main = new ArrayList<>();
        Round third = null;
        for (Round r : roundsOf(g)) {
            if (r.tercerPuesto) third = r;
            else main.add(r);
        }
        for (int i = 0; i + 1 < main.size(); i++) {
            List<Tie> nextTies = tiesOf(main.get(i + 1));
            boolean semis = i + 2 == main.size();
            for (Tie t : tiesOf(main.get(i))) {
                int w = winner(t);
                if (w == 0) continue;
                place(nextTies.get(t.posicion / 2), t.posicion % 2, w == 1 ? t.team1 : t.team2);
                if (semis && third != null) place(tiesOf(third).get(0), t.posicion % 2, w == 1 ? t.team2 : t.team1);
            }
        }
    }

    private void place(Tie target, int slot, int teamId) {
        if (anyPlayed(gamesOf(target))) return;
        if (slot == 0) target.team1 = teamId;
        else target.team2 = teamId;
    }

    /** The furthest round each team of a knockout reached, "Campeón" for the final's winner. */
    Map<Integer, String> phases(Group g) {
        Map<Integer, String> phase = new HashMap<>();
        for (Round r : roundsOf(g)) {
            if (r.tercerPuesto) continue;
            for (Tie t : tiesOf(r)) {
                if (t.team1 > 0) phase.put(t.team1, r.descripcion);
                if (t.team2 > 0) phase.put(t.team2, r.descripcion);
                if (r.descripcion.equals("Final") && winner(t) != 0) phase.put(winner(t) == 1 ? t.team1 : t.team2, "Campeón");
            }
        }
        return phase;
    }

    // ---------------------------------------------------------------- teams and players

    Team addTeam(Organizer o, int tipoCompeticion, String nombre) {
        Team t = new Team();
        t.id = next("equipo");
        t.organizerId = o.id;
        t.tipoCompeticion = tipoCompeticion;
        t.nombre = nombre;
        teams.put(t.id, t);
        return t;
    }

    Player addPlayer(Team t, String nombre, String apellido1) {
        Player p = new Player();
        p.id = next("jugador");
        p.teamId = t.id;
        p.nombre = nombre;
        p.apellido1 = apellido1 == null ? "" : apellido1;
        p.dorsal = "" + (playersOf(t).size() + 1);
        players.put(p.id, p);
        return p;
    }

    /** A participant of an individual competition: a team named after its one player, its captain. */
    Team addParticipant(Organizer o, String nombre, String apellido) {
        String full = (nombre + " " + (apellido == null ? "" : apellido)).trim();
        Team t = addTeam(o, 1, full);
        Player p = addPlayer(t, nombre, apellido);
        t.captainId = p.id;
        return t;
    }

    List<Player> playersOf(Team t) {
        List<Player> list = new ArrayList<>();
        for (Player p : players.values())
            if (p.teamId == t.id) list.add(p);
        return list;
    }

    static String fullName(Player p) {
        return (p.nombre + " " + p.apellido1 + " " + p.apellido2).trim().replaceAll(" +", " ");
    }

    /** Takes the team out of the group: its league games go back to pending and its tie slots empty. */
    void removeFromGroup(Team t, Group g) {
        g.teamIds.remove((Integer) t.id);
        for (Game game : gamesOfGroup(g)) {
            if (game.tieId != 0) continue;
            if (game.team1 == t.id || game.team2 == t.id) {
                if (game.team1 == t.id) game.team1 = 0;
                if (game.team2 == t.id) game.team2 = 0;
                game.resultado1 = "";
                game.resultado2 = "";
                game.parciales.clear();
                game.lineups.clear();
                game.estado = game.team1 == DESCANSA || game.team2 == DESCANSA ? ESTADO_DESCANSA : ESTADO_PENDIENTE;
            }
        }
        for (Round r : roundsOf(g))
            for (Tie tie : tiesOf(r)) {
                if (tie.team1 == t.id) tie.team1 = 0;
                if (tie.team2 == t.id) tie.team2 = 0;
            }
    }

    void deletePlayer(Player p) {
        players.remove(p.id);
        for (Game g : games.values()) g.lineups.remove(p.id);
    }

    // ---------------------------------------------------------------- statistics

    List<IncidenceType> typesOf(Tournament t) {
        List<IncidenceType> list = new ArrayList<>();
        for (int id : sports.get(t.sportId).incidencias) list.add(incidenceTypes.get(id));
        return list;
    }

    /** Per player, the sum of each incidence type over the attended games of the tournament (or one group). */
    Map<Integer, Map<Integer, Integer>> totals(Tournament t, Group only) {
        Map<Integer, Map<Integer, Integer>> sums = new LinkedHashMap<>();
        for (Game g : games.values()) {
            if (g.tournamentId != t.id || (only != null && g.groupId != only.id)) continue;
            for (Map.Entry<Integer, Lineup> e : g.lineups.entrySet()) {
                if (e.getValue().asistencia != 1 || !players.containsKey(e.getKey())) continue;
                Map<Integer, Integer> player = sums.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
                for (Map.Entry<Integer, String> v : e.getValue().valores.entrySet())
                    if (isScore(v.getValue())) player.merge(v.getKey(), score(v.getValue()), Integer::sum);
            }
        }
        return sums;
    }

    // ---------------------------------------------------------------- images and text

    /** Stores a Base64 JPEG (as the app sends avatars) and returns the URL it is served at. */
    String storeImage(String base64) throws ApiServer.ApiError {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new ApiServer.ApiError("La imagen no es válida");
        }
        if (bytes.length == 0) throw new ApiServer.ApiError("La imagen está vacía");
        int id = next("imagen");
        images.put(id, bytes);
        return baseUrl + "/avatars/" + id + ".jpg";
    }

    /** Lower case, accents and HTML tags removed: for searching help articles. */
    static String plain(String s) {
        String noTags = s.replaceAll("<[^>]*>", " ");
        return Normalizer.normalize(noTags, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
