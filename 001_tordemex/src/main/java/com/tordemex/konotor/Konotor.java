package com.tordemex.konotor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.SessionLifecycleCallbacks;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface for enabling users communicate with the app developer<br>
 *
 * This class contains methods for init - <code>init</code> <br>
 *                           launch mechanisms <br>
 *                           lifecycle <br>
 *                           services - GCM <br>
 *
 *
 */

public class Konotor {
    /**
     * Shared flag, so once set, later init calls skip the setup steps below.
     */
    private static AtomicBoolean initCompleted = new AtomicBoolean(false);
    public final static String TAG = Konotor.class.getName();
    private SessionLifecycleCallbacks lifecycleCallback;
    /**
     * Single shared instance; every builder method returns it for chaining.
     */
    private static final Konotor INSTANCE = new Konotor();
    private static Context context;

    private Konotor() {}

    /**
     * Retrieves the singleton of Konotor
     *
     * @param mContext The context of the activity or
     *                 application
     * @return the singleton of Konotor
     */
    public static Konotor getInstance(Context mContext) {
        // Each call replaces the static context, and every method uses whichever context was
        // passed last.
        context = mContext;
        return INSTANCE;

    }

    /**
     * Get the client version code
     *
     * @return the client version code
     */
    public int getClientVersionCode() {
        return 402;
    }

    /**
     * Initiates the Konotor SDK
     *
     * @param projectId project id
     * @param key secret key
     */
    public void init(String projectId, String key) {

        // Verify the device is ready to run this SDK
        if (!KonotorFileStore.isSdkAtLeast10()) {
            Log.w(TAG, "Konotor cannot run on this device");
            return;
        }
        try {

            // Runs on every init call, including repeated ones.
            KonotorPrefs.resumePendingTasks();

            // Register the session lifecycle monitoring
            boolean lifecycleCallbacksSupported = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lifecycleCallbacksSupported = true ;
            }

            if (lifecycleCallbacksSupported) {
                // The callbacks are kept on the singleton, so they are registered at most once per
                // process, on the Application of whichever Context was passed.
                if (lifecycleCallback == null) {
                    lifecycleCallback = new SessionLifecycleCallbacks();
                    ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallback);
                }
            } else {
                Log.w(TAG, "Device does not support ICS: Session data");
            }

            // A repeated call only records a launch, and only when no lifecycle callbacks were
            // registered.
            if (initCompleted.get()) {
                // No init has to run as it has already been done
                if (!lifecycleCallbacksSupported) {
                    KonotorPrefs.startSession(context);
                }
                return;
            }

            // The access token is set before the database and store steps that follow.
            ApiClient.setAccessToken(key);

            // Setup the database
            initiateDatabase(context);

            KonotorPrefs.setAppId(context, projectId);
            KonotorPrefs.setAppKey(context, key);
            // Marked complete before the user steps. If a later step throws, it is logged and a
            // later init will not run the setup again.
            initCompleted.set(true);

            // Create user id if required
            boolean userExists = KonotorPrefs.isUserCreated(context);
            // An existing user records a launch; otherwise a user is created.
            if (userExists) {
                KonotorPrefs.startSession(context);
            } else {
                KonotorPrefs.createUser(context);
            }

            KonotorPrefs.markLoggedIn(context);

            KonotorPrefs.clearCrashMeta(context);

            KonotorPrefs.reinitMeta(context);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     * Get the count of unread messages
     * @return number of unread conversations or -1 on error
     */
    public int getUnreadMessageCount() {
        try {
            MessageStore counter = new MessageStore(context);
            int count = counter.getUnreadCount();
            return count;
        } catch (Exception ex) {
            CommonUtils.logException(ex);
            return -1;
        }
    }

