// Stand-in for Play Services' GoogleCloudMessaging: makes a registration id itself (no push server).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;
	private String regId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * Never throws, unlike the real network call.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (regId == null)
			regId = UUID.randomUUID().toString();
		return regId;
	}
}
