package com.fendavia;

/**
 * The SDK's settings: the API key from the manifest's com.peer5.ApiKey.
 */
public class SdkConfig {
    public static String apiKey;
}
