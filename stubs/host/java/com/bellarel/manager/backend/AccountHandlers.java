package com.bellarel.manager.backend;

import com.bellarel.manager.backend.ApiServer.ApiCall;
import com.bellarel.manager.backend.ApiServer.ApiError;
import com.bellarel.manager.backend.ApiStore.Article;
import com.bellarel.manager.backend.ApiStore.Category;
import com.bellarel.manager.backend.ApiStore.Organizer;
import com.bellarel.manager.backend.ApiStore.User;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend API stand-in for the tests and the start (RunApp): accounts and the user's own area.
 * Sign-in (login, registro, google/login, usuarios/recuperar_cuenta, logout), profile and
 * organizers (perfil, usuarios/datos, perfil/organizadores, perfil/editar_perfil,
 * perfil/editar_organizador), the web login token (token_login), the trial check, help articles
 * (faqs/*) and suggestions.
 */
final class AccountHandlers {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final ApiStore store;
    private final Replies replies;

    AccountHandlers(ApiStore store, Replies replies) {
        this.store = store;
        this.replies = replies;
    }

    void register(ApiServer server) {
        server.on("login", false, this::login);
        server.on("registro", false, this::registro);
        server.on("google/login", false, this::googleLogin);
        server.on("usuarios/recuperar_cuenta", false, this::recuperarCuenta);
        server.on("logout", false, this::logout);
        server.on("perfil", true, this::perfil);
        server.on("usuarios/datos", true, this::datos);
        server.on("perfil/organizadores", true, this::organizadores);
        server.on("token_login", true, this::tokenLogin);
        server.on("perfil/editar_perfil", true, this::editarPerfil);
        server.on("perfil/editar_organizador", true, this::editarOrganizador);
        server.on("perfil/comprobar_prueba_gratuita", true, this::comprobarPrueba);
        server.on("perfil/enviar_sugerencia", true, this::enviarSugerencia);
        server.on("faqs/destacados", false, this::destacados);
        server.on("faqs/categorias", false, this::categorias);
        server.on("faqs/buscador", false, this::buscador);
        server.on("faqs/articulos_categoria", false, this::articulosCategoria);
        server.on("faqs/articulo", false, this::articulo);
    }

    private JSONObject session(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("session", store.createSession(u));
    }

    private static String email(ApiCall call, String key) throws ApiError {
        String email = call.required(key, "Escribe tu email").trim();
        if (!EMAIL.matcher(email).matches()) throw new ApiError("El email no es válido");
        return email;
    }

    // ---------------------------------------------------------------- sign-in

    private JSONObject login(ApiCall call) throws ApiError, JSONException {
        String email = email(call, "email");
        String password = call.text("password");
        User u = store.userByEmail(email);
        if (u == null || u.password == null || !u.password.equals(password))
            throw new ApiError("El email o la contraseña no son correctos");
        call.message = "Hola, " + u.nombre;
        return session(u);
    }

    private JSONObject registro(ApiCall call) throws ApiError, JSONException {
        String name = call.required("name", "Escribe tu nombre");
        String email = email(call, "email");
        String password = call.required("password", "Escribe una contraseña");
        if (password.length() < 6) throw new ApiError("La contraseña debe tener al menos 6 caracteres");
        if (store.userByEmail(email) != null) throw new ApiError("Ya existe una cuenta con el email " + email);
        User u = store.addUser(email, password, name);
        call.message = "Bienvenido, " + u.nombre;
        return session(u);
    }

    /** Finds the user by Google uid, then by email (linking the uid), or creates one (registro "1"). */
    private JSONObject googleLogin(ApiCall call) throws ApiError, JSONException {
        String uid = call.required("uid", "Falta la cuenta de Google");
        String email = email(call, "email");
        call.required("access_token", "Falta el token de acceso de Google");
        User u = null;
        for (User candidate : store.users.values())
            if (uid.equals(candidate.googleUid)) u = candidate;
        if (u == null) u = store.userByEmail(email);
        boolean created = u == null;
        if (created) {
            String name = call.text("name").trim();
            u = store.addUser(email, null, name.isEmpty() ? email.substring(0, email.indexOf('@')) : name);
        }
        u.googleUid = uid;
        call.message = "Hola, " + u.nombre;
        return session(u).put("registro", created ? "1" : "0");
    }

    private JSONObject recuperarCuenta(ApiCall call) throws ApiError, JSONException {
        String email = email(call, "email");
        User u = store.userByEmail(email);
        if (u == null) throw new ApiError("No hay ninguna cuenta con el email " + email);
        u.resetToken = ApiStore.newToken();
        call.message = "Te hemos enviado a " + u.email + " las instrucciones para recuperar tu cuenta";
        return new JSONObject();
    }

    private JSONObject logout(ApiCall call) {
        store.sessions.remove(call.session);
        call.message = "Sesión cerrada";
        return new JSONObject();
    }

    // ---------------------------------------------------------------- profile and organizers

    private JSONObject perfil(ApiCall call) throws JSONException {
        return new JSONObject().put("usuario", replies.user(call.user));
    }

    private JSONObject datos(ApiCall call) throws JSONException {
        int torneos = 0;
        List<Organizer> list = store.organizersOf(call.user);
        for (Organizer o : list) torneos += store.tournamentsOf(o).size();
        return new JSONObject().put("id", call.user.id).put("nombre", call.user.nombre).put("email", call.user.email)
                .put("num_organizadores", list.size()).put("num_torneos", torneos);
    }

    /** The user's organizers, each with its tournaments in the states of torneo_estado (all when absent). */
    private JSONObject organizadores(ApiCall call) throws ApiError, JSONException {
        if (call.integer("user_id") != 0 && call.integer("user_id") != call.user.id)
            throw new ApiError("No puedes ver los organizadores de otro usuario");
        List<Integer> states = null;
        if (call.has("torneo_estado")) {
            states = new ArrayList<>();
            JSONArray a = call.array("torneo_estado");
            for (int i = 0; i < a.length(); i++) states.add(Integer.parseInt(a.get(i).toString().trim()));
        }
        JSONArray list = new JSONArray();
        for (Organizer o : store.organizersOf(call.user)) list.put(replies.organizer(o, states));
        return new JSONObject().put("organizadores", list);
    }

    /** A one-use token for /login-token, which signs the user in on the web pages. */
    private JSONObject tokenLogin(ApiCall call) throws JSONException {
        String token = ApiStore.newToken();
        store.loginTokens.put(token, call.user.id);
        return new JSONObject().put("token", token);
    }

    private JSONObject editarPerfil(ApiCall call) throws ApiError, JSONException {
        User u = call.user;
        String nombre = call.required("nombre", "Escribe tu nombre");
        String email = email(call, "email");
        User other = store.userByEmail(email);
        if (other != null && other != u) throw new ApiError("Ya existe una cuenta con el email " + email);
        String password = call.text("password");
        if (!password.isEmpty()) {
            if (u.password != null && !u.password.equals(call.text("old_password")))
                throw new ApiError("La contraseña actual no es correcta");
            if (!password.equals(call.text("password_confirmation"))) throw new ApiError("Las contraseñas no coinciden");
            if (password.length() < 6) throw new ApiError("La contraseña debe tener al menos 6 caracteres");
        }
        String avatar = call.text("avatar");
        if (!avatar.isEmpty()) u.avatar = store.storeImage(avatar);
        if (!password.isEmpty()) u.password = password;
        u.nombre = nombre;
        u.email = email;
        call.message = "Perfil guardado";
        return new JSONObject().put("usuario", replies.user(u));
    }

    private JSONObject editarOrganizador(ApiCall call) throws ApiError, JSONException {
        Organizer o = store.organizer(call.user, call.integer("organizador_id"));
        o.nombre = call.required("organizador_nombre", "Escribe el nombre del organizador");
        o.telefono = call.text("telefono_contacto").trim();
        o.tipo = call.integer("tipo");
        call.message = "Organizador guardado";
        return new JSONObject().put("organizador", replies.organizer(o, null));
    }

    /** Unpaid accounts have no trial: saving a match needs a paid plan (only ApiServer.markPaid gives one). */
    private JSONObject comprobarPrueba(ApiCall call) throws JSONException {
        boolean paid = store.hasPaidPlan(call.user);
        return new JSONObject().put("prueba_gratuita", paid).put("mostrar_limite", !paid);
    }

    private JSONObject enviarSugerencia(ApiCall call) throws ApiError {
        ApiStore.Suggestion s = new ApiStore.Suggestion();
        s.userId = call.user.id;
        s.texto = call.required("sugerencia", "Escribe tu sugerencia");
        store.suggestions.add(s);
        call.message = "Gracias por tu sugerencia";
        return new JSONObject();
    }

    // ---------------------------------------------------------------- help

    private static JSONArray articles(List<Article> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (Article article : list) a.put(Replies.article(article));
        return a;
    }

    private JSONObject destacados(ApiCall call) throws JSONException {
        List<Article> list = new ArrayList<>();
        for (Article a : store.articles.values())
            if (a.destacado) list.add(a);
        return new JSONObject().put("destacados", articles(list));
    }

    private JSONObject categorias(ApiCall call) throws JSONException {
        JSONArray list = new JSONArray();
        for (Category c : store.categories.values()) list.put(new JSONObject().put("id", c.id).put("nombre", c.nombre));
        return new JSONObject().put("categorias", list);
    }

    /** Articles whose title or body holds every word searched (case and accents ignored). */
    private JSONObject buscador(ApiCall call) throws ApiError, JSONException {
        String[] words = ApiStore.plain(call.required("busqueda", "Escribe qué quieres buscar")).trim().split("\\s+");
        List<Article> list = new ArrayList<>();
        for (Article a : store.articles.values()) {
            String text = ApiStore.plain(a.titulo + " " + a.cuerpo);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) list.add(a);
        }
        return new JSONObject().put("resultados", articles(list));
    }

    private JSONObject articulosCategoria(ApiCall call) throws ApiError, JSONException {
        int id = call.integer("categoria_id");
        if (!store.categories.containsKey(id)) throw new ApiError("La categoría no existe");
        List<Article> list = new ArrayList<>();
        for (Article a : store.articles.values())
            if (a.categoryId == id) list.add(a);
        return new JSONObject().put("articulos", articles(list));
    }

    private JSONObject articulo(ApiCall call) throws ApiError, JSONException {
        Article a = store.articles.get(call.integer("articulo_id"));
        if (a == null) throw new ApiError("El artículo no existe");
        return new JSONObject().put("articulo", Replies.article(a));
    }
}
