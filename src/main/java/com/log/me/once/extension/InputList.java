/*
 * Holds a form's inputs in order and finds the username, password and TOTP fields by their flag
 * bits, falling back to required fields of the matching type. Each lookup returns the first match
 * in list order and never adds to the list.
 */
package com.log.me.once.extension;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InputList extends ArrayList<Input> {
    public InputList() {
    }

    public InputList(Input[] inputs) {
        super();

        for (Input input : inputs)
            this.add(input);
    }

    /**
     * Entries that cannot be read as objects are skipped after their stack trace is printed.
     */
    public static InputList toList(JSONArray inputs) throws JSONException {
        int size = inputs.length();
        InputList list = new InputList();
        for (int i = 0; i < size; i++) {
            try {
                list.add(new Input(inputs.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static InputList asList(Input... inputs) {
        return new InputList(inputs);
    }

    /**
     * Works in two passes. An explicit Username flag wins anywhere in the list. Only if no input
     * has it is the first Required input with type "text" in any case taken, for example flags
     * 0x01 with type "TEXT". Returns null when neither pass matches.
     */
    public Input getUsername() {
        for (Input input : this)
            if ((input.getFlags() & Input.Username) == Input.Username)
                return input;

        for (Input input : this)
            if ((input.getFlags() & Input.Required) == Input.Required && "text".equalsIgnoreCase(input.getType()))
                return input;

        return null;
    }

    /**
     * A created input is a new Username input with no value, and it is not added to this list.
     */
    public Input getUsername(boolean create) {
        Input username = getUsername();
        if (username != null)
            return username;
        else
            return (create ? new Input(Input.Username) : null);
    }

    /**
     * Uses the same two-pass order as getUsername, with the Password flag and the type "password".
     */
    public Input getPassword() {
        for (Input input : this)
            if ((input.getFlags() & Input.Password) == Input.Password)
                return input;

        for (Input input : this)
            if ((input.getFlags() & Input.Required) == Input.Required && "password".equalsIgnoreCase(input.getType()))
                return input;

        return null;
    }

    public Input getPassword(boolean create) {
        Input password = getPassword();
        if (password != null)
            return password;
        else
            return (create ? new Input(Input.Password) : null);
    }


    public Input getTotp() {
        for (Input input : this)
            if ((input.getFlags() & Input.TOTP) == Input.TOTP)
                return input;

        return null;
    }

    public JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (Input current : this)
            array.put(current.toJson());
        return array;
    }
}
