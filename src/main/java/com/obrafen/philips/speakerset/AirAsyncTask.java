package com.obrafen.philips.speakerset;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Starts AsyncTasks on the pool executor (in parallel) or on the serial executor (one after
 * another, in the order they were started). Before SDK 11 there are no executors and execute()
 * is used.
 */
public class AirAsyncTask {

	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	public static <P> void executeAsyncTaskSerially(AsyncTask<P, ?, ?> task, P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
