/*
 * Runs the subclass's run() on a new thread and blocks the caller until it finishes or the wait
 * times out, returning its result. stop interrupts the worker and wakes the waiting caller.
 */
package com.galterix.basedevice.supplicant.lib;

import android.util.Log;

public abstract class SyncThread<T> {
	private static final String TAG = "SyncThread";
	private T result;
	/** set with the notifyAll, so a caller that comes to wait after it does not wait */
	private boolean done;
	private final Object lock = new Object();
	private Thread thread;

	public void stop(){
		if (thread!=null&&!thread.isInterrupted()&&thread.isAlive()){
			thread.interrupt();
			synchronized (lock) {
				done = true;
				lock.notifyAll();
			}
			thread = null;
		}
	}

	protected abstract T run();

	public T makeSyncThread(final long waitTime){
		result = null;
		done = false;
		thread = new Thread() {
			public void run() {
				T t = null;
				try {
					t = SyncThread.this.run();
				} catch (Exception e) {
					log(e.getMessage());
				}
				// A result from an interrupted worker is dropped, so after stop the caller gets
				// null.
				if (!Thread.currentThread().isInterrupted())
					result = t;
				synchronized (lock) {
					done = true;
					lock.notifyAll();
				}
			}
		};
		thread.start();
		try {
			synchronized (lock) {
				// A wait time of zero or less waits until done; otherwise there is one timed wait,
				// after which the result is returned even if the worker has not finished.
				if (waitTime<=0)
					while (!done)
						lock.wait();
				else if (!done)
					lock.wait(waitTime);
				thread = null;
				return result;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void log(String str){
		if (str!=null&&BaseDeviceController.DBG)
			Log.i(TAG, str);
	}

}
