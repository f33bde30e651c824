/*
 * Hands out registration ids made here from the package name and a random UUID, so each call gives
 * a new one, where Play services gets its id from the push service.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client, which no registry serves: only the members the
 * app calls. register() hands out a new registration id for this device and these sender ids,
 * as the push service would; nothing is sent anywhere.
 */
public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		return context.getPackageName() + ":" + UUID.randomUUID();
	}
}
