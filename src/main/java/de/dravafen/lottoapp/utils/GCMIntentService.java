/*
 * Turns a GCM data message into a status-bar notification that opens MainActivity. onHandleIntent
 * URL-decodes the title, message and pagekey extras, checks the message type and then calls
 * sendNotification. Its finally block releases the wake lock that GCMBroadcastReceiver took, even
 * when handling throws. When the page key is numeric it serves as both the notification ID and the
 * PendingIntent request code, so messages with the same key replace each other.
 */
package de.dravafen.lottoapp.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.dravafen.lottoapp.MainActivity;
import de.dravafen.lottoapp.dklb.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GCMIntentService extends IntentService {

	public static final int cNOTIFICATION_ID = 1;
	NotificationCompat.Builder iBuilder;
	private NotificationManager iNotificationManager;
	
	private final static String TAG = "GCMIntentService";
	private final static String cMESSAGE_TITLE = "title";
	private final static String cMESSAGE_CONTENT = "message";
	private final static String cMESSAGE_PAGEKEY = "pagekey";
	
	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		Log.d(TAG, "handling intent from GCM");
        try {
            Bundle tExtras = aIntent.getExtras();
            String tTitle = "";
            String tMessage = "";
            String tPagekey = "";
            try {
            	String tRawTitle = tExtras.getString(cMESSAGE_TITLE);
            	// A missing title stays null so the fallback title below applies, while a missing
            	// message or pagekey decodes from "" instead.
            	tTitle = tRawTitle == null ? null : URLDecoder.decode(tRawTitle, "UTF-8");
            	tMessage = URLDecoder.decode(tExtras.getString(cMESSAGE_CONTENT, ""), "UTF-8");
            	tPagekey = URLDecoder.decode(tExtras.getString(cMESSAGE_PAGEKEY, ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Encoding not supported. Exception is " + e, e);
			}
            if (tTitle == null) {
            	tTitle = "Benachrichtigung";
            }
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.getApplicationContext());
            String messageType = gcm.getMessageType(aIntent);

            // Only "gcm" data messages that carry extras become notifications; other message types
            // are dropped.
            if (!tExtras.isEmpty() && "gcm".equals(messageType)) {
                sendNotification(tTitle, tMessage, tPagekey);
                Log.d(TAG, "Received: " + tExtras.toString());
            }
        } finally {
            GCMBroadcastReceiver.completeWakefulIntent(aIntent);
        }
	}

	// Put the message into a notification and post it.
    private void sendNotification(String aTitle, String aContent, String aKey) {
    	Log.d(TAG, "creating notification with title: '" + aTitle + "', content: '" + aContent + "' and pagekey: '" + aKey + "'.");
        iNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder tBuilder = new NotificationCompat.Builder(this);
        tBuilder.setSmallIcon(R.drawable.ic_launcher);
        tBuilder.setContentTitle(aTitle);
        tBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(aContent));
        tBuilder.setContentText(aContent);
        tBuilder.setAutoCancel(true);
        // Pattern in milliseconds: no delay, vibrate 100, pause 100, vibrate 100.
        tBuilder.setVibrate(new long[] {0, 100, 100, 100});
        Intent tIntent = new Intent(this, MainActivity.class);
        // With both flags, an instance of MainActivity already at the top is reused, and it gets
        // the new intent through onNewIntent instead of being recreated.
        tIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tIntent.putExtra("pagekey", aKey);
        // Example: pagekey "42" gives ID and request code 42, while "news" or "" stays 0, so all
        // non-numeric keys share one notification slot.
        int tNotificationID = 0;
        try {
        	tNotificationID = Integer.parseInt(aKey);
        } catch (NumberFormatException e) {
        	// non-numeric page keys keep request code 0
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so tapping it delivers the newest pagekey.
        PendingIntent pIntent = PendingIntent.getActivity(this, tNotificationID, tIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        tBuilder.setContentIntent(pIntent);
        Log.d(TAG, "added intent to notification. With request-code: " + tNotificationID);
        
        Log.d(TAG, "sending notification to notificationbar.");
        iNotificationManager.notify(tNotificationID, tBuilder.build());
    }

}
