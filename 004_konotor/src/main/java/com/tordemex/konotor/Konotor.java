/*
 * Singleton entry point for an in-app messaging SDK. The host app gets the shared instance with a
 * Context and chains with* calls that store options in KonotorPrefs. It then calls init, which
 * registers activity lifecycle callbacks, sets the API access token, opens the database, saves the
 * credentials and either starts a session or creates the user before running follow-up tasks.
 * Every method uses the static context from the latest getInstance call, so getInstance must come
 * first. Later calls push user details to the server, open the feedback screen, and handle push
 * registration and incoming push messages.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.SessionLifecycleCallbacks;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class Konotor {

	private static final Konotor INSTANCE = new Konotor();
	/**
	 * Static and replaced on every getInstance call, so all methods use whichever Context was
	 * passed last.
	 */
	private static Context context;
	/**
	 * Static so that only the first successful pass through init does the one-time setup, however
	 * many times init is called.
	 */
	private static AtomicBoolean initCompleted = new AtomicBoolean(false);

	/**
	 * Kept so that repeated init calls register the lifecycle callbacks at most once.
	 */
	private SessionLifecycleCallbacks lifecycleCallback;

	public static final String TAG = Konotor.class.getName();

	/**
	 * Always returns the same object but overwrites the shared context on every call.
	 */
	public static Konotor getInstance(Context _context) {
		context = _context;
		return INSTANCE;
	}

	private Konotor() {

	}

	/**
	 * Fixed client version number; no stored state is read.
	 */
	public int getClientVersionCode() {
		return 403;
	}

	/**
	 * The first call does the full setup. Later calls only make sure the lifecycle callbacks are
	 * installed and, on pre-ICS devices, start a session. Any exception is logged and init returns
	 * normally.
	 */
	public void init(String appId, String appKey) {
		if (!KonotorFileStore.isSdkAtLeast10()) {
			Log.w(TAG, "Konotor cannot run on this device");
			return;
		}

		try {
			// Runs before the early return below, so every init call resumes pending tasks, not
			// just the first.
			KonotorPrefs.resumePendingTasks();

			// Activity lifecycle callbacks need API 14 (Ice Cream Sandwich). Without them,
			// sessions are started by hand on each later init call.
			boolean canDoSessions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
			if (canDoSessions) {
				if (this.lifecycleCallback == null) {
					// Install it.
					this.lifecycleCallback = new SessionLifecycleCallbacks();
					((Application) context.getApplicationContext())
							.registerActivityLifecycleCallbacks(this.lifecycleCallback);
				}
			} else {
				Log.w(TAG, "Device does not support ICS: Session data");
			}

			if (initCompleted.get()) {
				// Without lifecycle callbacks the session is started here
				if (!canDoSessions) {
					KonotorPrefs.startSession(context);
				}
				return;
			}

			// Set up the API client with the app key
			ApiClient.setAccessToken(appKey);

			// Init the database
			initiateDatabase(context);

			// The app id and key are saved before initCompleted is set, and the user setup below
			// runs after it.
			KonotorPrefs.setAppId(context, appId);
			KonotorPrefs.setAppKey(context, appKey);
			initCompleted.set(true);
			// Picks the branch: a user already created starts a session, otherwise one is created.
			boolean userCreated = KonotorPrefs.isUserCreated(context);

			if (userCreated) {
				KonotorPrefs.startSession(context);
			} else {
				KonotorPrefs.createUser(context);
			}

			// Runs in both branches, then post-init tasks run before deferred tasks.
			KonotorPrefs.finishUserSetup(context);

			KonotorPrefs.runPostInitTasks(context);
			KonotorPrefs.runDeferredTasks(context);

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	/**
	 * Returns -1 on any failure, so callers can tell an error apart from zero unread messages.
	 */
	public int getUnreadMessageCount() {
		try {
			MessageStore ms = new MessageStore(context);
			return ms.getUnreadCount();
		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
		return -1;
	}

	/**
	 * The flag is stored as the string "true" or "false". The method returns the singleton so
	 * calls can be chained.
	 */
	public Konotor withNoGcmRegistration(boolean input) {
		if (input) {
			KonotorPrefs.setNoGcmRegistration(context, "true");
		} else {
			KonotorPrefs.setNoGcmRegistration(context, "false");
		}
		return INSTANCE;
	}

	public Konotor withDefaultPriority(int input) {
		// Accepts -2 to 2 inclusive, the Android notification priority range. For example, 3 only
		// logs a warning and leaves the stored priority unchanged.
		if (input >= -2 && input <= 2) {
			KonotorPrefs.setDefaultPriority(context, input);
		} else {
			Log.w(TAG, "Notification priority was not within bounds " + input);
		}
		return INSTANCE;
	}

	public Konotor withNoPhotoOption(boolean input) {
		if (input) {
			KonotorPrefs.setNoPhotoOption(context, "true");
		} else {
			KonotorPrefs.setNoPhotoOption(context, "false");
		}
		return INSTANCE;
	}

	public Konotor withNoNotificationSound(boolean input) {
		if (input) {
			KonotorPrefs.setNoNotificationSound(context, "true");
		} else {
			KonotorPrefs.setNoNotificationSound(context, "false");
		}
		return INSTANCE;
	}

	public Konotor withUserMeta(String key, String val) {
		// A null key or value is logged and skipped. Valid pairs go into the shared
		// KonotorPrefs.userMeta, which update attaches to the user it sends.
		if (null == key || null == val) {
			Log.w(TAG, "Meta key or value cannot be null - " + key + " "
					+ val);
		} else {
			KonotorPrefs.userMeta.put(key, val);
		}
		return INSTANCE;
	}

	public Konotor withUserName(String input) {
		KonotorPrefs.setUserName(context, input);
		return INSTANCE;
	}

	public Konotor withNoAudioRecording(boolean input) {
		KonotorPrefs.setNoAudioRecording(context, input);
		return INSTANCE;
	}

	public Konotor withNoPictureMessaging(boolean input) {
		KonotorPrefs.setNoPictureMessaging(context, input);
		return INSTANCE;
	}

	public Konotor withOneWayInbox(boolean input) {
		KonotorPrefs.setOneWayInbox(context, input);
		return INSTANCE;
	}

	public Konotor withUsesCustomNotificationImage(boolean input) {
		KonotorPrefs.setUsesCustomNotificationImage(context, input);
		return INSTANCE;
	}

	public Konotor withCustomNotificationIcon(int input) {
		KonotorPrefs.setCustomNotificationIcon(context, input);
		return INSTANCE;
	}

	public Konotor withUsesCustomSupportImage(boolean input) {
		KonotorPrefs.setUsesCustomSupportImage(context, input);
		return INSTANCE;
	}

	public Konotor withFeedbackScreenTitle(String input) {
		KonotorPrefs.setFeedbackScreenTitle(context, input);
		return INSTANCE;
	}

	public Konotor withFeedbackFullScreen(boolean input) {
		KonotorPrefs.setFeedbackFullScreen(context, input);
		return INSTANCE;
	}

	public Konotor withGcmProjectId(String input) {
		KonotorPrefs.setGcmProjectId(context, input);
		return INSTANCE;
	}

	public Konotor withUserEmail(String input) {
		KonotorPrefs.setUserEmail(context, input);
		return INSTANCE;
	}

	public Konotor withIdentifier(String identifier) {
		KonotorPrefs.setIdentifier(context, identifier);
		return INSTANCE;
	}

	/**
	 * The link pattern and scheme are always stored together.
	 */
	public Konotor withLinking(String pattern, String scheme) {
		KonotorPrefs.setLinkRegex(context, pattern);
		KonotorPrefs.setLinkScheme(context, scheme);
		return INSTANCE;
	}

	public Konotor withSupportName(String input) {
		KonotorPrefs.setSupportName(context, input);
		return INSTANCE;
	}

	public Konotor withLaunchMainActivityOnFinish(boolean input) {
		if (input) {
			KonotorPrefs.setLaunchMainActivityOnFinish(context, "true");
		} else {
			KonotorPrefs.setLaunchMainActivityOnFinish(context, "false");
		}
		return INSTANCE;
	}

	public Konotor withWelcomeMessage(String input) {
		KonotorPrefs.setWelcomeMessage(context, input);
		return INSTANCE;
	}

	/**
	 * Saves the id locally first, then registers it.
	 */
	public void updateGcmRegistrationId(String registrationId) {
		KonotorPrefs.setGcmRegistrationId(context, registrationId);
		KonotorPrefs.registerGcm(context, registrationId);
	}

	/**
	 * Builds the user from the stored identifier, name and email plus userMeta, and sends it on a
	 * background thread. It returns before the request completes.
	 */
	public void update() {
		try {
			CreateUserRequest request = new CreateUserRequest();

			String identifier = KonotorPrefs.getUserIdentifier(context);
			String email = KonotorPrefs.getUserEmail(context);
			String name = KonotorPrefs.getUserName(context);

			User u = new User.Builder().identifier(identifier).name(name)
					.email(email).meta(KonotorPrefs.userMeta).build();
			request.setUser(u);

			// Make a task and send it to executors
			UpdateUserTask ut = new UpdateUserTask.Builder().context(context)
					.request(request).build();
			// Each call creates a new one-thread pool. shutdown still lets the submitted task run,
			// and then the thread ends.
			ExecutorService es = Executors.newFixedThreadPool(1);
			es.submit(ut);
			// Done. Now shutdown as we do not expect any more requests.
			es.shutdown();

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	public void launchFeedbackScreen(Activity caller) {
		try {
			// Same SDK check as init, so the screen is never opened on devices that init refuses.
			if (!KonotorFileStore.isSdkAtLeast10()) {
				Log.w(TAG, "Konotor cannot run on this device");
				return;
			}

			Intent i = new Intent(caller, KonotorFeedbackActivity.class);
			// Tells the feedback activity that it was opened from a caller activity.
			i.putExtra("konotor_launched_from_activity",
					true);
			caller.startActivity(i);
		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	/**
	 * Errors are logged here rather than thrown, so init still goes on to save the credentials and
	 * set up the user.
	 */
	private static void initiateDatabase(Context c) {
		try {
			DatabaseHelper.getInstance(c, 5);

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}

	}

	/**
	 * Updates prefs, logs the intent, then builds the notification with the system
	 * NotificationManager.
	 */
	public void handleGcmOnMessage(Intent intent) {
		try {
			KonotorPrefs.onGcmMessage(context);
			CommonUtils.logIntent(intent);
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationHelper.handleNotification(intent, nm, context);
		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	/**
	 * True only when the "source" extra is exactly "konotor". A missing extra gives false, but the
	 * intent itself must not be null.
	 */
	public boolean isKonotorMessage(Intent intent) {
		String source = intent
				.getStringExtra("source");
		if (source != null && source.equals("konotor")) {
			return true;
		} else {
			return false;
		}
	}

	public void handleGcmOnUnRegistered(String regId) {

	}

	/**
	 * The RuntimeException is only created so the error id can be logged. It is never thrown.
	 */
	public void handleGcmOnError(String errorId) {
		CommonUtils.logException(new RuntimeException("Google intent service error "
				+ errorId));
	}

	/**
	 * The id is saved locally before the server call, so it is kept even if that call fails.
	 */
	public void handleGcmOnRegistered(String regId) {
		try {
			KonotorPrefs.setGcmRegistrationId(context, regId);

			// Update the server
			String appId = KonotorPrefs.getAppId(context);
			String userId = KonotorPrefs.getUserId(context);
			ApiClient.registerPushId(appId, userId, regId);

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

}
