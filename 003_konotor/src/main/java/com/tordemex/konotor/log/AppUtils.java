/*
 * Static helpers for the feedback screens: a custom centred toast with a plain-toast fallback,
 * text for durations and message timestamps, an intent filter for the message-received broadcast,
 * a seeded string hash, a name-entry dialog that saves into preferences, and a way to run an
 * Integer task on its own thread. getResourceId fills the packageName and resources fields on
 * first use and reuses them afterwards. screenWidth is shared with callers and stays -1 until
 * storeScreenWidth sets it. The methods need no particular call order.
 */
package com.tordemex.konotor.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.Message;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AppUtils
{
	private static String	TAG			= AppUtils.class.getName();

	public static void logException(Throwable e)
	{
		e.printStackTrace();
		// Appending "" turns a null exception message into the text "null", so Log.w never
		// receives a null message.
		Log.w(TAG, e.getMessage() + "");
	}

	public static void showToast(String msg, Context ctx)
	{
		// Any exception while building the custom toast (inflation, view lookup, font) falls back
		// to the platform's plain text toast; if that also fails, the error is only logged.
		try
		{

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast_layout, null);

			TextView text = (TextView) layout.findViewById(R.id.toast_text);
			text.setText(msg);

			// The toast is built on the application context, while the layout is inflated from the
			// caller's context.
			Toast toast = new Toast(ctx.getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			text.setTypeface(KonotorPrefs.loadTypeface(ctx, R.raw.roboto_light));
			toast.show();
		} catch (Exception e)
		{
			try
			{
				Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
			} catch (Exception e1)
			{
				logException(e1);
			}
		}
	}

	private static void applyFont(Context context, TextView tv)
	{
		try
		{
			tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf"));
		} catch (Exception e)
		{
			logException(e);
		}
	}

	/**
	 * Whole minutes come first, then the remaining seconds, e.g. 125 gives minutes 2 and seconds
	 * 5, so "2 mins 5 secs"; 45 gives "45 secs"; 60 gives "1 min 0 sec", because only counts above
	 * 1 take the plural. Zero or negative input returns an empty string.
	 */
	public static String formatDuration(int durationInSecs)
	{
		if (durationInSecs > 0)
		{
			int minutes = durationInSecs / 60;
			// For positive input minutes * 60 never exceeds durationInSecs, so this equals
			// durationInSecs % 60.
			int seconds = Math.abs(minutes * 60 - durationInSecs);

			String plural = seconds > 1 ? " secs" : " sec";
			String minPlural = minutes > 1 ? " mins" : " min";

			if (minutes > 0)
			{
				return minutes + minPlural + " " + seconds + plural;
			} else
			{
				return seconds + plural;
			}
		} else
		{
			return "";
		}
	}

	/**
	 * Shared zero-length arrays; they have no elements, so sharing them is harmless.
	 */
	public static final String[]	EMPTY_STRINGS				= new String[0];
	public static final Integer[]	EMPTY_INTEGERS				= new Integer[0];

	private static Message[]			messages;

	private static String				packageName					= null;
	private static Resources			resources					= null;
	private static int					counter						= 0;
	
	/**
	 * Remains -1 until storeScreenWidth has run; screenHeight is never assigned in this class.
	 */
	public static int screenWidth = -1;
	
	public static int screenHeight = -1;
	private static int					DEFAULT_DP_SIZE					= 75;

	private static String		MESSAGE_RECEIVED_ACTION	= "com.tordemex.konotor.message.received";
	private static  Object[]		pendingObjects;

	private static void computeScaledSize(Context context)
	{
		  Resources r = context.getResources();
		  float px = DEFAULT_DP_SIZE * (r.getDisplayMetrics().densityDpi / 160f);
	}
	
	private static float dpToPixels ( float dp, Context context ) {
	    Resources r = context.getResources();
	    return DEFAULT_DP_SIZE * (r.getDisplayMetrics().densityDpi / 160f);
	}
	
	
	private static void storeScreenWidth(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getHeight();
		screenWidth = display.getWidth();
	}

	/**
	 * Returns a stream with a 10 KB buffer over the URL's connection, or null on any failure, such
	 * as a malformed URL or a failed connect; the caller must close it.
	 */
	private static InputStream openUrlStream(String url)
	{
		try
		{
			URL fileUrl = new URL(url);

			/* Open a connection to that URL. */
			URLConnection connection = fileUrl.openConnection();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			int BUFFER_SIZE = 10240;
			return new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);

		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}


	/**
	 * Matches only the message-received action string, for registering a receiver for that
	 * broadcast.
	 */
	public static IntentFilter createMessageFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		return filter;
	}

	public static void logIntent(Intent intent)
	{
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				Set<String> keys = extras.keySet();
				for (String name : keys)
				{
					Object value = extras.get(name);
					if (value != null)
					{
						value.toString();
					}
					if (value != null)
					{
						value.getClass().getName();
					}
				}
			}
		}
	}

	/**
	 * Polynomial hash seeded with 7 and multiplied by 31 per char, wrapping on int overflow. For
	 * example, "ab" gives 7*31+97 = 314, then 314*31+98 = 9832. An empty string returns 7; a null
	 * argument throws NullPointerException at toCharArray.
	 */
	public static int hashString(String val)
	{
		char[] chars = val.toCharArray();
		int h = 7;
		for (int i = 0; i < chars.length; i++)
		{
			h = h * 31 + chars[i];
		}
		return h;
	}

	/**
	 * The package name and Resources are cached from the first context passed, and later calls
	 * reuse them whatever context they get. getIdentifier returns 0 when no resource matches,
	 * while -1 comes back only when an exception is thrown.
	 */
	private static int getResourceId(Context context, String name, String type)
	{
		try
		{
			if (packageName == null)
			{
				packageName = context.getPackageName();
			}
			if (resources == null)
			{
				resources = context.getResources();
			}
			return resources.getIdentifier(name, type, packageName);
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}


	/**
	 * The dialog cannot be cancelled, so OK is its only way to close; OK stores the typed text,
	 * which may be empty, as the user name.
	 */
	private static void showUserNameDialog(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final Context appContext = activity.getApplicationContext();

		LayoutInflater inflater = LayoutInflater.from(appContext);
		View layout = inflater.inflate(R.layout.user_name_layout, null);
		builder.setView(layout);

		// The edittext on which the user types their name.
		final EditText nameInput = (EditText) layout.findViewById(R.id.message_subject_text);

		builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String userName = nameInput.getText().toString();
				KonotorPrefs.setUserName(appContext, userName);
			}
		});
		final AlertDialog dialog = builder.create();

		// When the name field gains focus, the dialog window is told to keep the soft keyboard
		// visible; focus is requested before show so this takes effect as the dialog appears.
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		nameInput.requestFocus();
		dialog.show();
	}

	/**
	 * 86,400,000 ms, well within int range.
	 */
	private static int	ONE_DAY_MILLIS	= 24 * 60 * 60 * 1000;

	/**
	 * Timestamps more than 24 hours old get month, day and 12-hour time; newer ones, and future
	 * ones whose difference is negative, get only the time. The time is prefixed with "Yesterday "
	 * when the message's day of month is exactly one less than today's.
	 */
	public static String formatMessageTime(long timeInMillis)
	{
		GregorianCalendar now = new GregorianCalendar();

		GregorianCalendar messageCalendar = new GregorianCalendar();
		messageCalendar.setTimeInMillis(timeInMillis);

		long difference = now.getTimeInMillis() - timeInMillis;

		if (difference > ONE_DAY_MILLIS)
		{
			// The quoted ',' is a literal comma between the day and the time.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd',' hh:mm a");
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(new Date(timeInMillis));
		} else
		{
			StringBuilder sb = new StringBuilder("");

			if (now.get(Calendar.DATE) - 1 == messageCalendar.get(Calendar.DATE))
			{
				sb.append("Yesterday ");
			}

			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			sdf.setTimeZone(TimeZone.getDefault());

			sb.append(sdf.format(new Date(timeInMillis)));
			return sb.toString();
		}
	}

	/**
	 * Each call creates its own single-thread pool, shut down so that its thread ends once the
	 * task has run, and the Future yields the task's Integer result.
	 */
	public static Future<Integer> submitToExecutor(Callable<Integer> task)
	{
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future<Integer> future = executor.submit(task);
		executor.shutdown();
		return future;
	}

}
