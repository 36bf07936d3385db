/*
 * Provides a single shared object that host code configures and starts. Its chained with* setters
 * save options through KonotorPrefs. init does one-time setup that an AtomicBoolean guards: it
 * sets the API token, opens the database, stores the app id and key, and then either starts a
 * session for an existing user or creates one. After that it schedules sync, refreshes config and
 * syncs messages. The other methods count unread messages, send user details on a background
 * thread, open the feedback screen and handle GCM callbacks, and all of them read the static
 * context field that getInstance sets.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.config.SessionLifecycleCallbacks;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.config.ApiConstants;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide entry point. There is one shared instance, and every setting is written through
 * KonotorPrefs using the Context from the most recent getInstance call.
 */
public class Konotor {

    /**
     * Static and replaced on every getInstance call, so later calls use whichever Context was
     * passed last; init casts this context's application context to Application.
     */
    private static Context context;
    /**
     * Static, so once init has reached the point where it sets this flag, every later init call in
     * the process skips token, database and user setup.
     */
    private static AtomicBoolean initCompleted = new AtomicBoolean(false);
    public static final String TAG = Konotor.class.getName();
    private static final Konotor INSTANCE = new Konotor();

    private Konotor() {}

    /**
     * Held on the single instance and created only while null, so repeated init calls register the
     * lifecycle callbacks with the Application once.
     */
    private SessionLifecycleCallbacks lifecycleCallback;

    public static Konotor getInstance(Context context) {
        Konotor.context = context;
        return INSTANCE;
    }

    public int getClientVersionCode() {
        return 450;
    }