    /**
     * Advanced options - should be only used if you know you would rather disable this
     * <br><br>
     * Set if GCM should not be used by Konotor.
     *
     * @param noRegistration true for no registration with GCM service
     * @return The same object for chaining calls
     */
    public Konotor withNoGcmRegistration(boolean noRegistration) {
        if (noRegistration) {
            // Stored as the strings "true" or "false", unlike the boolean setters further down.
            KonotorPrefs.setNoGcmRegistration(context, "true");
        } else {
            KonotorPrefs.setNoGcmRegistration(context, "false");
        }
        return INSTANCE;
    }

    /**
     * Advanced options - should be only used if you know you would rather disable this
     * <br><br>
     * Set default priority for notifications. Receives value between -2 and 2.
     *
     * @param priority default priority for notifications (-2 - 2).
     * @return The same object for chaining calls
     */
    public Konotor withDefaultPriority(int priority) {
        // An out-of-range value is logged and the stored priority is left unchanged. Example: 3 is
        // rejected, while -2 and 2 are accepted.
        if (priority < Notification.PRIORITY_MIN || priority > Notification.PRIORITY_MAX) {
            Log.w(TAG, "Notification priority was not within bounds " + priority);
        } else {
            KonotorPrefs.setDefaultPriority(context, priority);
        }
        return INSTANCE;
    }

    /**
     * Advanced options - should be only used if you know you would rather disable this.
     * <br><br>
     * Set this to disable the photo options.
     *
     * @param noPhotoOption true if no photo should be sent in messaging
     * @return The same object for chaining calls
     */
    public Konotor withNoPhotoOption(boolean noPhotoOption) {
        if (noPhotoOption) {
            KonotorPrefs.setNoPhotoOption(context, "true");
        } else {
            KonotorPrefs.setNoPhotoOption(context, "false");
        }
        return INSTANCE;
    }

    /**
     * Advanced options - should be only used if you know you would rather disable this.
     * <br><br>
     * Set this to disable sound on notifications.
     *
     * @param noNotificationSound true disables sounds on notifications
     * @return The same object for chaining calls
     */
    public Konotor withNoNotificationSound(boolean noNotificationSound) {
        if (noNotificationSound) {
            KonotorPrefs.setNoNotificationSound(context, "true");
        } else {
            KonotorPrefs.setNoNotificationSound(context, "false");
        }
        return INSTANCE;
    }


    /**
     * Add additional meta data for this user
     *
     * @param key key of the meta
     * @param value value of the meta
     * @return The same object for chaining calls
     */
    public Konotor withUserMeta(String key, String value) {
        if (key != null && value != null) {
            // Kept in the shared KonotorPrefs.userMeta and sent with the next update().
            KonotorPrefs.userMeta.put(key, value);
        } else {
            Log.w(TAG, "Meta key or value cannot be null - " + key + " " + value);
        }
        return INSTANCE;
    }

    /**
     * Set custom name for this user
     *
     * @param name name of the user as defined by the SDK integrator
     * @return The same object for chaining calls
     */
    public Konotor withUserName(String name) {
        KonotorPrefs.setUserName(context, name);
        return INSTANCE;
    }

    /**
     * Turn on or off the UI for recording voice through the microphone.
     *
     * @param noAudioRecording true disables voice recording
     * @return The same object for chaining calls
     */
    public Konotor withNoAudioRecording(boolean noAudioRecording) {
        KonotorPrefs.setNoAudioRecording(context, noAudioRecording);
        return INSTANCE;
    }

    /**
     *
     * @param disablePictureMessaging true disables picture messaging
     * @return The same object for chaining calls
     */
    public Konotor withNoPictureMessaging(boolean disablePictureMessaging) {
        KonotorPrefs.setNoPictureMessaging(context, disablePictureMessaging);
        return INSTANCE;
    }

    /**
     * Only allows one way communication from support to the user.
     *
     * @param oneWayInbox true for a one way inbox
     * @return The same object for chaining calls
     */
    public Konotor withOneWayInbox(boolean oneWayInbox) {
        KonotorPrefs.setOneWayInbox(context, oneWayInbox);
        return INSTANCE;
    }

