package org.renralor.android.mixradio;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.mixradio.activities.RadioActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiStub;

/**
 * The app's start, on Robolectric as the device: starts the API stand-in on a data file, launches
 * SplashScreen under App, follows it to the radio screen, runs the main looper for a number of
 * seconds, then prints what the screen shows and writes target/radio.png.
 * mvn test -Dtest=Start [-Ddata=stubs/data.json] [-Dseconds=15]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ApiStub stub = Device.startServer(System.getProperty("data", "stubs/data.json"));
		RadioActivity radio = Device.launch().get();
		Device.run(1000L * Integer.parseInt(System.getProperty("seconds", "15")));

		View screen = radio.getWindow().getDecorView();
		System.out.println("== screen ==\n" + Device.texts(screen));
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog ==\n" + Device.texts(dialog.getWindow().getDecorView()));
			}
		}
		try (FileOutputStream out = new FileOutputStream("target/radio.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		stub.stop();
	}
}
