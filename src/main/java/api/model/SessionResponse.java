/*
 * Extends an API response with a session string and an id, read from its JSON only when the call
 * succeeded.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionResponse extends ApiResponse {
	private String session;
	private int id;

    public SessionResponse() {
    }

	public int getId() {
		return id;
	}

	public String getSession() {
		return session;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSession(String session) {
		this.session = session;
	}

    /**
     * super does not carry json, so it is read from copy; on failure id stays 0 and session null.
     */
    public SessionResponse(ApiResponse copy) throws JSONException {
        super(copy);
        if (copy.isSuccess()){
            JSONObject json = copy.getJson();

            if (json.has("id"))
                this.id = json.getInt("id");
            if (json.has("session"))
                this.session = json.getString("session");
        }
    }
	
}
