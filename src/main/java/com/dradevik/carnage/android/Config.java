package com.dradevik.carnage.android;

/**
 * Settings handed to Carnage.init: the API key and secret, and the API host and port. Host and
 * port default to the system properties carnage.host and carnage.port; left unset, Carnage keeps
 * its own host and port.
 */
public class Config {
    String apiKey;
    String apiSecret;
    String host = System.getProperty("carnage.host");
    int port = Integer.getInteger("carnage.port", -1);

    public Config setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public Config setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }
}
