package com.log.me.once.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One monitored address as GET /rest/darkweb/emails[/{id}] returns it, filled by Gson, so the
 * field names are the JSON keys. flags: bit 0x01 verified, 0x08 removable, 0x10 daily monitoring.
 * scanned is the last scan in seconds, null if never scanned. Only the size of breached is read.
 * risk and logins are carried over as the server sends them.
 */
public class DarkWebMonitoringEmails {
    private int id;
    private String address;
    private int flags;
    private Long scanned;
    private List<Object> breached = new ArrayList<>();
    private Object risk;
    private Object logins;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Long getScanned() {
        return scanned;
    }

    public void setScanned(Long scanned) {
        this.scanned = scanned;
    }

    public List<Object> getBreached() {
        return breached;
    }

    public void setBreached(List<Object> breached) {
        this.breached = breached;
    }

    public Object getRisk() {
        return risk;
    }

    public void setRisk(Object risk) {
        this.risk = risk;
    }

    public Object getLogins() {
        return logins;
    }

    public void setLogins(Object logins) {
        this.logins = logins;
    }
}
