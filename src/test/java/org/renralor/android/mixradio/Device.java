package org.renralor.android.mixradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Supplier;

import org.renralor.android.mixradio.activities.RadioActivity;
import org.renralor.android.mixradio.activities.SplashScreen;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiStub;

/**
 * What Android does around the app that Robolectric leaves to the caller: the process start, the
 * main looper running in step with real time (background tasks are real threads), and the
 * activities that the app starts.
 */
public class Device {

	/** What Android does at process start: names the process after the package, creates the providers. */
	public static void startProcess() {
		Context app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().processName = app.getPackageName();
		Robolectric.setupContentProvider(InitializationProvider.class);
	}

	/** The preferences that the app's screens keep. */
	public static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Starts the stand-in on the data file, and the app's process. */
	public static ApiStub startServer(String dataFile) throws Exception {
		ApiStub stub = ApiStub.start(Paths.get(dataFile));
		startProcess();
		return stub;
	}

	/** Runs the main looper for that long. */
	public static void run(long millis) {
		for (long t = 0; t < millis; t += 20) {
			step();
		}
	}

	/** Runs the main looper until the supplier gives a value that isn't null or false (15 s at most). */
	public static <T> T until(Supplier<T> what) {
		for (int i = 0; i < 750; i++) {
			step();
			T value = what.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}

	/** Builds and shows the activity that from started, as Android would. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent intent = until(() -> shadowOf(from).getNextStartedActivity());
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** From the launcher to the radio screen, once its settings and flyers arrived. */
	public static ActivityController<RadioActivity> launch() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ActivityController<RadioActivity> radio = follow(splash, RadioActivity.class);
		until(() -> radio.get().findViewById(R.id.loadingWheel).getVisibility() == View.GONE);
		return radio;
	}

	/** The dialog shown last, or null. */
	public static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** The texts of the visible views, one a line. */
	public static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() > 0 ? text + "\n" : "";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** 20 ms of the main looper, in step with real time. */
	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
