/*
 * Parses one match row from a JSON object into team, participant, group and result fields for both
 * sides. Each field is copied only when its key is present or non-null, so missing ones stay 0 or
 * null.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Match {
	
	private int id;
	private int round;
	private String team1Name, team2Name;
	private String team1Avatar, team2Avatar;
	private int team1Id, team2Id;
	/**
	 * Taken from "ganador"; stays 0 when that value is null or missing.
	 */
	private int winner;
	private int group1Id, group2Id;
	private int participant1Id, participant2Id;
	/**
	 * Results are kept as the raw strings from JSON, not parsed into numbers, and stay null when
	 * absent or null.
	 */
	private String result1, result2;
	private int players1Count, players2Count;
	
	public Match(JSONObject jObj) throws JSONException {
		
		if (jObj.has("id"))
			this.id = jObj.getInt("id");
		if (jObj.has("equipo_1_nombre"))
			this.team1Name = jObj.getString("equipo_1_nombre");
		if (jObj.has("equipo_2_nombre"))
			this.team2Name = jObj.getString("equipo_2_nombre");
		// has only checks the key, so a JSON null for jornada_id reaches getInt, which throws
		// JSONException; the isNull checks below skip null values instead.
		if (jObj.has("jornada_id"))
			this.round = jObj.getInt("jornada_id");
		// isNull covers both a missing key and a JSON null, so either case leaves group1Id at 0.
		if (!jObj.isNull("grupo_equipo_torneo_id_1"))
			this.group1Id = jObj.getInt("grupo_equipo_torneo_id_1");
		if (!jObj.isNull("grupo_equipo_torneo_id_2"))
			this.group2Id = jObj.getInt("grupo_equipo_torneo_id_2");
		if (!jObj.isNull("ganador"))
			this.winner = jObj.getInt("ganador");
		if (!jObj.isNull("resultado_equipo_1"))
			this.result1 = jObj.getString("resultado_equipo_1");
		if (!jObj.isNull("resultado_equipo_2"))
			this.result2 = jObj.getString("resultado_equipo_2");
		if (jObj.has("equipo_1_avatar"))
			this.team1Avatar = jObj.getString("equipo_1_avatar");
		if (jObj.has("equipo_2_avatar"))
			this.team2Avatar = jObj.getString("equipo_2_avatar");
		if (jObj.has("equipo_1_id"))
			this.team1Id = jObj.getInt("equipo_1_id");
		if (jObj.has("equipo_2_id"))
			this.team2Id = jObj.getInt("equipo_2_id");
		if (jObj.has("participante_1_id"))
			this.participant1Id = jObj.getInt("participante_1_id");
		if (jObj.has("participante_2_id"))
			this.participant2Id = jObj.getInt("participante_2_id");
		// Player counts per side; 0 when the keys are absent.
		if (jObj.has("num_jugadores_equipo_1"))
			this.players1Count = jObj.getInt("num_jugadores_equipo_1");
		if (jObj.has("num_jugadores_equipo_2"))
			this.players2Count = jObj.getInt("num_jugadores_equipo_2");
	}
	
	
	public String getTeam1Avatar() {
		return team1Avatar;
	}

	public int getTeam1Id() {
		return team1Id;
	}

	public String getTeam2Avatar() {
		return team2Avatar;
	}

	public int getTeam2Id() {
		return team2Id;
	}

	public int getWinner() {
		return winner;
	}
	
	public int getId(){
		return id;
	}
	
	public String getTeam1Name(){
		return team1Name;
	}
	
	public String getTeam2Name(){
		return team2Name;
	}


	public int getPlayers1Count() {
		return players1Count;
	}


	public int getPlayers2Count() {
		return players2Count;
	}


	public int getParticipant1Id() {
		return participant1Id;
	}


	public int getParticipant2Id() {
		return participant2Id;
	}


	public String getResult1() {
		return result1;
	}


	public String getResult2() {
		return result2;
	}
	
	
	
	
	
}
