/*
 * Holds a password-shock trigger sound's name and the URL its audio is fetched from.
 */
package com.log.me.once.models;

/**
 * The sound of a password-shock trigger.
 */
public class Audio {

    String name;
    String url;

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
