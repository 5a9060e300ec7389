package com.moe.pushlibrary.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a callback's work on the library's one background thread, in the order the tasks were
 * started, and hands its result to the callback on the main thread.
 */
final class MoEAsyncTask<I, O> {

	interface AsyncCallbacks<I, O> {
		O doInBackground(Context context, I input);

		void onTaskCompleted(Context context, O result);
	}

	/**
	 * One thread for all tasks, so they never overlap and run in the order they were started.
	 */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	private final AsyncCallbacks<I, O> callbacks;
	private final I input;
	private final Context context;

	MoEAsyncTask(AsyncCallbacks<I, O> callbacks, I input, Context context) {
		this.callbacks = callbacks;
		this.input = input;
		this.context = context;
	}

	void executeTask() {
		EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					final O result = callbacks.doInBackground(context, input);
					// The result is posted to the main thread so callbacks may touch views.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							callbacks.onTaskCompleted(context, result);
						}
					});
				} catch (Exception e) {
					// A failed task is only logged. onTaskCompleted is not called for it.
					Log.e(MoEHelper.TAG, "MoEAsyncTask: task failed", e);
				}
			}
		});
	}
}
