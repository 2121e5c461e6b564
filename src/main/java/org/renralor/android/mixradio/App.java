/*
 * Holds process-wide state: a background task queue for logo loading, the app's external storage
 * folder with a scratch temp folder, and a RemoteServices built on first use. onCreate starts the
 * queue and then prepares storage, so getTempFile and getLogoLoaderQueue only work after onCreate
 * has run. The static helpers ask the user to confirm exit in a dialog; confirming sends an exit
 * broadcast and ends the process about two seconds later. getLanguage reduces the device locale to
 * either "hu" or "en".
 */
package org.renralor.android.mixradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import org.renralor.android.mixradio.tools.AsyncTaskQueue;
import org.renralor.android.mixradio.tools.FileTools;

public class App extends Application {
	
	private boolean tasksDoneAfterOpen = false;
	/**
	 * Created and started in onCreate; null before that.
	 */
	private AsyncTaskQueue logoLoaderQueue = null;
	/**
	 * Set by initStorage to Android/data/<package name>/ under the external storage root.
	 */
	public File externalStorageDir = null;
	/**
	 * Emptied and recreated on each initStorage call, so temp files from an earlier run are
	 * deleted.
	 */
	private File tempDir = null;
	private Random random = new Random();

	private RemoteServices remoteServices = null;

	public boolean getTasksDoneAfterOpen() {
		return tasksDoneAfterOpen;
	}

	public void setTasksDoneAfterOpen(boolean tasksDoneAfterOpen) {
		this.tasksDoneAfterOpen = tasksDoneAfterOpen;
	}
	
	@Override
    public void onCreate() {
    	// Raises the priority of the thread running onCreate, which is the main thread.
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// The first argument is the processor count plus one, so a device with 4 cores gives 5.
		logoLoaderQueue = new AsyncTaskQueue(Runtime.getRuntime().availableProcessors()+1, Thread.NORM_PRIORITY);
		logoLoaderQueue.start();
		
		// Runs after the queue is started and sets tempDir, which getTempFile reads.
		initStorage();
	}
	
	public void initStorage() {
		externalStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getPackageName()+"/");
        if (!externalStorageDir.exists()) {
        	// The result of mkdirs is not checked, so a failure here shows up only when files are
        	// written later.
        	externalStorageDir.mkdirs();
        }
        
        tempDir = new File(""+externalStorageDir.getAbsolutePath()+"/.temp");
        // Deleting and then recreating the folder clears leftovers; mkdirs also covers the case
        // where it did not exist yet.
        FileTools.deleteDirectory(tempDir);
        tempDir.mkdirs();
        
        // CLEANUP temp dirs
        File localWebDir = getDir("temp", MODE_PRIVATE);
        // getDir creates the private "temp" folder if needed, and it is then deleted without being
        // recreated.
        FileTools.deleteDirectory(localWebDir);
	}
	
	public RemoteServices getRemoteServices() {
		// Built on first call and reused on later calls.
		if (remoteServices == null) {
			remoteServices = new RemoteServices(this);
		}
		return remoteServices;
	}
	
	public AsyncTaskQueue getLogoLoaderQueue() {
		return logoLoaderQueue;
	}

	public File getTempFile(String ext) {
		String suffix = (ext == null ? "" : "."+ext);
		// The name joins the current time in milliseconds and a random int, e.g. ext "mp3" gives
		// temp_<millis>_<int>.mp3 and a null ext gives no suffix; the int may be negative, giving
		// "_-" in the name.
		return new File("" + tempDir.getAbsolutePath() + "/" + "temp_" + System.currentTimeMillis() + "_" + random.nextInt() + suffix);
	}

	// -----------------------------------

	public static void wantToExit(Activity activity) {

		// The dialog is attached to the given Activity, so it must be one that is still showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		DialogInterface.OnClickListener dialogClickListener = null;

		builder.setMessage(activity.getString(R.string.pop_msg_kilepes));
		dialogClickListener = new ExitClickListener(activity);
		builder.setPositiveButton(activity.getString(R.string.pop_btn_igen), dialogClickListener);
		// The negative button does nothing; the dialog closes on its own when a button is pressed.
		builder.setNegativeButton(activity.getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
	}

	public static void terminate() {
		// Ends the whole process with status 0, without normal lifecycle callbacks.
		System.exit(0);
	}
	
	public static String getLanguage() {
		String def = Locale.getDefault().getLanguage();
		
		// Any locale other than Hungarian, e.g. "de", maps to "en".
		if (!def.equals("hu")) {
			def = "en";
		}
		
		return def;
	}

	// -----------------------------------

	static private class ExitClickListener implements DialogInterface.OnClickListener {

		private Application app = null;

		public ExitClickListener(Activity activity) {
			app = activity.getApplication();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Sent through the Application so receivers registered for this action can close their
			// screens before the process ends.
			Intent intent = new Intent("org.renralor.android.mixradio.EXIT");
			app.sendBroadcast(intent);

			// Kilépünk a folyamatból.
			new Thread() {
				@Override
				public void run() {
					// The sleep gives receivers of the broadcast time to act; terminate is in
					// finally, so even an interrupted sleep still ends the process.
					try { sleep(2000L); } catch (Exception e) {} finally {
						App.terminate();
					}
				}
			}.start();
		}
	};

}
