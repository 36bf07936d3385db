package com.tordemex.konotor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tordemex.konotor.asynctask.DeviceInfoUploadTask;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.model.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton facade. The configuration methods store their values through ChatSettings
 * and return the same instance so calls can be chained.
 */
public class Konotor {

	public static final String TAG = Konotor.class.getName();

	private static Context context = null;
	private static final Konotor INSTANCE = new Konotor();

	private static AtomicBoolean initCompleted = new AtomicBoolean(false);

	private Konotor() {

	}

	/**
	 * Each call replaces the static context that every instance method uses, so this must run
	 * before any other call. Later calls swap in the new context for all of them.
	 */
	public static Konotor getInstance(Context appContext) {
		context = appContext;
		return INSTANCE;
	}

	/**
	 * 
	 * Get the Client version code of the Konotor SDK.
	 * 
	 */
	public int getClientVersionCode() {
		return 301;
	}

	/**
	 * 
	 * Initialize the chat module using this method.
	 * 
	 * @param appId
	 * @param apiKey
	 * 
	 */
	public void init(String appId, String apiKey) {

		// This check runs first, so on an unsupported device nothing is set up and initCompleted
		// stays false.
		if (!KonotorFileStore.isSdkAtLeast10()) {
			Log.w(TAG, "Konotor cannot run on this device");
			return;
		}

		try {
			// Pending tasks are resumed on every call, including repeat calls after setup has
			// finished.
			KonotorPrefs.resumePendingTasks();

			// Second and later calls only signal that the user is ready. Any new appId or apiKey
			// passed on those calls is ignored.
			if (initCompleted.get()) {
				CommonUtils.submitTask(new DeviceInfoUploadTask.DeviceInfoUploadTaskBuilder().context(context).retryEnabled(true).build());
				return;
			}

			ApiClient.setAccessToken(apiKey);
			// The client version update reports this release's version.
			ApiClient.clientVersion = getClientVersionCode();
			// initiateDatabase logs and swallows its own errors, so a database failure does not
			// stop the rest of init.
			initiateDatabase(context);

			KonotorPrefs.setAppId(context, appId);
			KonotorPrefs.setAppKey(context, apiKey);

			// Mark this so we never repeat init sequence.
			initCompleted.set(true);

			// If a user-id already exists, then don't make the create user
			// request
			boolean userExist = false;
			// initCompleted is already true here, so if any later step throws, the next init call
			// will not repeat these steps. A stored user id counts as ready; otherwise a user is
			// created.
			if (KonotorPrefs.isUserCreated(context)) {
				CommonUtils.submitTask(new DeviceInfoUploadTask.DeviceInfoUploadTaskBuilder().context(context).retryEnabled(true).build());
				userExist = true;
			}

			if (!userExist) {
				KonotorPrefs.createUser(context);
			}

			// Background tasks, the fetch alarm and the marketing fetch start only on the first
			// successful init.
			KonotorPrefs.startBackgroundTasks(context);

			KonotorPrefs.startMessageFetchAlarm(context);

			KonotorPrefs.startMarketingMessageFetch(context);

		} catch (Exception e) {
			// Every failure is logged and swallowed, so init never throws to the host app.
			CommonUtils.logException(e);
		}
	}

	/**
	 * 
	 * Get the unread message count.
	 * 
	 * @return Number of unread messages
	 * 
	 */
	public int getUnreadMessageCount() {
		// -1 means the count could not be read, which is distinct from 0 unread messages.
		int unreadCount = -1;
		try {
			MessageStore store = new MessageStore(context);
			unreadCount = store.getUnreadCount();
			return unreadCount;
		} catch (Exception e) {
			CommonUtils.logException(e);
		}

		return unreadCount;
	}

	/**
	 * 
	 * Does not register for notification
	 * 
	 * @param noGcmRegistration
	 * 
	 */
	public Konotor withNoGcmRegistration(boolean noGcmRegistration) {
		// The flag is stored as the string "true" or "false", not as a boolean.
		if (noGcmRegistration) {
			KonotorPrefs.setNoGcmRegistration(context, "true");
		} else {
			KonotorPrefs.setNoGcmRegistration(context, "false");
		}
		return INSTANCE;
	}

