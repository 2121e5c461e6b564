package org.renralor.android.mixradio.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Background jobs run in turn by a fixed number of worker threads of one priority.
 */
public class AsyncTaskQueue {

	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final int workerCount;
	private final int priority;

	public AsyncTaskQueue(int workerCount, int priority) {
		this.workerCount = workerCount;
		this.priority = priority;
	}

	public void start() {
		for (int i = 0; i < workerCount; i++) {
			Thread worker = new Thread("AsyncTaskQueue-" + i) {
				@Override
				public void run() {
					try {
						while (true) {
							queue.take().run();
						}
					} catch (InterruptedException e) {
						// stopped
					}
				}
			};
			worker.setPriority(priority);
			// Workers don't keep the process alive.
			worker.setDaemon(true);
			worker.start();
		}
	}
}
