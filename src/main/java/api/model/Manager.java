/*
 * Builds a manager from one JSON object, reading each known key when present and parsing a nested
 * JSON-array string into Tournament objects; absent keys leave fields at 0 or null.
 */
package api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager {

    private int id;
    private String name;
    private String phone;
    private int type;
    private ArrayList tournaments;
    private String url;
    private int planMovil;

    public Manager(){

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPlanMovil() {
        return planMovil;
    }

    public String getPhone() {
        return phone;
    }

    public int getType() {
        return type;
    }

    public ArrayList getTournaments() {
        return tournaments;
    }

    public String getUrl() {
        return url;
    }

    public Manager(JSONObject item) throws JSONException {

        if(item.has("id")){
            this.id = item.getInt("id");
        }

        if(item.has("nombre")){
            this.name = item.getString("nombre");
        }

        // org.json isNull is true for a missing key as well as for a JSON null, so either case
        // leaves phone null.
        if(!item.isNull("telefono")){
            this.phone = item.getString("telefono");
        }

        if(item.has("tipo")){
            this.type = item.getInt("tipo");
        }

        // The torneos value is JSON array text, not an array, so it is parsed again; without the
        // key tournaments stays null rather than empty.
        if(item.has("torneos")){
            String torneosString = item.getString("torneos");
            tournaments = new ArrayList();
            JSONArray torneosJSON = new JSONArray(torneosString);
            for(int i = 0; i < torneosJSON.length(); i ++){
                JSONObject current = torneosJSON.getJSONObject(i);
                tournaments.add(new Tournament(current));
            }

        }

        if(!item.isNull("url")){
            // A fixed tracking query is appended, so a stored url always ends in this query
            // string.
            this.url = item.getString("url") + "?utm_campaign=apptoweb&utm_source=exampleapp&utm_medium=android&utm_content=manager";
        }

        if(item.has("plan_movil")){
            this.planMovil = item.getInt("plan_movil");
        }


    }

}
