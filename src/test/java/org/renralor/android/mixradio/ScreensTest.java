/*
 * Robolectric tests of the radio app's secondary screens (news, info, song request, programmes and
 * liked songs), each reached by pressing a button on the radio screen, against an API stub that is
 * started from stubs/data.json before each test and stopped after it. Small helpers read the HTML
 * given to a screen's web view, ask its WebViewClient whether a link stays inside, render list
 * rows as text, tap rows and send the back key. Some tests change the stub's data, stop the stub
 * or edit shared preferences before opening a screen, to reach its empty, offline or prefilled
 * cases.
 */
package org.renralor.android.mixradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.mixradio.activities.HirekActivity;
import org.renralor.android.mixradio.activities.InformaciokActivity;
import org.renralor.android.mixradio.activities.KedveltActivity;
import org.renralor.android.mixradio.activities.MusorokActivity;
import org.renralor.android.mixradio.activities.RadioActivity;
import org.renralor.android.mixradio.activities.ZenekeresActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Made anew for each test. Tests edit stub.data to shape the next answers, or stop the stub to
	 * make loads fail.
	 */
	private ApiStub stub;
	/**
	 * Launched lazily by open. JUnit makes a new instance for each test method, so each test gets
	 * its own radio screen, and every later open in that test presses buttons on that same screen.
	 */
	private RadioActivity radio;

	@Before
	public void startServer() throws Exception {
		stub = Device.startServer("stubs/data.json");
	}

	@After
	public void stopServer() {
		stub.stop();
	}

	/** Presses the radio screen's button with that text and follows the screen it starts. */
	private <T extends Activity> T open(String button, Class<T> type) {
		if (radio == null) {
			radio = Device.launch().get();
		}
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given string. If nothing
		// matches, found.get(0) throws IndexOutOfBoundsException.
		radio.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		return Device.follow(radio, type).get();
	}

	private static String page(Activity activity) {
		// Only HTML passed to loadDataWithBaseURL is read here. A page opened with loadUrl has to
		// be checked with getLastLoadedUrl instead, as the station case of the song request test
		// does.
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
		return Device.until(web::getLastLoadDataWithBaseURL).data;
	}

	private static boolean staysInside(Activity activity, String url) {
		WebView web = activity.findViewById(R.id.webView);
		// A false answer from shouldOverrideUrlLoading lets the web view load the URL itself, so
		// the result is negated. The request is built by hand as a main-frame GET with a gesture,
		// no redirect and null headers.
		return !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		});
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.listView);
	}

	private static String row(Activity activity, int position) {
		ListView list = list(activity);
		// Builds a new row view from the adapter, with no view to reuse, and joins its texts. The
		// expected strings in these tests end each text with a newline.
		return Device.texts(list.getAdapter().getView(position, null, list));
	}

	private static void tap(Activity activity, int position) {
		ListView list = list(activity);
		// The position is passed as both position and id. The clicked view is a new one, not a row
		// the list shows.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void back(Activity activity) {
		// Only the key-down event is sent, and it goes straight to onKeyDown rather than through
		// the window. The activity's own handling decides what back does: in the programmes screen
		// it first goes back from programmes to streams, then finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void newsShowTheServersPageOrTheCredit() {
		HirekActivity news = open("Hírek", HirekActivity.class);
		String html = page(news);
		assertTrue(html, html.startsWith("<html><head><style>body, a { color: #000000; }</style></head><body><h2>Hírek</h2>"));
		assertTrue(staysInside(news, "https://api.appmaker.example/radio/hir.php?id=2"));
		assertFalse(staysInside(news, "https://www.example.org/"));
		// After a link that leaves the app, the screen has started a view intent for it.
		assertEquals(Intent.ACTION_VIEW, shadowOf(news).getNextStartedActivity().getAction());
		// A link that no app opens is dropped.
		shadowOf(news.getApplication()).checkActivities(true);
		assertFalse(staysInside(news, "ismeretlen:link"));
		back(news);
		assertTrue(news.isFinishing());

		// With the server stopped, a new news screen can't load the server's page and shows its
		// credit text.
		stub.stop();
		assertTrue(page(Robolectric.buildActivity(HirekActivity.class).setup().get()).contains("Alkalmazás fejlesztés:"));
	}

	@Test
	public void infoShowsTheServersPage() {
		assertTrue(page(open("Infó", InformaciokActivity.class)).contains("<h2>Információk</h2>"));
	}

	@Test
	public void songRequestLoadsItsPageAndFillsInTheSong() {
		ZenekeresActivity request = open("Zenekérés", ZenekeresActivity.class);
		// The form field id has to be in the page, because the filled-in case below targets it by
		// that id.
		assertTrue(page(request).contains("1-jsn-uf-form-field"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZenekeresActivity.class)
				.putExtra("zenekeres", 1).putExtra("kertzene", "Rock 'n' Roll");
		// zenekeres 1 selects the server's form. When the page finishes, the screen runs
		// JavaScript that writes kertzene into the field, escaping single quotes with backslashes,
		// so "Rock 'n' Roll" becomes Rock \'n\' Roll inside the quoted value.
		ZenekeresActivity filled = Robolectric.buildActivity(ZenekeresActivity.class, intent).setup().get();
		WebView web = filled.findViewById(R.id.webView);
		page(filled);
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://api.appmaker.example/mixradio/zenekeres.php");
		assertEquals("document.getElementById('1-jsn-uf-form-field').value = 'Rock \\'n\\' Roll';",
				shadowOf(web).getLastEvaluatedJavascript());

		// zenekeres 2 loads the station's own page by URL. The intent is reused, so kertzene is
		// still set.
		intent.putExtra("zenekeres", 2);
		ZenekeresActivity station = Robolectric.buildActivity(ZenekeresActivity.class, intent).setup().get();
		assertEquals("https://www.radiostation.example/index.php/zenekeres-uj",
				shadowOf((WebView) station.findViewById(R.id.webView)).getLastLoadedUrl());
		// Any other value, such as 0, makes the screen finish at once.
		intent.putExtra("zenekeres", 0);
		assertTrue(Robolectric.buildActivity(ZenekeresActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void programmesListStreamsThenTheChosenStreamsProgrammes() {
		MusorokActivity guide = open("Műsorok", MusorokActivity.class);
		// The list is hidden while loading, so the test waits for it to show before counting rows.
		Device.until(() -> list(guide).getVisibility() == View.VISIBLE);
		assertEquals(2, list(guide).getAdapter().getCount());
		assertEquals("MixRadio Retro\n", row(guide, 1));

		// Tapping a stream replaces the stream list with that stream's programmes: title, time and
		// description on each row.
		tap(guide, 0);
		Device.until(() -> list(guide).getVisibility() == View.VISIBLE);
		assertEquals(2, list(guide).getAdapter().getCount());
		assertEquals("Esti klub\nPéntek 20:00 - 24:00\nKlubzene élőben.\n", row(guide, 1));
		tap(guide, 1);
		// Tapping a programme opens a dialog with the title, and the time and description joined
		// as the message.
		ShadowAlertDialog popup = shadowOf(Device.dialog());
		assertEquals("Esti klub", popup.getTitle().toString());
		assertEquals("Péntek 20:00 - 24:00\nKlubzene élőben.", popup.getMessage().toString());

		// The first back returns to the stream list rather than closing the screen.
		back(guide);
		assertEquals("MixRadio Live\n", row(guide, 0));
		back(guide);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void programmesOfOneStreamComeAtOnceAndNothingGivesThePopup() {
		// The stub serves stub.data as it is now, so removing the first stream changes the next
		// answers. With one stream left, the screen lists its programmes at once, with no stream
		// list first.
		JsonArray streams = stub.data.getAsJsonArray("streams");
		streams.remove(0);
		MusorokActivity guide = open("Műsorok", MusorokActivity.class);
		Device.until(() -> list(guide).getVisibility() == View.VISIBLE);
		assertEquals("Retro délután\nVasárnap 14:00 - 18:00\nA 70-es és 80-as évek slágerei.\n", row(guide, 0));

		// With no streams left, the screen only shows a dialog with the "nothing to show" message.
		streams.remove(0);
		open("Műsorok", MusorokActivity.class);
		ShadowAlertDialog empty = shadowOf(Device.until(Device::dialog));
		assertEquals("Jelenleg nincs megjeleníthető tartalom.", empty.getMessage().toString());
	}

	@Test
	public void likedSongsNewestFirstAndUnlikeRemoves() {
		SharedPreferences prefs = Device.prefs();
		// The liked songs are stored as a JSON array, oldest first. The screen shows them newest
		// first, so row 0 is "Új - dal".
		prefs.edit().putString("liked", "[\"Régi - dal\",\"Új - dal\"]").commit();
		KedveltActivity liked = open("Kedvelt", KedveltActivity.class);
		assertEquals("Új - dal\n", row(liked, 0));

		tap(liked, 0);
		// Item 1 of a row's dialog starts a song request for that title, with zenekeres set to 1.
		shadowOf(Device.dialog()).clickOnItem(1);
		Intent request = shadowOf(liked).getNextStartedActivity();
		assertEquals("Új - dal", request.getStringExtra("kertzene"));
		assertEquals(1, request.getIntExtra("zenekeres", 0));

		tap(liked, 0);
		// Item 2, once confirmed, removes the song from the list and rewrites the stored array
		// without it.
		shadowOf(Device.dialog()).clickOnItem(2);
		Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.until(() -> list(liked).getAdapter().getCount() == 1);
		assertEquals("[\"Régi - dal\"]", prefs.getString("liked", null));

		prefs.edit().remove("liked").commit();
		// With nothing stored, the screen shows a dialog, and confirming it finishes the screen.
		KedveltActivity empty = open("Kedvelt", KedveltActivity.class);
		Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.until(empty::isFinishing);
	}
}
