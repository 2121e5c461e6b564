/*
 * A splash screen shows a progress bar while it gets a Firebase Messaging token, when Google Play
 * services are available. It then runs AppLoaderTask in the background, which sends a LogNaplo
 * with device details and the token, stores the app's version name in SharedPreferences, and then
 * opens RadioActivity and finishes itself. Progress moves through 25, 50, 75 and 100 as these
 * steps pass. onDestroy cancels the task, and a cancelled task opens no screen.
 */
package org.renralor.android.mixradio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.renralor.android.mixradio.App;
import org.renralor.android.mixradio.R;
import org.renralor.android.mixradio.RemoteServices;
import org.renralor.android.mixradio.entities.LogNaplo;

public class SplashScreen extends Activity {
	private RemoteServices remoteServices;

	private ProgressBar pb_status;

	private AppLoaderTask loaderTask = null;

	private PackageManager manager;

	private PackageInfo info = null;
	private String appVerName;

	/**
	 * The preferences file is named after the package; the key "appvername" holds the last stored
	 * version name.
	 */
	SharedPreferences prefs = null;
	/**
	 * It stays null when Play services are missing or the token fetch fails, and sendLog then
	 * sends null.
	 */
	private String token;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		pb_status = findViewById(R.id.pb_status);
		pb_status.setProgress(0);

		manager = this.getPackageManager();
		remoteServices = ((App) getApplication()).getRemoteServices();

		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			appVerName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	

        //Check if google play services
        if (checkGooglePlayServices()) {

            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
 		            @Override
 		            public void onComplete(Task<String> task) {
						// Reached whether the token request succeeded or failed.
						pb_status.setProgress(25);

 		                if (!task.isSuccessful()) {
 		                    Log.w("mixradio", "Fetching FCM registration token failed", task.getException());
 		                    startLoader();
 		                    return;
                        }

                        // Get new FCM registration token
                        token = task.getResult();

                        Log.d("mixradio", "token received");
                        
                        //Atadom a serverem
                        startLoader();
                    }
                });
        } else {
            Log.w("mixradio", "Device doesn't have google play services");
            startLoader();   
        }
	}

	@Override
	protected void onDestroy() {
		// A splash screen left or recreated while loading opens no radio screen.
		if (loaderTask != null) loaderTask.cancel(true);
		super.onDestroy();
	}

	private void startLoader(){
		// The token callback can arrive after the activity is gone; this keeps a loader from
		// starting then.
		if (isDestroyed()) return;
        loaderTask = new AppLoaderTask();
    	loaderTask.execute(getApplicationContext());		
	}

	/**
	 * Returns true only when isGooglePlayServicesAvailable reports SUCCESS.
	 */
	private Boolean checkGooglePlayServices() {
		Boolean status = false;

		int errorCode = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(this);

		if (errorCode != ConnectionResult.SUCCESS) {
			Log.e("mixradio", "checkGooglePlayServices() Error");
		} else {
			Log.i("mixradio", "checkGooglePlayServices() Google play services updated");

			status = true;
		}

		return status;
	}	

	private class AppLoaderTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Values from publishProgress in doInBackground arrive here on the UI thread.
			pb_status.setProgress(values[0]);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(400);
				publishProgress(50);

				// A failed log still lets the version name be saved.
				try {
					sendLog();
				} catch (Exception e) {
					e.printStackTrace();
				}

				publishProgress(75);

				// Without this step, a failed sendLog would skip the version save.
				checkStartVer();
			} catch (InterruptedException e) {
				// terminated
			} catch (Exception e) {
				e.printStackTrace();
			}

			// cancel(true) from onDestroy sets this flag and interrupts the sleep, so a destroyed
			// splash opens no RadioActivity.
			if (!isCancelled()) {
				publishProgress(100);

				Intent intent = new Intent(SplashScreen.this,
						RadioActivity.class);
				startActivity(intent);

				overridePendingTransition(R.anim.fade, R.anim.hold);

				SplashScreen.this.finish();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Drops the reference so a later onDestroy has no finished task to cancel.
			loaderTask = null;
			super.onPostExecute(result);
		}

		private void sendLog() throws Exception{
			Log.d("mixradio", "sendLog() token present: " + (token != null));
			
			LogNaplo log = new LogNaplo();

			log.ostype = "android";
			// The SDK level is sent as its decimal text, for example "33".
			log.os = String.valueOf(Build.VERSION.SDK_INT);
			log.device = String.valueOf(Build.DEVICE);
			log.model = String.valueOf(Build.MODEL);
			log.product = String.valueOf(Build.PRODUCT);
			log.language = Locale.getDefault().getLanguage();

			log.vername = appVerName;
			
			log.gmstoken = token;

			remoteServices.sendLog(log);
		}
		private void checkStartVer() {
			String regverName = prefs.getString("appvername", "");

			// The default "" never equals a real version name, so on first run the current name is
			// stored.
			if (!regverName.equals(appVerName)) {
				prefs.edit().putString("appvername", appVerName).commit();
			}
		}
	}
}
