/*
 * Checks App's storage and language helpers and the touch handling of CustomScrollView and
 * CustomViewPager under Robolectric, with the test application cast to App. The first test covers
 * the whole temp-folder cycle, from wiping to naming new files; the second drives the views with
 * hand-made MotionEvents.
 */
package org.renralor.android.mixradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final App app = (App) RuntimeEnvironment.getApplication();

	@Test
	public void storageWipesTheTempFolderAndNamesTempFiles() throws Exception {
		File temp = new File(app.externalStorageDir, ".temp");
		// The temp folder sits in the package's own folder under Android/data on external storage.
		assertTrue(temp.getPath(), temp.getPath().endsWith("/Android/data/org.renralor.android.mixradio/.temp"));
		// A leftover file is planted first, so the assert after initStorage() shows that the
		// folder was emptied but still exists, because list() is not null.
		assertTrue(new File(temp, "old.jpg").createNewFile());
		app.initStorage();
		assertEquals(0, temp.list().length);

		File file = app.getTempFile("jpg");
		assertEquals(temp, file.getParentFile());
		// A temp name is "temp_", digits, an underscore, a possibly negative integer, then the
		// extension asked for, e.g. temp_123_-45.jpg.
		assertTrue(file.getName(), file.getName().matches("temp_\\d+_-?\\d+\\.jpg"));

		// Only the Hungarian locale gives "hu"; another locale such as German falls back to "en".
		Locale.setDefault(new Locale("hu", "HU"));
		assertEquals("hu", App.getLanguage());
		Locale.setDefault(Locale.GERMANY);
		assertEquals("en", App.getLanguage());
	}

	/**
	 * Sends a DOWN at (100, 100), then a MOVE 50 ms later shifted by dx and dy, and returns
	 * whether the view intercepted that second event.
	 */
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
		// The 3000-high child in a 300 by 300 view leaves room to scroll, so a vertical drag has
		// somewhere to go.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 300, 300);
		// A mostly vertical drag (2, 120) is taken by the scroll view; a mostly horizontal one
		// (120, 2) is left to its children.
		assertTrue(intercepts(scroll, 2, 120));
		assertFalse(intercepts(scroll, 120, 2));

		FrameLayout parent = new FrameLayout(activity);
		// The parent can take focus in touch mode, so the assert shows that an ACTION_UP on the
		// pager moved focus to it.
		parent.setFocusable(true);
		parent.setFocusableInTouchMode(true);
		CustomViewPager pager = new CustomViewPager(activity);
		parent.addView(pager);
		activity.setContentView(parent);
		long now = SystemClock.uptimeMillis();
		pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(parent.isFocused());
	}
}
