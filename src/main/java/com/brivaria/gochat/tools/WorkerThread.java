package com.brivaria.gochat.tools;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread with its own looper. It starts as soon as it is built, and every job handed
 * to it runs on it, one after another, in the order it was queued. quit() (from HandlerThread)
 * stops the looper; jobs still queued then are dropped.
 */
public class WorkerThread extends HandlerThread {

	protected Handler mHandler;

	public WorkerThread() {
		super("WorkerThread");
		start();
		// getLooper blocks until the thread has prepared its looper.
		mHandler = new Handler(getLooper());
	}

	/**
	 * Queues the job at the end of the queue and returns at once.
	 */
	public void post(Runnable r) {
		mHandler.post(r);
	}

	/**
	 * Same as post: the job goes to the end of the queue and the caller does not wait for it.
	 */
	public void put(Runnable r) {
		mHandler.post(r);
	}
}
