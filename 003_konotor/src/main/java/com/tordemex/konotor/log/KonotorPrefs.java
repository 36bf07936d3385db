/*
 * Keeps SDK configuration and user identity as strings in one private SharedPreferences file, and
 * builds on those values to save the conversation as JSON, start the background services, insert
 * the welcome message, cache a font file, fill user metadata and run conversation fetches off the
 * caller's thread. Every typed getter and setter goes through putPref/getPref, so all keys share
 * the file named by PREFS_NAME. Process-wide state lives in the serviceStarted flag and the public
 * activeKey, metaCache and speakerPhoneEnabled fields. Methods that build on stored values need
 * those values set first: syncUser acts only once the user id and created marker exist, and the
 * welcome alias is built from the stored app id and user id.
 */
package com.tordemex.konotor.log;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.tordemex.konotor.asynctask.CreateUserTask;
import com.tordemex.konotor.asynctask.ConversationFetchTask;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.model.Conversation;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class KonotorPrefs 
{
	/**
	 * The fully qualified class name is the preference file name, so renaming or moving the class
	 * would orphan every stored value.
	 */
	private static final String				PREFS_NAME					= KonotorPrefs.class.getName();

	private static String						KEY_APP_ID					= "k_app_id";

	private static String						KEY_GCM_PROJECT_ID		= "k_gcm_project_id";

	private static String						KEY_APP_KEY					= "k_app_key";

	private static String						KEY_USER_ID					= "k_user_id";

	private static String						KEY_USER_CREATED			= "k_user_created";

	private static String						KEY_USER_NAME				= "k_user_name";

	private static String						KEY_USER_CONV				= "k_user_conv";

	private static String						KEY_FEEDBACK_TITLE		= "k_feedback_title";
	private static String						KEY_LINK_REGEX		= "k_link_regex";
	private static String						KEY_LINK_SCHEME		= "k_link_scheme";
	private static String						KEY_SUPPORT_NAME		= "k_support_name";
	private static String						KEY_WELCOME_MESSAGE		= "k_welcome_message";
	private static String						KEY_FEEDBACK_FULL_SCREEN		= "k_feedback_screen_full_screen";

	/**
	 * Held only in memory: it is not persisted and is true again after each process start.
	 */
	public static boolean						speakerPhoneEnabled						= true;

	/**
	 * Volatile, so a value written on one thread is seen by reads on other threads.
	 */
	public static volatile String				activeKey					= null;

	private static String					KEY_USER_EMAIL					= "k_user_email";

	private static String					KEY_USER_IDENTIFIER			= "k_user_identifier";

	private static String					KEY_GCM_REG_ID			= "k_gcm_reg_id";

	private static String					KEY_CACHE						=	"k_cache";

	private static String						LOG_TAG						= KonotorPrefs.class.getName();

	/**
	 * Set only after startService returns without throwing, so a failed start leaves it false and
	 * a later call tries again.
	 */
	private static AtomicBoolean				serviceStarted				= new AtomicBoolean(false);

	/**
	 * A concurrent map, so threads can read and write it without outside locking.
	 */
	public static Map<String, String>				metaCache	= new ConcurrentHashMap<String, String>();

	private static int					RETRY_COUNT						= 2;

	
	/**
	 * commit writes to disk synchronously and blocks the calling thread. Passing a null value
	 * removes the key, so a later getter returns null.
	 */
	private static void putPref(String key, String value, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns null when the key has never been stored or has been removed.
	 */
	private static String getPref(String key, Context context)
	{
		String value = null;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		value = settings.getString(key, null);
		return value;
	}
	public static void putBooleanPref(String key, boolean value, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as true, not false.
	 */
	private static boolean getBooleanPref(String key, Context context)
	{
		boolean value = true;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		value = settings.getBoolean(key, true);
		return value;
	}


	public static String getUserId(Context context)
	{
		return getPref(KEY_USER_ID, context);
	}

	public static void setUserId(Context context,String value)
	{
		putPref(KEY_USER_ID, value,context);
	}

	public static String getFeedbackTitle(Context context)
	{
		return getPref(KEY_FEEDBACK_TITLE, context);
	}
	
	public static void setFeedbackTitle(Context context,String value)
	{
		putPref(KEY_FEEDBACK_TITLE, value,context);
	}
	
	public static String getLinkRegex(Context context)
	{
		return getPref(KEY_LINK_REGEX, context);
	}

	public static void setLinkRegex(Context context,String value)
	{
		putPref(KEY_LINK_REGEX, value,context);
	}
	
	public static String getLinkScheme(Context context)
	{
		return getPref(KEY_LINK_SCHEME, context);
	}

	public static void setLinkScheme(Context context,String value)
	{
		putPref(KEY_LINK_SCHEME, value,context);
	}
	
	public static String getSupportName(Context context)
	{
		return getPref(KEY_SUPPORT_NAME, context);
	}

	public static void setSupportName(Context context,String value)
	{
		putPref(KEY_SUPPORT_NAME, value,context);
	}
	
	private static String getWelcomeMessage(Context context)
	{
		return getPref(KEY_WELCOME_MESSAGE, context);
	}

	public static void setWelcomeMessage(Context context, String value)
	{
		putPref(KEY_WELCOME_MESSAGE, value,context);
	}
	
	
	/**
	 * Boolean.valueOf is true only for "true", ignoring case; any other stored text, or no value,
	 * gives false.
	 */
	public static boolean isFeedbackFullScreen(Context context)
	{
		String fullScreen = getPref(KEY_FEEDBACK_FULL_SCREEN, context);
		if(fullScreen != null)
		{
			return Boolean.valueOf(fullScreen);
		}
		return false;
	}


	/**
	 * The flag is stored as the string "true" or "false", so it must be read with getPref as
	 * above, not with getBooleanPref.
	 */
	public static void setFeedbackFullScreen(Context context,boolean fullScreen)
	{
		if(fullScreen)
		{
			putPref(KEY_FEEDBACK_FULL_SCREEN, "true",context);
		}else
		{
			putPref(KEY_FEEDBACK_FULL_SCREEN, "false",context);
		}
	}



	public static String getUserCreated(Context context)
	{
		return getPref(KEY_USER_CREATED, context);
	}

	public static void setUserCreated(Context context,String value)
	{
		putPref(KEY_USER_CREATED, value,context);
	}

	public static String getUserName(Context context)
	{
		return getPref(KEY_USER_NAME, context);
	}

	public static void setUserName(Context context,String value)
	{
		putPref(KEY_USER_NAME, value,context);
	}

	public static String getUserEmail(Context context)
	{
		return getPref(KEY_USER_EMAIL, context);
	}

	public static void setUserEmail(Context context,String value)
	{
		putPref(KEY_USER_EMAIL, value,context);
	}

	public static String getUserIdentifier(Context context)
	{
		return getPref(KEY_USER_IDENTIFIER, context);
	}

	public static void setUserIdentifier(Context context,String value)
	{
		putPref(KEY_USER_IDENTIFIER, value,context);
	}

	public static String getAppId(Context context)
	{
		return getPref(KEY_APP_ID, context);
	}

	public static void setAppId(Context context,String value)
	{
		putPref(KEY_APP_ID, value,context);
	}


	public static String getGcmProjectId(Context context)
	{
		return getPref(KEY_GCM_PROJECT_ID, context);
	}

	public static void setGcmProjectId(Context context, String value)
	{
		putPref(KEY_GCM_PROJECT_ID, value,context);
	}


	public static String getAppKey(Context context)
	{
		return getPref(KEY_APP_KEY, context);
	}

	public static void setAppKey(Context context,String value)
	{
		putPref(KEY_APP_KEY, value,context);
	}


	private static String getGcmRegId(Context context)
	{
		return getPref(KEY_GCM_REG_ID, context);
	}

	public static void setGcmRegId(Context context,String value)
	{
		putPref(KEY_GCM_REG_ID, value,context);
	}


	/**
	 * The conversation is stored as JSON under a single key; a serializer failure is logged and
	 * leaves the previously stored JSON in place.
	 */
	private static void saveConversation(Conversation conversation, Context context)
	{
		try
		{
			ConversationSerializer jsonMapper = new ConversationSerializer();
			String conversationJson = jsonMapper.toJson(conversation);
			putPref(KEY_USER_CONV, conversationJson,context);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}


	/**
	 * Returns null when nothing has been saved; exceptions from parsing are not caught here and
	 * reach the caller.
	 */
	public static Conversation getConversation(Context context)
	{
		Conversation conversation = null;
		String conversationJson = getPref(KEY_USER_CONV,context);
		if(conversationJson != null)
		{
			ConversationSerializer jsonMapper = new ConversationSerializer();
			conversation = jsonMapper.fromJson(conversationJson, Conversation.class);
		}
		return conversation;
	}


	/**
	 * Syncs only when the user is marked created and has an id.
	 */
	public static void syncUser(Context context)
	{
		String userId = getPref(KEY_USER_ID, context);
		boolean userCreated = isUserCreated(context);
		if(userCreated && userId != null)
		{
			// Session start is delegated to the same-named class in the config package.
			com.tordemex.konotor.config.KonotorPrefs.startSession(context);
		}
	}





	/**
	 * The stored app key becomes the API client's access token; it is null if setAppKey has never
	 * been called.
	 */
	public static void initClient(Context context)
	{
		try
		{
			String appKey = getPref(KEY_APP_KEY, context);
			ApiClient.setAccessToken(appKey);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}


	/**
	 * User creation is delegated entirely to the config package's class of the same name.
	 */
	public static void createUser(final Context context)
	{
		com.tordemex.konotor.config.KonotorPrefs.createUser(context);
	}


	/**
	 * Any stored value counts as created, so setUserCreated(context, "false") still makes this
	 * return true; only a missing or removed key returns false.
	 */
	public static boolean isUserCreated(Context context)
	{
		String userCreated = getPref(KEY_USER_CREATED, context);
		if(userCreated != null)
		{
			return true;
		}
		return false;
	}


	/**
	 * Returns early once a previous call has started the service.
	 */
	public static void startKonotorService(Context context)
	{
		if(serviceStarted.get())
		{
			return;
		}
		try
		{
			Intent intent = new Intent(context, KonotorService.class);
			context.startService(intent);
			serviceStarted.set(true);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}


	/**
	 * This has no guard, so each call sends another start request to the backlog service.
	 */
	public static void startBacklogService(Context context)
	{
		try
		{
			Intent intent = new Intent(context, KonotorBacklogService.class);
			context.startService(intent);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}


	public static void sendWelcomeMessage(Context context)
	{
		try
		{
			String appId = getPref(KEY_APP_ID, context);
			String userId = getPref(KEY_USER_ID, context);
			// For app id "a1" and user id "u9" the alias is "a1_u9_feedback"; a preference that
			// was never set appears as "null" in the string.
			String conversationAlias = appId + "_" + userId + "_feedback";
			String feedbackWelcomeMessage = "Hi there. Thanks for reaching out to us. Send us your thoughts about the app and we'll get back to you.";
			// A stored welcome text replaces the built-in default.
			String welcome = getPref(KEY_WELCOME_MESSAGE, context);
			if(welcome != null)
			{
				feedbackWelcomeMessage = welcome;
			}
			long milliSeconds = CommonUtils.getCorrectedTime();
			// The message alias "welcome_support" is the same on every call and for every user,
			// the author is "support", and the creation time comes from
			// CommonUtils.getCorrectedTime.
			Message welcomeMessage = new Message.Builder()
			.alias("welcome_support")
			.hostConversationAlias(conversationAlias)
			.messageType(Message.MESSAGE_TYPE_TEXT)
			.messageUserAlias("support")
			.text(feedbackWelcomeMessage)
			.createdMillis(milliSeconds)
			.build();
			MessageStore messageStore = new MessageStore(context);
			messageStore.insertIfMissing(welcomeMessage);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	/**
	 * The raw font resource is copied once into a file named "font" in a "tmp" store, and the
	 * typeface is created from that file. Later calls skip the copy whenever the file exists. The
	 * file name does not depend on resID, so once it exists every call returns the typeface of the
	 * first resource copied. Any failure returns null.
	 */
	public static Typeface loadTypeface(Context context, final int resID) {
		try
		{
		  InputStream fontStream = null;
		  try {
			  fontStream = context.getResources().openRawResource(resID);
		  }catch(Resources.NotFoundException e)
		  {
			  // A missing resource leaves fontStream null; the copy below then throws and is
			  // handled by its catch.
			  Log.e(LOG_TAG, "Could not find font in resources!");
		  }

		  KonotorFileStore fileStore = new KonotorFileStore(context,"tmp");
		  File file = fileStore.getFile("font");
		  String absolutePath = file.getAbsolutePath();
		  if(!file.exists())
		  {
			  try {
				  // The copy runs in 2 KB chunks until read returns -1 at end of stream.
				  byte[] buffer = new byte[2048];
				  BufferedOutputStream output = null;
				  try {
					  output = new BufferedOutputStream(new FileOutputStream(absolutePath));
					  int size;
					  while ((size = fontStream.read(buffer)) > 0) {
						  output.write(buffer, 0, size);
					  }
				  } catch(Exception e) {
					  // A failed copy is logged and its partial file removed, so a later call copies
					  // again
					  CommonUtils.logException(e);
					  file.delete();
				  }
				  finally {
					  // The finally block flushes and closes the output even after a failed copy;
					  // an exception from close reaches the outer catch, which returns null.
					  if(output != null)
					  {
						  output.flush();
						  output.close();
					  }
				  }
			  } catch(Exception e){
				  CommonUtils.logException(e);
				  return null;
			  }
		  }
		  // When the file already existed, the stream opened above goes unused and is closed here.
		  if (fontStream != null)
			  fontStream.close();

		  return Typeface.createFromFile(absolutePath);
		} catch (Exception e) {
			CommonUtils.logException(e);
			return null;
		}
	  }
	
	
	/**
	 * Creates the meta map first, because both add helpers call put on user.getMeta() directly.
	 * Each helper catches its own exceptions, so a failure in the version lookup does not stop the
	 * device fields being added.
	 */
	public static void populateUserMeta(Context context,User user)
	{
		try
		{
			Map meta = user.getMeta();
			if(meta == null){
				meta = new HashMap();
				user.setMeta(meta);
			}
			addAppVersionMeta(context, user);
			addDeviceMeta(context, user);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	private static void addAppVersionMeta(Context context,User user)
	{
		try
		{
	        PackageManager manager = context.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	        String version = info.versionName;
	        // A null versionName is stored as "unknown"; the numeric version code is stored as a
	        // string.
	        int versionCode = info.versionCode;
	        if(version == null)
	        {
	        	version = "unknown";
	        }
	        
	        Map appVersionMeta = user.getMeta();
	        appVersionMeta.put("app_version",version);
	        appVersionMeta.put("app_version_code",String.valueOf(versionCode));
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
        
	}


	private static void addDeviceMeta(Context context,User user)
	{
		try
		{
	        String manufacturerString = Build.MANUFACTURER;
	        String modelString = Build.MODEL;
	        String brandString = Build.BRAND;
	        String osVersionString = Build.VERSION.RELEASE;
	        int osSdkInt = Build.VERSION.SDK_INT;

        	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
        	// The width and height are the default display's size in pixels, stored as strings.
        	int screenWidth = display.getWidth();
        	int screenHeight = display.getHeight();

	        Map deviceMeta = user.getMeta();
	        deviceMeta.put("manufacturer",manufacturerString);
	        deviceMeta.put("model", modelString);
	        deviceMeta.put("brand", brandString);
	        deviceMeta.put("os", "Android");
	        deviceMeta.put("os_version", osVersionString);
	        deviceMeta.put("os_sdk_int", String.valueOf(osSdkInt));
	        deviceMeta.put("screen_height",String.valueOf(screenHeight));
	        deviceMeta.put("screen_width",String.valueOf(screenWidth));
		} catch (Exception e) {
			CommonUtils.logException(e);
		}	        
	}
	
	public static Future<Integer> fetchConversationsNow(Context context)
	{
		return fetchConversations(context, true);
	}
	
	/**
	 * Each call makes its own single-thread pool and shuts it down right after submit, so its
	 * thread ends when the task finishes. The Future carries the task's Integer result, and null
	 * is returned if building or submitting the task throws. fetchConversationsNow is this with
	 * now = true.
	 */
	public static Future<Integer> fetchConversations(Context context, boolean now)
	{
		try
		{
			Future<Integer> future;
			ConversationFetchTask conversationFetcher = new ConversationFetchTask.Builder().context(context).now(now).build();
			ExecutorService executor = Executors.newFixedThreadPool(1);
			future = executor.submit(conversationFetcher);
			executor.shutdown();
			return future;
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
		return null;
	}
	

	/**
	 * Uses the same one-shot pool pattern as fetchConversations with now = false, but first sends
	 * a start request to the backlog service. The fetch is submitted right after that request, and
	 * null is returned if any step throws.
	 */
	public static Future<Integer> syncChats(Context context) {
		Future<Integer> result;
		ExecutorService executor;
		try
		{
			// Chat sync: the backlog service uploads pending messages and the fetch pulls new ones.
			startBacklogService(context);
			ConversationFetchTask messageSyncTask = new ConversationFetchTask.Builder()
			.context(context)
			.now(false)
			.build();
			executor = Executors.newFixedThreadPool(1);
			result = executor.submit(messageSyncTask);
			executor.shutdown();
			return result;
		} catch (Exception e) {
			CommonUtils.logException(e);
			return null;
		}
	}
}