    /**
     * Can be called more than once. Pending tasks are resumed on every call, but the setup below
     * the initCompleted check runs only until the flag is first set. Exceptions are logged, not
     * thrown.
     */
    public void init(String appId, String appKey) {
        // Returns before any setup when isSdkAtLeast10 reports false, so initCompleted stays false
        // and nothing is registered.
        if (!KonotorFileStore.isSdkAtLeast10()) {
            Log.w(TAG, "Konotor cannot run on this device");
            return;
        }

        try {
            // Placed before the already-initialised check, so pending tasks are resumed on repeat
            // calls too.
            KonotorPrefs.resumePendingTasks();

            // API 14 (ICE_CREAM_SANDWICH) is the level at which
            // Application.registerActivityLifecycleCallbacks exists; below it the callbacks cannot
            // be registered.
            boolean supportsICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

            if (supportsICS) {
                if (lifecycleCallback == null) {
                    lifecycleCallback = new SessionLifecycleCallbacks();
                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallback);
                }
            } else {
                Log.w(TAG, "Device does not support ICS: Session data");
            }

            // On a repeat call, devices below API 14 start a session here instead of relying on
            // lifecycle callbacks; devices at API 14 or above return at once.
            if (initCompleted.get() == true) {
                if (!supportsICS) {
                    KonotorPrefs.startSession(context);
                }
                return;
            }

            // The app key becomes the API access token before any of the network work that
            // follows.
            ApiClient.setAccessToken(appKey);

            initiateDatabase(context);

            KonotorPrefs.setAppId(context, appId);
            KonotorPrefs.setAppKey(context, appKey);

            // Set only after the database is opened and both ids are stored; if setting the token
            // or storing the ids throws first, the flag stays false and the next init repeats the
            // setup.
            initCompleted.set(true);

            Log.d(TAG, "Konotor init completed for app " + appId);
            // The two branches are exclusive. A stored user only gets a new session, and
            // createUser runs only when the prefs report no user.
            boolean userAlreadyExists = KonotorPrefs.isUserCreated(context);

            if (userAlreadyExists) {
                String userAlias =  KonotorPrefs.getUserId(context);
                Log.d(TAG, "User " + userAlias + " already exists. Ignoring create user request");
                KonotorPrefs.startSession(context);
            } else {
                KonotorPrefs.createUser(context);
            }

            // Sync scheduling, config refresh and message sync run after the user step, whichever
            // branch was taken.
            KonotorPrefs.scheduleSync(context);
            Log.i(TAG, "Web base: " + ApiConstants.baseUrl);

            KonotorPrefs.refreshConfig(context);

            KonotorPrefs.syncMessages(context, true);

        } catch(Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Returns -1 when reading the MessageStore throws, so a failure can be told apart from a real
     * count of zero.
     */
    public int getUnreadMessageCount() {
        try {
            return new MessageStore(context).getUnreadCount();
        }catch (Exception e) {
            CommonUtils.logException(e);
        }
        return -1;
    }

    /**
     * Stored as the string "true" or "false" rather than as a boolean, the same as the photo
     * option, notification sound and launch-main-activity flags.
     */
    public Konotor withNoGcmRegistration(boolean disable) {
        if(disable) {
            KonotorPrefs.setNoGcmRegistration(context, "true");
        } else {
            KonotorPrefs.setNoGcmRegistration(context, "false");
        }

        return INSTANCE;
    }

    public Konotor withAlwaysShowInboxOnTap(boolean always) {
        KonotorPrefs.setAlwaysShowInboxOnTap(context, always);
        return INSTANCE;
    }

    public Konotor withDefaultPriority(int priority) {
        // NotificationCompat's range runs from PRIORITY_MIN (-2) to PRIORITY_MAX (2). For example,
        // 2 is stored, while 3 is only logged and the earlier stored priority stays.
        if(priority >= NotificationCompat.PRIORITY_MIN && priority <= NotificationCompat.PRIORITY_MAX) {
            KonotorPrefs.setDefaultPriority(context, priority);
        } else {
            Log.w(TAG, "Notification priority was not within bounds " + priority);
        }

        return INSTANCE;
    }

    public Konotor withNoPhotoOption(boolean disable) {
        if(disable) {
            KonotorPrefs.setNoPhotoOption(context, "true");
        } else {
            KonotorPrefs.setNoPhotoOption(context, "false");
        }

        return INSTANCE;
    }

    public Konotor withNoNotificationSound(boolean disable) {
        if(disable) {
            KonotorPrefs.setNoNotificationSound(context, "true");
        } else {
            KonotorPrefs.setNoNotificationSound(context, "false");
        }

        return INSTANCE;
    }

    /**
     * A null key or value is logged and dropped. Entries go into the static KonotorPrefs.userMeta map,
     * which update() attaches to the user it sends.
     */
    public Konotor withUserMeta(String key, String value) {
        if(key == null || value == null) {
            Log.w(TAG, "Meta key or value cannot be null - " + key+" "+value);
        } else {
            KonotorPrefs.userMeta.put(key, value);
        }

        return INSTANCE;
    }

    public Konotor withUserName(String name) {
        KonotorPrefs.setUserName(context, name);
        return INSTANCE;
    }

    public Konotor withNoAudioRecording(boolean disable) {
        KonotorPrefs.setNoAudioRecording(context, disable);
        return INSTANCE;
    }

    public Konotor withNoPictureMessaging(boolean disable) {
        KonotorPrefs.setNoPictureMessaging(context, disable);
        return INSTANCE;
    }

    public Konotor withOneWayInbox(boolean oneWayInbox) {
        KonotorPrefs.setOneWayInbox(context, oneWayInbox);
        return INSTANCE;
    }

    public Konotor withUsesCustomNotificationImage(boolean enable) {
        KonotorPrefs.setUsesCustomNotificationImage(context, enable);
        return INSTANCE;
    }

    public Konotor withCustomNotificationIcon(int resId) {
        KonotorPrefs.setCustomNotificationIcon(context, resId);
        return INSTANCE;
    }

    public Konotor withUsesCustomSupportImage(boolean enable) {
        KonotorPrefs.setUsesCustomSupportImage(context, enable);
        return INSTANCE;
    }

    public Konotor withUsesNotificationCenterMode(boolean enable) {
        KonotorPrefs.setUsesNotificationCenterMode(context, enable);
        return INSTANCE;
    }

    public Konotor withFeedbackScreenTitle(String title) {
        KonotorPrefs.setFeedbackScreenTitle(context, title);
        return INSTANCE;
    }

    public Konotor withFeedbackFullScreen(boolean enable) {
        KonotorPrefs.setFeedbackFullScreen(context, enable);
        return INSTANCE;
    }

    public Konotor withGcmProjectId(String projectId) {
        KonotorPrefs.setGcmProjectId(context, projectId);
        return INSTANCE;
    }

    public Konotor withUserEmail(String email) {
        KonotorPrefs.setUserEmail(context, email);
        return INSTANCE;
    }

    public Konotor withIdentifier(String identifier) {
        KonotorPrefs.setIdentifier(context, identifier);
        return INSTANCE;
    }

    /**
     * The regex and the scheme are saved as two separate prefs from one call.
     */
    public Konotor withLinking(String linkRegex, String linkScheme) {
        KonotorPrefs.setLinkRegex(context, linkRegex);
        KonotorPrefs.setLinkScheme(context, linkScheme);
        return INSTANCE;
    }

    public Konotor withSupportName(String supportName) {
        KonotorPrefs.setSupportName(context, supportName);
        return INSTANCE;
    }

    public Konotor withLaunchMainActivityOnFinish(boolean launchMainActivityOnFinish) {
        if(launchMainActivityOnFinish) {
            KonotorPrefs.setLaunchMainActivityOnFinish(context, "true");
        } else {
            KonotorPrefs.setLaunchMainActivityOnFinish(context, "false");
        }
        return INSTANCE;
    }

    public Konotor withWelcomeMessage(String message) {
        KonotorPrefs.setWelcomeMessage(context, message);
        return INSTANCE;
    }

    /**
     * Saves the id first and then passes the same id to registerGcm, so the stored value matches
     * the one being registered.
     */
    public void updateGcmRegistrationId(String gcmRegistrationId) {
        KonotorPrefs.setGcmRegistrationId(context, gcmRegistrationId);
        KonotorPrefs.registerGcm(context, gcmRegistrationId);
    }

    /**
     * Force update user details in Konotor
     */
    public void update() {
        try {
            CreateUserRequest request = new CreateUserRequest();
            String identifier = KonotorPrefs.getUserIdentifier(context);
            String email = KonotorPrefs.getUserEmail(context);
            String name = KonotorPrefs.getUserName(context);

            Log.d(TAG, "Update has been called. User properties are - Iden - " + identifier + " email - " + email
                    + " name - " + name);

            // Built from the stored identifier, name and email plus the shared userMeta map, so
            // meta added through withUserMeta before this call is sent along.
            request.setUser(new User.Builder()
                    .identifier(identifier)
                    .name(name)
                    .email(email)
                    .meta(KonotorPrefs.userMeta)
                    .build()
            );

            UpdateUserTask updateUserTask = new UpdateUserTask.Builder()
                    .context(context)
                    .request(request)
                    .build();

            // A new single-thread pool is made on each call. shutdown right after submit still
            // lets the queued task run, and then the thread ends, so update returns without
            // waiting.
            ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(1);
            executor.submit(updateUserTask);
            executor.shutdown();
        } catch (Exception exception) {
            CommonUtils.logException(exception);
        }
    }

    /**
     * Starts the screen from the Activity passed in rather than the stored context, and sets an
     * extra marking that the launch came from an activity.
     */
    public void launchFeedbackScreen(Activity activity) {

        try {
            // Same device check as init, so the screen is never opened where init would refuse to
            // run.
            if (!KonotorFileStore.isSdkAtLeast10()) {
                Log.w(TAG, "Konotor cannot run on this device");
                return;
            }

            Intent i = new Intent(activity, KonotorFeedbackActivity.class);

            i.putExtra("konotor_launched_from_activity", true);
            activity.startActivity(i);
        } catch (Exception exception) {
            CommonUtils.logException(exception);
        }

    }

    /**
     * Gets the DatabaseHelper for schema version 5. Failures are logged here, so init still goes
     * on to store the ids and handle the user.
     */
    private static void initiateDatabase(Context context) {
        try {
            Log.d(TAG, "Initing database with version 5");
            DatabaseHelper.getInstance(context, 5);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     * Tells KonotorPrefs a message arrived, logs the intent, and then hands it to
     * NotificationHelper together with the system NotificationManager.
     */
    public void handleGcmOnMessage(Intent intent) {
        try {
            KonotorPrefs.onGcmMessage(context);
            Log.d(TAG, "Got notification " + context.getPackageName());
            CommonUtils.logIntent(intent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationHelper.handleNotification(intent, mNotificationManager, context);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     * True only when the "source" extra is exactly "konotor"; a missing extra or any other value
     * gives false.
     */
    public boolean isKonotorMessage(Intent intent) {
        String source = intent.getStringExtra("source");

        if (source != null && source.equals("konotor")) {
            return true;
        }

        return false;
    }

    public void handleGcmOnError(String errorId) {
        // The error id is wrapped in a RuntimeException only so it can be logged; nothing is
        // thrown to the caller.
        CommonUtils.logException(new RuntimeException("Google intent service error " + errorId));
    }

    /**
     * Stores the new id first, then registers it with the API under the stored app and user ids.
     * If registration throws, the stored id remains.
     */
    public void handleGcmOnRegistered(String registrationId) {
        try {
            KonotorPrefs.setGcmRegistrationId(context, registrationId);
            String appId = KonotorPrefs.getAppId(context);
            String userId = KonotorPrefs.getUserId(context);
            Log.d(TAG, "GCM - Registering user with reg ID " + registrationId + " for " + userId);
            ApiClient.registerPushId(appId, userId, registrationId);

        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     * Takes no action: the stored registration id is left as it was.
     */
    public void handleGcmOnUnRegistered(String registrationId) {

    }

}
