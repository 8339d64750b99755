/*
 * Holds a category id and name read once from a JSON object; a missing or null id stays 0 and a
 * missing name stays null.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

	private int id;
	private String name;

	public Category(JSONObject jObj) throws JSONException {

		if (!jObj.isNull("id"))
			this.id = jObj.getInt("id");
		if (jObj.has("nombre"))
			this.name = jObj.getString("nombre");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
