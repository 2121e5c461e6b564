package org.renralor.android.mixradio.entities;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The background work that a push message's data payload schedules. The message hands it no
 * input, so it only records that it ran.
 */
public class MyWorker extends Worker {

	public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		Log.d("MyWorker", "Performing long running task in scheduled job");
		return Result.success();
	}
}
