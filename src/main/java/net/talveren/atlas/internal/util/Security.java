/*
 * Makes the nonce and the HMAC-SHA1 signature text for signed requests; both methods keep no
 * state, and a new Mac is built on each call.
 */
package net.talveren.atlas.internal.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Nonce and signature for the signed request headers.
 */
public class Security {

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * A fresh random text for each call.
     */
    public static String randomString() {
        return UUID.randomUUID().toString();
    }

    /**
     * Base64, without line breaks, of the HMAC-SHA1 of text under key.
     */
    public static String HMACSHA1Base64String(String text, String key) throws InvalidKeyException {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the 20-byte digest as exactly 28 characters with no trailing newline,
            // matching the java.util.Base64 text that AtlasBackend compares against.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // HmacSHA1 must be present on every Java platform, so this is not expected; only
            // InvalidKeyException stays checked.
            throw new IllegalStateException(e);
        }
    }
}
