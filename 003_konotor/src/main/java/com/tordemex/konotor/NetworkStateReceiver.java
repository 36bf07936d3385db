/*
 * Starts the backlog service whenever a connectivity broadcast carries network info in the
 * CONNECTED state. Broadcasts with no extras or no network info, and every other state, start
 * nothing.
 */
package com.tordemex.konotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordemex.konotor.config.KonotorPrefs;

public class NetworkStateReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkStateReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // check if connected
        if (intent.getExtras() != null) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                KonotorPrefs.startBacklogService(context);
            }

            intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
        }
    }
}
