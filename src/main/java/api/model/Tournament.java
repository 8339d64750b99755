/*
 * Holds one tournament parsed from a server JSON object: its identity, name, city, state,
 * organizer, link, the points for a win, draw or loss, and a flag for editing those points. The
 * JSON constructor fills every field once. Afterwards only the state can change, through
 * setEstado.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Tournament {

    private int id;
    private String name;
    private String city;
    private int state;
    private int organizerId;
    private String url;
    private int puntosGanar;
    private int puntosEmpatar;
    private int puntosPerder;
    private int editarPuntos;

    public Tournament(){

    }

    /**
     * Builds a tournament from one server object (an entry of an organizer's torneos, or the
     * torneo of torneos/torneo and torneos/crear). Missing keys leave ints at 0 and strings null.
     */
    public Tournament(JSONObject item) throws JSONException {

        // Int fields are guarded with has. A key that is present but JSON null still passes this
        // check and makes getInt throw JSONException. org.json's getInt also accepts a numeric
        // string such as "3".
        if(item.has("id")){
            this.id = item.getInt("id");
        }

        // isNull is true both for a missing key and for a JSON null, so the string fields stay
        // null in either case.
        if(!item.isNull("nombre")){
            this.name = item.getString("nombre");
        }

        if(!item.isNull("ciudad")){
            this.city = item.getString("ciudad");
        }

        if(item.has("estado")){
            this.state = item.getInt("estado");
        }

        if(item.has("organizador_id")){
            this.organizerId = item.getInt("organizador_id");
        }

        if(!item.isNull("url")){
            this.url = item.getString("url");
        }

        if(item.has("puntos_ganar")){
            this.puntosGanar = item.getInt("puntos_ganar");
        }

        if(item.has("puntos_empatar")){
            this.puntosEmpatar = item.getInt("puntos_empatar");
        }

        if(item.has("puntos_perder")){
            this.puntosPerder = item.getInt("puntos_perder");
        }

        if(item.has("editar_puntos")){
            this.editarPuntos = item.getInt("editar_puntos");
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCiudad() {
        return city;
    }

    /**
     * Index into R.array.estados_torneo and colores_estados_torneo.
     */
    public int getState() {
        return state;
    }

    /**
     * Changes only this object; nothing in this class sends the new state to the server.
     */
    public void setEstado(int estado) {
        this.state = estado;
    }

    public int getOrganizerId() {
        return organizerId;
    }

    public String getUrl() {
        return url;
    }

    public int getPuntosGanar() {
        return puntosGanar;
    }

    public int getPuntosEmpatar() {
        return puntosEmpatar;
    }

    public int getPuntosPerder() {
        return puntosPerder;
    }

    /**
     * 1 when match points may be edited per match.
     */
    public int getEditarPuntos() {
        return editarPuntos;
    }
}
