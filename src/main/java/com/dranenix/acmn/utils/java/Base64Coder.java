package com.dranenix.acmn.utils.java;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 4648) without line breaks; decoding skips line breaks and other whitespace.
 */
public class Base64Coder {
    private Base64Coder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String str) {
        return Base64.getMimeDecoder().decode(str.getBytes(StandardCharsets.US_ASCII));
    }
}
