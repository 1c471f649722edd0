/*
 * Robolectric tests that follow a GCM push from the broadcast, through the started service, to the
 * posted notification and the activity its tap opens. The push helper sends the broadcast and
 * returns the service intent it started; the handle helper feeds that intent to the service and
 * reads back the notification. Wake lock state is checked through the power manager shadow's
 * latest wake lock, which is shared across all of these steps.
 */
package de.dravafen.lottoapp.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock;

import android.app.*;
import android.content.Intent;
import android.os.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import de.dravafen.lottoapp.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {

	private final Application iApp = RuntimeEnvironment.getApplication();

	// Sends a GCM push broadcast as Android would; returns the service intent it started, or null.
	private Intent push(String aFrom, String aTitle, String aPagekey) {
		Intent tPush = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", aFrom);
		// Title and message are URL-encoded, so "Zahlen%3A+1+2+3" is expected back as "Zahlen: 1 2
		// 3", with "+" becoming a space and "%3A" becoming ":".
		iApp.sendBroadcast(tPush.putExtra("title", aTitle).putExtra("message", "Zahlen%3A+1+2+3").putExtra("pagekey", aPagekey));
		// Broadcasts are only queued until the main looper runs. Without idling it, no receiver
		// would have run and no service would have started yet.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(iApp).getNextStartedService();
	}

	// Hands the intent to the service as IntentService does; returns the notification posted under aId.
	private Notification handle(Intent aIntent, int aId) {
		// Calling onHandleIntent directly skips the IntentService worker thread, so the
		// notification already exists when the next line reads it.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(aIntent);
		return shadowOf(iApp.getSystemService(NotificationManager.class)).getNotification(aId);
	}

	@Test
	public void pushStartsServiceUnderWakeLock() {
		Intent tStarted = push("12345", "Gewinn%21", "42");
		assertEquals(GCMIntentService.class.getName(), tStarted.getComponent().getClassName());
		assertEquals("Gewinn%21", tStarted.getStringExtra("title"));
		assertEquals("42", tStarted.getStringExtra("pagekey"));
		assertTrue(getLatestWakeLock().isHeld());
	}

	@Test
	public void pushWithoutSenderOrFromIidStartsNothing() {
		assertNull(push(null, "Gewinn%21", "42"));
		// The sender "google.com/iid" must be ignored just like a missing sender, and neither may
		// take a wake lock.
		assertNull(push("google.com/iid", "Gewinn%21", "42"));
		assertNull(getLatestWakeLock());
	}

	@Test
	public void serviceNotifiesAndReleasesWakeLock() {
		Notification tNotification = handle(push("12345", "Gewinn%21", "42"), 42);
		assertEquals("Gewinn!", tNotification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Zahlen: 1 2 3", tNotification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Zahlen: 1 2 3", tNotification.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertArrayEquals(new long[] {0, 100, 100, 100}, tNotification.vibrate);
		assertNotEquals(0, tNotification.flags & Notification.FLAG_AUTO_CANCEL);
		assertFalse(getLatestWakeLock().isHeld());
	}

	@Test
	public void tapOpensMainActivityWithPagekey() throws Exception {
		handle(push("12345", "Gewinn%21", "42"), 42).contentIntent.send();
		Intent tOpened = shadowOf(iApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tOpened.getComponent().getClassName());
		assertEquals("42", tOpened.getStringExtra("pagekey"));
		// Masking with both flags checks that each flag is set, while ignoring any other flags on
		// the intent.
		int tFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(tFlags, tOpened.getFlags() & tFlags);
	}

	@Test
	public void titleDefaultsOnlyWhenAbsentAndOtherPagekeysPostUnderZero() {
		// A null title falls back to the default, but an empty one is kept. A pagekey that is not
		// numeric, such as "x", posts under id 0, while "42" posts under 42.
		assertEquals("Benachrichtigung", handle(push("12345", null, "x"), 0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("", handle(push("12345", "", "x"), 0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void otherTypesAndEmptyExtrasPostNothingButReleaseWakeLock() {
		Intent tStarted = push("12345", "Gewinn%21", "42");
		tStarted.removeExtra("message");
		// Even when nothing is posted for a non-plain message type, the wake lock must still be
		// released.
		assertNull(handle(tStarted.putExtra("message_type", "deleted_messages"), 42));
		assertFalse(getLatestWakeLock().isHeld());
		assertNull(handle(new Intent().putExtras(new Bundle()), 0));
	}
}
