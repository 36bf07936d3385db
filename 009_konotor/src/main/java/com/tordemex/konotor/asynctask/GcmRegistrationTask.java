package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.Callable;

/**
 * Registers the device with Google Cloud Messaging and reports the
 * registration ID to the server.
 */
public class GcmRegistrationTask implements Callable {

    private static String TAG = GcmRegistrationTask.class.getName();
    private Context context;

    /**
     * This constructor leaves context null, so the Context constructor is the one that gives
     * register() something to work with.
     */
    public GcmRegistrationTask() {
    }

    public GcmRegistrationTask(Context context) {
        this.context = context;
    }

    /**
     * The inner catch logs and swallows every registration error, so this returns STATUS_OK even
     * when registration failed. STATUS_NONE comes only from the outer catch.
     */
    private Integer register() {
        try {
            Context ctx = this.context;
            try {
                // Make sure the device has the proper dependencies.
                GCMRegistrar.checkDevice(ctx);
                // Make sure the manifest was properly set.
                GCMRegistrar.checkManifest(ctx);

                final String regId = GCMRegistrar.getRegistrationId(ctx);
                String userAlias = KonotorPrefs.getUserId(ctx);
                String appKey = KonotorPrefs.getAppId(ctx);

                // With a stored registration ID, only the server is told about it. The result of
                // registerPushId is ignored, and its exceptions are logged without changing
                // the returned status.
                if (regId != null && !regId.equals("")) {
                    try {
                        ApiClient.registerPushId(appKey, userAlias, regId);
                    } catch (Exception e) {
                        CommonUtils.logException(e);
                    }
                } else {
                    // With no ID yet, a new registration is requested only when none is already
                    // pending, so repeated runs do not start overlapping requests, and only when
                    // the host has not turned GCM registration off.
                    boolean isRegistrationPending = KonotorPrefs.isGcmRegistrationPending(ctx);
                    if (!isRegistrationPending && !KonotorPrefs.getNoGcm(ctx)) {
                        String senderId = KonotorPrefs.getGcmProjectId(ctx);
                        // The configured sender ID is used when present; otherwise the fixed
                        // string on the else branch is passed.
                        if (senderId != null) {
                            GCMRegistrar.register(ctx, senderId);
                        } else {
                            GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
                        }
                    }
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
            return STATUS_OK;
        } catch (Exception e) {
            CommonUtils.logException(e);
            return STATUS_NONE;
        }
    }

    /**
     * These result codes are returned through call(): 1 once the registration steps ran, -1 when
     * an exception escaped them.
     */
    private static int STATUS_OK = 1;
    private static int STATUS_NONE = -1;

    /**
     * This performs the same steps as register() but takes the context as an argument and reports
     * no status. Changes to the registration flow apply to both.
     */
    private static void registerDevice(Context context) {
        try {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(context);

            // Make sure the manifest was properly set.
            GCMRegistrar.checkManifest(context);

            final String regId = GCMRegistrar.getRegistrationId(context);
            String userAlias = KonotorPrefs.getUserId(context);
            String appKey = KonotorPrefs.getAppId(context);

            if (regId != null && !regId.equals("")) {
                try {
                    ApiClient.registerPushId(appKey, userAlias, regId);
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }
            } else {
                boolean isRegistrationPending = KonotorPrefs.isGcmRegistrationPending(context);
                if (!isRegistrationPending && !KonotorPrefs.getNoGcm(context)) {
                    String senderId = KonotorPrefs.getGcmProjectId(context);
                    if (senderId != null) {
                        GCMRegistrar.register(context, senderId);
                    } else {
                        GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private Integer runRegistration() {
        return register();
    }

    @Override
    public Object call() {
        return runRegistration();
    }
}
