/*
 * FutureTask subclass that reports its outcome to a replaceable callback once the task finishes.
 * done() reads the outcome with get() and routes it: a normal result goes to onSuccess and
 * cancellation to onCancelled. Any other exception, such as the ExecutionException wrapping a task
 * failure, goes to onFailure. Until setCallBack is called, a no-op callback absorbs every outcome.
 */
package com.jalnenor;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

public class Asyncs {

	public static class Future<V> extends FutureTask<V> {

		private FutureCallback mCallback;

		public Future(final Callable<V> callable) {
			super(callable);
			this.mCallback = new SimpleFutureCallback<V>();
		}
		/**
		 * Wrapping a Runnable with a null result means onSuccess receives null when it completes
		 * normally.
		 */
		public Future(final Runnable runnable) {
			super(runnable, null);
			this.mCallback = new SimpleFutureCallback<V>();
		}
		
		public Future(final Runnable runnable, final V result) {
			super(runnable, result);
			this.mCallback = new SimpleFutureCallback<V>();
		}

		@Override
		protected void done() {
			try {
				mCallback.onSuccess(super.get());
			} catch (final CancellationException e) {
				mCallback.onCancelled();
			} catch (final Exception ex) {
				mCallback.onFailure(ex);
			}
		}

		/**
		 * done() runs once, when the task completes, so a callback set after that point is never
		 * called.
		 */
		public void setCallBack(final FutureCallback callback) {
			this.mCallback = callback;
		}

		public interface FutureCallback<V> {
			void onSuccess(V data);

			void onFailure(Throwable thrown);

			void onCancelled();
		}
		public static class SimpleFutureCallback<V> implements FutureCallback<V> {
			@Override
			public void onSuccess(final V data) {
			}
			@Override
			public void onFailure(final Throwable thrown) {
			}
			@Override
			public void onCancelled() {		
			}
		}
	}
}
