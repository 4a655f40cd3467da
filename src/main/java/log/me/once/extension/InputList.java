/*
 * Holds Input entries parsed from JSON; unlike GroupList, an element that is not an object throws
 * out of toList.
 */
package log.me.once.extension;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InputList extends ArrayList<Input> {
	public static InputList toList(JSONArray array) throws JSONException {
		InputList inputs = new InputList();
		int i = 0;
		for (int l = array.length(); i < l; i++) {
			inputs.add(new Input(array.getJSONObject(i)));
		}
		return inputs;
	}

	/**
	 * The first pass looks for the Username bit (2), and the fallback looks for the first Required
	 * (1) input of type "text". Input with flags 3 is found in the first pass, and the method
	 * returns null when neither pass matches.
	 */
	public Input getUsername() {
		for (Input input : this) {
			if ((input.getFlags() & 2) == 2) {
				return input;
			}
		}
		for (Input input : this) {
			if ((input.getFlags() & 1) == 1 && "text".equals(input.getType())) {
				return input;
			}
		}
		return null;
	}

	/**
	 * Works the same way, with the Password bit (4) and the type "password".
	 */
	public Input getPassword() {
		for (Input input : this) {
			if ((input.getFlags() & 4) == 4) {
				return input;
			}
		}
		for (Input input : this) {
			if ((input.getFlags() & 1) == 1 && "password".equals(input.getType())) {
				return input;
			}
		}
		return null;
	}

	public JSONArray toJson() {
		JSONArray array = new JSONArray();
		for (Input input : this) {
			array.put(input.toJson());
		}
		return array;
	}
}