    /**
     * Use this if you have customized your notification banner image.
     *
     * @param customNotificationImage true if a custom image is used
     * @return The same object for chaining calls
     */
    public Konotor withUsesCustomNotificationImage(boolean customNotificationImage) {
        KonotorPrefs.setUsesCustomNotificationImage(context, customNotificationImage);
        return INSTANCE;
    }

    /**
     * Use this if you have customized your support image.
     *
     * @param customSupportImage true if a custom image is used
     * @return The same object for chaining calls
     */
    public Konotor withUsesCustomSupportImage(boolean customSupportImage) {
        KonotorPrefs.setUsesCustomSupportImage(context, customSupportImage);
        return INSTANCE;
    }

    /**
     * Sets a title for the feedback screen.
     *
     * @param title The new title
     * @return The same object for chaining calls
     */
    public Konotor withFeedbackScreenTitle(String title) {
        KonotorPrefs.setFeedbackScreenTitle(context, title);
        return INSTANCE;
    }

    /**
     * Sets whether the feedback screen is shown full screen.
     *
     * @param fullScreen true for full screen
     * @return The same object for chaining calls
     */
    public Konotor withFeedbackFullScreen(boolean fullScreen) {
        KonotorPrefs.setFeedbackFullScreen(context, fullScreen);
        return INSTANCE;
    }

    /**
     * Sets the GCM project ID.
     *
     * @param id The new GCM project ID
     * @return The same object for chaining calls
     */
    public Konotor withGcmProjectId(String id) {
        KonotorPrefs.setGcmProjectId(context, id);
        return INSTANCE;
    }

    /**
     * This is used for the end users email.
     *
     * @param email The email of the end user
     * @return The same object for chaining calls
     */
    public Konotor withUserEmail(String email) {
        KonotorPrefs.setUserEmail(context, email);
        return INSTANCE;
    }

    /**
     * Used for specifying a custom identifier for the user.
     *
     * @param iden The custom identifier for the user
     * @return The same object for chaining calls
     */
    public Konotor withIdentifier(String iden) {
        KonotorPrefs.setIdentifier(context, iden);
        return INSTANCE;
    }

    /**
     * Enable linking of device with your app in Konotor space.
     *
     * @param linkRegex The pattern of the text to turn into links
     * @param linkScheme The scheme put before the matched text
     * @return The same object for chaining calls
     */
    public Konotor withLinking(String linkRegex, String linkScheme) {
        KonotorPrefs.setLinkRegex(context, linkRegex);
        KonotorPrefs.setLinkScheme(context, linkScheme);
        return INSTANCE;
    }

    /**
     * Set the support name that is used in the conversation.
     *
     * @param name This is the support name that you wish to set.
     * @return The same object for chaining calls
     */
    public Konotor withSupportName(String name) {
        KonotorPrefs.setSupportName(context, name);
        return INSTANCE;
    }

    /**
     * Used for launching the main activity when finishing feedback
     * @param launchActivity true means the main activity is loaded when finishing feedback
     * @return The same object for chaining calls
     */
    public Konotor withLaunchMainActivityOnFinish(boolean launchActivity) {
        if (launchActivity) {
            KonotorPrefs.setLaunchMainActivityOnFinish(context, "true");
        } else {
            KonotorPrefs.setLaunchMainActivityOnFinish(context, "false");
        }
        return INSTANCE;
    }

    public Konotor withWelcomeMessage(String welcomeMessage) {
        KonotorPrefs.setWelcomeMessage(context, welcomeMessage);
        return INSTANCE;
    }

    /**
     * Updates the stored GCM registration ID.
     *
     * @param mRegistrationId The new GCM registration ID
     */
    public void updateGcmRegistrationId(String mRegistrationId) {
        KonotorPrefs.setGcmRegistrationId(context, mRegistrationId);
        KonotorPrefs.registerGcm(context, mRegistrationId);
    }

