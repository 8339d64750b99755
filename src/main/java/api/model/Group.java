/*
 * Models a tournament group parsed from a JSON object whose numeric values are mostly read as
 * strings and converted with Integer.parseInt. A no-argument constructor plus setters for id, name
 * and competition type let code build a group without JSON. Equality covers identity, type and
 * promotion fields but leaves out urlCrosses, numRounds and thirdPlace.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

public class Group {

	  private int id;
	  private String name;
	  private  int tournamentId;
	  private int groupType;
	  private int competitionType;
	  /**
	   * Count read from "ascienden"; 0 when the key is absent or its text cannot be parsed.
	   */
	  private int ascend;
	  private int descend;
	  private String urlCrosses;
	  private int numRounds;
	  private boolean thirdPlace;
	  
	  public Group() {	  }
	  public int getAscend() {
	    return ascend;
	  }
	  public int getDescend() {
	    return descend;
	  }
	  public int getId() {
	    return id;
	  }
	  public String getName() {
	    return name;
	  }
	  public int getNumRounds() {
	    return numRounds;
	  }
	  @Override
	  public boolean equals(Object otherGroup)
	  {
	    boolean igual = false;
	    // Requires the StringUtils check on this group's name to pass, then compares id, name,
	    // tournament, group type, competition type, ascend and descend; instanceof lets subclasses
	    // match.
	    if ((otherGroup != null) && (otherGroup instanceof Group))
	      igual = (this.id == ((Group)otherGroup).id) && (StringUtils.isNotEmpty(this.name)) && (this.name.equals(((Group)otherGroup).name)) && (this.tournamentId == ((Group)otherGroup).tournamentId) && (this.groupType == ((Group)otherGroup).groupType) && (this.competitionType == ((Group)otherGroup).competitionType) && (this.ascend == ((Group)otherGroup).ascend) && (this.descend == ((Group)otherGroup).descend);
	    return igual;
	  }
	  public int getCompetitionType() {
	    return competitionType;
	  }
	  public void setId(int id) {
	    this.id = id;
	  }
	  public void setName(String name) {
	    this.name = name;
	  }
	  public void setCompetitionType(int competitionType) {
	    this.competitionType = competitionType;
	  }

	  public int getGroupType() {
	    return groupType;
	  }

	  public String getUrlCrosses() {
	    return this.urlCrosses;
	  }

	  public boolean isThirdPlace() {
	    return this.thirdPlace;
	  }
	  
	  public Group(JSONObject jObj) throws JSONException {
		    if (jObj.has("id"))
		      this.id = Integer.parseInt(jObj.getString("id"));
		    if (jObj.has("nombre"))
		      this.name = jObj.getString("nombre");
		    if (jObj.has("torneo_id"))
		      this.tournamentId = Integer.parseInt(jObj.getString("torneo_id"));
		    if (jObj.has("tipo_grupo"))
		      this.groupType = Integer.parseInt(jObj.getString("tipo_grupo"));
		    // Unlike the other keys, a JSON null here is skipped and competitionType stays 0.
		    if ((jObj.has("tipo_competicion")) && (!jObj.isNull("tipo_competicion")))
		      this.competitionType = Integer.parseInt(jObj.getString("tipo_competicion"));
		    if (jObj.has("ascienden")) {
		      // A bad value such as "two" makes parseInt throw; the catch turns it into 0 instead
		      // of failing the whole group.
		      try {
		        this.ascend = Integer.parseInt(jObj.getString("ascienden"));
		      } catch (Exception e) {
		        this.ascend = 0;
		      }
		    }
		    if (jObj.has("descienden")) {
		      try {
		        this.descend = Integer.parseInt(jObj.getString("descienden"));
		      }
		      catch (Exception e) {
		        this.descend = 0;
		      }
		    }
		    if (jObj.has("url_cruces"))
		      this.urlCrosses = jObj.getString("url_cruces");
		    // Not guarded like ascend and descend, so non-numeric text makes parseInt throw
		    // NumberFormatException out of the constructor.
		    if (jObj.has("num_jornadas")) {
		      this.numRounds = Integer.parseInt(jObj.getString("num_jornadas"));
		    }
		    // thirdPlace becomes true only for the integer 1; 0, null or a missing key leave it
		    // false.
		    if ((jObj.has("tercer_cuarto_puesto")) && (!jObj.isNull("tercer_cuarto_puesto")) && (jObj
		      .getInt("tercer_cuarto_puesto") == 1))
		      this.thirdPlace = true;
		  }

}
