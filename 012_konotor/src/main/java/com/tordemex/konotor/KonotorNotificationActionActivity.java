/*
 * Handles a tap on a message notification by reading the URL, marketing id and conversation alias
 * from the launching intent, dismissing the matching notification and reporting a click when
 * flagged. It then passes the same extras on to a view of the URL or to the app's launch screen.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.MarketingMessageStatus;

public class KonotorNotificationActionActivity extends Activity{

	/**
	 * Static, so it holds the URL from the most recent launch and each onCreate overwrites it.
	 */
	private static String messageActionUrl;

	static {
		KonotorNotificationActionActivity.class.getName();
	}

	/**
	 * Opened from a notification tap: cancels the notification, reports a click if flagged, opens the
	 * message's URL or else the app with the same extras, and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		messageActionUrl = intent.getStringExtra("kon_m_url");
		long marketingId = intent.getLongExtra("konotor_marketing_id", -1);
		String conversationAlias = intent.getStringExtra("kon_c");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CommonUtils.hashString(marketingId > 0 ? conversationAlias + "_" + marketingId : conversationAlias));
		// A missing extra parses as false, so no status is sent.
		if (Boolean.valueOf(intent.getStringExtra("kon_clicked")))
			KonotorPrefs.sendMarketingStatus(getApplicationContext(), new MarketingMessageStatus.Builder().clicked(1).delivered(1).marketingId(marketingId).build());
		Intent actionIntent = messageActionUrl != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(messageActionUrl))
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Any exception from starting the target is logged, so finish below still runs.
		try {
			startActivity(actionIntent.putExtras(intent));
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
		finish();
	}

}
