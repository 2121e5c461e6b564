/*
 * Feeds zFirebaseMessagingService two RemoteMessages built from bundles. A data-only message must
 * schedule work that completes, seen as exactly one SUCCEEDED WorkInfo tagged with MyWorker's
 * class name. A message with notification keys must post notification 0 with a fixed title, the
 * body as its text, and an immutable PendingIntent that opens RadioActivity.
 */
package org.renralor.android.mixradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.mixradio.activities.RadioActivity;
import org.renralor.android.mixradio.entities.MyWorker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void dataRunsTheWorkerAndANotificationOpensTheRadio() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// WorkManager starts through androidx.startup's InitializationProvider, which
		// startProcess() creates; getInstance() below relies on it.
		Device.startProcess();
		zFirebaseMessagingService service = Robolectric.buildService(zFirebaseMessagingService.class).create().get();

		Bundle data = new Bundle();
		data.putString("musor", "uj");
		service.onMessageReceived(new RemoteMessage(data));
		// The work runs on real background threads, so the looper is stepped until it finishes;
		// get() throws checked exceptions, which a Supplier can't pass on, so they are wrapped.
		Device.until(() -> {
			try {
				List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker.class.getName()).get();
				return work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		Bundle message = new Bundle();
		// "gcm.n.e" set to "1" makes RemoteMessage treat the bundle as a notification message,
		// whose text comes from "gcm.n.body".
		message.putString("gcm.n.e", "1");
		message.putString("gcm.n.body", "Ma este élő adás!");
		service.onMessageReceived(new RemoteMessage(message));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// It is read without waiting, so onMessageReceived must post it before returning.
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("MixRadio üzenet", shadowOf(shown).getContentTitle().toString());
		assertEquals("Ma este élő adás!", shadowOf(shown).getContentText().toString());
		assertEquals(RadioActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue((shadowOf(shown.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
	}
}
