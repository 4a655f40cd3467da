/*
 * Wraps a login record and keeps its inputs as a separate InputList. The constructor removes
 * "inputs" from the caller's object, so that object lacks the key until toJson writes the current
 * inputs back.
 */
package log.me.once.extension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login {
	private JSONObject login;
	public InputList inputs;

	public Login(JSONObject data) throws JSONException {
		this.inputs = null;
		this.login = data;
		this.inputs = data.has("inputs") ? InputList.toList((JSONArray) data.remove("inputs")) : new InputList();
	}

	public Login() throws JSONException {
		this(new JSONObject());
	}

	public String getUrl() {
		return this.login.optString("url");
	}

	public void setUrl(String url) throws JSONException {
		this.login.put("url", url);
	}

	public String getRegex() {
		return this.login.optString("regex");
	}

	public void setRegex(String regex) throws JSONException {
		this.login.put("regex", regex);
	}

	public JSONObject toJson() throws JSONException {
		// Writes back the inputs as they are now, including later edits.
		this.login.put("inputs", this.inputs.toJson());
		return this.login;
	}
}