    /**
     * Sends the user's identifier, name, email and <code>meta</code> in an update request.
     */
    public void update() {
        // Fire-and-forget: this returns before the request is sent.
        try {
            // Set the data in the request
            CreateUserRequest user = new CreateUserRequest();

            // Set all properties to be updated
            String iden = KonotorPrefs.getUserIdentifier(context);
            String email = KonotorPrefs.getUserEmail(context);
            String name = KonotorPrefs.getUserName(context);

            user.setUser(new User.Builder()
                    .identifier(iden)
                    .name(name)
                    .email(email)
                    .meta(KonotorPrefs.userMeta)
                    .build());

            // Fire the request
            ExecutorService executor = Executors.newFixedThreadPool(1);
            UpdateUserTask task = new UpdateUserTask.Builder().context(context).request(user).build();
            // Exceptions thrown by the task stay in the discarded Future and never reach the catch
            // below.
            executor.submit(task);
            executor.shutdown();
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     *
     * Launch the feedback screen - the default Konotor activity.
     *
     * @param activity any external non-Konotor activity
     */
     public void launchFeedbackScreen(Activity activity) {
        try {
            if (!KonotorFileStore.isSdkAtLeast10()) {
                Log.w(TAG, "Konotor cannot run on this device");
                return;
            }
            Intent intent = new Intent(activity, KonotorFeedbackActivity.class);
            // Marks the activity as opened from a host activity.
            intent.putExtra("konotor_launched_from_activity", true);
            activity.startActivity(intent);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     * Database errors are logged and swallowed, so init goes on to store the app id and key.
     */
    private static void initiateDatabase(Context context) {
        try {
            DatabaseHelper.getInstance(context, 5);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     *
     * Lets the SDK handle a received GCM message. Call it from your GCM handling code
     * for messages that <code>isKonotorMessage</code> accepts.
     *
     * @param intent the received GCM intent
     *
     */
    public void handleGcmOnMessage(Intent intent) {
        try {
            // Recorded before the notification is handled, so it is kept even if handling throws.
            KonotorPrefs.onGcmMessage(context);

            CommonUtils.logIntent(intent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper.handleNotification(intent, notificationManager, context);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    /**
     * Helps decide if the intent is intended to be handled by the Konotor SDK.
     *
     * i.e. used in GcmIntentService like so -
     *
     * <pre>
     * if (Konotor.getInstance(context).isKonotorMessage(intent)) {
     *      Konotor.getInstance(context).handleGcmOnMessage(intent);
     * }
     * </pre>
     *
     * @param intent the received GCM intent
     * @return true if the message is for Konotor, false otherwise.
     */
    public boolean isKonotorMessage(Intent intent) {
        String source = intent.getStringExtra("source");
        // A missing source means not Konotor's. The match is exact and case-sensitive.
        return (source == null) ? false : (source.equals("konotor"));
    }

    /**
     * This is a callback that is issued on errors from Google.
     * Currently used for logging alone.
     *
     * i.e. used in GcmIntentService like so -
     *
     * <pre>
     * Konotor.getInstance(context).handleGcmOnError(errorId);
     * </pre>
     *
     * @param errorId The error message from google.
     */
    public void handleGcmOnError(String errorId) {
        CommonUtils.logException(new RuntimeException("Google intent service error " + errorId));
    }

    /**
     *
     * Invoked when your app is registered with the GCM service.
     *
     * <pre>
     * Konotor.getInstance(context).handleGcmOnRegistered(registrationId);
     * </pre>
     *
     * @param registrationId the id generated by GCM - stored by Konotor for push
     *                      notifications
     */
    public void handleGcmOnRegistered(String registrationId) {
        try {
            // Stored locally before the server call, so the id is kept even if registration with
            // the server fails.
            KonotorPrefs.setGcmRegistrationId(context, registrationId);
            String appId = KonotorPrefs.getAppId(context);
            String id = KonotorPrefs.getUserId(context);

            ApiClient.registerPushId(appId, id, registrationId);
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }

    }

    /**
     * Invoked when the GCM service unregisters this app.
     *
     * @param registrationId the id that was unregistered
     */
    public void handleGcmOnUnRegistered(String registrationId) {
        // Nothing to do
    }
}
