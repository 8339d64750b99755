/*
 * Holds a venue's id, name and coordinates read from one JSON object; the coordinates stay as
 * text.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Venue {

    private int id;
    private String name;
    private String latitude;
    private String longitude;

    public Venue(JSONObject item) throws JSONException {
        if (item.has("id")) {
            this.id = item.getInt("id");
        }
        // isNull covers absent keys too, so a missing or null value leaves the field null.
        if (!item.isNull("nombre"))
            this.name = item.getString("nombre");
        if (!item.isNull("latitud"))
            this.latitude = item.getString("latitud");
        if (!item.isNull("longitud"))
            this.longitude = item.getString("longitud");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
