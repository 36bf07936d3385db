/*
 * Static helpers shared by the library: toasts and dialogs, time and duration text, dp-to-pixel
 * sizing, opening URL and content streams, broadcast actions and filters, and a one-shot executor
 * for Callables. Some state lives in static fields: releaseAreaHeight is computed at class load
 * from system display metrics, packageName and resources are filled on the first resource lookup,
 * and screenWidth and screenHeight stay -1 until assigned. The message-received action is the same
 * literal that SendMessageTask broadcasts, so createMessageFilter matches it.
 */
package com.tordemex.konotor.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.ntp.SntpClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommonUtils {
	private static String TAG = CommonUtils.class.getName();
	public static final String[] EMPTY_STRINGS = {};
	private static String packageName = null;
	private static Resources resources = null;
	private static Message[] messageCache;
	private static Object[] objectCache;
	private static Integer[] integerCache;


	private static int ONE_DAY_MILLIS = 24*60*60*1000;
	private static int pendingCount   = 0;
	
	/**
	 * Stays -1 until storeScreenWidth reads the activity's default display.
	 */
	public static int screenWidth = -1;
	/**
	 * Must stay declared above releaseAreaHeight. Static fields initialize in order, and a
	 * non-final int read before its initializer runs would still be 0.
	 */
	private static int DEFAULT_DP = 75;
	/**
	 * DEFAULT_DP in pixels of the device density: releasing a recording more than this far
	 * below the press point cancels it.
	 */
	public static int releaseAreaHeight = defaultAreaHeight();
	public static int screenHeight = -1;
	private static String ACTION_MESSAGE_RECEIVED = "com.tordemex.konotor.message.received";
	private static String ACTION_UNREAD_COUNT_CHANGED = "Konotor_UnreadMessageCountChanged";

	
	/**
	 * Logs an exception
	 * 
	 * @param ex
	 *            The <code>Throwable</code> to log
	 */
	public static void logException(Throwable ex) {
		// Prints the full stack trace, then logs only the message as a warning. The "" +
		// concatenation turns a null message into the text "null".
		ex.printStackTrace();
		Log.w(TAG, "" +ex.getMessage());
	}

	
	/**
	 * Inflates the custom toast layout with the Roboto Light face. If any step throws, it falls
	 * back to a plain Toast, and a failure there is only logged. Like any Toast, it needs a thread
	 * with a Looper, normally the UI thread.
	 */
	public static void showToast(String message, Context ctx){
		try{
			Context appContext = ctx;
			LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
					ctx.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast_layout, null);
			TextView text = (TextView) layout.findViewById(R.id.toast_text);
		    text.setText(message);
		    Toast toast = new Toast(appContext.getApplicationContext());
		    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    toast.setDuration(Toast.LENGTH_LONG);
		    toast.setView(layout);
		    text.setTypeface(KonotorPrefs.loadTypeface(ctx,R.raw.roboto_light));
		    toast.show();
		} catch (Exception e) {
			try{
				Toast t = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
				t.show();
			}catch(Exception ex){
				logException(ex);
			}
		}
	}
	
	/**
	 * Shows the message in a dialog with an OK button. Call it on the UI thread.
	 */
	public static void showAlert(String message, Activity activity){
		try{
			new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton("OK", null)
					.show();
		}catch(Exception e){
			logException(e);
		}
	}

	private static void applyFont(Context activity, TextView textView){
		try{
			Typeface face = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto_light.ttf");
			textView.setTypeface(face);
		}catch(Exception e){
			logException(e);
		}
	}

	/**
	 * Splits whole seconds into minutes and the remainder. For example, 125 gives 2 and 5, so "2
	 * mins 5 secs"; 60 gives "1 min 0 sec" because the plural needs a count above one. Zero or
	 * negative input returns an empty string.
	 */
	public static String formatDuration(int durationSeconds) {
		if (durationSeconds > 0) {
			int mins = durationSeconds / 60;
			int secs = Math.abs(mins * 60 - durationSeconds);
			String secLabel = secs > 1 ? " secs" : " sec";
			String minLabel = mins > 1 ? " mins" : " min";
			if (mins > 0) {
				return mins + minLabel + " " + secs + secLabel;
			} else {
				return "" + secs + secLabel;
			}
		} else {
			return "";
		}
	}

	
	private static void setDefaultSize(Context context){
		float dpToPx = CommonUtils.dpToPx(75F, context);
	}
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline, so 75 dp at 320 dpi is 150 px.
	 */
	public static float dpToPx(float dp, Context context){
		Resources r = context.getResources();
		float px = dp * (r.getDisplayMetrics().densityDpi / 160f);
		return px;
	}
	
	/**
	 * Uses the same formula as dpToPx but with system resources, since no Context exists at class
	 * load; any Throwable falls back to the raw 75. The cast truncates, so 75 at 240 dpi is 112.5,
	 * stored as 112.
	 */
	private static int defaultAreaHeight(){
		try{
			return (int) (DEFAULT_DP * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
		}catch(Throwable t){
			return DEFAULT_DP;
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void storeScreenWidth(Activity activity){
		    Display display = activity.getWindowManager().getDefaultDisplay();
		    display.getHeight();
		    screenWidth = display.getWidth();
	}
	/**
	 * Returns a stream buffered in 10240-byte chunks, or null on a malformed address or any
	 * connection error. The caller owns the returned stream.
	 */
	public static InputStream openUrlStream(String address) {
		try{
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			InputStream in = new BufferedInputStream(conn.getInputStream(), 10240);
			return in;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static IntentFilter createMessageFilter() {
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(ACTION_MESSAGE_RECEIVED);
		return ifilter;
	}
	
	/**
	 * Reads every extra of the intent.
	 * 
	 * @param intent
	 *            The intent to walk through
	 */
	public static void logIntent(Intent intent) {
		if (intent == null) return;
		Bundle b = intent.getExtras();
		if (b == null) return;
		Set<String> keys = b.keySet();
		for (String key : keys) {

			Object value = b.get(key);
			if (value != null) {
				value.toString();
				value.getClass().getName();
			}
		}
	}

	/**
	 * Returns an identifier for a resource with the given name
	 * 
	 * @param context
	 *            The <code>Context</code> so we can get the resources
	 * @param resourceName
	 *            The name of the resource
	 * @param type
	 *            The type of resource, such as 'string' or 'layout'
	 * @return The identifier for the resource
	 */
	private static int getResourceId(Context context, String resourceName,
			String type) {
		try {

			// packageName and resources are cached by the first call, so later calls use the first
			// context's package even when a different context is passed. getIdentifier returns 0
			// for an unknown name; -1 comes only from an exception.
			if (packageName == null) {
				packageName = context.getPackageName();
			}
			if (resources == null) {
				resources = context.getResources();
			}
			return resources.getIdentifier(resourceName, type, packageName);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * The dialog can't be cancelled, so only OK closes it, saving the typed text, possibly empty,
	 * as the user name. The focus listener asks for the soft keyboard whenever the name field
	 * gains focus.
	 */
	private static void showUserNameDialog(Activity activity) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		final Context appContext = activity.getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(appContext);
		View view = inflater.inflate(R.layout.user_name_layout, null);
		alertDialogBuilder.setView(view);
		final EditText userName = (EditText) view
				.findViewById(R.id.message_subject_text);
		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String user = userName.getText().toString();
						KonotorPrefs.setUserName(appContext, user);
					}
				});

		// create alert dialog
		final AlertDialog alertDialog = alertDialogBuilder.create();
		userName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasfocus) {
				if (hasfocus) {
					alertDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		userName.requestFocus();
		alertDialog.show();
	}

	/**
	 * More than a day ago gives "MMM dd, hh:mm a". Otherwise it gives "hh:mm a", prefixed with
	 * "Yesterday " only when it falls on the calendar day before today. Future times take
	 * the short form.
	 */
	public static String formatTime(long feedbackTime) {
		GregorianCalendar time = new GregorianCalendar();
		GregorianCalendar feedbackDate = new GregorianCalendar();
		feedbackDate.setTimeInMillis(feedbackTime);
		long current  = time.getTimeInMillis();
		long diffTime = current - feedbackTime;
		// Compares elapsed milliseconds, not calendar days: a time 30 hours ago takes the long
		// form, and one 5 hours ago takes the short form.
		if(diffTime > ONE_DAY_MILLIS){
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MMM dd',' hh:mm a");
			dateFormat.setTimeZone(TimeZone.getDefault());
			String dateString = dateFormat.format(new Date(feedbackTime));
			return dateString;
		}else{
			StringBuilder builder = new StringBuilder("");
			// Moves the current calendar back one day so that its day of month can be compared
			// with the message's.
			time.add(Calendar.DAY_OF_MONTH, -1);
			if(time.get(Calendar.DAY_OF_MONTH) == feedbackDate.get(Calendar.DAY_OF_MONTH)){
				builder.append("Yesterday ");
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"hh:mm a");
			dateFormat.setTimeZone(TimeZone.getDefault());
			builder.append(dateFormat.format(new Date(feedbackTime)));
			return builder.toString();
		}

	}


	/**
	 * Folds the characters as hash = 31 * hash + char, starting at 7 and wrapping on int overflow.
	 * For example, "ab" gives 7*31+97 = 314, then 314*31+98 = 9832. Null or empty input returns a
	 * random int, so two such calls rarely match.
	 */
	public static int hashString(String str) {
		
		if(str !=null && !str.isEmpty()){
			char[] charArray = str.toCharArray();
			int hash = 7;
			for(int i=0; i<charArray.length;i++){
				hash = (31*hash) + (int)charArray[i];
			}
			return hash;
		}else{
			return new Random().nextInt();
		}
		
	}
	
	/**
	 * Each call makes its own single-thread pool. Calling shutdown right after submit lets the
	 * queued task finish and then frees the thread, so no pool is reused.
	 */
	public static Future<Integer> submitTask(Callable<Integer> task){
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		Future<Integer> submit = executorService.submit(task);
		executorService.shutdown();
		return submit;
	}


	public static long getCorrectedTime() {
		SntpClient clock = KonotorPrefs.getNtpClock();
		// A GMT calendar still yields epoch milliseconds, so the zone doesn't change the value.
		// The NTP offset is added only when a clock exists and reports one.
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		long time = c.getTimeInMillis();
		if(clock != null){
			long offset = clock.getClockOffset();
			// Integer.MIN_VALUE marks an unknown offset
			if(offset != Integer.MIN_VALUE){
				return time + offset;
			}
		}
		return time;
	}


	/**
	 * Goes through LocalBroadcastManager, so only receivers registered with it in this process
	 * hear the broadcast; failures are logged.
	 */
	public static void broadcastUnreadChanged(Context context) {
		try{
			Intent intent = new Intent(ACTION_UNREAD_COUNT_CHANGED);
			LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(context);
			lbc.sendBroadcast(intent);
		}catch(Exception e){
			logException(e);
		}

	}
	
	/**
	 * Returns null for a null URI or when the content resolver can't open it; the error is logged.
	 */
	public static InputStream openUriStream(Uri path, Context context){
		try{
			if(path == null) return null;
			return context.getContentResolver().openInputStream(path);
		}catch (Exception e) {
			logException(e);
		}
		return null;
	}
}
