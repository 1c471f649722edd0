// Stand-in for Google Play services' GCM client, which no reachable registry serves: only the
// members that this app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context aContext) {
		return new GoogleCloudMessaging();
	}

	// The intent's message type: "gcm" for a plain message, null for an intent that GCM did not send.
	public String getMessageType(Intent aIntent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(aIntent.getAction())) {
			return null;
		}
		String tType = aIntent.getStringExtra("message_type");
		return tType == null ? "gcm" : tType;
	}
}
