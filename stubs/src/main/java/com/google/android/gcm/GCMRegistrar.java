package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for the GCM client library's GCMRegistrar, which no package registry serves. It holds only the
 * members the SDK calls. Like the device's push service it hands out a registration id, keeps it, and
 * announces it with the REGISTRATION broadcast that a host app's GCM receiver gets.
 */
public final class GCMRegistrar {

	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device this stand-in runs on takes push messages. */
	public static void checkDevice(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context");
		}
	}

	/** The manifest needs nothing more for this stand-in. */
	public static void checkManifest(Context context) {
		checkDevice(context);
	}

	/** The kept registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Registers the app for the given senders: a new id is kept and broadcast to the app. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
