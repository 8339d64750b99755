/*
 * Builds a competition (id, display name, type code) from a JSON object; fields that are not
 * present keep their defaults.
 */
package api.model;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

public class Competition {

	private int id;
	private String name;
	private int competitionType;

	  public Competition(JSONObject jObj) throws JSONException{
		  
		  if (jObj.has("id"))
			  this.id = jObj.getInt("id");
		  // Html.fromHtml drops markup and decodes entities, so "A &amp; B" is stored as "A & B".
		  if (!jObj.isNull("nombre"))
			  this.name = Html.fromHtml(jObj.getString("nombre")).toString();
		  if (jObj.has("tipo_competicion"))
			  this.competitionType = jObj.getInt("tipo_competicion");
	  }

	  public int getId() {
		    return id;
		  }
	  
	  public String getName() {
		  return name;
	  }
	  
	  public int getCompetitionType(){
		  return competitionType;
	  }
	
}
