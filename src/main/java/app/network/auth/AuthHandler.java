package app.network.auth;

import okhttp3.n_2;
import okhttp3.o_2;
import okhttp3.p_2;

public interface AuthHandler {

    /**
     * Default handler that returns null for every route and response.
     */
    AuthHandler EMPTY = new AuthHandler() {
        @Override public n_2 resolveRequest(p_2 route, o_2 response) {
            return null;
        }
    };

    n_2 resolveRequest(p_2 route, o_2 response);

}
