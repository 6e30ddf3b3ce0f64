package com.im360.ws;

import com.im360.ws.entities.ChannelEntity;
import com.im360.ws.entities.SourceEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The im360 web service: each call fetches a query path from the service's address (the system
 * property ws360.url) and returns the entities it answered with, parsed on the native side, or
 * null when there is no answer.
 */
public class Ws360 {
	public static SourceEntity loadSource(String query) {
		String json = fetch(query);
		return json == null ? null : new SourceEntity(jniParse(json), true);
	}

	public static ChannelEntity loadChannel(String query) {
		String json = fetch(query);
		return json == null ? null : new ChannelEntity(jniParse(json), true);
	}

	/** The channels of the tree node that the query answers with. */
	public static Vector<ChannelEntity> loadChannels(String query) {
		ChannelEntity node = loadChannel(query);
		return node == null ? null : node.getChannels();
	}

	private static String fetch(String query) {
		String base = System.getProperty("ws360.url");
		if (base == null) return null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(base + query).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static native long jniParse(String json);
}
