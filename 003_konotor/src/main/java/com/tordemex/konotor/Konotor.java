package com.tordemex.konotor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.User;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton entry point. Every instance method reads the static context stored by the most recent
 * getInstance call.
 */
public class Konotor {
	private static Context context;
	public final static String TAG = Konotor.class.getName();
	private static final Konotor INSTANCE = new Konotor();
	private static AtomicBoolean initCompleted = new AtomicBoolean(false);

	private Konotor() {
	}

	/**
	 * Each call replaces the shared static context, so call this before any other method and again
	 * whenever the context should change.
	 */
	public static Konotor getInstance(final Context context) {
		Konotor.context = context;

		return INSTANCE;
	}

	/**
	 * Initialize Konotor support feature.
	 *
	 * @param konotorApplicationId
	 *            The Konotor Application ID
	 * @param konotorApplicationKey
	 *            The Konotor Application Key
	 */
	public void init(String konotorApplicationId, String konotorApplicationKey) {
		// Unsupported devices return before any setup, so initCompleted stays false and nothing is
		// stored or started.
		if (!KonotorFileStore.isSdkAtLeast10()) {
			Log.w(TAG, "Konotor cannot run on this device");
			return;
		}
		try {
			// in case called many times, just fetch messages again
			if (initCompleted.get()) {
				KonotorPrefs.syncMessages(context, true);
				return;
			}

			// set up the client at the very outset
			ApiClient.setAccessToken(konotorApplicationKey);

			// initiateDatabase logs and swallows its own exceptions, so a database failure does
			// not stop the rest of init.
			initiateDatabase(context);

			KonotorPrefs.setAppId(context, konotorApplicationId);
			KonotorPrefs.setAppKey(context, konotorApplicationKey);
			// The flag is set before user creation and service start. If those steps throw, later
			// init calls only refetch conversations and never retry them.
			initCompleted.set(true);

			boolean userCreated = KonotorPrefs.isUserCreated(this.context);

			// check if User ID exists for this application. If not create one
			if (userCreated) {
				// the user exists already
				KonotorPrefs.syncMessages(context, true);
			} else {
				KonotorPrefs.createUser(context);
			}
			
			KonotorPrefs.startKonotorService(context);

			KonotorPrefs.startBacklogService(this.context);
			// KonotorAlarmReceiver starts the backlog service again every quarter of an hour
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, KonotorAlarmReceiver.class), 0);
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm);
		} catch (Exception e) {
			// Failures are logged and not rethrown, so init never throws to the caller.
			CommonUtils.logException(e);
		}
	}

	/**
	 * Sets meta information about the user. The meta values are sent to the
	 * server with the user update.
	 */
	public Konotor withUserMeta(String key, String value) {
		// userMeta is static and keeps values until overwritten. Nothing is sent here; the values
		// go out with the next update().
		KonotorPrefs.userMeta.put(key, value);
		// Returns the singleton so the setters can be chained.
		return Konotor.INSTANCE;
	}

	/**
	 * Sets the name for this user.
	 */
	public Konotor withUserName(String userName) {
		KonotorPrefs.setUserName(context, userName);

		return Konotor.INSTANCE;
	}

	/**
	 * Sets the message activity title.
	 */
	public Konotor withFeedbackScreenTitle(String message) {
		KonotorPrefs.setFeedbackScreenTitle(context, message);

		return Konotor.INSTANCE;
	}

	/**
	 * Indicate if feedback screen should be full screen or not. This setting
	 * takes effect from the next feedback screen start.
	 */
	public Konotor withFeedbackFullScreen(boolean yesOrNo) {
		KonotorPrefs.setFeedbackFullScreen(context, yesOrNo);

		return Konotor.INSTANCE;
	}

	/**
	 * Sets the project ID for GCM Messages.
	 */
	public Konotor withGcmProjectId(String projectId) {
		KonotorPrefs.setGcmProjectId(context, projectId);

		return Konotor.INSTANCE;
	}

	/**
	 * Sets an email for this user.
	 */
	public Konotor withUserEmail(String userEmail) {
		KonotorPrefs.setUserEmail(context, userEmail);

		return Konotor.INSTANCE;
	}

	/**
	 * Sets an identifier for this user.
	 */
	public Konotor withIdentifier(String userIdentifier) {
		KonotorPrefs.setIdentifier(context, userIdentifier);

		return Konotor.INSTANCE;
	}

	/**
	 * Set patterns for link parsing.
	 */
	public Konotor withLinking(String startTag, String endTag) {
		// startTag is stored as the link regex and endTag as the link scheme.
		KonotorPrefs.setLinkRegex(context, startTag);
		KonotorPrefs.setLinkScheme(context, endTag);

		return Konotor.INSTANCE;
	}

	public Konotor withSupportName(String name) {
		KonotorPrefs.setSupportName(context, name);

		return Konotor.INSTANCE;
	}

	/**
	 * Set the welcome message sent to each new user as their first message.
	 */
	public Konotor withWelcomeMessage(String message) {
		KonotorPrefs.setWelcomeMessage(context, message);

		return Konotor.INSTANCE;
	}

	/**
	 * Update user with new metadata
	 */
	public void update() {
		try {
			CreateUserRequest req = new CreateUserRequest();
			String userIdentifier = KonotorPrefs.getUserIdentifier(this.context);
			String email = KonotorPrefs.getUserEmail(this.context);
			String userName = KonotorPrefs.getUserName(this.context);
			// The user is built from the stored prefs plus the whole userMeta, so fields never
			// set are passed as they are stored.
			User user = new User.Builder().identifier(userIdentifier).name(userName).email(email).meta(KonotorPrefs.userMeta).build();
			req.setUser(user);

			// The update runs asynchronously, so its outcome is not known when this method
			// returns.
			CommonUtils.submitTask(new UpdateUserTask.Builder().context(context).request(req).build());
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Launch the feedback screen
	 */
	public void launchFeedbackScreen(final Activity context) {
		try {
			if (!KonotorFileStore.isSdkAtLeast10()) {
				Log.w(TAG, "Konotor cannot run on this device");
				return;
			}
			Intent intent = new Intent(context, KonotorFeedbackActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	// init the database
	private static void initiateDatabase(final Context context) {
		try {
			DatabaseHelper.getInstance(context, 5);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Handles an incoming GCM message intent.
	 */
	public void handleGcmOnMessage(Intent intent) {
		try {
			// Sets up the client from stored prefs so this path does not rely on init() having run
			// in this process.
			KonotorPrefs.validateAppKey(context);
			CommonUtils.logIntent(intent);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// A missing or non-numeric numeric extra throws inside this call. The catch below logs
			// it, and the message is neither saved nor notified.
			NotificationHelper.postMessageNotification(intent, manager, context);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Is this a konotor passed intent?
	 */
	public boolean isKonotorMessage(Intent intent) {
		// Only a "source" extra equal to "konotor" counts. A missing extra returns false.
		String source = intent.getStringExtra("source");

		if (source != null && source.equals("konotor")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The error is only logged; registration is not retried.
	 */
	public void handleGcmOnError(String errorId) {
		CommonUtils.logException(new RuntimeException("Google intent service error " + errorId));
	}

	/**
	 * Called when the app is successfully registered for GCM.
	 */
	public void handleGcmOnRegistered(final String regId) {
		try {
			// The id is stored before the server call, so it is kept even if that call fails.
			KonotorPrefs.setGcmRegistrationId(context, regId);

			String appId = KonotorPrefs.getAppId(context);
			String userId = KonotorPrefs.getUserId(context);

			// update user with his GCM ID
			ApiClient.registerPushId(appId, userId, regId);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Unregistration is ignored.
	 */
	public void handleGcmOnUnRegistered(String registrationId) {
	}
}
