package com.dradevik.carnage.android;

import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CarnageUtilities {

    /**
     * HMAC-SHA512 of data keyed by secret, as lowercase hex.
     */
    public static String generateHmacSha512(String secret, String data) throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The status code and body of a server's answer, or the error's own message when no answer
     * came.
     */
    public static String extractVolleyError(VolleyError error) {
        if (error.networkResponse != null) {
            String body = error.networkResponse.data != null ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : "";
            return error.networkResponse.statusCode + " " + body;
        }
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    public static class Parse {
        /**
         * Null stays null and an absolute URL stays as it is; a path is resolved against
         * Carnage's base URL.
         */
        public static String parseUrl(String url) {
            if (url == null || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
                return url;
            }
            return Carnage.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
        }
    }
}
