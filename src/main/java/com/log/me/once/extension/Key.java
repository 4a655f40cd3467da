package com.log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds key data with an optional salt and iteration count, read either from a bare string or from
 * a JSON object.
 */
public class Key {
    public String data = null, salt = null;
    public int iterations = 0;

    /**
     * A JSON object must contain "data", or getString throws JSONException. Any type other than
     * String or JSONObject gives IllegalArgumentException.
     */
    public Key(Object obj) throws JSONException {
        if (obj instanceof String) {
            this.data = (String) obj;
        } else if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            this.data = json.getString("data");
            this.salt = json.has("salt") ? json.getString("salt") : null;
            this.iterations = json.has("iterations") ? json.getInt("iterations") : 0;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Key(String data, String salt, int iterations) {
        this.data = data;
        this.salt = salt;
        this.iterations = iterations;
    }

    /**
     * Writes an object only when iterations > 0 and otherwise just the data string, so a salt with
     * zero iterations is dropped. putOpt leaves out a null salt.
     */
    public Object toJson() throws JSONException {
        if (this.iterations > 0) {
            JSONObject json = new JSONObject();
            json.putOpt("data", this.data);
            json.putOpt("salt", this.salt);
            json.putOpt("iterations", this.iterations);
            return json;
        } else
            return this.data;
    }
}
