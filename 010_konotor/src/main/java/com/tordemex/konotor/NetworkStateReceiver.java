/*
 * Reacts to connectivity broadcasts. When the bundled NetworkInfo reports CONNECTED, it refreshes
 * NTP time through KonotorPrefs and then resumes pending tasks. Broadcasts with no extras, no
 * network info or any other state are ignored, and exceptions are logged rather than thrown.
 */
package com.tordemex.konotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkStateReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if(extras == null)
                return;

            // Reads the NetworkInfo object stored under ConnectivityManager's EXTRA_NETWORK_INFO
            // key; if it is missing, the receiver returns below.
            NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);

            if(networkInfo == null)
                return;

            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {

                Log.d(TAG, "Network " + networkInfo.getTypeName() + " connected");
                KonotorPrefs.refreshNtp();
                // Runs after refreshNtp, on every connect event.
                KonotorPrefs.resumePendingTasks();

            }
        } catch(Exception e) {
            CommonUtils.logException(e);
        }
    }
}
