/*
 * Holds one round of a group, with its description and date range, all read from JSON; numeric ids
 * arrive as strings and go through Integer.parseInt.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Round {

	private int jornadaId;
	private int groupId;
	private String description;
	/**
	 * since and until are kept as the raw JSON strings, with no date parsing.
	 */
	private String since;
	private String until;
	private String url;
	private String tournamentName;
	
	public Round(JSONObject JObj) throws JSONException {
		
		if (JObj.has("jornada_id"))
			this.jornadaId = Integer.parseInt(JObj.getString("jornada_id"));
		if (JObj.has("jornadas_desc"))
			this.description = JObj.getString("jornadas_desc");
		if (JObj.has("desde"))
			this.since = JObj.getString("desde");
		if (JObj.has("hasta"))
			this.until = JObj.getString("hasta");
		if (JObj.has("grupo_id"))
			this.groupId = Integer.parseInt(JObj.getString("grupo_id"));
		if (JObj.has("url"))
			this.url = JObj.getString("url");
		if (JObj.has("torneo_nombre"))
			this.tournamentName = JObj.getString("torneo_nombre");
	}

	public int getJornadaId() {
		return this.jornadaId;
	}

	public int getGroupId() {
		return this.groupId;
	}

	public String getDescription() {
		return this.description;
	}

	public String getSince() {
		return this.since;
	}

	public String getUntil() {
		return this.until;
	}

	/**
	 * Returns the description, so a round shows as that text wherever it is turned into a string;
	 * null when "jornadas_desc" was absent.
	 */
	@Override
	public String toString() {
		return this.description;
	}

}
