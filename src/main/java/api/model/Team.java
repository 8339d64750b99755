/*
 * Models a team read from a JSON object, including captain, ranking position, level and incidences
 * parsed into Incidence objects. Fields that are not present keep their defaults, and a
 * no-argument constructor with setId and setName lets code build a team without JSON.
 */
package api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team {

	private int id;
	private int captainId;
	private String name;
	private String avatar;
	private int sportId;
	private String position;
	private int groupId;
	private String level;
	private String url;
	private ArrayList<Incidence> incidences;
	private String tournamentName;
	private String captainEmail;

	@SuppressWarnings("unchecked")
	public Team(JSONObject jObj) throws JSONException {

		if (jObj.has("id"))
			this.id = jObj.getInt("id");
		// isNull skips a missing or null captain and leaves captainId 0, while id and deporte_id
		// use has.
		if (!jObj.isNull("capitan"))
			this.captainId = jObj.getInt("capitan");
		if (jObj.has("nombre"))
			this.name = jObj.getString("nombre");
		if (jObj.has("avatar"))
			this.avatar = jObj.getString("avatar");
		if (jObj.has("deporte_id"))
			this.sportId = jObj.getInt("deporte_id");
		if (!jObj.isNull("posicion"))
			this.position = jObj.getString("posicion");
		// grupo_id is read as text and parsed, unlike id and deporte_id, which use getInt.
		if (jObj.has("grupo_id"))
			this.groupId = Integer.parseInt(jObj.getString("grupo_id"));
		// Same level formatting as Player: the double is cast to float and concatenated, so 4
		// becomes "4.0".
		if (jObj.has("nivel"))
			this.level = "" + (float) jObj.getDouble("nivel");
		if (jObj.has("url"))
			this.url = jObj.getString("url");
		if (jObj.has("torneo_nombre"))
			this.tournamentName = jObj.getString("torneo_nombre");
		if (jObj.has("capitan_email"))
			this.captainEmail = jObj.getString("capitan_email");

		if (jObj.has("incidencias")) {
			this.incidences = new ArrayList();
			// Reparsed from its string form into a JSONArray; an absent key leaves incidences
			// null, and an empty array gives an empty list.
			String incidencesJson = jObj.getString("incidencias");
			JSONArray jArr = new JSONArray(incidencesJson);
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject objIncidence = jArr.getJSONObject(i);
				Incidence incidence = new Incidence(objIncidence);
				this.incidences.add(incidence);
			}
		}

	}

	public int getCaptainId() {
		return captainId;
	}

	public String getCaptainEmail() {
		return captainEmail;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public ArrayList<Incidence> getIncidences() {
		return incidences;
	}

	public String getName() {
		return name;
	}

	public String getPosition() {
		return position;
	}

	public Team() {

	}

}
