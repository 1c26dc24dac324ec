/*
 * Dialog fragment base that adds theme choice, a hook run on the first resume, and destroy and
 * dismiss listeners that receive the result field. It also runs background tasks on a pool of
 * three threads. doOnBackground wraps each task in an Asyncs.Future and submits it to the pool.
 * stopAllBackgroundTask kills the pool and replaces it. The wait methods shut the pool down, block
 * until its tasks end and then replace it. onDestroy stops the waiter and the pool, reports result
 * to the destroy listener and drops both listeners.
 */
package com.jalnenor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvatec.BaseAutowireDialogFragment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class BaseDialogFragment extends BaseAutowireDialogFragment {
	
	public interface OnActivityDestroy
	{
		public void destroy(Object result);
	}

	protected Object result;
	/**
	 * onCreate passes this theme to setStyle, so it must be chosen before onCreate runs.
	 */
	private int theme = android.R.style.Theme_Translucent_NoTitleBar;
	/**
	 * Only stored and returned by the two accessors below; nothing else in this class reads it.
	 */
	private boolean				_showTitleBar	= true;

	/**
	 * Per-instance flag and not saved to the Bundle, so a recreated fragment runs onResumeOnce
	 * again.
	 */
	private boolean				onResumeOnce	= false;

	protected OnActivityDestroy	_OnActivityDestroy;

	public boolean isShowingTitleBar()
	{
		return _showTitleBar;
	}

	public void showTitleBar(boolean mostrar)
	{
		_showTitleBar = mostrar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, theme);
	}
	
	/**
	 * Sets the theme before the fragment is added; onCreate runs after the transaction commits and
	 * reads it there. Returns the transaction id from DialogFragment.show.
	 */
	public int show(FragmentTransaction transaction, String tag, boolean fullScreen) {
		if (fullScreen){
			this.theme = android.R.style.Theme_Translucent_NoTitleBar;
		}else{
			this.theme = R.style.CustomDialog;
		}
		return super.show(transaction, tag);
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getDialog() != null){
			// Applies the CustomDialog style as window animations, and only when this fragment
			// shows as a dialog.
			getDialog().getWindow().getAttributes().windowAnimations = R.style.CustomDialog;			
		}
	}
	public void setOnDestroyListener(OnActivityDestroy listener)
	{
		_OnActivityDestroy = listener;
	}

	/**
	 * Subclass hook, called on the first onResume of this instance only.
	 */
	public void onResumeOnce()
	{

	}

	@Override
	public void onResume() {
		super.onResume();
		if (!onResumeOnce)
		{
			onResumeOnce = true;
			onResumeOnce();
		}

	}

	
	  public interface BackgroundTaskListener{
	        public void onStart();
	        public void onEnd();
	    }
	    
	  public interface OnDismissListener{
	        public void dismiss(Object result);
	    }
	    
	    
	    /**
	     * Replaced by stopAllBackgroundTask and the wait methods, and set to null in onDestroy, so
	     * no task may be submitted after destruction.
	     */
	    ExecutorService executor = Executors.newFixedThreadPool(3);
	    /**
	     * The single current asynchronous waiter thread, or null when none is running.
	     */
	    Thread waitBackground;
	    
	    @Override
	    public void onDestroy() {
	    	// Interrupting the waiter first and then clearing the field keeps its catch block from
	    	// treating itself as current and building a new pool.
	    	if (waitBackground != null)	waitBackground.interrupt();
	    	waitBackground = null;
	    	
	    	// shutdownNow interrupts running tasks, and queued ones never start. They are not
	    	// cancelled, so their callbacks are never called.
	    	executor.shutdownNow();
	    	executor = null;
	    	
			// The listener receives result before both listener references are dropped.
			if (_OnActivityDestroy != null) _OnActivityDestroy.destroy(this.result);
			_OnActivityDestroy = null;
	    	_OnDismissListener = null;
	    	
	    	super.onDestroy();
	    }
	    



	    /**
	     * The Future is already submitted when returned, so a callback attached later is only
	     * called if it is set before the task completes.
	     */
	    public Asyncs.Future doOnBackground(Callable task)
	    {
	        Asyncs.Future result = new Asyncs.Future(task);
	        executor.submit(result);
	        return result;
	    }

	    public Asyncs.Future doOnBackground(Runnable task)
	    {
	        Asyncs.Future result = new Asyncs.Future(task);
	        executor.submit(result);
	        return result;
	    }

	    /**
	     * cancel(true) interrupts the task if it is running, and its done() then reports
	     * onCancelled.
	     */
	    public void stopBackgroundTask(Asyncs.Future task)
	    {
	        task.cancel(true);
	    }

	    /**
	     * Old tasks are interrupted and queued ones dropped. The fresh pool lets later
	     * doOnBackground calls succeed.
	     */
	    public void stopAllBackgroundTask()
	    {
	        if (executor != null)
	        {        	

	            executor.shutdownNow();
	        }
	        executor = Executors.newFixedThreadPool(3);
	    }

	    /**
	     * Starts a waiter that replaces any earlier one. The waiter shuts the pool down, posts
	     * onStart to the UI thread, blocks until every submitted task ends, and then resets the
	     * pool and calls onEnd.
	     */
	    public void waitForAllBackgroundTaskEndAsynk(final BackgroundTaskListener listener)
	    {
	        // The field stops naming the earlier waiter before it is interrupted.
	        Thread previous = waitBackground;
	        waitBackground = null;
	        if (previous != null) previous.interrupt();
	        waitBackground = new Thread() {
	            public void run() {
	              super.run();
	              // shutdown lets running and queued tasks finish but rejects new submits, so
	              // doOnBackground throws RejectedExecutionException until the pool is replaced.
	              executor.shutdown();
	              try {
	            	if (!this.isInterrupted()){
		                if (listener != null){
		    				getActivity().runOnUiThread(new Runnable() {						
		    					@Override
		    					public void run() {	listener.onStart(); }
		    				});			                
		                }
		                // Long.MAX_VALUE nanoseconds is about 9.2e9 seconds, roughly 292 years, so
		                // the wait is effectively unbounded.
		                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		                
		                if (!this.isInterrupted()){
		                	stopAllBackgroundTask();
			                // onEnd runs on this waiter thread, not on the UI thread.
			                if (listener != null) listener.onEnd();
		                }
	            	}
	              } catch (InterruptedException ex) {
	            	  // The current waiter resets the pool after an interrupt as well, so later
	            	  // submits are accepted. One interrupted by a newer waiter leaves the pool and
	            	  // its running tasks to that waiter.
	            	  if (waitBackground == this) stopAllBackgroundTask();
	                  // Any other failure, such as getActivity() being null after detach, falls to
	                  // the generic catch below and is only printed.
	                  ex.printStackTrace();
	              }catch (Exception ex) { ex.printStackTrace();}
	            }
	           };
	           waitBackground.start();	     
	    }
	    
	    /**
	     * Blocks the calling thread until all tasks end. An interrupt is swallowed and the pool is
	     * still replaced, which interrupts tasks still running.
	     */
	    public void waitForAllBackgroundTaskEnd(){
	    	executor.shutdown();
	    	try{	
	              executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	    	}catch (InterruptedException ex){
	          }
	    	stopAllBackgroundTask();
	    }
	    
	 /**
	  * Receives result whenever dismiss() is called, even when there is no dialog to close.
	  */
	 protected OnDismissListener _OnDismissListener;
	    
	    public void setOnDismissListener(OnDismissListener listener){
	    	this._OnDismissListener = listener;
	    }
	    
	    /**
	     * Closes the dialog only when one exists, but always notifies the listener.
	     */
	    public void dismiss()
	    {
	    	if (getDialog() != null)
	    		super.dismiss();
	    	if (_OnDismissListener != null) _OnDismissListener.dismiss(this.result);
	    }
	

    /**
     * Key hook that subclasses can override; the default reports the key as not handled.
     */
    public boolean OnKeyDown(final int key_code) {
        return false;
    }
    
    /**
     * Set only while the fragment is attached to an MActivity; onDetach clears it.
     */
    private MActivity mActivity;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	// After super.onAttach, getActivity() gives the attached activity, which is tested before
    	// the parameter is cast.
    	if (getActivity() instanceof MActivity) mActivity = (MActivity)activity;
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}
     /**
      * Checks the live activity rather than the cached field, and reports false if the check
      * throws.
      */
     public boolean isParentMActivity(){
    	 
    	 try{
    		 return getActivity() instanceof MActivity;
    	 }catch(Exception ex){return false;}
    }
    
    public MActivity getMActivity(){
    	return mActivity;
    }
    
}
