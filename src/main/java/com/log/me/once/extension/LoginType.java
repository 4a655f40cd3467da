/*
 * Login kinds as distinct bit values, compared against Login.getType().
 */
package com.log.me.once.extension;

public class LoginType {
    final static public int Password = 0x01;
    final static public int Saml = 0x02;
    final static public int OpenIdConnect = 0x04;
    final static public int Passkey = 0x08;
}
