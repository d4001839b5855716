package com.quaradex.sit.atf.common.sleepy.uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Percent-encodes (UTF-8, upper-case hex) each URI component as RFC 3986 asks. Letters and digits
 * are always kept; each constant names the other characters that its component keeps as is.
 */
public enum Encoder {

    SCHEME("+-."),
    USER_INFO("-._~!$&'()*+,;=:"),
    HOST_IPV4("-._~!$&'()*+,;="),
    HOST_IPV6("-._~!$&'()*+,;=:[]"),
    PATH_SEGMENT("-._~!$&'()*+,;=:@"),
    // A path segment's set less '&', '=' and '+', which separate or mean something in a query.
    QUERY_PARAM("-._~!$'()*,;:@"),
    FRAGMENT("-._~!$&'()*+,;=:@/?");

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final String allowed;

    Encoder(String allowed) {
        this.allowed = allowed;
    }

    public String encode(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || allowed.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
        }
        return sb.toString();
    }

    /**
     * Undoes percent-encoding; a '%' not followed by two hex digits is kept as is, and '+' stays a
     * '+'.
     */
    public static String decode(String str) {
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int hi = i + 2 < bytes.length && bytes[i] == '%' ? Character.digit(bytes[i + 1], 16) : -1;
            int lo = hi >= 0 ? Character.digit(bytes[i + 2], 16) : -1;
            if (lo >= 0) {
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String base64Encode(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }

}
