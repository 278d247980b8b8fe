/*
 * Hashes text with MD5 over its UTF-8 bytes and returns 32 lowercase hex characters.
 */
package com.ralsavel.sdk.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class SignUtil {

    public static String sign(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null text is hashed as the string "null".
            byte[] digest = md.digest(String.valueOf(text).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes negative bytes print as two digits: byte -1 becomes
                // "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any exception gives an empty string.
            return "";
        }
    }
}
