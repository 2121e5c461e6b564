package org.renralor.android.mixradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final App app = (App) RuntimeEnvironment.getApplication();

	@Test
	public void storageWipesTheTempFolderAndNamesTempFiles() throws Exception {
		File temp = new File(app.externalStorageDir, ".temp");
		assertTrue(temp.getPath(), temp.getPath().endsWith("/Android/data/org.renralor.android.mixradio/.temp"));
		assertTrue(new File(temp, "old.jpg").createNewFile());
		app.initStorage();
		assertEquals(0, temp.list().length);

		File file = app.getTempFile("jpg");
		assertEquals(temp, file.getParentFile());
		assertTrue(file.getName(), file.getName().matches("temp_\\d+_-?\\d+\\.jpg"));

		Locale.setDefault(new Locale("hu", "HU"));
		assertEquals("hu", App.getLanguage());
		Locale.setDefault(Locale.GERMANY);
		assertEquals("en", App.getLanguage());
	}

	private static boolean intercepts(CustomScrollView view, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		view.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		return view.onInterceptTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
	}

	@Test
	public void scrollViewTakesVerticalDragsAndPagerHandsFocusToItsParent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomScrollView scroll = new CustomScrollView(activity, null);
		View tall = new View(activity);
		tall.setMinimumHeight(3000);
		scroll.addView(tall);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 300, 300);
		assertTrue(intercepts(scroll, 2, 120));
		assertFalse(intercepts(scroll, 120, 2));

		FrameLayout parent = new FrameLayout(activity);
		parent.setFocusable(true);
		parent.setFocusableInTouchMode(true);
		CustomViewPager pager = new CustomViewPager(activity);
		parent.addView(pager);
		activity.setContentView(parent);
		long now = SystemClock.uptimeMillis();
		pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(parent.isFocused());
	}

	private static void fails(String message, Callable<?> call) {
		try {
			call.call();
			fail("no error");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void apiClientReadsFilesAndGivesTheErrorMessages() throws Exception {
		ApiStub stub = Device.startServer("stubs/data.json");
		RemoteServices api = app.getRemoteServices();
		try (InputStream in = api.getContentFile("hello.txt")) {
			assertEquals("Szia, MixRadio!\n", new String(in.readAllBytes(), "UTF-8"));
		}
		String flyer = stub.data.getAsJsonArray("flyers").get(0).getAsString();
		try (InputStream in = RemoteServices.openUrl(flyer, false)) {
			assertArrayEquals(Base64.getDecoder().decode(stub.data.getAsJsonObject("files").get("buli.png").getAsString()), in.readAllBytes());
		}

		assertEquals(2, api.syncStreams().size());
		assertTrue(stub.hits.containsKey("/mixradio/interface.php?os=android&vercode=11&type=musor&sync=stream"));
		fails(app.getString(R.string.msg_missing_field), () -> api.getZenelike(99));
		JsonObject maintenance = new JsonObject();
		maintenance.addProperty("error", "karbantartas");
		stub.data.add("flyers", maintenance);
		fails(app.getString(R.string.msg_muvelet_hiba), api::syncFlyers);
		stub.stop();
		fails(app.getString(R.string.msg_net_hiba), api::syncStreams);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fails(app.getString(R.string.msg_no_net), api::syncStreams);
	}
}
