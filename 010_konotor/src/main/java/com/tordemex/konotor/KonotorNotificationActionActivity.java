/*
 * Handles a tap on a notification and then gets out of the way. The activity reads the campaign
 * extras, cancels the matching notification and reports a click when the intent says one happened.
 * It then forwards to a target and finishes straight away. The target is the app's launch intent,
 * or an ACTION_VIEW intent when a "kon_m_url" extra is present, and the original extras are copied
 * onto it. Each stage has its own try block, so a failure in one stage does not stop the later
 * ones.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.model.MarketingMessageStatus;

public class KonotorNotificationActionActivity extends Activity {

    private static String TAG = KonotorNotificationActionActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = null;

        Intent intent = null;
        Intent finalIntent = null;
        long campaignId = 0;
        String campaignName = null;
        try {
            String packageName = getApplicationContext().getPackageName();
            intent = getIntent();

            // getLaunchIntentForPackage returns null when the package has no launcher entry; in
            // that case only a URL can supply a target for the launch below.
            finalIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(
                                                                packageName);
            url = intent.getStringExtra("kon_m_url");
        } catch (Exception exception) {
            CommonUtils.logException(exception);
        }

        try {
            String clicked = intent.getStringExtra("kon_clicked");
            // A missing id extra gives -1, which sends the id calculation below into the name-only
            // branch.
            campaignId = intent.getLongExtra("konotor_marketing_id",-1);
            campaignName = intent.getStringExtra("kon_c");

            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = 0;
            // Derives the id of the notification to cancel. With a positive campaign id the key is
            // name plus "_" plus id, for example "promo_42" for name "promo" and id 42; otherwise
            // only the name is hashed.
            if (campaignId > 0) {
                notificationId = CommonUtils.hashString(campaignName+"_"+ campaignId);
            } else {
                notificationId = CommonUtils.hashString(campaignName);
            }

            mNotificationManager.cancel(notificationId);

            Log.d(TAG, "the clicked value and marketing ID are " + clicked + " " + campaignId);
            // Boolean.valueOf is true only for "true" in any letter case; a null or any other
            // value skips the status report.
            if (Boolean.valueOf(clicked)) {
                MarketingMessageStatus clickedStatus = new MarketingMessageStatus.Builder()
                        .clicked(1)
                        .delivered(1)
                        .marketingId(campaignId).build();
                Log.d(TAG, "Marking message as delivered and clicked for " + campaignId);
                KonotorPrefs.sendMarketingStatus(getApplicationContext(), clickedStatus);
            }
        } catch (Exception exception) {
            CommonUtils.logException(exception);
        }

        try {
            Uri uri = null;
            if (url != null && (uri = Uri.parse(url)) != null) {
                // A URL replaces the launch intent with a view intent, and the campaign id and
                // name are put on it explicitly.
                finalIntent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    finalIntent.putExtra("konotor_marketing_id", campaignId);
                    finalIntent.putExtra("kon_c", campaignName);
                } catch (Exception exception) {
                    CommonUtils.logException(exception);
                }
            }

            // Runs for either target, so every original extra reaches the activity being launched.
            finalIntent.putExtras(intent.getExtras());
        } catch (Exception exception) {
            CommonUtils.logException(exception);
        }

        try{
            // Launch failures are only logged, and finish follows in every case, so this activity
            // does not stay on screen.
            startActivityForResult(finalIntent, 0/*requestcode*/);
        } catch (Exception exception) {
            CommonUtils.logException(exception);
        }
        finish();
    }
}
