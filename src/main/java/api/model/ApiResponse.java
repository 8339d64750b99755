/*
 * Holds the result of an API call: a code where 0 means success, a message, a status and the JSON
 * body.
 */
package api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	private JSONObject json;
	private int code, status;
	private String message;
	
	/**
	 * Code starts at 1, so isSuccess is false until code 0 is set.
	 */
	public ApiResponse(){
		this.code = 1;
		this.message = "";
		this.status = 0;
	}
	
	public int getCode() {
		return code;
	}
	
	public JSONObject getJson() {
		return json;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Returns null when getString throws for the key; json must be set first, as a
	 * NullPointerException is not caught.
	 */
	public String getJsonString(String key) {
		try {
			return this.json.getString(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public boolean isSuccess() {
		return (this.code == 0);
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setJson(JSONObject json) {
		this.json = json;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * json is not copied, so getJson on the copy returns null.
	 */
	public ApiResponse(ApiResponse copy) {
		this.code = copy.code;
		this.message = copy.message;
		this.status = copy.status;
	}
}
