/*
 * Listens for connectivity broadcasts. When a network reports that it is connected, it calls
 * refreshNtp and then resumes the library's pending tasks.
 */
package com.tordemex.konotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.tordemex.konotor.config.KonotorPrefs;

public class NetworkStateReceiver extends BroadcastReceiver {
	public NetworkStateReceiver() {
	}

	public static final String TAG = NetworkStateReceiver.class.getName();

	/**
	 * 
	 * This reacts to connectivity events
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Broadcasts with no extras or no network info are ignored. Any state other than
		// CONNECTED, such as CONNECTING or DISCONNECTED, does nothing.
		if (extras != null) {
			NetworkInfo info = (NetworkInfo) intent.getExtras().get(
					ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					KonotorPrefs.refreshNtp();
					KonotorPrefs.resumePendingTasks();
				}
			}
		}
	}
}
