/*
 * Plain holder pairing a user id with a method string, both public.
 */
package com.log.me.once.models;

public class UserVerified {
    public int userId;
    public String method;

    public UserVerified(int user_id, String method) {
        this.userId = user_id;
        this.method = method;
    }
}
