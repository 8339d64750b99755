package com.bellarel.manager.backend;

import com.bellarel.manager.backend.ApiStore.Group;
import com.bellarel.manager.backend.ApiStore.Organizer;
import com.bellarel.manager.backend.ApiStore.Round;
import com.bellarel.manager.backend.ApiStore.Standing;
import com.bellarel.manager.backend.ApiStore.Team;
import com.bellarel.manager.backend.ApiStore.Tie;
import com.bellarel.manager.backend.ApiStore.Tournament;
import com.bellarel.manager.backend.ApiStore.User;
import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend API stand-in for the tests and the start (RunApp): the plain web pages the app opens in
 * a browser or a WebView (/login-token, the plan page at /api/v5/usuarios/webview-pagos, /terms,
 * an organizer's page, a competition's public page, a knockout's bracket at its url_cruces) and
 * the stored avatars at /avatars/N.jpg. /login-token turns a token from token_login into a web
 * session cookie. The plan page shows the plans as they are (unpaid) and takes no payment; a plan
 * that a test marked paid can be cancelled there.
 */
final class WebPages {

    static final class Page {
        int status = 200;
        String contentType = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<>();
    }

    private static final String COOKIE = "bellarel_web";
    private static final String[] ESTADOS = {"En configuración", "Publicada", "Finalizada", "Cancelada"};
    private static final Pattern ENTITY = Pattern.compile("^/(organizador|torneo|cruces)/(\\d+)/?$");
    private static final Pattern AVATAR = Pattern.compile("^/avatars/(\\d+)\\.jpg$");

    private final ApiStore store;
    private final Replies replies;

    WebPages(ApiStore store, Replies replies) {
        this.store = store;
        this.replies = replies;
    }

    Page page(HttpExchange exchange, String path) {
        Map<String, String> query = ApiServer.query(exchange.getRequestURI().getRawQuery());
        Matcher avatar = AVATAR.matcher(path);
        if (avatar.matches()) return avatar(Integer.parseInt(avatar.group(1)));
        if (path.equals("/login-token")) return loginToken(query);
        if (path.equals("/terms")) return html(200, "Condiciones de uso", TERMS);
        if (path.equals("/") || path.isEmpty()) return html(200, "Bellarel Manager", "<p>Gestiona tus competiciones desde la app.</p>");
        Matcher m = ENTITY.matcher(path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            switch (m.group(1)) {
                case "organizador": return organizer(store.organizers.get(id), webUser(exchange));
                case "torneo": return tournament(store.tournaments.get(id));
                default: return bracket(store.groups.get(id));
            }
        }
        return html(404, "Página no encontrada", "<p>No existe la página " + esc(path) + ".</p>");
    }

    private User webUser(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) {
                Integer id = store.webSessions.get(kv[1]);
                return id == null ? null : store.users.get(id);
            }
        }
        return null;
    }

    /** Accepts a one-use token of token_login for user id, sets the web session and goes on to url. */
    private Page loginToken(Map<String, String> query) {
        String token = query.getOrDefault("token", "");
        Integer userId = store.loginTokens.remove(token);
        if (userId == null || !String.valueOf(userId).equals(query.getOrDefault("id", "").trim()))
            return html(403, "Acceso no válido", "<p>El enlace de acceso no es válido o ya se ha usado. Vuelve a abrirlo desde la app.</p>");
        String web = ApiStore.newToken();
        store.webSessions.put(web, userId);
        String url = query.getOrDefault("url", "");
        if (!url.startsWith(store.baseUrl + "/") && !url.startsWith("/")) url = "/";
        Page page = html(302, "Acceso", "<p><a href=\"" + esc(url) + "\">Continuar</a></p>");
        page.headers.put("Set-Cookie", COOKIE + "=" + web + "; Path=/; HttpOnly");
        page.headers.put("Location", url);
        return page;
    }

    /**
     * The plan page: each organizer of the signed-in user with its plan, which is unpaid unless a
     * test marked it paid. A paid plan can be cancelled here (?cancelar=organizer id); none can be bought.
     */
    Page plans(HttpExchange exchange) {
        User u = webUser(exchange);
        if (u == null) return html(401, "Planes", "<p>Entra desde la app para ver tus planes.</p>");
        StringBuilder b = new StringBuilder("<p>Hola, " + esc(u.nombre) + ".</p>");
        String cancelar = ApiServer.query(exchange.getRequestURI().getRawQuery()).getOrDefault("cancelar", "");
        for (Organizer o : store.organizersOf(u))
            if (String.valueOf(o.id).equals(cancelar) && o.planMovil > 0) {
                o.planMovil = 0;
                b.append("<p>Has cancelado el plan Pro de ").append(esc(o.nombre)).append(".</p>");
            }
        if (store.organizersOf(u).isEmpty()) b.append("<p>Aún no tienes organizadores.</p>");
        b.append("<table><tr><th>Organizador</th><th>Plan</th></tr>");
        for (Organizer o : store.organizersOf(u))
            b.append("<tr><td>").append(esc(o.nombre)).append("</td><td>")
                    .append(o.planMovil > 0 ? "Pro (pagado) <a href=\"?cancelar=" + o.id + "\">Cancelar el plan Pro</a>"
                            : "Gratuito: el plan Pro no está pagado").append("</td></tr>");
        b.append("</table><p>Este servidor no acepta pagos.</p>");
        return html(200, "Planes", b.toString());
    }

    private Page organizer(Organizer o, User viewer) {
        if (o == null) return html(404, "Organizador", "<p>El organizador no existe.</p>");
        StringBuilder b = new StringBuilder();
        if (viewer != null && viewer.id == o.userId) b.append("<p>Has entrado como ").append(esc(viewer.nombre)).append(".</p>");
        if (!o.telefono.isEmpty()) b.append("<p>Teléfono: ").append(esc(o.telefono)).append("</p>");
        b.append("<ul>");
        for (Tournament t : store.tournamentsOf(o))
            b.append("<li><a href=\"").append(esc(replies.tournamentUrl(t))).append("\">").append(esc(t.nombre))
                    .append("</a> (").append(ESTADOS[t.estado]).append(")</li>");
        b.append("</ul>");
        return html(200, o.nombre, b.toString());
    }

    /** A competition's public page: its groups with the league tables and links to the brackets. */
    private Page tournament(Tournament t) {
        if (t == null) return html(404, "Competición", "<p>La competición no existe.</p>");
        if (t.estado == 0) return html(200, t.nombre, "<p>Esta competición aún no está publicada.</p>");
        StringBuilder b = new StringBuilder("<p>" + ESTADOS[t.estado] + "</p>");
        for (Group g : store.groupsOf(t)) {
            b.append("<h2>").append(esc(g.nombre)).append("</h2>");
            if (g.tipo == 2) {
                String url = replies.bracketUrl(g);
                b.append(url.isEmpty() ? "<p>Eliminatoria sin cuadro.</p>" : "<p><a href=\"" + esc(url) + "\">Ver cuadro</a></p>");
                continue;
            }
            b.append("<table><tr><th>#</th><th>Equipo</th><th>PT</th><th>PJ</th><th>PG</th><th>PE</th><th>PP</th></tr>");
            int rank = 0;
            for (Standing s : store.standings(g))
                b.append("<tr><td>").append(++rank).append("</td><td>").append(esc(s.team.nombre)).append("</td><td>")
                        .append(s.puntos).append("</td><td>").append(s.jugados).append("</td><td>").append(s.ganados)
                        .append("</td><td>").append(s.empatados).append("</td><td>").append(s.perdidos).append("</td></tr>");
            b.append("</table>");
        }
        return html(200, t.nombre, b.toString());
    }

    /** The bracket: one column per round, each tie with its sides, score and winner in bold. */
    private Page bracket(Group g) {
        if (g == null || g.tipo != 2) return html(404, "Eliminatoria", "<p>La eliminatoria no existe.</p>");
        StringBuilder b = new StringBuilder("<div style=\"display:flex;gap:16px\">");
        for (Round r : store.roundsOf(g)) {
            b.append("<div><h3>").append(esc(r.descripcion)).append("</h3>");
            for (Tie t : store.tiesOf(r)) {
                int w = store.winner(t);
                String[] score = store.tieScore(t);
                b.append("<p>").append(side(t.team1, w == 1)).append(" ").append(score == null ? "-" : score[0])
                        .append("<br>").append(side(t.team2, w == 2)).append(" ").append(score == null ? "-" : score[1]).append("</p>");
            }
            b.append("</div>");
        }
        b.append("</div>");
        return html(200, g.nombre, b.toString());
    }

    private String side(int teamId, boolean winner) {
        Team t = store.teams.get(teamId);
        String name = t == null ? "Por decidir" : esc(t.nombre);
        return winner ? "<b>" + name + "</b>" : name;
    }

    private Page avatar(int id) {
        byte[] bytes = store.images.get(id);
        if (bytes == null) return html(404, "Imagen", "<p>La imagen no existe.</p>");
        Page page = new Page();
        boolean png = bytes.length > 4 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        page.contentType = png ? "image/png" : "image/jpeg";
        page.body = bytes;
        return page;
    }

    private static Page html(int status, String title, String body) {
        Page page = new Page();
        page.status = status;
        page.body = ("<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title><meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>" + esc(title)
                + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return page;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final String TERMS = "<p>Al usar Bellarel Manager aceptas estas condiciones.</p>"
            + "<p>Los datos que introduces (competiciones, equipos, jugadores y resultados) son tuyos y solo se usan "
            + "para prestarte el servicio. Puedes borrarlos en cualquier momento desde la app.</p>"
            + "<p>No publiques datos personales de terceros sin su consentimiento.</p>";
}
