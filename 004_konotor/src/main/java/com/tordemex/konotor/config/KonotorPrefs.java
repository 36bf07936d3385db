/*
 * Stores the SDK's settings and user state in one private SharedPreferences file and starts the
 * background work that depends on them. Setters write through small put helpers that commit at
 * once, and getters read back through matching get helpers, so an unset string flag reads as false
 * and an unset string as null. Tasks for user creation and sync, version update, GCM registration,
 * marketing status and conversation fetch each run on their own single-thread pool, and several of
 * these calls return the task's Future. Static fields share state across calls: a kept application
 * context, the NTP clock and its sync time, the createUser pool that later setup tasks queue
 * behind, a periodic fetch timer and the shared user meta map.
 */
package com.tordemex.konotor.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.tordemex.konotor.asynctask.ConversationFetchTask;
import com.tordemex.konotor.asynctask.SyncUserTask;
import com.tordemex.konotor.asynctask.CreateUserTask;
import com.tordemex.konotor.asynctask.GcmRegistrationTask;
import com.tordemex.konotor.asynctask.MarketingStatusTask;
import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.asynctask.VersionUpdateTask;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.cache.ImageCache;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.ntp.SntpClient;
import com.tordemex.konotor.ntp.NtpSyncTask;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.service.KonotorBacklogService;
import com.tordemex.konotor.service.KonotorService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class KonotorPrefs{
	/**
	 * The file is named after the class's full name, so every getter and setter here uses the same
	 * file, and renaming or moving the class would leave values stored earlier under the old name
	 * unread.
	 */
	private static final String PREFS_NAME = KonotorPrefs.class.getName();

	private static String appIdKey = "k_app_id";
	private static String launchMainActivityKey = "k_launch_main_activity";
	private static String notificationSoundPrefKey = "k_notification_sound_pref";
	private static String gcmProjectIdKey =	"k_gcm_project_id";
	private static String appKeyKey = "k_app_key";
	private static String userIdKey =	"k_user_id";
	private static String userCreatedKey = "k_user_created";
	private static String userNameKey =	"k_user_name";
	private static String userConvKey = "k_user_conv";
	private static String feedbackTitleKey = "k_feedback_title";
	private static String lastMessageCountKey = "konotor_last_message_count";
	private static String noGcmKey = "konotor_no_gcm";
	private static String noAudioKey = "konotor_no_audio";
	private static String appIconAsSupportKey = "konotor_appicon_as_support";
	private static String appIconForNotifKey = "konotor_appicon_for_notif";
	private static String noImageInputKey = "konotor_no_imageinput";
	private static String themeColorKey = "konotor_theme_color";
	private static String onewayInboxKey = "konotor_oneway_inbox";
	private static String defaultPriorityKey = "konotor_default_priority";
	private static String onlyGalleryKey = "konotor_only_gallery";
	private static String notificationImageKey = "kon_notification_image";
	private static String linkRegexKey = "k_link_regex";
	private static String linkSchemeKey = "k_link_scheme";
	private static String supportNameKey = "k_support_name";
	private static String welcomeMessageKey = "k_welcome_message";
	private static String feedbackFullScreenKey = "k_feedback_screen_full_screen";
	private static String userEmailKey = "k_user_email";
	private static String lastVersionCodeKey =	"k_last_version_code";
	/*
	 * Key for the field used to identify the user
	 */
	private static String userIdentifierKey = "k_user_identifier";
	private static String gcmRegIdKey = "k_gcm_reg_id";



	private static String welcomeSupportAlias = "welcome_support";

	private static String cacheKey = "k_cache";

	/**
	 * Public and mutable; loadSettings overwrites it with the stored "SpeakerPhoneEnabled" value.
	 */
	public static boolean speakerPhoneEnabled = true;

	/**
	 * Volatile, so a value written on one thread is seen by readers on other threads without
	 * locking.
	 */
	public static volatile String playingMessageAlias = null; 

	public static final String TAG = KonotorPrefs.class.getName();

	/**
	 * Records that startKonotorService has started the service in this process so that later calls
	 * return early.
	 */
	private static AtomicBoolean serviceStarted = new AtomicBoolean(false);



	/*
	 * Utility method to avoid a lot of the boilerplate
	 */
	private static void putStringPref(String key,String value,Context context){
		// commit() writes synchronously, so the value is on disk before the setter returns; in
		// SharedPreferences, putting a null string removes the key.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private static int getIntPref(String key,Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A key that was never written reads as 0.
		return prefs.getInt(key, 0);
	}

	private static void putIntPref(String key,int value,Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	private static String getStringPref(String key,Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as null; the getters that wrap this in Boolean.valueOf turn that
		// null into false.
		return prefs.getString(key,null);
	}
	public static void putBooleanPref(String key,boolean value,Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private static boolean getBooleanPref(String key,Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Unlike the string-based flags, a missing boolean key reads as true.
		return prefs.getBoolean(key, true);
	}

	public static String getUserId(Context context){
		return getStringPref(userIdKey,context);
	}
	public static void setUserId(Context context,String userId){
		putStringPref(userIdKey,userId,context);

	}

	public static boolean getLaunchMainActivity(Context context){
		String launchMainActivity = getStringPref(launchMainActivityKey,context);

		// Boolean.valueOf is true only for the text "true" in any letter case, so "yes", "1" or an
		// unset key all give false.
		return Boolean.valueOf(launchMainActivity);

	}

	/**
	 * Takes the raw string, so a caller must pass "true" for getLaunchMainActivity to return true.
	 */
	public static void setLaunchMainActivityOnFinish(Context context,String launch){
		putStringPref(launchMainActivityKey,launch,context);
	}

	public static boolean getNoGcm(Context context){
		String noGcm = getStringPref(noGcmKey,context);

		return Boolean.valueOf(noGcm);

	}
	public static void setNoGcmRegistration(Context context,String noGcm){
		putStringPref(noGcmKey,noGcm,context);
	}
	private static String getThemeColor(Context context){
		return getStringPref(themeColorKey,context);

	}


	private static void setThemeColor(Context context,String color){
		putStringPref(themeColorKey,color,context);
	}

	public static boolean getNoAudio(Context context){
		String noAudio = getStringPref(noAudioKey,context);
		return Boolean.valueOf(noAudio);

	}


	/**
	 * Saves the boolean as the text "true" or "false" so that the string-based getter can parse it
	 * back.
	 */
	public static void setNoAudioRecording(Context context,boolean noAudio){
		if(noAudio){
			putStringPref(noAudioKey, "true", context);
		}
		else{
			putStringPref(noAudioKey, "false", context);
		}
	}

	public static boolean getNoPicture(Context context){
		String noImageInput = getStringPref(noImageInputKey,context);
		return Boolean.valueOf(noImageInput);

	}
	public static void setNoPictureMessaging(Context context,boolean noImageInput){
		if(noImageInput){
			putStringPref(noImageInputKey, "true", context);
		}
		else{
			putStringPref(noImageInputKey, "false", context);	
		}
	}

	public static boolean getOnewayInbox(Context context){
		String onewayInbox = getStringPref(onewayInboxKey,context);
		return Boolean.valueOf(onewayInbox);

	}
	public static void setOneWayInbox(Context context,boolean onewayInbox){
		if(onewayInbox){
			putStringPref(onewayInboxKey, "true", context);
		}
		else{
			putStringPref(onewayInboxKey, "false", context);	
		}
	}

	public static void setUsesCustomNotificationImage(Context context,boolean appForNotif){
		if(appForNotif){
			putStringPref(appIconForNotifKey, "true", context);
		}
		else{
			putStringPref(appIconForNotifKey, "false", context);	
		}
	}
	public static Boolean getAppIconForNotif(Context context){
		String appIconForNotif = getStringPref(appIconForNotifKey,context);
		return Boolean.valueOf(appIconForNotif);
	}



	/**
	 * Both branches store resId, so a value of 0 is stored as 0, which is also what
	 * getNotificationImage returns when nothing was stored.
	 */
	public static void setCustomNotificationIcon(Context context,int resId){
		if(resId!=0){
			putIntPref(notificationImageKey, resId, context);
		}
		else{
			putIntPref(notificationImageKey, 0, context);	
		}
	}

	public static int getNotificationImage(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Uses the same 0 default as getIntPref when the key is absent.
		return prefs.getInt(notificationImageKey, 0); 
	}

	public static void setUsesCustomSupportImage(Context context,boolean appAsSupport){
		if(appAsSupport){
			putStringPref(appIconAsSupportKey, "true", context);
		}
		else{
			putStringPref(appIconAsSupportKey, "false", context);	
		}
	}
	public static Boolean getAppIconAsSupport(Context context){
		String appIconAsSupport = getStringPref(appIconAsSupportKey,context);
		return Boolean.valueOf(appIconAsSupport);
	}



	public static int getDefaultPriority(Context context){
		String priority = getStringPref(defaultPriorityKey,context);
		// Stored "3" gives 3; text that does not parse, such as "x", is logged and gives 0; an
		// unset key also gives 0.
		Integer defPriority = 0;
		if(priority!=null){
			try{
				defPriority = Integer.valueOf(priority);
			}
			catch(Exception e){
				CommonUtils.logException(e);
			}

		}
		return defPriority;
	}
	public static void setDefaultPriority(Context context,int priority){

		// Stored as decimal text, for example 2 becomes "2", which getDefaultPriority parses back.
		putStringPref(defaultPriorityKey, String.valueOf(priority), context);

	}
	public static Boolean getOnlyGallery(Context context){
		String onlyGallery = getStringPref(onlyGalleryKey,context);
		return Boolean.valueOf(onlyGallery);
	}

	public static void setNoPhotoOption(Context context,String onlyGallery){
		putStringPref(onlyGalleryKey,onlyGallery,context);

	}
	public static Boolean getNotificationSoundPref(Context context){
		String notificationSoundPref = getStringPref(notificationSoundPrefKey,context);

		return Boolean.valueOf(notificationSoundPref);
	}

	public static void setNoNotificationSound(Context context,String notificationSoundPref){
		putStringPref(notificationSoundPrefKey,notificationSoundPref,context);
	}

	public static String getFeedbackTitle(Context context){
		return getStringPref(feedbackTitleKey,context);
	}
	public static void setFeedbackScreenTitle(Context context,String title){
		putStringPref(feedbackTitleKey,title,context);
	} 


	private static int getLastMessageCount(Context context){
		String value = getStringPref(lastMessageCountKey,context);
		// An unset or unparseable value gives -1, which stays distinct from a stored count of 0.
		int lastMsgCount = -1;
		if(value!=null){
			try{
				lastMsgCount = Integer.valueOf(value);
			}
			catch(Exception e){
				CommonUtils.logException(e);
			}
		}
		return lastMsgCount;

	} 

	private static void setLastMessageCount(Context context,int count){
		putStringPref(lastMessageCountKey,String.valueOf(count),context);

	}





	public static String getLinkRegex(Context context){
		return getStringPref(linkRegexKey,context);
	}
	public static void setLinkRegex(Context context,String linkRegex){
		putStringPref(linkRegexKey,linkRegex,context);
	}

	public static String getLinkScheme(Context context){
		return getStringPref(linkSchemeKey,context);
	}
	public static void setLinkScheme(Context context,String linkScheme){
		putStringPref(linkSchemeKey,linkScheme,context);
	}




	public static String getSupportName(Context context){
		return getStringPref(supportNameKey,context);
	}
	public static void setSupportName(Context context,String supportName){
		putStringPref(supportNameKey,supportName,context);
	}



	private static String getWelcomeMessage(Context context){
		return getStringPref(welcomeMessageKey,context);
	}
	public static void setWelcomeMessage(Context context,String welcomeMessage){
		putStringPref(welcomeMessageKey,welcomeMessage,context);
	}

	public static boolean isFeedbackFullScreen(Context context){
		String feedbackFullScreen = getStringPref(feedbackFullScreenKey,context);
		return Boolean.valueOf(feedbackFullScreen);

	}
	public static void setFeedbackFullScreen(Context context,boolean isFullScreen){
		if(isFullScreen){
			putStringPref(feedbackFullScreenKey, "true", context);
		}
		else{
			putStringPref(feedbackFullScreenKey, "false", context);	
		}
	}


	/*
	 * User related attributes
	 */

	public static String getUserCreated(Context context){
		return getStringPref(userCreatedKey,context);
	}
	public static void setUserCreated(Context context,String isCreated){
		putStringPref(userCreatedKey,isCreated,context);

	}
	public static String getUserName(Context context){
		return getStringPref(userNameKey,context);
	}
	public static void setUserName(Context context,String name){
		putStringPref(userNameKey,name,context);
	}


	public static String getUserEmail(Context context){
		return getStringPref(userEmailKey,context);
	}
	public static void setUserEmail(Context context,String email){
		putStringPref(userEmailKey,email,context);
	}




	private static String getLastVersionCode(Context context){
		return getStringPref(lastVersionCodeKey,context);
	}
	public static void setLastVersionCode(Context context,String code){
		putStringPref(lastVersionCodeKey,code,context);
	}

	public static String getUserIdentifier(Context context){
		return getStringPref(userIdentifierKey,context);
	}
	public static void setIdentifier(Context context,String ident){
		putStringPref(userIdentifierKey,ident,context);
	}


	public static String getAppId(Context context){
		return getStringPref(appIdKey,context);
	}
	public static void setAppId(Context context,String appId){
		putStringPref(appIdKey,appId,context);
		// Setting the app id also keeps an application context. If resumePendingTasks was called
		// before any context was known, the backlog service starts here.
		keepContext(context);
	}
	public static String getGcmProjectId(Context context){
		return getStringPref(gcmProjectIdKey,context);
	}
	public static void setGcmProjectId(Context context,String gcmProjectId){
		putStringPref(gcmProjectIdKey,gcmProjectId,context);
	}
	public static String getAppKey(Context context){
		return getStringPref(appKeyKey,context);
	}
	public static void setAppKey(Context context,String appKey){
		putStringPref(appKeyKey,appKey,context);
	}



	private static String getGcmRegId(Context context){
		return getStringPref(gcmRegIdKey,context);
	}
	public static void setGcmRegistrationId(Context context,String gcmRegId){
		putStringPref(gcmRegIdKey,gcmRegId,context);
	}




	private static void saveConversation(Conversation conversation,Context context){
		try{
			ConversationSerializer cSer = new ConversationSerializer();
			// Any exception from serialising or storing is logged, and in that case nothing is
			// written.
			String convStr = cSer.toJson(conversation);

			putStringPref(userConvKey, convStr, context);
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}

	}


	public static Conversation getConversation(Context context)
	{
		String payload = getStringPref(userConvKey, context);
		Conversation conversation = null;
		if(payload!=null){
			ConversationSerializer cSer = new ConversationSerializer();
			// There is no catch here, so anything fromJson throws for a stored payload reaches the
			// caller.
			conversation = cSer.fromJson(payload, Conversation.class);
		}

		return conversation;
	}




	public static void syncUser(Context context){
		String userId = getStringPref(userIdKey,context);
		boolean userCreated = isUserCreated(context);
		// Only when a created flag and a user id are both stored is the GCM registration task
		// submitted; otherwise the call does nothing.
		if(userCreated  && userId!=null)
		{
			GcmRegistrationTask task = new GcmRegistrationTask(context);
			ExecutorService threadPool = Executors
					.newFixedThreadPool(1);
			threadPool.submit(task);
			// shutdown lets the submitted task finish and then ends the pool's thread; no other
			// task can be added after it.
			threadPool.shutdown();
		}

	}


	public static void validateAppKey(Context context){
		try{
			String appKey =  getStringPref(appKeyKey,context);
			// Passes the stored key, or null when none is stored, to ApiClient as its access
			// token; any exception is logged.
			ApiClient.setAccessToken(appKey);
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
	}



	/*
	 * Runs the create user task in a background thread
	 * Returns a Future, can be used by caller to check the result
	 */
	public static Future<Integer> createUser(Context context){
		// Unlike the other task runners, this pool is not shut down but kept in userSetup, so
		// afterUserSetup can queue work behind the create task on the same thread. A second call
		// replaces userSetup with its own new pool.
		CreateUserTask task = new CreateUserTask.Builder().setContext(context).build();

		ExecutorService threadPool = Executors
				.newFixedThreadPool(1);
		Future<Integer> future = threadPool.submit(task);
		userSetup = threadPool;
		return future;

	}



	public static boolean isUserCreated(Context context){
		// Only presence matters: any stored string counts as created, whatever its text, and only
		// an unset key means not created.
		String userCreated = getUserCreated(context);
		boolean created = false;
		if(userCreated!=null){
			created = true;
		}

		return created;
	}






	/*
	 * Utility function that's called to start service if not already started
	 */
	public static void startKonotorService(Context context) {
		// Returns early once a start has succeeded in this process; if startService throws, the
		// flag stays false and the next call tries again.
		if (serviceStarted.get()) {
			return;
		} else {
			try {
				context.startService(new Intent(context,
						KonotorService.class));
				serviceStarted.set(true);
			} catch (Exception e) {
				CommonUtils.logException(e);
			}
		}
	}
	public static void startBacklogService(Context context) {
		try{
			// There is no started flag here, so every call sends a new start intent.
			context.startService(new Intent(context,
					KonotorBacklogService.class));
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
	}

	public static void createWelcomeMessage(Context context){
		try{

			String appId = getStringPref(appIdKey, context);
			String userId = getStringPref(userIdKey,context);
			// For example, appId "a1" and userId "u9" give "a1_u9_feedback"; string concatenation
			// turns a missing value into the text "null".
			String convAlias = appId+"_"+userId+"_feedback";
			String welcomeMessageText = "Hi there. Thanks for reaching out to us. Send us your thoughts about the app and we'll get back to you.";
			String welcomeMessage = getStringPref(welcomeMessageKey,context);

			// A stored welcome message replaces the built-in default text.
			if(welcomeMessage!=null){
				welcomeMessageText = welcomeMessage;
			}

			// The alias is always welcomeSupportAlias, so every call builds a message with the
			// same alias, and the lookup below uses that alias to avoid saving a second copy.
			Message message = new Message.Builder()
			.alias(welcomeSupportAlias)
			.hostConversationAlias(convAlias)
			.messageType(Message.MESSAGE_TYPE_TEXT)
			.messageUserAlias("support")
			.text(welcomeMessageText)
			.createdMillis(99L)
			.build();

			MessageStore messageStore = new MessageStore(context);
			try{
				/*
				 * First check if message exists
				 */
				Message localMessage = messageStore.findByAlias(message.getAlias());

				if(localMessage == null){
					messageStore.saveMessage(message);
				}
			}
			catch(Exception e){
				CommonUtils.logException(e);
			}


			// This runs whether or not the message was just saved, and it sits after the inner
			// catch, so a failed lookup or save does not stop it.
			messageStore.updateText(welcomeMessageText);
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}


	}



	/*
	 * Loads fonts from resources into a temporary state and from there,
	 * Loads it into memory
	 */
	public static Typeface loadTypeface(Context context,int fontResource){

		// font stays null until createFromFile succeeds, so any exception below makes the method
		// return null.
		Typeface font = null;
		try{
			InputStream fontIs = null;
			try{
				fontIs = context.getResources().openRawResource(fontResource);					
			}
			catch(Resources.NotFoundException e){
				Log.e(TAG, "Could not find font in resources!");

			}

			KonotorFileStore fileStore = new KonotorFileStore(context,"tmp");

			String fontPackageName = context.getPackageName();
			// The copy is named by package name and resource. Once the file exists, it is reused on
			// every later call for that resource without reading fontResource again.
			File fontFile = fileStore.getFile("font_"+fontPackageName+"_"+fontResource);

			// The copy moves 2048 bytes at a time. read returns -1 at the end of the stream, and
			// that ends the loop.
			int BUFFER = 2048;

			byte data[] = new byte[BUFFER];

			String fontFilePath = fontFile.getAbsolutePath();

			if(!fontFile.exists()){
				// Copy font if it does not exist
				BufferedOutputStream dest = null;
				try{
				//extract font and save here
				dest = new BufferedOutputStream(new FileOutputStream(fontFilePath));
				int count = 0;
				while((count = fontIs.read(data))>0)
				{
					dest.write(data, 0, count);

				}
				}
				catch(Exception e){
					CommonUtils.logException(e);
					// A partial copy is not kept, so the next call copies again.
					fontFile.delete();
				}
				finally{
					if(dest!=null){
						dest.flush();
						dest.close();
					}
				}
			}
			// The resource stream is opened before the existence check, so it is closed here
			// whether or not a copy was made.
			if(fontIs!=null){
				fontIs.close();
			}
			font = Typeface.createFromFile(fontFilePath);
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}

		return font;
	}




	/*
	 * Populates user meta with app version and device details
	 */
	public static void populateUserMeta(Context context,User user){
		try{
			Map<String,String> userMeta = user.getMeta();

			// A missing map is replaced first, because both add methods call user.getMeta().put
			// directly.
			if(userMeta==null){
				user.setMeta(new HashMap<String,String>());
			}

			// Each add method catches its own exceptions, so a failure in reading package info
			// still lets the device details be added.
			addAppVersionMeta(context, user);


			addDeviceMeta(context, user);


		}
		catch(Exception e){
			CommonUtils.logException(e);
		}

	}

	private static void addAppVersionMeta(Context context, User user) {

		try{
			// For example, versionName "2.1" and versionCode 21 give app_version "2.1" and
			// app_version_code "21"; a null versionName is stored as "unknown".
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			int versionCode = pInfo.versionCode;

			if(version==null){
				version = "unknown";
			}

			user.getMeta().put("app_version", version);
			user.getMeta().put("app_version_code",String.valueOf(versionCode));
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}


	}


	private static void addDeviceMeta(Context context, User user) {
		try{
			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			String brand = android.os.Build.BRAND;
			String os = "Android";

			String osVersion = android.os.Build.VERSION.RELEASE;

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();


			// Width and height are the default display's size in pixels, stored as decimal text.
			int deviceWidth = display.getWidth();
			int deviceHeight = display.getHeight();

			int sdkInt = android.os.Build.VERSION.SDK_INT;

			user.getMeta().put("manufacturer", manufacturer);
			user.getMeta().put("model", model);
			user.getMeta().put("brand", brand);
			user.getMeta().put("os", os);
			user.getMeta().put("os_version",osVersion);
			user.getMeta().put("os_sdk_int",String.valueOf(sdkInt));

			user.getMeta().put("screen_height", String.valueOf(deviceHeight));
			user.getMeta().put("screen_width", String.valueOf(deviceWidth));

		}
		catch(Exception e){
			CommonUtils.logException(e);
		}


	}

	/*
	 * Runs the user sync task with backlogging enabled
	 * Returns a Future - Meant for calls in non-UI threads
	 */
	public static Future<Integer> startSession(Context context){

		// Backlogging on failure is on by default.
		return startSession(context, true);

	}

	/*
	 * Runs the user sync task in a background thread
	 */
	public static Future<Integer> startSession(Context context, boolean backlog){
		try{
			SyncUserTask task = new SyncUserTask.Builder().setContext(context).setBacklogOnFailure(backlog).build();
			
			
			ExecutorService threadPool = Executors
					.newFixedThreadPool(1);
			Future<Integer> future = threadPool.submit(task);
			// The caller gets a null Future only when building or submitting throws, so callers
			// must check for it.
			threadPool.shutdown();

			return future;
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
		return null;

	}

	public static Future<Integer> updateClientVersion(Context context){
		try{
			// Same pattern as startSession: a single-task pool, shut down at once, with null
			// returned if setup throws.
			VersionUpdateTask task = new VersionUpdateTask.Builder().setContext(context).build();


			ExecutorService threadPool = Executors.newFixedThreadPool(1);
			Future<Integer> future = threadPool.submit(task);
			threadPool.shutdown();

			return future;
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
		return null;

	}


	private static SntpClient ntpClock;
	/**
	 * -1 means no sync has happened yet; only setNtpClock changes this value.
	 */
	private static long ntpSyncTime = -1;
	/**
	 * 12 × 60 × 60 × 1000 = 43,200,000 ms, or twelve hours.
	 */
	private static long ntpRefreshInterval = 12L*60L*60L*1000L;
	public static void setNtpClock(SntpClient clock){
		// Holding the lock on SntpClient.class means the clock and its sync time are written
		// together.
		synchronized(SntpClient.class){
			ntpClock = clock;
			ntpSyncTime = System.currentTimeMillis();
		}
	}


	public static SntpClient getNtpClock(){
		return ntpClock;
	}

	public static void refreshNtp(){
		try{
			// For example, with a sync at 1,000 and now at 43,201,001, sinceSync is 43,200,001,
			// which is past the interval, so a new sync starts.
			long now = System.currentTimeMillis();
			long sinceSync = now - ntpSyncTime;

			// ntpSyncTime starts at -1, so before any sync sinceSync exceeds the interval and a sync runs.
			// sinceSync<=0 also forces a sync when the device clock has moved back past the last sync
			// time.
			boolean expired = (sinceSync > ntpRefreshInterval || sinceSync<=0);

			/*
			 * Basically, if offset is not available, or if time interval
			 * has expired, calculate again
			 */
			if(ntpClock==null || expired){
				NtpSyncTask syncTask = new NtpSyncTask();

				// Each sync runs on a new plain thread that this method does not wait for; until
				// setNtpClock updates ntpSyncTime, further calls may start more syncs.
				Thread sync = new Thread(syncTask);

				sync.start();
			}	

		}
		catch(Exception e){
			CommonUtils.logException(e);
		}

	}




	/*
	 * Sends the app version meta to the server when the app
	 * version code is new or has increased
	 */
	public static void checkAppVersionUpdate(Context context){
		try{
			final String lastVersionCode = getLastVersionCode(context);
			boolean appUpdate = false;


			/*
			 * First check if app has been detected as a new one or the pre-existing version has been updated
			 */
			final User user = new User.Builder().meta(new HashMap<String,String>()).build();

			// The user built above carries only an empty meta map that gets app-version entries,
			// so the request sends no device details.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			final int versionCode = pInfo.versionCode;


			// No stored code counts as an update. Otherwise, stored "20" with installed 21 is an
			// update, while 21 or a lower code is not; a stored value that is not a number makes
			// Integer.valueOf throw, the outer catch logs it, and nothing is sent.
			if(lastVersionCode==null){
				appUpdate = true;
				addAppVersionMeta(context, user);
			}
			else{
				Integer lastCodeInt = Integer.valueOf(lastVersionCode);
				if(versionCode > lastCodeInt){
					addAppVersionMeta(context, user);
					appUpdate = true;
				}
			}





			/*
			 * Check for user version meta update
			 */
			if(appUpdate==false){
				return;
			}

			// The request runs on a new thread that blocks on future.get(), so the caller returns
			// without waiting.
			Runnable updater = new Runnable() {
				@Override
				public void run() {
					try{
						CreateUserRequest request = new CreateUserRequest();
						request.setUser(user);
						UpdateUserTask updateUserTask = new UpdateUserTask.Builder().context(context).request(request).build();

						ExecutorService threadPool = Executors
								.newFixedThreadPool(1);
						Future<Integer> future = threadPool.submit(updateUserTask);
						threadPool.shutdown();
						int status = future.get();
						// The new code is stored only when the task reports a status above 0;
						// otherwise the old code stays, and the next call sends the update again.
						if(status>0){
							setLastVersionCode(context, String.valueOf(versionCode));
						}

					}
					catch(Exception e){
						CommonUtils.logException(e);
					}



				}
			};

			Thread updateThread = new Thread(updater);

			updateThread.start();

		}


		catch(Exception e){
			CommonUtils.logException(e);
		}

	}






	/*
	 * Stores the GCM registration id and registers it with the server
	 * in a background thread, backlogging the call on failure
	 * 
	 * @param regId
	 */
	public static Future<Boolean> registerGcm(Context context,final String regId){
		try{
			// The id is stored before the request, so it is kept even if registration fails.
			putStringPref(gcmRegIdKey, regId,context);

			String appId = getAppId(context);
			String userId = getUserId(context);

			Callable<Boolean> registrationTask
			= new Callable<Boolean>(){
				private boolean doRegister(){
					// status stays false when registerPushId returns false or throws.
					boolean status = false;
					try{
						registration:{
							status = ApiClient
									.registerPushId(appId, userId, regId);
							if (status) {
								status = true;
							}
						}
					}
					catch(Exception e){
						CommonUtils.logException(e);
					}
					finally{
						// Either kind of failure adds a type 4 backlog entry keyed by the regId;
						// isGcmRegistrationPending looks for this same type.
						if(status==false){

							try{
								BacklogEntry gcmUpdateItem = new BacklogEntry.TaskRequestBuilder().setId(regId)
										.setType(4).setFlags(1536)
										.build();
								BacklogStore bStore = new BacklogStore(context);
								bStore.addBacklog(gcmUpdateItem);
							}
							catch(Exception e){
								CommonUtils.logException(e);
							}

						}
					}
					return status;
				}
				@Override
				public Boolean call() throws Exception {
					return doRegister();

				}
			};
			ExecutorService threadPool = Executors
					.newFixedThreadPool(1);

			// The caller can read the Boolean result from the Future; null comes back only when
			// setup throws.
			Future<Boolean> future = threadPool.submit(registrationTask);
			threadPool.shutdown();

			return future;


		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
		return null;



	}


	public static Future<Integer> sendMarketingStatus(Context context,MarketingMessageStatus status){

		try{
			// Backlogging on failure is always on here, unlike startSession, which lets the caller
			// choose.
			MarketingStatusTask task = new MarketingStatusTask.Builder().setContext(context).setStatus(status).setBacklogOnFailure(true).build();

			ExecutorService threadPool = Executors
					.newFixedThreadPool(1);
			Future<Integer> future = threadPool.submit(task);
			threadPool.shutdown();

			return future;		
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
		return null;
	}

	private static String PHOTOS_DIR_NAME = "konotor_photos";
	public static File getPhotosDir(Context context){


		// The directory is created with mkdirs when absent, and the File is returned either way;
		// exceptions are not caught here.
		File file = ImageCache.getDiskCacheDir(context, PHOTOS_DIR_NAME);

		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}

	public static File getCacheImageDir(Context context){
		try{
			// Unlike getPhotosDir, exceptions are caught here, logged, and turned into a null
			// return.
			File file = ImageCache
					.getDiskCacheDir(context, "cb_pic");
			if (!file.exists()) {
				file.mkdirs();
			}
			return file;

		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
		return null;

	}

	/**
	 * ConcurrentHashMap allows no null keys or values, so any put of a null into this map throws
	 * NullPointerException.
	 */
	public static Map<String,String> userMeta = new ConcurrentHashMap<String, String>();



	private static int maxRetries = 5;

	private static String loggedInKey = "k_logged_in";
	private static String crashMetaKey = "k_crash_meta";
	private static String lastGcmMessageKey = "k_last_gcm_message";
	private static String alwaysShowInboxOnTapKey = "k_always_show_inbox_on_tap";
	private static String notificationCenterModeKey = "k_notification_center_mode";
	private static String reverseOrderKey = "k_reverse_order";
	private static String voiceForcedOffKey = "k_voice_forced_off";

	/**
	 * The application context kept for the calls that take none (resumePendingTasks).
	 */
	private static volatile Context appContext = null;
	/**
	 * resumePendingTasks sets this when no context has been kept yet; keepContext clears it and
	 * starts the backlog service.
	 */
	private static volatile boolean resumeRequested = false;
	private static Timer messageFetchTimer = null;
	/**
	 * 15 × 60 × 1000 = 900,000 ms, used both as the first delay and as the repeat period.
	 */
	private static long messageFetchInterval = 15L*60L*1000L;
	/**
	 * The thread of the last createUser call, kept so that runPostInitTasks and scheduleUpdates can
	 * follow it.
	 */
	private static ExecutorService userSetup = null;

	private static void keepContext(Context context){
		if(context==null){
			return;
		}
		// The application context is kept rather than the given one, so the static field does not
		// hold an activity; if getApplicationContext returns null, the given context is kept
		// instead.
		Context app = context.getApplicationContext();
		appContext = (app!=null) ? app : context;
		// A resume asked for before any context was known runs now.
		if(resumeRequested){
			// The flag is cleared before the start, so a later keepContext does not start the
			// service again for the same request.
			resumeRequested = false;
			startBacklogService(appContext);
		}
	}

	/*
	 * Starts the backlog service with the kept context, or as soon as a context is kept
	 */
	public static void resumePendingTasks(){
		// The volatile field is read once into a local, so the null check and the start use the
		// same value.
		Context context = appContext;
		if(context==null){
			resumeRequested = true;
			return;
		}
		startBacklogService(context);
	}

	/*
	 * Fetches the feedback conversation in a background thread and saves its messages.
	 * Returns null if the task cannot be built or submitted.
	 */
	public static Future<Integer> syncMessages(Context context, boolean now){
		try{
			// now is passed to the task as is; startMarketingMessageFetch passes true and the
			// timer passes false.
			ConversationFetchTask task = new ConversationFetchTask.Builder().context(context).now(now).build();
			ExecutorService threadPool = Executors.newFixedThreadPool(1);
			Future<Integer> future = threadPool.submit(task);
			threadPool.shutdown();
			return future;
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
		return null;
	}

	/**
	 * Records the time a push arrived, before the push is handled.
	 */
	public static void onGcmMessage(Context context){
		keepContext(context);
		// The arrival time is stored as epoch milliseconds in decimal text.
		putStringPref(lastGcmMessageKey, String.valueOf(System.currentTimeMillis()), context);
	}

	/**
	 * Run when the feedback screen opens: the screen's context is kept and the GCM id is synced.
	 */
	public static void applyActivitySettings(Activity activity){
		keepContext(activity);
		// Syncs with the application context, so the background task does not hold the activity.
		syncUser(activity.getApplicationContext());
	}

	/**
	 * Loads the speaker choice saved under "SpeakerPhoneEnabled" (true when never saved).
	 */
	public static void loadSettings(Context context){
		keepContext(context);
		speakerPhoneEnabled = getBooleanPref("SpeakerPhoneEnabled", context);
	}

	public static void finishUserSetup(Context context){
		// Same as onUserCreated: it only runs syncUser, which does nothing until a created flag
		// and a user id are stored.
		syncUser(context);
	}

	public static void runPostInitTasks(final Context context){
		afterUserSetup(new Runnable() {
			@Override
			public void run() {
				// The version check runs before updateClientVersion submits its own task; both
				// start their own threads for the request.
				checkAppVersionUpdate(context);
				updateClientVersion(context);
			}
		});
	}

	/*
	 * Runs the task on the thread of the last createUser call, so after the user it makes, or at
	 * once when no user was created in this process
	 */
	private static void afterUserSetup(Runnable task){
		// Work submitted to the kept single-thread pool runs after the create task. When
		// createUser has not run in this process, the work runs on the caller's thread before this
		// method returns.
		if(userSetup!=null){
			userSetup.submit(task);
		}
		else{
			task.run();
		}
	}

	public static void runDeferredTasks(Context context){
		startBacklogService(context);
	}

	public static void markLoggedIn(Context context){
		putStringPref(loggedInKey, "true", context);
	}

	public static void clearCrashMeta(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Only the crash meta key is removed, and commit writes the change before returning.
		prefs.edit().remove(crashMetaKey).commit();
	}

	/*
	 * Fills the shared user meta again with the app version and device details
	 */
	public static void reinitMeta(Context context){
		User user = new User.Builder().meta(userMeta).build();
		populateUserMeta(context, user);
		// Whether the builder kept userMeta itself or a copy, putAll writes the gathered entries
		// back into the shared map.
		userMeta.putAll(user.getMeta());
	}

	public static void scheduleUpdates(final Context context){
		afterUserSetup(new Runnable() {
			@Override
			public void run() {
				checkAppVersionUpdate(context);
			}
		});
	}

	public static void startBackgroundTasks(Context context){
		// The GCM sync is started first, and then the version tasks are queued behind any pending
		// user creation.
		finishUserSetup(context);
		runPostInitTasks(context);
	}

	/*
	 * Fetches the conversation every 15 minutes on a daemon timer, once per process
	 */
	public static synchronized void startMessageFetchAlarm(Context context){
		// Being synchronized and checking for an existing timer means each process schedules only
		// one timer.
		if(messageFetchTimer!=null){
			return;
		}
		final Context app = context.getApplicationContext()!=null ? context.getApplicationContext() : context;
		// A daemon timer thread does not keep the process's JVM running on its own.
		messageFetchTimer = new Timer(true);
		messageFetchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Each run submits a new fetch on the application context and ignores the returned
				// Future.
				syncMessages(app, false);
			}
		}, messageFetchInterval, messageFetchInterval);
	}

	/*
	 * Marketing messages arrive in the feedback conversation, so this fetches it now
	 */
	public static Future<Integer> startMarketingMessageFetch(Context context){
		return syncMessages(context, true);
	}

	public static void scheduleSync(Context context){
		startMessageFetchAlarm(context);
	}

	/*
	 * Applies the stored app key to the API client again and refreshes the clock offset
	 */
	public static void refreshConfig(Context context){
		validateAppKey(context);
		refreshNtp();
	}

	public static void onUserCreated(Context context){
		syncUser(context);
	}

	/**
	 * Keeps the user built before the create request: its alias becomes the stored user id.
	 */
	public static void setUser(Context context, User user){
		// A null alias removes the stored user id, because putString with null removes the key.
		setUserId(context, user.getAlias());
	}

	/**
	 * True when the app id, the app key and a created user id are stored.
	 */
	public static boolean isReady(Context context){
		// All four must hold; for example, a created flag without a stored user id gives false.
		return getAppId(context)!=null && getAppKey(context)!=null
				&& isUserCreated(context) && getUserId(context)!=null;
	}

	/**
	 * True while a GCM registration id waits in the backlog (type 4) to reach the server.
	 */
	public static boolean isGcmRegistrationPending(Context context){
		try{
			// Any exception while opening or querying the store is logged, and the method then
			// returns false.
			return new BacklogStore(context).hasBacklog(4);
		}
		catch(Exception e){
			CommonUtils.logException(e);
		}
		return false;
	}

	public static void setAlwaysShowInboxOnTap(Context context, boolean always){
		// String.valueOf(boolean) gives "true" or "false", the same text the string-based boolean
		// getters parse.
		putStringPref(alwaysShowInboxOnTapKey, String.valueOf(always), context);
	}

	public static void setUsesNotificationCenterMode(Context context, boolean enable){
		putStringPref(notificationCenterModeKey, String.valueOf(enable), context);
	}

	public static Boolean isReverseOrder(Context context){
		// An unset key reads as false.
		return Boolean.valueOf(getStringPref(reverseOrderKey, context));
	}

	public static boolean isVoiceForcedOff(Context context){
		return Boolean.valueOf(getStringPref(voiceForcedOffKey, context));
	}

	public static void setVoiceForcedOff(Context context, boolean forcedOff){
		// The flag is stored as "true" or "false" text, which isVoiceForcedOff parses back.
		putStringPref(voiceForcedOffKey, String.valueOf(forcedOff), context);
	}

}
