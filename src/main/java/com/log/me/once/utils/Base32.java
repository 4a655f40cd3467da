/*
 * Turns Base32 text into bytes by packing each character's 5-bit value into a running bit buffer
 * and writing a byte whenever eight bits are ready.
 */
package com.log.me.once.utils;

import java.io.ByteArrayOutputStream;

/**
 * Base32 decoding (RFC 4648 alphabet A-Z 2-7), as TOTP secrets are written. Case, spaces, dashes
 * and '=' padding are ignored.
 */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String encoded) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : encoded.toUpperCase().toCharArray()) {
            if (c == '=' || c == ' ' || c == '-')
                continue;
            int value = ALPHABET.indexOf(c);
            if (value < 0)
                throw new IllegalArgumentException("Illegal Base32 character: " + c);
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                // Takes the top eight pending bits, e.g. "ME" gives 12, then 388 with 10 bits, and
                // writes (388>>2)&0xff = 97; fewer than eight bits left at the end are dropped.
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
