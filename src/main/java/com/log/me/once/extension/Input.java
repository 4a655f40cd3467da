/*
 * Wraps one JSONObject describing a form field, keeping its flags bitmask, name, type and value
 * under fixed keys. Setters swallow JSONException. Getters return null, or 0 for flags, when a key
 * is missing, so an empty object is a usable input.
 */
package com.log.me.once.extension;

import org.json.JSONException;
import org.json.JSONObject;

public class Input implements Cloneable {
    /**
     * Flag bits are combined with OR in "flags"; for example Required | Password is 0x05.
     */
    public final static int Required = 0x01;
    public final static int Username = 0x02;
    public final static int Password = 0x04;
    public final static int Third = 0x08;
    public final static int Checked = 0x10;
    public final static int TOTP = 0x20;
    private JSONObject input;

    public Input(JSONObject obj) {
        this.input = obj;
    }

    public Input() {
        this(new JSONObject());

        this.setFlags(0);
    }

    /**
     * Only the exact values Username and Password are expanded: Username becomes flags 0x03 with
     * type "text", and Password becomes 0x05 with type "password". Any other value, combinations
     * included, is stored as given with no type.
     */
    public Input(int flags) {
        this(new JSONObject());

        switch (flags) {
            case Username:
                this.setFlags(Required | Username);
                this.setType("text");
                break;
            case Password:
                this.setFlags(Required | Password);
                this.setType("password");
                break;
            default:
                this.setFlags(flags);
                break;
        }
    }

    public Input(int flags, String value) {
        this(flags);
        this.setValue(value);
    }

    public int getFlags() {
        return this.input.optInt("flags");
    }

    public void setFlags(int flags) {
        try {
            this.input.put("flags", flags);
        } catch (JSONException e) {
        }
    }

    public String getName() {
        return this.input.optString("name", null);
    }

    public void setName(String value) {
        try {
            this.input.put("name", value);
        } catch (JSONException e) {
        }
    }

    public String getType() {
        return this.input.optString("type", null);
    }

    public void setType(String value) {
        try {
            this.input.put("type", value);
        } catch (JSONException e) {
        }
    }

    public String getValue() {
        return this.input.optString("value", null);
    }

    public void setValue(String value) {
        try {
            this.input.put("value", value);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the backing object itself, so changes made to it change this input.
     */
    public JSONObject toJson() {
        return this.input;
    }

    @Override
    public Input clone() throws CloneNotSupportedException {
        try {
            return new Input(new JSONObject(this.toJson().toString()));
        } catch (Exception e) {
            return (Input) super.clone();
        }
    }

    /**
     * Never throws; on failure it returns an empty input with flags 0.
     */
    public Input cloneSafe() {
        try {
            return clone();
        } catch (Exception e) {
            return new Input();
        }
    }
}
