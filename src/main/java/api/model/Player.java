/*
 * Models a player as parsed from a JSON object, with identity, team, tournament, level and
 * incidence data. Most numeric values are read as strings and converted with Integer.parseInt,
 * while incidences are parsed into Incidence objects. A copy constructor duplicates every field
 * and each incidence, and setters allow edits afterwards. equals and hashCode cover every field
 * except sanctioned.
 */
package api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player
{

	/**
	 * Row id read from "id"; playerId below is a separate value read from "jugador_id".
	 */
	private int					id;
	private int					playerId;
	private String				name;
	private String				lastName1;
	private String				lastName2;
	private String				email;
	private String				avatar;
	private String				dorsal;
	private int					teamId;
	private String				teamName;
	private int					state;
	private int					sportId;
	private int					tournamentId;
	private String				tournamentName;
	/**
	 * Null when the JSON had no "incidencias" key; an empty JSON array gives an empty list
	 * instead.
	 */
	private ArrayList<Incidence>	incidences;
	private String				level;
	private String				username;
	private String				url;
	/**
	 * Read from "sancionado" and left out of equals and hashCode, so changing it with
	 * setSanctioned leaves equality and hash unchanged.
	 */
	private int					sanctioned;

	@SuppressWarnings("unchecked")
	public Player(JSONObject jObj) throws JSONException
	{

		// Keys checked with has let a JSON null through to the getter, while isNull checks skip
		// both a missing key and a null value.
		if (jObj.has("id"))
			this.id = Integer.parseInt(jObj.getString("id"));
		if (!jObj.isNull("jugador_id"))
			this.playerId = Integer.parseInt(jObj.getString("jugador_id"));
		if (!jObj.isNull("nombre"))
		{
			this.name = jObj.getString("nombre");
		}
		if (!jObj.isNull("apellido1"))
		{
			this.lastName1 = jObj.getString("apellido1");
		}
		if (jObj.has("apellido2"))
		{
			this.lastName2 = jObj.getString("apellido2");
		}
		if (jObj.has("avatar"))
		{
			this.avatar = jObj.getString("avatar");
		}
		if (jObj.has("estado"))
			this.state = Integer.parseInt(jObj.getString("estado"));
		if (!jObj.isNull("dorsal"))
			this.dorsal = jObj.getString("dorsal");
		if (jObj.has("torneo_nombre"))
			this.tournamentName = jObj.getString("torneo_nombre");
		if (jObj.has("equipo_id"))
			this.teamId = Integer.parseInt(jObj.getString("equipo_id"));
		if (!jObj.isNull("equipo_nombre"))
			this.teamName = jObj.getString("equipo_nombre");
		// getDouble reads the number, the float cast trims precision and string concatenation
		// formats it, so 2.25 gives "2.25" and 4 gives "4.0".
		if (jObj.has("nivel"))
			this.level = "" + (float) jObj.getDouble("nivel");
		if (!jObj.isNull("usuario_nombre"))
		{
			this.username = jObj.getString("usuario_nombre");
		}

		// deporte_id uses isNull, so a JSON null leaves sportId 0, whereas a null torneo_id,
		// checked only with has, makes the constructor throw.
		if (!jObj.isNull("deporte_id"))
			this.sportId = Integer.parseInt(jObj.getString("deporte_id"));
		if (jObj.has("torneo_id"))
			this.tournamentId = Integer.parseInt(jObj.getString("torneo_id"));

		if (jObj.has("url"))
			this.url = jObj.getString("url");
		if (!jObj.isNull("email"))
		{
			this.email = jObj.getString("email");
		}
		// Incidencias
		if (jObj.has("incidencias"))
		{
			this.incidences = new ArrayList<Incidence>();
			// The value is fetched as a string and parsed again as a JSONArray, so it must yield
			// JSON array text; each element must be an object or getJSONObject throws.
			String incidencesJson = jObj.getString("incidencias");
			JSONArray jArr = new JSONArray(incidencesJson);
			// Walks the array by index, so incidences keep their JSON order, which equals relies
			// on.
			for (int i = 0; i < jArr.length(); i++)
			{
				JSONObject objIncidence = jArr.getJSONObject(i);
				Incidence incidence = new Incidence(objIncidence);
				this.incidences.add(incidence);
			}
		}
		// Jugador sancionado
		if (jObj.has("sancionado"))
		{
			// Stored as the parsed integer; 0 when the key is absent.
			this.sanctioned = Integer.parseInt(jObj.getString("sancionado"));
		}
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSanctioned(int sanction)
	{
		this.sanctioned = sanction;
	}

	public String getLastName1()
	{
		return lastName1;
	}

	public String getLastName2()
	{
		return lastName2;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public String getDorsal()
	{
		return dorsal;
	}

	public String getEmail()
	{
		return email;
	}

	/**
	 * Compares every field except sanctioned, each string null-safely; the first mismatch returns
	 * false at once.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Player other = (Player) obj;
		if (lastName1 == null)
		{
			if (other.lastName1 != null)
				return false;
		}
		else if (!lastName1.equals(other.lastName1))
			return false;
		if (lastName2 == null)
		{
			if (other.lastName2 != null)
				return false;
		}
		else if (!lastName2.equals(other.lastName2))
			return false;
		if (avatar == null)
		{
			if (other.avatar != null)
				return false;
		}
		else if (!avatar.equals(other.avatar))
			return false;
		if (dorsal == null)
		{
			if (other.dorsal != null)
				return false;
		}
		else if (!dorsal.equals(other.dorsal))
			return false;
		if (email == null)
		{
			if (other.email != null)
				return false;
		}
		else if (!email.equals(other.email))
			return false;

		if (teamId != other.teamId)
			return false;
		if (teamName == null)
		{
			if (other.teamName != null)
				return false;
		}
		else if (!teamName.equals(other.teamName))
			return false;
		if (state != other.state)
			return false;
		if (id != other.id)
			return false;
		if (sportId != other.sportId)
			return false;
		if (playerId != other.playerId)
			return false;

		if (tournamentId != other.tournamentId)
			return false;

		// ArrayList.equals compares element by element in order, so the same incidences in another
		// order make the players unequal.
		if (incidences == null)
		{
			if (other.incidences != null)
				return false;
		}
		else if (!incidences.equals(other.incidences))
			return false;
		if (level == null)
		{
			if (other.level != null)
				return false;
		}
		else if (!level.equals(other.level))
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (tournamentName == null)
		{
			if (other.tournamentName != null)
				return false;
		}
		else if (!tournamentName.equals(other.tournamentName))
			return false;
		if (url == null)
		{
			if (other.url != null)
				return false;
		}
		else if (!url.equals(other.url))
			return false;
		if (username == null)
		{
			if (other.username != null)
				return false;
		}
		else if (!username.equals(other.username))
			return false;
		return true;
	}

	public int getTeamId()
	{
		return teamId;
	}

	public String getTeamName()
	{
		return teamName;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Multiplies by 31 and adds each field in turn, with null as 0; it uses the same fields as
	 * equals, so equal players hash equally.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lastName1 == null) ? 0 : lastName1.hashCode());
		result = prime * result + ((lastName2 == null) ? 0 : lastName2.hashCode());
		result = prime * result + ((avatar == null) ? 0 : avatar.hashCode());
		result = prime * result + ((dorsal == null) ? 0 : dorsal.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + teamId;
		result = prime * result + ((teamName == null) ? 0 : teamName.hashCode());
		result = prime * result + state;
		result = prime * result + id;
		result = prime * result + sportId;
		result = prime * result + playerId;
		result = prime * result + tournamentId;
		// ArrayList.hashCode combines each Incidence.hashCode, which ignores fullName, matching
		// how Incidence.equals compares them.
		result = prime * result + ((incidences == null) ? 0 : incidences.hashCode());
		result = prime * result + ((level == null) ? 0 : level.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((tournamentName == null) ? 0 : tournamentName.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());

		return result;
	}

	public int getId()
	{
		return id;
	}

	public int getSportId()
	{
		return sportId;
	}

	public int getPlayerId()
	{
		return playerId;
	}

	public int getTournamentId()
	{
		return tournamentId;
	}

	/**
	 * Returns the list itself, not a copy, so callers that add or remove incidences change this
	 * player; it may be null.
	 */
	public ArrayList<Incidence> getIncidences()
	{
		return this.incidences;
	}

	public String getLevel()
	{
		return level;
	}

	public String getName()
	{
		return name;
	}

	public int getSanctioned()
	{
		return sanctioned;
	}

	public String getTournamentName()
	{
		return tournamentName;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUsername()
	{
		return username;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public void setDorsal(String dorsal)
	{
		this.dorsal = dorsal;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setTeamId(int teamId)
	{
		this.teamId = teamId;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Stores the given list as it is; later changes the caller makes to it are seen by this
	 * player.
	 */
	public void setIncidences(ArrayList<Incidence> incidences)
	{
		this.incidences = incidences;
	}

	/**
	 * Deep copy: each Incidence is copied, so editing the copy's incidences leaves the source
	 * untouched. A source without an incidence list gives a copy without one.
	 */
	@SuppressWarnings("unchecked")
	public Player(Player player)
	{
		this.id = player.getId();
		this.name = player.getName();
		this.lastName1 = player.getLastName1();
		this.lastName2 = player.getLastName2();
		this.email = player.getEmail();
		this.avatar = player.getAvatar();
		this.dorsal = player.getDorsal();
		this.state = player.getState();
		this.tournamentId = player.getTournamentId();
		this.tournamentName = player.getTournamentName();
		this.teamId = player.getTeamId();
		this.teamName = player.getTeamName();
		this.level = player.getLevel();
		this.username = player.getUsername();
		if (player.getIncidences() != null)
		{
			this.incidences = new ArrayList<Incidence>();
			for (Incidence incidence : player.getIncidences())
			{
				// Each Incidence is cloned through its copy constructor, so the copy carries over
				// id, name, full name, type and value.
				Incidence incCopy = new Incidence(incidence);
				this.incidences.add(incCopy);
			}
		}

		this.playerId = player.getPlayerId();
		this.sportId = player.getSportId();
		this.url = player.getUrl();
		this.sanctioned = player.getSanctioned();

	}

	/**
	 * Leaves every field at its default: ints 0, strings and incidences null.
	 */
	public Player()
	{

	}

}
