/*
 * Stand-in for Google Cloud Messaging, which is not served as a jar: a push-service stand-in
 * that registers a fresh registration id for the sender it is given.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * In this stub the id is built locally from the sender id and a random UUID, while GCM gets it
	 * from Google's servers.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0].isEmpty()) {
			throw new IOException("MISSING_SENDER");
		}
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
