package com.brivaria.gochat.tools;

/**
 * A WorkerThread whose queue can be jumped and emptied: postAtFront runs a job before everything
 * already waiting, and cancelAllCallbacks drops every job that has not started yet.
 */
public class CancelableWorkerThread extends WorkerThread {

	public CancelableWorkerThread() {
		super();
	}

	/**
	 * Queues the job ahead of every job already waiting. The job running now is not interrupted.
	 */
	public void postAtFront(Runnable r) {
		mHandler.postAtFrontOfQueue(r);
	}

	/**
	 * Removes every queued job that has not started. A job already running finishes normally.
	 */
	public void cancelAllCallbacks() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
