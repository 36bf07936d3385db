package com.tordemex.konotor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tordemex.konotor.asynctask.AppDataSyncTask;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class contains all methods that developers can use for accessing features of the Konotor SDK.
 * Konotor class follows the singleton pattern for creation.
 * <pre>
 * {@link com.tordemex.konotor.Konotor#init(String, String)}
 * {@link com.tordemex.konotor.Konotor#getInstance(android.content.Context)}
 * </pre>
 * should be a very good start for you project.
 *
 * <p>
 *     Most methods also return an instance of the {@link com.tordemex.konotor.Konotor} object to facilitate
 *     chaining methods.
 * </p>
 */
public class Konotor {
  private static Context context;
  private static AtomicBoolean initCompleted = new AtomicBoolean(false);
  public static final String TAG = Konotor.class.getName();
  private static final Konotor INSTANCE = new Konotor();

  private Konotor() {
  }

  /**
   * Initialize the Konotor SDK. All Konotor implementors should
   * call this method in their activity's <i>onCreate()</i> method as follows.
   * <p>
   * <code>
   * Konotor.getInstance(getApplicationContext()).init(appId, appKey);
   * </code>
   * </p>
   *
   * @param applicationId Identifier for your app.
   * @param applicationKey The app key to be used for Konotor service
   */
  public void init(String applicationId, String applicationKey){
    // Unsupported devices return before any state is set up, so on them the SDK stays
    // uninitialised and every later call works without init having run.
    if (!KonotorFileStore.isSdkAtLeast10()) {
      Log.w(TAG, "Konotor cannot run on this device");
      return;
    }

    try{
      // This runs on every init call, including repeat calls that return early just below.
      KonotorPrefs.resumePendingTasks();

      // On repeat calls only the user is marked created. The app id and key from the first call
      // stay in effect, and later values are ignored.
      if(initCompleted.get()){
        //Tag the current user as created in the context if the app was already initiated
        KonotorPrefs.startSession(context);
        return;
      }

      ApiClient.setAccessToken(applicationKey);
      // initiateDatabase reports and swallows its own errors, so a failed open does not stop the
      // remaining init steps.
      initiateDatabase(context);
      KonotorPrefs.setAppId(context, applicationId);
      KonotorPrefs.setAppKey(context, applicationKey);

      // The flag is set before user creation and sync. If a step below throws, later init calls
      // still take the early-return branch above.
      initCompleted.set(true);

      boolean userExists = KonotorPrefs.isUserCreated(context);
      // A stored user only gets marked as created, with no request sent. Only a device without one
      // issues a create-user request.
      if(userExists){
        // The user already exists, so no create user request is issued
      } else {
        KonotorPrefs.createUser(context);
      }

      CommonUtils.submitTask(new AppDataSyncTask.AppDataSyncTaskBuilder().setContext(context).build());

      KonotorPrefs.syncUser(context);
      KonotorPrefs.scheduleUpdates(context);
    } catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  /**
   * Retrieve the instance of the Konotor object to perform any actions on it.
   * All Konotor implementors should
   * call this method if they wish to explicitly set certain fields to the SDK state. Here is
   * how you would use for example, the method:
   * <p>
   * <code>
   * Konotor.getInstance(getApplicationContext())
   * .withLinking(linkedKey, linkedValue)
   * .launchFeedbackScreen(this);
   * </code>
   * </p>
   *
   * @param appContext The context for the current Activity. We recommend always using the
   * <i>getApplicationContext()</i> method.
   * @return The Konotor object that can be used further to call other methods in the object.
   */
  public static Konotor getInstance(Context appContext){
    // Every call replaces the shared static context, and all instance methods use the most recent
    // one. Pass the application context, because it is kept in a static field for the life of the
    // process.
    context = appContext;
    return INSTANCE;
  }

  /**
   * @return The version code of this client library.
   */
  public int getClientVersionCode(){
    return 138;
  }

  /**
   * @return Total count of the unread messages by looking up the local DB, or -1 on error.
   */
  public int getUnreadMessageCount(){
    try{
      MessageStore store = new MessageStore(context);
      return store.getUnreadCount();
    }catch (Exception e){
      CommonUtils.logException(e);
      // -1 keeps a lookup failure apart from a real count of zero.
      return -1;
    }
  }

  /**
   * Turn on or off GCM registrations.
   *
   * @param disableGcm If set to <b>true</b>, Konotor will not attempt to push registration id to it's servers.
   */
  public Konotor withNoGcmRegistration(boolean disableGcm){
    // A true argument stores "true" as the GCM-disabled setting. Settings are kept as the strings
    // "true" and "false".
    if(disableGcm){
      KonotorPrefs.setNoGcmRegistration(context,"true");
    }else{
      KonotorPrefs.setNoGcmRegistration(context,"false");
    }
    return INSTANCE;
  }

  /**
   * Turn on or off the notification sound.
   * @param disableSound Set to <b>true</b> if the notification sound is to be disabled.
   */
  public Konotor withNoNotificationSound(boolean disableSound) {
    if(disableSound){
      KonotorPrefs.setNoNotificationSound(context,"true");
    }else{
      KonotorPrefs.setNoNotificationSound(context,"false");
    }
    return INSTANCE;
  }

  /**
   * Set custom meta data against the user. Use this to set additional meta data for particular users.
   *
   * @param key The key to be attached with the meta data.
   * @param value The value to be associated with the key above.
   */
  public Konotor withUserMeta(String key,String value){
    // A null key or value is logged and dropped, and the chain continues.
    if(key == null || value == null){
      Log.w(TAG, "Meta key or value cannot be null - " + key + " " + value);
      return INSTANCE;
    }
    // Meta is kept in memory in KonotorPrefs.userMeta and is read when update() builds the user.
    KonotorPrefs.userMeta.put(key,value);
    return INSTANCE;
  }

  /**
   * Set the full name to be associated with the user.
   * @param userName A valid name.
   */
  public Konotor withUserName(String userName){
    KonotorPrefs.setUserName(context, userName);
    return INSTANCE;
  }

  /**
   * Use this method to create meta data with the user account that tells while of your
   * other apps can be linked.
   *
   * @param linkingKey The type of linking. You may choose a name as you wish. Examples of the linking key could be
   * "fb" or "google".
   * @param linkingValue The value of the linking meta. Ensure that the value you set it unique identifier for the
   * given key. Example - If the linking key is "fb" the value should be your Facebook ID.
   */
  public Konotor withLinking(String linkingKey,String linkingValue){
    KonotorPrefs.setLinkRegex(context,linkingKey);
    KonotorPrefs.setLinkScheme(context,linkingValue);
    return INSTANCE;
  }

  /**
   * Set a custom name to the support team.
   * @param supportName The name to be displayed for the support team's reply.
   */
  public Konotor withSupportName(String supportName){
    KonotorPrefs.setSupportName(context,supportName);
    return INSTANCE;
  }

  /**
   * Control whether the main activity of your application is launched when the feedback screen
   * is closed, unless the feedback screen was launched from an activity.
   * @param launchMain Set to <b>true</b> if you wish to launch the main activity of your application
   * on returning from the feedback screen.
   */
  public Konotor withLaunchMainActivityOnFinish(boolean launchMain){
    if(launchMain){
      KonotorPrefs.setLaunchMainActivityOnFinish(context, "true");
    } else {
      KonotorPrefs.setLaunchMainActivityOnFinish(context, "false");
    }

    return INSTANCE;
  }

  /**
   * Sets the welcome message that should be displayed to users.
   * @param welcomeMessage The welcome message.
   */
  public Konotor withWelcomeMessage(String welcomeMessage){
    KonotorPrefs.setWelcomeMessage(context, welcomeMessage);
    return INSTANCE;
  }


  /**
   * Show the feedback screen in full screen, without a title bar.
   *
   * @param isFull Setting to turn on the feedback view in fullscreen.
   */
  public Konotor withFeedbackFullScreen(boolean isFull) {
    KonotorPrefs.setFeedbackFullScreen(context, isFull);
    return INSTANCE;
  }

  /**
   * Sets the title of the feedback screen.
   * @param title A valid string.
   */
  public Konotor withFeedbackScreenTitle(String title){
    KonotorPrefs.setFeedbackScreenTitle(context, title);
    return INSTANCE;
  }

  /**
   * Disable feedback audio. If set to <b>true</b>, the entire audio functionality will be
   * disabled in the SDK.
   * @param isNoAudioRecording <b>true</b> to disable audio recording.
   */
  public Konotor withNoAudioRecording(boolean isNoAudioRecording){
    KonotorPrefs.setNoAudioRecording(context, isNoAudioRecording);
    return INSTANCE;
  }

  /**
   * Set the project Id of your GCM registration.
   *
   * @param projectId The Google project id used for GCM.
   */
  public Konotor withGcmProjectId(String projectId){
    KonotorPrefs.setGcmProjectId(context, projectId);
    return INSTANCE;
  }

  /**
   * Set the identifier of the user. Use it to track who is a user from your end.
   *
   * @param identifier A valid string that acts as the identifier.
   */
  public Konotor withIdentifier(String identifier){
    KonotorPrefs.setIdentifier(context, identifier);
    return INSTANCE;
  }

  /**
   * Set the email address of the user
   *
   * @param emailId The email address of the user.
   */
  public Konotor withUserEmail(String emailId){
    KonotorPrefs.setUserEmail(context, emailId);
    return INSTANCE;
  }

  /**
   * Update the GCM registration id of the user.
   * @param registrationId A valid Google Cloud Messaging registration id.
   */
  public void updateGcmRegistrationId(String registrationId){
    // The id is stored locally before it is pushed, so the local copy is kept even if the push
    // fails.
    KonotorPrefs.setGcmRegistrationId(context,registrationId);
    KonotorPrefs.registerGcm(context,registrationId);
  }

  /**
   * Issue a force update the user details to Konotor servers.
   */
  public void update(){
    try{
      CreateUserRequest request = new CreateUserRequest();
      String identifier = KonotorPrefs.getUserIdentifier(context);
      String emailId = KonotorPrefs.getUserEmail(context);
      String userName = KonotorPrefs.getUserName(context);
      User.Builder builder = new User.Builder();
      // Values are read from KonotorPrefs when update() is called. Fields that were never set are
      // passed to the builder as they are.
      User user = builder.identifier(identifier)
          .name(userName)
          .email(emailId)
          .meta(KonotorPrefs.userMeta)
          .build();
      request.setUser(user);

      UpdateUserTask task = new UpdateUserTask.Builder()
          .context(context)
          .request(request)
          .build();
      // Each call makes its own one-thread executor. shutdown() lets the submitted task finish,
      // then frees the thread. Two update() calls can therefore run at the same time.
      ExecutorService executor = Executors.newFixedThreadPool(1);
      executor.submit(task);
      executor.shutdown();
    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  /**
   * Launch the feedback screen within your app. No additional configurations are possible here.
   *
   * @param activity Pass in an Activity object
   */
  public void launchFeedbackScreen(Activity activity){
    try{
      if (!KonotorFileStore.isSdkAtLeast10()) {
        Log.w(TAG, "Konotor cannot run on this device");
        return;
      }

      Intent intent = new Intent(activity, KonotorFeedbackActivity.class);
      // handleOnFinishBehavior in the feedback activity reads this extra, so the key must match
      // there. It stops the main activity from being relaunched on close.
      intent.putExtra("konotor_launched_from_activity", true);
      activity.startActivity(intent);
    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  private static void initiateDatabase(Context context){
    try{
      DatabaseHelper.getInstance(context, 5);
    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  /**
   * Handler method to handle the GCM callback <b>onMessage</b>.
   * @param messageIntent The intent returned from the GCM service to your application. This
   * method will show internally show the notification for you.
   */
  public void handleGcmOnMessage(Intent messageIntent){
    try{
      // Uses the static context, so getInstance must have run in this process before the GCM
      // callback arrives.
      KonotorPrefs.onGcmMessage(context);

      CommonUtils.logIntent(messageIntent);

      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationHelper.handleNotification(messageIntent,mNotificationManager,context);
    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  /**
   * Method to check if the incoming intent was received from Konotor.
   * @param messageIntent The incoming message intent. You can use this method to check
   * if the message is meant for Konotor. This method can be used to in combination in
   * the onMessage intent method. This method will check for "<i>source</i>" meta key
   * in the GCM intent and will match it to "<i>konotor</i>".
   *
   * @return <b>TRUE</b> if the incoming message was from Konotor servers.
   */
  public boolean isKonotorMessage(Intent messageIntent){
    boolean isKonotorMessage;
    // A missing extra gives null and counts as not from Konotor. The match is case-sensitive, and
    // messageIntent must not be null.
    String source = messageIntent.getStringExtra("source");
    if(source != null && source.equals("konotor")){
      isKonotorMessage = true;
    } else {
      isKonotorMessage = false;
    }

    return isKonotorMessage;
  }

  /**
   * This method can be used to report an error from the Google intent service.
   * @param error The error string reported by the service.
   */
  public void handleGcmOnError(String error){
    // The error is only reported. Nothing is thrown to the caller.
    CommonUtils.logException(new RuntimeException("Google intent service error " + error));
  }

  /**
   * This method handles the GCM onRegistered event.
   * @param registrationId The GCM registration ID.
   */
  public void handleGcmOnRegistered(String registrationId){
    try{
      // The id is stored before the network call, so it is kept even if registration throws.
      KonotorPrefs.setGcmRegistrationId(context,registrationId);
      String appId = KonotorPrefs.getAppId(context);
      String userAlias = KonotorPrefs.getUserId(context);
      ApiClient.registerPushId(appId,userAlias,registrationId);
    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  /**
   * This method handles the GCM onUnregistered event. It does nothing.
   * @param registrationId The GCM registration ID.
   */
  public void handleGcmOnUnRegistered(String registrationId){

  }
}
