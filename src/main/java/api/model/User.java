package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private String name;
    private String email;
    private String avatarUrl;

    /**
     * Builds the signed-in user from the usuario object of the perfil reply. Missing or
     * null keys leave the strings null.
     */
    public User(JSONObject item) throws JSONException {
        if (!item.isNull("nombre"))
            this.name = item.getString("nombre");
        if (!item.isNull("email"))
            this.email = item.getString("email");
        if (!item.isNull("avatar"))
            this.avatarUrl = item.getString("avatar");
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