	/**
	 * Push notification sound would be muted if this configuration is set
	 * 
	 * @param noNotificationSound
	 * 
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
	 * Provide additional meta data about the user.
	 * 
	 * @param key
	 * @param value
	 * 
	 */
	public Konotor withUserMeta(String key, String value) {
		// A null key or value is skipped with a warning. Entries go into a shared static map,
		// where a repeated key overwrites the earlier value; update() sends them.
		if (key != null && value != null) {
			KonotorPrefs.userMeta.put(key, value);
		} else {
			Log.w(TAG, "Meta key or value cannot be null - " + key + " "
					+ value);
		}
		return INSTANCE;
	}

	/**
	 * Set a user display name.
	 * 
	 * @param name
	 * 
	 **/
	public Konotor withUserName(String name) {
		KonotorPrefs.setUserName(context, name);
		return INSTANCE;
	}

	/**
	 * This disables the audio recording capabilities from the native app.
	 * 
	 * @param audioRecordDisabled
	 * 
	 **/
	public Konotor withNoAudioRecording(boolean audioRecordDisabled) {
		KonotorPrefs.setNoAudioRecording(context, audioRecordDisabled);
		return INSTANCE;
	}

	/**
	 * This prevents the user from attaching pictures.
	 * 
	 * @param pictureDisabled
	 * 
	 **/
	public Konotor withNoPictureMessaging(boolean pictureDisabled) {
		KonotorPrefs.setNoPictureMessaging(context, pictureDisabled);
		return INSTANCE;
	}

	/**
	 * 
	 * Sets whether the inbox is one way.
	 */
	public Konotor withOneWayInbox(boolean oneWay) {
		KonotorPrefs.setOneWayInbox(context, oneWay);
		return INSTANCE;
	}

	/**
	 * Sets whether a custom image is used for notifications.
	 * 
	 * @param usesNewImage
	 * 
	 */
	public Konotor withUsesCustomNotificationImage(boolean usesNewImage) {
		KonotorPrefs.setUsesCustomNotificationImage(context, usesNewImage);
		return INSTANCE;
	}

	/**
	 * Sets whether a custom support image is used.
	 * 
	 * @param usesNewImage
	 * 
	 */
	public Konotor withUsesCustomSupportImage(boolean usesNewImage) {
		KonotorPrefs.setUsesCustomSupportImage(context, usesNewImage);
		return INSTANCE;
	}

	/**
	 * This method sets the screen title for the Konotor inbox screen.
	 * 
	 * @param title
	 * 
	 */
	public Konotor withFeedbackScreenTitle(String title) {
		KonotorPrefs.setFeedbackScreenTitle(context, title);
		return INSTANCE;
	}

	/**
	 * Sets whether the feedback screen is shown full screen.
	 * 
	 * @param isFullActivity
	 * 
	 */
	public Konotor withFeedbackFullScreen(boolean isFullActivity) {
		KonotorPrefs.setFeedbackFullScreen(context, isFullActivity);
		return INSTANCE;
	}

	/**
	 * Set the GCM project id.
	 * 
	 * @param projectId
	 * 
	 **/
	public Konotor withGcmProjectId(String projectId) {
		KonotorPrefs.setGcmProjectId(context, projectId);
		return INSTANCE;
	}

	/**
	 * Set a user email.
	 * 
	 * @param email
	 * 
	 **/
	public Konotor withUserEmail(String email) {
		KonotorPrefs.setUserEmail(context, email);
		return INSTANCE;
	}

	/**
	 * Set an identifier to let the library identify this user uniquely.
	 * 
	 * @param identifier
	 * 
	 **/
	public Konotor withIdentifier(String identifier) {
		KonotorPrefs.setIdentifier(context, identifier);
		return INSTANCE;
	}

	/**
	 * Set linking params within konotor.
	 * 
	 * @param linkingId
	 * @param linkingData
	 * 
	 **/
	public Konotor withLinking(String linkingId, String linkingData) {
		// Both values are written on every call, so passing null for one of them stores null for
		// that one.
		KonotorPrefs.setLinkRegex(context, linkingId);
		KonotorPrefs.setLinkScheme(context, linkingData);
		return INSTANCE;
	}

	/**
	 * 
	 * Set support display name
	 * 
	 * @param supportName
	 * 
	 **/
	public Konotor withSupportName(String supportName) {
		KonotorPrefs.setSupportName(context, supportName);
		return INSTANCE;
	}

