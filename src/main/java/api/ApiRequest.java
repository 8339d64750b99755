/*
 * Collects request parameters in one JSON object and POSTs them to the backend over
 * HttpURLConnection, returning the reply body as text. Instance requests go through send, which
 * adds the stored session fields and builds a versioned URL. The static buildRequest skips the
 * parameter object and the session and sends a caller-built body to v5. Both paths share post and
 * read. post sets the headers and timeouts, streams the body with a fixed length, and turns any
 * status of 400 or above into an IOException. read drains the stream and closes it.
 */
package api;

import com.bellarel.manager.AppBellarel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.model.SessionResponse;

/**
 * The app's HTTP request to its backend API.
 *
 * new ApiRequest(path), then the put/add methods, then send(version) POSTs one JSON object with
 * the parameters (plus "session_id" and "session" when a session is stored) to
 * getUrl(URL_API) + "v" + version + "/" + path, and returns the reply body.
 */
public class ApiRequest {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * Milliseconds. It is applied separately to the connect phase and the read phase, so each one
     * may wait up to 30 s.
     */
    private static final int TIMEOUT = 30000;

    private String path;
    /**
     * Puts with the same name overwrite the earlier value. Nothing here clears the object, so a
     * second send posts everything added before it as well.
     */
    private final JSONObject params = new JSONObject();

    public ApiRequest() {
    }

    /**
     * The path must be set, here or through setPath, before send runs. Otherwise the string
     * concatenation puts the text null into the URL.
     */
    public ApiRequest(String path) {
        this.path = path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void putInt(String name, int value) {
        put(name, value);
    }

    public void putString(String name, String value) {
        put(name, value);
    }

    public void putBoolean(String name, boolean value) {
        put(name, value);
    }

    public void putArray(String name, JSONArray value) {
        put(name, value);
    }

    public void addObject(String name, JSONObject value) {
        put(name, value);
    }

    /**
     * Every typed put method and the session fields funnel through here, turning the checked
     * JSONException into an unchecked one so callers need no try block.
     */
    private void put(String name, Object value) {
        try {
            params.put(name, value);
        } catch (JSONException e) {
            // Only a null name or a non-finite number gets here.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * POSTs the parameters to the given API version and returns the reply body.
     */
    public String send(int version) throws IOException {
        AppBellarel app = AppBellarel.getInstance();
        SessionResponse session = app.getSession();
        // The session counts only if the id is nonzero or the token is non-empty; for example, id
        // 0 with "" adds nothing. When it counts, both keys are written, even if one of them is
        // empty.
        if (session != null && (session.getId() != 0 || (session.getSession() != null && session.getSession().length() > 0))) {
            put("session_id", session.getId());
            put("session", session.getSession());
        }
        // For example, with version 3 and path "torneos/crear" the URL is the API base followed by
        // "v3/torneos/crear".
        return post(app.getUrl(AppBellarel.URL_API) + "v" + version + "/" + path, params.toString(), app.getCookie());
    }

    /**
     * POSTs jsonBody as it is to the v5 action and returns the reply body.
     */
    public static String buildRequest(String action, String jsonBody) throws IOException {
        AppBellarel app = AppBellarel.getInstance();
        // Unlike send, this adds no session fields, and the version is always 5.
        return post(app.getUrl(AppBellarel.URL_API) + "v5/" + action, jsonBody, app.getCookie());
    }

    private static String post(String url, String body, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Must be set before getOutputStream, or the connection refuses to send a body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null && cookie.length() > 0) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // The length must count UTF-8 bytes, not characters: "ñ" is one char but two bytes.
            // Streaming mode needs the exact number of bytes written.
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            // For error statuses the body is on the error stream, which can be null when the
            // server sent none. The null check covers that case.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            String reply = read(in);
            // The body is read before throwing, so the exception message carries the server's
            // error text.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + reply);
            }
            return reply;
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response headers declare.
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
