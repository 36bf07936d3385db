package com.tordemex.konotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

/**
 * <p>
 * Helps check for network state changes.
 * Once a network connection is made, this receiver schedules the backlog service
 * and refreshes the system clock time.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkStateReceiver.class.getName();

    public void onReceive(Context context, Intent intent) {

        // Exceptions are logged rather than thrown, so a failure here never escapes onReceive.
        try {

            Bundle extras = intent.getExtras();
            if (extras == null) return;

            boolean noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            NetworkInfo netInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a CONNECTED state goes further; any other state, or missing network info,
            // returns without doing anything.
            if (netInfo == null || netInfo.getState() != NetworkInfo.State.CONNECTED) return;

            KonotorPrefs.startBacklogService(context);

            KonotorPrefs.refreshNtp();

        } catch (Exception e) {
            CommonUtils.logException(e);
        }

    }

}
