package com.log.me.once.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One breach of GET /rest/darkweb/email/{id}, filled by Gson: the breached site, its logo URL,
 * the breach date and the kinds of data that leaked.
 */
public class Breach {
    private String name;
    private String domain;
    private String logo;
    private String date;
    private List<String> data = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public String getLogo() {
        return logo;
    }

    public String getDate() {
        return date;
    }

    public List<String> getData() {
        return data;
    }
}