	// Behavioral configurations
	/**
	 * 
	 * Set true, to launch the main activity when chat window is closed.
	 * 
	 * @param startMainActivityOnFinish
	 * 
	 **/
	public Konotor withLaunchMainActivityOnFinish(
			boolean startMainActivityOnFinish) {
		if (startMainActivityOnFinish) {
			KonotorPrefs.setLaunchMainActivityOnFinish(context, "true");
		} else {
			KonotorPrefs.setLaunchMainActivityOnFinish(context, "false");
		}
		return INSTANCE;
	}

	/**
	 * 
	 * Set welcome message for the current conversation
	 * 
	 * @param message
	 * 
	 **/
	public Konotor withWelcomeMessage(String message) {
		KonotorPrefs.setWelcomeMessage(context, message);
		return INSTANCE;
	}

	/**
	 * 
	 * Call this method to update the GCM registration ID that this library uses
	 * to push the current user's notification to.
	 * 
	 * @param registrationId
	 * 
	 */
	public void updateGcmRegistrationId(String registrationId) {
		// The id is saved locally before it is synced.
		KonotorPrefs.setGcmRegistrationId(context, registrationId);
		KonotorPrefs.registerGcm(context, registrationId);
	}

	/**
	 * 
	 * Update the user account properties during a particular instance. <br>
	 * Use this call when trying to update additional user properties like email
	 * and name and more.
	 * 
	 */

	public void update() {
		// The request is built only from values stored earlier through withIdentifier,
		// withUserEmail, withUserName and withUserMeta.
		try {
			CreateUserRequest request = new CreateUserRequest();

			String identifier = KonotorPrefs.getUserIdentifier(context);
			String email = KonotorPrefs.getUserEmail(context);
			String name = KonotorPrefs.getUserName(context);

			request.setUser(new User.Builder().identifier(identifier)
					.name(name).email(email).meta(KonotorPrefs.userMeta).build());

			UpdateUserTask updateTask = new UpdateUserTask.Builder().context(context)
					.request(request).build();

			// One new thread per call. shutdown() still lets the submitted task run, then the
			// thread ends, so update returns before the server call completes.
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.submit(updateTask);
			executor.shutdown();
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * 
	 * Launch the feedback screen from the given activity.
	 * 
	 */
	public void launchFeedbackScreen(Activity hostActivity) {
		try {
			// The same device check as init, so the screen never opens where init refuses to run.
			if (!KonotorFileStore.isSdkAtLeast10()) {
				Log.w(TAG, "Konotor cannot run on this device");
				return;
			}

			Intent i = new Intent(hostActivity, KonotorFeedbackActivity.class);
			// This extra tells the feedback screen it was opened from a host activity rather than
			// from a notification.
			i.putExtra("konotor_launched_from_activity", true);
			hostActivity.startActivity(i);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * 
	 * Initialize the database.
	 * 
	 * @param context
	 * 
	 **/
	private static void initiateDatabase(Context context) {
		try {
			// Errors are logged here and not rethrown, so init carries on.
			DatabaseHelper.getInstance(context, 3);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * The error text is only logged; there is no retry.
	 */
	public void handleGcmOnError(String errorId) {
		CommonUtils.logException(new RuntimeException(
				"Google intent service error " + errorId));
	}

	/**
	 * Handler for notification received
	 * 
	 * @param intent
	 */
	public void handleGcmOnMessage(final Intent intent) {
		// Push settings are notified and the intent is logged before the notification is shown.
		// Any failure is logged and swallowed.
		try {
			KonotorPrefs.onGcmMessage(context);
			CommonUtils.logIntent(intent);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationHelper.handleNotification(intent, nm, context);

		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Returns true for push notifications that originate from Konotor
	 * 
	 * @param intent
	 */
	public boolean isKonotorMessage(Intent intent) {
		// Only an exact "konotor" value in the "source" extra matches; a missing extra returns
		// false.
		String source = intent.getStringExtra("source");
		if (source != null && source.equals("konotor")) {
			return true;
		}
		return false;
	}

	/**
	 * Intentionally does nothing.
	 * 
	 * @param registrationId
	 */
	public void handleGcmOnUnRegistered(String registrationId) {

	}

	/**
	 * Handle the GCM registration ID that is received from Google servers and
	 * register it for the current user.
	 * 
	 */
	public void handleGcmOnRegistered(String regId) {
		// The new id is saved before the server call, so it is kept even if registration throws.
		try {
			// Save the latest regId
			KonotorPrefs.setGcmRegistrationId(context, regId);

			String userId = KonotorPrefs.getUserId(context);

			ApiClient.registerPushId(KonotorPrefs.getAppId(context), userId, regId);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

}
