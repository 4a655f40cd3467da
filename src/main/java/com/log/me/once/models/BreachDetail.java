package com.log.me.once.models;

import java.util.ArrayList;
import java.util.List;

/**
 * GET /rest/darkweb/email/{id}, filled by Gson: the last scan in seconds (null if never
 * scanned) and the breaches it found.
 */
public class BreachDetail {
    private Long scanned;
    private List<Breach> breaches = new ArrayList<>();

    public Long getScanned() {
        return scanned;
    }

    public List<Breach> getBreaches() {
        return breaches;
    }
}
