/*
 * Declares a hook that turns a route and a response into a follow-up request; EMPTY always answers
 * null.
 */
package app.network.auth;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public interface AuthHandler {

    AuthHandler EMPTY = new AuthHandler() {
        @Override public Request resolveRequest(Route route, Response response) {
            return null;
        }
    };

    Request resolveRequest(Route route, Response response);

}
