/*
 * Follows the app from the splash screen to the radio screen against ApiStub serving
 * stubs/data.json. The tests cover the device log, what the server settings turn on (popup, update
 * notice, push prompt, ban, request button), the stream buttons, the flyer slider, exiting and the
 * menu. Each test edits stub.data or the preferences before launching, and ShadowDialog.reset()
 * clears the recorded dialogs between launches.
 */
package org.renralor.android.mixradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.mixradio.activities.InformaciokActivity;
import org.renralor.android.mixradio.activities.RadioActivity;
import org.renralor.android.mixradio.activities.SplashScreen;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

	private ApiStub stub;
	private JsonObject settings;
	private SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		stub = Device.startServer("stubs/data.json");
		// settings is the object inside stub.data, so edits to it reach the next settings answer.
		settings = stub.data.getAsJsonObject("settings");
		prefs = Device.prefs();
	}

	@After
	public void stopServer() {
		stub.stop();
	}

	/**
	 * Several dialogs stack at launch, so every shown dialog is scanned for one still showing with
	 * exactly this message; String.valueOf turns a missing message into "null" instead of
	 * throwing.
	 */
	private static AlertDialog shown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void splashPostsTheDeviceLogAndOpensTheRadio() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Device.follow(splash, RadioActivity.class);
		Device.until(() -> ((ProgressBar) splash.findViewById(R.id.pb_status)).getProgress() == 100);

		// The first log posted carries the OS type and the version name, and has no gmstoken
		// field.
		JsonObject log = stub.logs.get(0);
		assertEquals("android", log.get("ostype").getAsString());
		assertEquals("1.1.0", log.get("vername").getAsString());
		assertFalse(log.has("gmstoken"));
		assertEquals("1.1.0", prefs.getString("appvername", null));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void settingsShowThePopupTheUpdateAndThePushPrompt() {
		// 99 is above the app's version code, 11 in the request checked in RemoteServicesTest, so
		// the update notice must show.
		settings.addProperty("android_ver", 99);
		RadioActivity radio = Device.launch().get();

		assertNotNull(shown("Üdv a MixRadio hallgatói között!"));
		assertNotNull(shown(radio.getString(R.string.pop_msg_ujverzio)));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.btn_zenekeres).getVisibility());
		// The push prompt is the dialog shown last; even the negative button records pushAsked.
		AlertDialog push = Device.dialog();
		push.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.until(() -> prefs.getBoolean("pushAsked", false));

		// Asked once a process; zenekeres 0 hides the request button.
		settings.addProperty("zenekeres", 0);
		// Only the second launch's dialogs are checked after this.
		ShadowDialog.reset();
		RadioActivity again = Device.launch().get();
		assertNotNull(shown("Üdv a MixRadio hallgatói között!"));
		assertEquals(null, shown("Szükség van az engedélyedre, hogy PUSH üzenetet küldhessünk neked."));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_zenekeres).getVisibility());
	}

	@Test
	public void aBanIsStoredAndShownOfflineAndNoConnectionRetries() throws Exception {
		settings.addProperty("tiltas", "Ki vagy tiltva.");
		Device.launch().get();
		AlertDialog ban = shown("Ki vagy tiltva.");
		// The ban dialog can't be cancelled, and its text is kept in the preferences for later
		// launches.
		assertFalse(shadowOf(ban).isCancelable());
		assertEquals("Ki vagy tiltva.", prefs.getString("tiltas", null));

		// With the server stopped, the stored ban still shows at launch.
		stub.stop();
		ShadowDialog.reset();
		Device.launch().get();
		assertNotNull(shown("Ki vagy tiltva."));

		// With the ban cleared and no server, the offline dialog shows, and "Kedvelt" still opens
		// a screen with zenekeres 0, as no settings arrived.
		prefs.edit().putString("tiltas", "").commit();
		ShadowDialog.reset();
		RadioActivity noSettings = Device.launch().get();
		AlertDialog offline = shown("Nem sikerült kapcsolódni a központi szerverhez!");
		ArrayList<View> liked = new ArrayList<>();
		noSettings.getWindow().getDecorView().findViewsWithText(liked, "Kedvelt", View.FIND_VIEWS_WITH_TEXT);
		liked.get(0).performClick();
		assertEquals(0, shadowOf(noSettings).getNextStartedActivity().getIntExtra("zenekeres", -1));
		// stub is replaced, so @After stops the new server; the positive button retries and the
		// popup then arrives.
		stub = ApiStub.start(Paths.get("stubs/data.json"));
		offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.until(() -> shown("Üdv a MixRadio hallgatói között!"));
	}

	@Test
	public void streamButtonsFollowTheServersStreams() {
		ActivityController<RadioActivity> screen = Device.launch();
		RadioActivity radio = screen.get();
		Device.until(() -> radio.findViewById(R.id.btn_stream_3).getVisibility() == View.VISIBLE);
		// With two streams, button 1 stays hidden and buttons 2 and 3 take the stream names.
		assertEquals(View.GONE, radio.findViewById(R.id.btn_stream_1).getVisibility());
		assertEquals("MixRadio Live", ((Button) radio.findViewById(R.id.btn_stream_2)).getText().toString());
		assertEquals("MixRadio Retro", ((Button) radio.findViewById(R.id.btn_stream_3)).getText().toString());

		// Coming back to the screen reloads: no streams now hide the buttons.
		stub.data.add("streams", new JsonArray());
		// Pausing and resuming must fetch the streams again.
		screen.pause().resume();
		Device.until(() -> radio.findViewById(R.id.btn_stream_3).getVisibility() == View.GONE);
		assertEquals(View.GONE, radio.findViewById(R.id.btn_stream_2).getVisibility());
	}

	@Test
	public void sliderShowsTheFlyersInTurn() {
		ImageView slider = Device.launch().get().findViewById(R.id.im_slider);
		// The flyers are 64 and 32 pixels wide; the slider shows the 64-wide one first, then
		// switches.
		Device.until(() -> slider.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) slider.getDrawable()).getBitmap().getWidth() == 64);
		Device.until(() -> ((BitmapDrawable) slider.getDrawable()).getBitmap().getWidth() == 32);
	}

	@Test
	public void exitClosesEveryScreenAndEndsTheProcess() throws Exception {
		RadioActivity radio = Device.launch().get();
		radio.onInfoClick(null);
		InformaciokActivity info = Device.follow(radio, InformaciokActivity.class).get();

		long[] exitAt = {0};
		// checkPermission allows everything else, while checkExit records the time and throws, so
		// System.exit can't end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitAt[0] = System.currentTimeMillis();
				throw new SecurityException("exit " + status);
			}
		});
		try {
			radio.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			long yes = System.currentTimeMillis();
			Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Device.until(() -> radio.isFinishing() && info.isFinishing());
			// Both screens must finish, and the exit must come at least 2000 ms after the yes
			// click.
			Device.until(() -> exitAt[0] >= yes + 2000);
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void menuOffersStreamAndInfoAndOpensInfo() {
		RadioActivity radio = Device.launch().get();
		radio.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowAlertDialog menu = shadowOf(Device.dialog());
		// The menu lists "Stream" then "Információk", and item 1 opens InformaciokActivity.
		assertEquals("Stream", menu.getItems()[0].toString());
		assertEquals("Információk", menu.getItems()[1].toString());
		menu.clickOnItem(1);
		Device.follow(radio, InformaciokActivity.class);

		ArrayList<View> more = new ArrayList<>();
		radio.getWindow().getDecorView().findViewsWithText(more, "Több", View.FIND_VIEWS_WITH_TEXT);
		more.get(0).performClick();
		// The "Több" button opens a dialog with one item.
		assertEquals(1, shadowOf(Device.dialog()).getItems().length);
	}
}
