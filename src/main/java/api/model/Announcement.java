/*
 * Builds a read-only announcement from a JSON object, copying its id, title and body; fields that
 * are absent keep Java defaults.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Announcement {
	
	private int id;
	private String title;
	private String body;
	
	  public Announcement(JSONObject jObj) throws JSONException
	  {

		// isNull skips both a missing key and a JSON null, leaving id at 0.
		if (!jObj.isNull("id"))
			this.id = jObj.getInt("id");
		if (jObj.has("titulo"))
			this.title = jObj.getString("titulo");
		if (jObj.has("cuerpo"))
			this.body = jObj.getString("cuerpo");
	  }
	

	  public String getBody() {
			return body;
		}

		public int getId() {
			return id;
		}
		
		
		public String getTitle() {
			return title;
		}
	

}
