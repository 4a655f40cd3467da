package com.log.me.once.models;

/**
 * The screen of a password-shock trigger; its name picks the layout shown.
 */
public class View {

    String name = "";
    String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
