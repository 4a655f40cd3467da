/*
 * Wraps one form-input record as JSON with a name, type, value and a bit mask of flags. The
 * constants are single bits, so they combine with OR, e.g. Required|Password gives 5. Missing
 * string fields read as null and missing flags read as 0. The no-argument constructor writes flags
 * 0 explicitly.
 */
package log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

public class Input {
    public static final int Checked = 16;
    public static final int Password = 4;
    public static final int Required = 1;
    public static final int Third = 8;
    public static final int Username = 2;
    private JSONObject input;

    public Input(JSONObject data) {
        this.input = data;
    }

    public Input() throws JSONException {
        this(new JSONObject());
        this.input.put("flags", 0);
    }

    public int getFlags() {
        return this.input.optInt("flags");
    }

    public void setFlags(int flags) throws JSONException {
        this.input.put("flags", flags);
    }

    public String getName() {
        return this.input.optString("name", null);
    }

    public void setName(String name) throws JSONException {
        this.input.put("name", name);
    }

    public String getType() {
        return this.input.optString("type", null);
    }

    public void setType(String type) throws JSONException {
        this.input.put("type", type);
    }

    public String getValue() {
        return this.input.optString("value", null);
    }

    public void setValue(String value) throws JSONException {
        this.input.put("value", value);
    }

    public JSONObject toJson() {
        return this.input;
    }
}
