/*
 * Each time the alarm fires, the receiver starts the backlog service once; it reads nothing from
 * the intent and keeps no state.
 */
package com.tordemex.konotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordemex.konotor.service.KonotorBacklogService;

public class KonotorAlarmReceiver extends BroadcastReceiver {
    public static final String TAG = KonotorAlarmReceiver.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        context.startService(new Intent(context, KonotorBacklogService.class));
    }
}
