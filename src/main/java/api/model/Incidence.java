/*
 * Holds an incidence (name, full name, type id, value) that is parsed from JSON, copied from
 * another instance, or filled through setters. The JSON constructor does not read an id, so id
 * stays 0 until setId is called. Equality and hashing use id, name, typeId and value, and leave
 * fullName out.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Incidence {

	private int id;
	private String name;
	private String fullName;
	private int typeId;
	private String value;

	public Incidence(JSONObject jObj) throws JSONException {
		if (jObj.has("nombre"))
			this.name = jObj.getString("nombre");
		if (jObj.has("tipo_incidencia_id"))
			this.typeId = jObj.getInt("tipo_incidencia_id");
		// isNull skips both a missing key and a JSON null, so value stays null in either case.
		if (!jObj.isNull("valor"))
			this.value = jObj.getString("valor");
		if (jObj.has("nombre_completo"))
			this.fullName = jObj.getString("nombre_completo");

	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public int getTypeId() {
		return typeId;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Two incidences that differ only in fullName are equal, and hashCode below uses the same four
	 * fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Incidence other = (Incidence) obj;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (typeId != other.typeId)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + typeId;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/**
	 * Copies each field one by one; strings are immutable, so the copy shares no mutable state
	 * with the source.
	 */
	public Incidence(Incidence incidence) {
		this.id = incidence.getId();
		this.name = incidence.getName();
		this.value = incidence.getValue();
		this.typeId = incidence.getTypeId();
		this.fullName = incidence.getFullName();
	}

	public Incidence() {
	}

}
