/*
 * Holds an id and a name read from the JSON keys id and nombre; a missing key leaves 0 or null.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedItem
{
	private int id;
	private String name;

	public NamedItem(JSONObject item) throws JSONException
	{
		if (item.has("id"))
			this.id = item.getInt("id");
		if (item.has("nombre"))
			this.name = item.getString("nombre");
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}
}
