/*
 * Reports device activity for the stored user alias and app key once prefs are ready. It returns 0
 * when prefs are not ready, 1 when the call completes, and -1 when it throws. After a failure it
 * queues a type-3 backlog entry, but only when retries are enabled. The builder supplies the
 * Context and the retry flag.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

import java.util.concurrent.Callable;

/**
 * Sends the device information to the server. On failure a backlog
 * entry is queued for a later retry when retrying is enabled.
 */
public class DeviceInfoUploadTask implements Callable {

    private static String TAG = DeviceInfoUploadTask.class.getName();

    private Context context;
    /**
     * The default of true holds only for direct construction; build() always overwrites it with
     * the builder's flag, which stays false unless retryEnabled(true) is called.
     */
    private boolean retryEnabled = true;

    private Integer sendDeviceInfo() {
        try {
            boolean isSettingsReady = KonotorPrefs.isReady(this.context);
            if (!isSettingsReady) {
                return 0;
            }
            String userAlias = KonotorPrefs.getUserId(this.context);
            String appKey = KonotorPrefs.getAppId(this.context);
            // The return value is ignored; only an exception is treated as failure.
            ApiClient.hasActivity(appKey, userAlias);
            return 1;
        } catch (Exception e) {
            try {
                if (!retryEnabled) {
                    return -1;
                }
                // Unlike user creation, there is no check for an existing entry, so each failure
                // adds a new one. Its id is the current time in milliseconds.
                BacklogEntry entry = new BacklogEntry
                        .TaskRequestBuilder()
                        .setId(String.valueOf(System.currentTimeMillis()))
                        .setType(3)
                        .build();
                BacklogStore db = new BacklogStore(this.context);
                db.addBacklog(entry);
            } catch (Exception e1) {
                CommonUtils.logException(e1);
            }
            // -1 is returned whether or not the entry could be queued.
            return -1;
        }
    }

    private Integer execute() {
        return sendDeviceInfo();
    }

    private Context getContext() {
        return this.context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Object call() {
        return this.sendDeviceInfo();
    }

    public static final class DeviceInfoUploadTaskBuilder {

        private Context context;
        private boolean retryEnabled;

        public final DeviceInfoUploadTaskBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public final DeviceInfoUploadTaskBuilder retryEnabled(boolean retryEnabled) {
            this.retryEnabled = retryEnabled;
            return this;
        }

        public final DeviceInfoUploadTask build() {
            DeviceInfoUploadTask deviceInfoUploadTask = new DeviceInfoUploadTask();
            deviceInfoUploadTask.setContext(this.context);
            deviceInfoUploadTask.retryEnabled = this.retryEnabled;
            return deviceInfoUploadTask;
        }
    }

}
