package com.dd.template.android;

/**
 * Read by ApplicationMain for the API key and secret, and by ActivityLanding for the app and
 * organization IDs.
 */
public class ApplicationConfig {
    /**
     * Your app's ID
     */
    public static String appId = "YOUR_APP_ID";

    /**
     * Your signing key
     */
    public static String appKey = "YOUR_APP_KEY";

    /**
     * Your signing secret
     */
    public static String appSecret = "YOUR_APP_SECRET";

    /**
     * Your organization's ID
     */
    public static String orgId = "YOUR_ORG_ID";

    /**
     * Whether to test a stream against the player
     */
    public static boolean testPlayerStream = false;
}
