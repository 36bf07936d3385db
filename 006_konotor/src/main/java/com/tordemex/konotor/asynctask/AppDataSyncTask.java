/*
 * Runs one app-data sync check as a Callable. It returns 0 without contacting the server when no
 * user has been created yet. It returns 1 when ApiClient reports activity for the stored app and
 * user ids, and -1 otherwise. On failure it may queue a type 3 BacklogEntry in BacklogStore so the
 * sync can be retried; the builder sets the context and whether failures are queued.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.client.ApiClient;

import java.util.concurrent.Callable;

public class AppDataSyncTask implements Callable {
    private static String TAG = AppDataSyncTask.class.getName();
    private Context context;

    /**
     * Defaults to true, here and in the builder: a failed sync is queued for retry unless
     * setReportFailures(false) was called.
     */
    private boolean reportFailures = true;

    /**
     * Every failure lands in the same catch, whether from prefs, the network call or the
     * RuntimeException thrown for a false hasActivity result, and every such path ends at -1.
     */
    private Integer syncAppData() {

        try {
            if (!KonotorPrefs.isUserCreated(context)) {
                return 0;
            }

            String userId = KonotorPrefs.getUserId(context);
            String appId = KonotorPrefs.getAppId(context);

            // Throwing here sends a false result through the same catch as a network error, so it
            // is queued for retry as well.
            if (!ApiClient.hasActivity(appId, userId)) throw new RuntimeException("App data sync failed");
            return 1;
        } catch (Exception ex) {
            try {
                if (reportFailures) {
                    // Queue the sync so that it is retried later
                    BacklogEntry event = new BacklogEntry.TaskRequestBuilder()
                            .setId(String.valueOf(System.currentTimeMillis()))
                            .setType(3)
                            .build();

                    // The entry carries no data, only a type and an id made from the current time
                    // in milliseconds.
                    BacklogStore queue = new BacklogStore(context);
                    queue.addBacklog(event);
                }
            } catch (Exception e) {
                // Errors while queueing are only logged. The method still returns -1.
                CommonUtils.logException(e);
            }
        }

        return -1;
    }

    @Override
    public Object call() {
        return syncAppData();
    }

    private Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class AppDataSyncTaskBuilder {
        private Context context;
        private boolean reportFailures = true;

        public final AppDataSyncTaskBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public final AppDataSyncTaskBuilder setReportFailures(boolean reportFailures) {
            this.reportFailures = reportFailures;
            return this;
        }

        /**
         * Each call creates a new, independent task from the builder's current values, including
         * the reportFailures default of true.
         */
        public final AppDataSyncTask build() {
            AppDataSyncTask instance = new AppDataSyncTask();
            instance.setContext(context);
            instance.reportFailures = this.reportFailures;
            return instance;
        }

    }


}
