/*
 * Runs an activity that owns a three-thread pool for background work, a default data context, two
 * lists of data-context listeners and a list of back-press listeners. The constructor hooks
 * AsignListener to the data context. AsignListener forwards each assignment or update to the
 * DataContextListener entries first, stopping at the first that returns true, and otherwise to
 * every DataContextChange. The wait methods shut the pool down, let it drain and then replace it
 * with a fresh one.
 */
package com.jalnenor;

import android.os.Bundle;

import com.elvatec.BaseAutowireActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MActivity extends BaseAutowireActivity implements IBindingContentProvider{
	/**
	 * stopAllBackgroundTask swaps in a new pool, so a reference kept from earlier may point to a
	 * shut-down pool.
	 */
	ExecutorService executor  =  Executors.newFixedThreadPool(3);
	Thread waitBackground;
	
	public interface BackgroundTaskListener{
		
		public void onStart();
		public void onEnd();
	}
	
	private ArrayList<DataContextListener> dataChangeListenerList  = new ArrayList<DataContextListener>();
	
	public interface DataContextListener{
		
		public boolean OnUpdate(String id , String update);
		public boolean OnAsign(String id);
	}
	
	public void addDataContextListener(DataContextListener  d){
		
		// Duplicates are skipped by equals, so adding the same listener twice still notifies it
		// once.
		if( dataChangeListenerList.indexOf(d)==-1 )
			dataChangeListenerList.add(d);
	}
	
	public void removeDataContextListener(DataContextListener  d){
		
		dataChangeListenerList.remove(d);
	}
	
	@Override
	protected void postCreate(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void onDestroy() {
		
		this.listeners.clear();
		this.listeners = null;
		
		DefaultDataContext.clear();
		
		if( waitBackground!=null )
			waitBackground.interrupt();
		waitBackground=null;
		
		executor.shutdownNow();
		executor = null;
		
		this.dataChangeListenerList.clear();
		this.dataChangeListenerList = null;
		
		super.onDestroy();
	}
		
	/**
	 * Between a wait's shutdown and the pool reset, submit throws RejectedExecutionException, as
	 * it does on any shut-down ExecutorService.
	 */
	public Asyncs.Future doOnBackground(Callable  task){
		
		Asyncs.Future  f = new Asyncs.Future(task);		
		executor.submit( f );
			
		return f;
	}
	
	public void stopBackgroundTask(Asyncs.Future  f){
		f.cancel(true);
	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones; tasks that ignore interruption
	 * keep running on the old pool's threads.
	 */
	public void stopAllBackgroundTask(){
		
		if( executor!=null )
			executor.shutdownNow();
		
		executor  =  Executors.newFixedThreadPool(3);
	}
	
	public void waitForAllBackgroundTaskEndAsynk(final BackgroundTaskListener listener){
				
		// Only one waiter at a time; starting a new wait interrupts the previous one, once the
		// field no longer names it.
		Thread previous = waitBackground;
		waitBackground = null;
		if( previous!=null )
			previous.interrupt();
		
		// The listener runs on this waiter thread, not the main thread. onEnd comes after the pool
		// reset, so work submitted from it goes to the fresh pool.
		waitBackground = new Thread(){
			
			@Override
			public void run() {
				executor.shutdown();
				
				try{			
		            if( !isInterrupted() ){
	    				if(  listener != null ) listener.onStart();
		
	    				// Long.MAX_VALUE nanoseconds is about 292 years, so the wait ends only
	    				// when every task has finished or the thread is interrupted.
	    				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	
	    				if(  !isInterrupted() ){
	    					MActivity.this.stopAllBackgroundTask();
	    					if(  listener != null ) listener.onEnd();
	    				}
		            }
	        	}   	            
	            
	            catch (InterruptedException  ex){
	            	
	            	// Only the current waiter resets the pool. One interrupted by a newer waiter
	            	// leaves the pool and its running tasks to that waiter.
	            	if( waitBackground==this )
	            		MActivity.this.stopAllBackgroundTask();
	                ex.printStackTrace();
	                
	            }catch (Exception ex){
	            	ex.printStackTrace();
	            }
	            	            
	        }
		};
		waitBackground.start();
	}	
	
	/**
	 * Blocks the calling thread until the tasks finish; an interrupt is swallowed and the pool is
	 * reset anyway.
	 */
	public void waitForAllBackgroundTaskEnd(){
		
		executor.shutdown();
		try{
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		}catch(InterruptedException e){				
		}
		
		stopAllBackgroundTask();
	}
	
	private ArrayList<DataContextChange> listeners = new ArrayList<DataContextChange>();
	
	@Override
	public void addOnDataContextChange(DataContextChange listener) {
		listeners.add(listener);
	}

	@Override
	public void removeOnDataContextChange(DataContextChange listener) {
		listeners.remove(listener);
	}

	protected final DefaultDataContextClass  DefaultDataContext = new DefaultDataContextClass();

	/**
	 * Field initializers run before the constructor body, so AsignListener is already set when it
	 * is passed here, even though it is declared below.
	 */
	public MActivity(){
		
		DefaultDataContext.setOnChangeListener( AsignListener );
	}
	
	private DefaultDataContextClass.OnChangeListener AsignListener = new DefaultDataContextClass.OnChangeListener(){

		@Override
		public void OnAsign(String id) {
			
			try{
				for( DataContextListener  d: dataChangeListenerList )
					if( d.OnAsign(id) )	return;
			
				// Size is read once, so a listener added during dispatch is not called this round.
				// A change to either list mid-dispatch throws, and the catch ends the dispatch
				// silently.
				int size = listeners.size();
				
				for( int  f=0; f < size; f++ ){
					listeners.get(f).onAsign(id);				
				}
			}catch(Exception e){							
			}
		}

		@Override
		public void OnUpdate(String id, String valor) {
			
			try{			
				for( DataContextListener  d: dataChangeListenerList )
					if( d.OnUpdate(id  , valor) )	return;
							
				int size = listeners.size();
				
				for( int  f=0; f < size; f++ ){
					listeners.get(f).onUpdate(id ,valor);				
				}
			}catch(Exception e){							
			}
		}		
	};
	
	@Override
	public synchronized DefaultDataContextClass getDefaultDataContext() {
		return this.DefaultDataContext;
	}
	
	
	//Manejo de OBJETOS LISTENERS
	ArrayList<BackPressedListener> mBackPressedListener = new  ArrayList<BackPressedListener>();
		
	public void addOnMBackPressed(BackPressedListener  b){
		
		if(mBackPressedListener.indexOf(b)==-1)
			mBackPressedListener.add(b);
	}
	
	public void removeOnMBackPressed(BackPressedListener  b){
		
		mBackPressedListener.remove(b);
	}
	
	public interface BackPressedListener{
		
		public boolean onMBackPressed();
	}
	
	@Override
	public void onBackPressed() {
			
		// Walks from the newest listener back; the first to return true consumes the press and the
		// default handling is skipped.
		for( int f = mBackPressedListener.size()-1; f>=0; f--){			
			
			if(  mBackPressedListener.get(f).onMBackPressed() )
				return;									
		}
		
		super.onBackPressed();
	}
}
