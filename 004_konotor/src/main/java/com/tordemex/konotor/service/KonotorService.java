package com.tordemex.konotor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Long-running service started by KonotorPrefs.startKonotorService. It does no work of its own.
 */
public class KonotorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
