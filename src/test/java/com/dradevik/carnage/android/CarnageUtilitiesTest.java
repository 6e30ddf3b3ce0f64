/*
 * Checks two helpers of CarnageUtilities: parseUrl, which keeps null and absolute URLs and
 * resolves relative paths against the host and port given to Carnage.init, and generateHmacSha512,
 * which must return the lowercase hex HMAC-SHA512 of a message under a key.
 */
package com.dradevik.carnage.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CarnageUtilitiesTest {
    @Test
    public void parseUrlKeepsNullAndAbsoluteUrlsAndResolvesPaths() {
        Config config = new Config();
        config.host = "127.0.0.1";
        config.port = 8089;
        Carnage.init(config);
        assertNull(CarnageUtilities.Parse.parseUrl(null));
        assertEquals("https://cdn.example/a.png", CarnageUtilities.Parse.parseUrl("https://cdn.example/a.png"));
        assertEquals("http://127.0.0.1:8089/files/a.png", CarnageUtilities.Parse.parseUrl("/files/a.png"));
        assertEquals("http://127.0.0.1:8089/files/a.png", CarnageUtilities.Parse.parseUrl("files/a.png"));
    }

    @Test
    public void signatureIsTheHexHmacSha512OfTheEndPath() throws Exception {
        // RFC 4231 test case 2
        assertEquals("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737",
                CarnageUtilities.generateHmacSha512("Jefe", "what do ya want for nothing?"));
    }
}
