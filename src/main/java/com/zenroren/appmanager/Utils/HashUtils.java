/*
 * Hashes text with a named MessageDigest algorithm and returns the digest as hex.
 */
package com.zenroren.appmanager.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * The lowercase hex digest of the text's UTF-8 bytes, e.g. with "SHA-1".
     */
    public static String GetStringHash(String text, String algorithm) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        // An algorithm name the platform doesn't support makes getInstance throw
        // NoSuchAlgorithmException.
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Formatter treats a negative byte as unsigned, so each byte gives exactly two digits;
            // SHA-1's 20 bytes give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
