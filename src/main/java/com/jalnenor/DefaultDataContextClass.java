/*
 * Ordered store of objects keyed by string id, with one listener told of assignments, removals and
 * field updates. set, remove and update act only on the main thread. Called from another thread,
 * they post themselves to a main-looper Handler and return at once, so the change happens later.
 * get, getList, size and clear run on the caller's thread. set replaces an existing id in place,
 * keeping its position, so ids stay unique.
 */
package com.jalnenor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class DefaultDataContextClass {

	public class DefaultDataContextItems{
		public String id;
		public Object object;
		public DefaultDataContextItems(String id, Object object){
			this.id = id;
			this.object = object;
		}
	}
	
	public interface OnChangeListener
	{
		void OnUpdate(String id, String campo);
		void OnAsign(String id);
	}
	
	private ArrayList<DefaultDataContextItems> _items;
	
	
	private OnChangeListener _OnChangeListener;
	
	public void setOnChangeListener(OnChangeListener listener)
	{
		this._OnChangeListener = listener;		
	}
	
	public DefaultDataContextClass()
	{		
		_items = new ArrayList<DefaultDataContextItems>();
	}
	
	/**
	 * Bound to the main looper, so every posted runnable runs on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Replaces or appends, then fires OnAsign either way. With items [a, b], set("b", x) walks i
	 * up to 1 and replaces slot 1, while set("c", y) appends at index 2.
	 */
	public synchronized void set(final String id, final Object object)
	{
		if (Looper.getMainLooper() == Looper.myLooper()) {
		    int i =0;
		    for(DefaultDataContextItems item : _items)
			if (item.id.equals(id)){
				
				// set() changes no list structure, so the for-each iterator stays valid, and the
				// method returns at once.
				_items.set(i, new DefaultDataContextItems(id, object)) ;
				if (_OnChangeListener!= null) _OnChangeListener.OnAsign(id);
				return;
			}else
			 i++;
		
		_items.add(new DefaultDataContextItems(id, object));
		if (_OnChangeListener!= null) _OnChangeListener.OnAsign(id);

		} else {
			 // The lock is released before the posted runnable runs, and that call locks again on
			 // the main thread.
			 mHandler.post(new Runnable() {                             
			            public void run() {
			                set(id, object);
			            }
			        });
		}
		
	}
	

	/**
	 * Fires OnAsign even when the id is absent.
	 */
	public synchronized void remove(final String id){
		if (Looper.getMainLooper() == Looper.myLooper()) {
			for (DefaultDataContextItems item : _items)
			if (item.id.equals(id)){
				// Clears the removed entry's object, so anything still holding that item sees
				// null.
				item.object = null;
				_items.remove(item);	
				// Leaving the loop right after the removal keeps the for-each iterator from
				// throwing ConcurrentModificationException.
				break;
			}
			if (_OnChangeListener!= null) _OnChangeListener.OnAsign(id);
		} else {
			mHandler.post(new Runnable() {                             
	            public void run() {
	                remove(id);
	            }
	        });				
		}
	}
	
	/**
	 * Changes no stored object. It only fires OnUpdate when the id exists and stays silent
	 * otherwise.
	 */
	public synchronized void update(final String id, final String campo)
	{
		if (Looper.getMainLooper() == Looper.myLooper()) {
			int size = _items.size();
			for(int i = 0; i < size; i++){
				DefaultDataContextItems item = _items.get(i);
				if (item.id.equals(id)){					
						if (_OnChangeListener!= null) _OnChangeListener.OnUpdate(id, campo);
						return;
				}
			}
		} else {
			mHandler.post(new Runnable() {                             
	            public void run() {
	            	update(id, campo);
	            }
	        });				
		}
		
		
	} 
	
	/**
	 * Because set keeps ids unique, a value that fails the cast is logged and the loop finds no
	 * other match, so the result is null.
	 */
	public ArrayList getList(String id){
		for(DefaultDataContextItems item : _items)
			if (item.id.equals(id)){
				Object result = null;
				try{
					result = (ArrayList)item.object;						
				}catch (Exception ex){
					Log.e("BINDING", ex.toString());
					continue;
				}
				
				return (ArrayList)result;	
			}
		return null;
	}
	/**
	 * The cast to T is unchecked, so a type mismatch throws at the caller's assignment, not here.
	 */
	public <T> T get(String id)
	{	
		for(DefaultDataContextItems item : _items)
		if (item.id.equals(id)){
			Object result = null;
			try{
				result = item.object;						
			}catch (Exception ex){
				Log.e("BINDING", ex.toString());
				continue;
			}
			
			return (T)result;	
		}
	
		return null;
	}

	public int size(){
		if (_items != null) return _items.size();	
		else return 0;
	}

	/**
	 * Fires no listener and does not switch to the main thread.
	 */
	public void clear() {
		_items.clear();	
		
	}

   

}
