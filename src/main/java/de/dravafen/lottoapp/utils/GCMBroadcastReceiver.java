/*
 * Passes each incoming GCM broadcast to GCMIntentService and holds a wake lock while the service
 * works; GCMIntentService releases it by calling completeWakefulIntent. Broadcasts with no "from"
 * extra, or with "from" equal to "google.com/iid", are ignored.
 */
package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	private final static String TAG = "GCMBroadcastReceiver";

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		Log.d(TAG, "received a broadcast.");
		
		String tFrom = aIntent.getExtras().getString("from");
		if (tFrom != null && !"google.com/iid".equals(tFrom)) {
			ComponentName tComp = new ComponentName(aContext.getPackageName(), GCMIntentService.class.getName());
			Log.d(TAG, "starting service: " + tComp.toString());
			// Pointing the same intent at the service keeps its extras for the service to read.
			startWakefulService(aContext, aIntent.setComponent(tComp));
			setResultCode(Activity.RESULT_OK);
		}
	}
	
}
