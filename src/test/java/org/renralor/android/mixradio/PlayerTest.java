/*
 * Drives playback from the radio screen through PlayerService against the ApiStub server loaded
 * from stubs/data.json. Each test launches the app and waits for the live stream's button. play()
 * is the shared entry: it clicks the button, builds the service that the click asked for, and
 * waits until the on-screen title equals the title the server reports. The tests then reach into
 * the server data through live, read the counts the server keeps, and destroy the service they
 * started.
 */
package org.renralor.android.mixradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.media.MediaDescriptionCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.mixradio.activities.RadioActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private ApiStub stub;
	private JsonObject live;
	private Application app;
	private SharedPreferences prefs;
	private RadioActivity radio;
	private TextView title;

	@Before
	public void startApp() throws Exception {
		stub = Device.startServer("stubs/data.json");
		stub.data.addProperty("song_seconds", 3600);
		// live is the first stream object inside stub.data itself, so changing it changes what the
		// server answers later, as the titles change below shows.
		live = stub.data.getAsJsonArray("streams").get(0).getAsJsonObject();
		app = RuntimeEnvironment.getApplication();
		prefs = Device.prefs();
		radio = Device.launch().get();
		title = radio.findViewById(R.id.tv_songtitle);
		// launch() only waits for the loading wheel; the stream buttons show up once the stream
		// list is in, so that is awaited too.
		Device.until(() -> radio.findViewById(R.id.btn_stream_2).getVisibility() == View.VISIBLE);
	}

	@After
	public void stopServer() {
		stub.stop();
	}

	/** Presses the live stream's button and starts the service as Android would. */
	private ServiceController<PlayerService> play() {
		radio.findViewById(R.id.btn_stream_2).performClick();
		// Robolectric records startService() instead of running it, so the service is built from
		// the recorded intent and started by hand with startId 1.
		Intent started = Device.until(() -> shadowOf(app).getNextStartedService());
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
		// The wait proves that title polling has carried the server's current title to the screen.
		String playing = stub.currentTitle(live);
		Device.until(() -> title.getText().toString().equals(playing));
		return service;
	}

	@Test
	public void aStreamButtonPlaysTheStreamAndPollsItsTitle() {
		ServiceController<PlayerService> service = play();
		assertEquals(live.get("url").getAsString(), PlayerService.getStream().url);
		// This request path shows that the player asked the server for the live stream itself.
		Device.until(() -> stub.hits.containsKey("/mixradio/stream/live"));
		assertNotNull(service.get().getExoPlayer());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.btn_stop).getVisibility());

		// A title list holding only an empty string makes the server report no title, and the
		// screen must then show "Kapcsolódási hiba".
		JsonArray silent = new JsonArray();
		silent.add("");
		live.add("titles", silent);
		Device.until(() -> title.getText().toString().equals("Kapcsolódási hiba"));
		service.destroy();

		// The system restarts the sticky service in a new process, where no stream is set.
		PlayerService.setStream(null);
		// With no stream set, a restart with startId 2 ends with the service stopping itself.
		assertTrue(shadowOf(Robolectric.buildService(PlayerService.class).create().startCommand(0, 2).get()).isStoppedBySelf());
	}

	@Test
	public void aCallPausesThePlayerUntilItEnds() {
		ServiceController<PlayerService> service = play();
		// Ringing must clear playWhenReady and going idle must set it again; the asserts follow
		// setCallState directly, without waiting.
		service.get().registerPhoneStateListener();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.get().getExoPlayer().getPlayWhenReady());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(service.get().getExoPlayer().getPlayWhenReady());
		service.get().unRegisterPhoneStateListener();
		service.destroy();
	}

	@Test
	public void stopEndsThePlayerAndTheService() {
		ServiceController<PlayerService> service = play();
		radio.findViewById(R.id.btn_stop).performClick();
		// The stop button asks for the service to stop; Robolectric only records that request, so
		// the test destroys the service itself before checking the reset player, title and button.
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		assertNull(PlayerService.getServiceObject().getExoPlayer());
		assertEquals("MixRadio", title.getText().toString());
		assertEquals(View.GONE, radio.findViewById(R.id.btn_stop).getVisibility());
	}

	@Test
	public void likeAndDislikeExcludeEachOtherHereAndOnTheServer() {
		ServiceController<PlayerService> service = play();
		String song = title.getText().toString();
		View like = radio.findViewById(R.id.btn_like);
		Device.until(() -> like.getVisibility() == View.VISIBLE);

		like.performClick();
		// likeCounts gives the server's counts as {likes, dislikes}, as these waits read them.
		Device.until(() -> stub.likeCounts(1, song)[0] == 1);
		// The liked and disliked preferences hold JSON arrays of titles, and disliking moves the
		// title from the first to the second.
		assertEquals("[\"" + song + "\"]", prefs.getString("liked", null));
		radio.findViewById(R.id.btn_dislike).performClick();
		Device.until(() -> stub.likeCounts(1, song)[0] == 0 && stub.likeCounts(1, song)[1] == 1);
		assertEquals("[]", prefs.getString("liked", null));
		assertEquals("[\"" + song + "\"]", prefs.getString("disliked", null));
		service.destroy();
	}

	@Test
	public void longPressOnLikeCopiesTheListOrExplains() {
		// Two titles are saved under liked, so the copy below has two lines after its header.
		prefs.edit().putString("liked", "[\"Első - dal\",\"Második - dal\"]").commit();
		radio.findViewById(R.id.btn_like).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// The copy is the header "MixRadio kedvelt zenék - " with a yyyy.MM.dd. HH:mm timestamp,
		// then one title a line in list order.
		assertTrue(copied, copied.matches("MixRadio kedvelt zenék - \\d{4}\\.\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d\nElső - dal\nMásodik - dal"));

		radio.findViewById(R.id.btn_dislike).performLongClick();
		// Nothing was saved under disliked, so its long press explains in a dialog rather than
		// copying.
		assertTrue(shadowOf(Device.dialog()).getMessage().toString().endsWith("Jelenleg a lista üres."));
	}

	@Test
	public void longPressOnTheTitleShowsTheCountsAboveZero() {
		// The like count is raised on the server before playback; with dislikes left at zero the
		// dialog holds only the likes line.
		stub.likeCounts(1, stub.currentTitle(live))[0] = 2;
		ServiceController<PlayerService> service = play();
		Device.until(() -> radio.findViewById(R.id.btn_like).getVisibility() == View.VISIBLE);
		title.performLongClick();
		ShadowAlertDialog counts = shadowOf(Device.dialog());
		assertEquals(title.getText().toString(), counts.getTitle().toString());
		assertEquals("Kedvelések: 2", counts.getMessage().toString());
		service.destroy();
	}

	@Test
	public void playerNotificationOpensTheRadioAndItsDismissalStopsTheService() throws Exception {
		ServiceController<PlayerService> service = play();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is awaited by RadioActivity's id and must open RadioActivity when
		// tapped.
		Notification notification = Device.until(() -> shadowOf(notifications).getNotification(RadioActivity.NOTIFICATION_ID));
		assertEquals(RadioActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// The media description carries the screen title, the stream name as description, and an
		// icon.
		MediaDescriptionCompat description = PlayerService.mediaDescription(app);
		assertEquals(title.getText().toString(), description.getTitle().toString());
		assertEquals("MixRadio Live", description.getDescription().toString());
		assertNotNull(description.getIconBitmap());

		// Sending the delete intent, as dismissing the notification does, must end with the
		// service stopping itself.
		notification.deleteIntent.send();
		Device.until(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}
}
