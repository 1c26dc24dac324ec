/*
 * Extends a GridView to load more items in the background as scrolling nears the end of the data.
 * On attach it registers its own scroll listener with the base class, while setOnScrollListener
 * only stores the caller's listener, which the inner listener own calls first on each event. When
 * the trigger is 1, the threshold is positive and the adapter implements
 * ISupportIncrementalLoading, a low-priority thread fetches the next batch and posts an
 * IncrementalRunnable that appends it to the adapter's list on the UI thread. The loading flag
 * keeps to one loader at a time, and detaching interrupts that loader and resets the state.
 */
package com.jalnenor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MSimpleGridView extends GridView {

	/**
	 * While true no new loader starts; it is cleared by the loader on an empty or failed load, by
	 * the posted runnable after a batch, or by a detach.
	 */
	private boolean loading = false;
	/**
	 * Set from the layout, or -1 without it; loading needs a positive value.
	 */
	public int IncrementalLoadingThreshold = -1;
	/**
	 * Loading runs only when this equals 1.
	 */
	public int IncrementalLoadingTrigger = -1;
	private int ItemView = android.R.layout.two_line_list_item;
	private OnLoadingListener _OnLoadingListener = new SimpleLoadingListener();
	
	AbsListView.OnScrollListener custom;
	/**
	 * Init is not called here, so the threshold and trigger stay -1 until set in code.
	 */
	public MSimpleGridView(Context context) {
		super(context);
		
	}

	public MSimpleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}
	public MSimpleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}
	
	public void setIncrementalLoadingTrigger(int IncrementalLoadingTrigger){
		this.IncrementalLoadingTrigger=IncrementalLoadingTrigger;
	}
	@Override
	public int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}
	
	/**
	 * Kept by this view's attach and detach callbacks and returned by isAttachedToWindow.
	 */
	private boolean attachedToWindow = false;
	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		// Goes through super because this class's setOnScrollListener only stores the caller's
		// listener; skipped in the layout editor.
		if(!isInEditMode())
			super.setOnScrollListener(onScrollListener);
	}
	@Override
	protected void onDetachedFromWindow() {
		
		// Detaching drops the adapter and interrupts the loader, so a view attached again needs a
		// new adapter, and loading is reset for it.
		super.setAdapter(null);
		
		try {
			super.setOnScrollListener(null);
		} catch (Exception e) {}
		
		if(incrementalThread != null)
			incrementalThread.interrupt();
		incrementalThread = null;
		loading = false;
		attachedToWindow = false;
		mOnListChange=null;
		super.onDetachedFromWindow();
	}

	
	/**
	 * Each read is wrapped so a missing or unreadable attribute leaves the -1 default.
	 */
	private void Init(AttributeSet attrs)
	{
		try 
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.background, android.R.attr.text});
	        a.recycle();
	        a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
	        try 
			{
				IncrementalLoadingThreshold = a.getInt(R.styleable.Binds_IncrementalLoadingThreshold, -1);
				IncrementalLoadingTrigger = a.getInt(R.styleable.Binds_IncrementalLoadingTrigger, -1);
			} catch (Exception e) {	}
			a.recycle();
		} 
		catch (Exception e) {}

	}
	
	
	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow;
	}
	
	/**
	 * Registered with the base view: own runs first, forwarding to the caller's listener and
	 * recording the scroll position, then the loading condition is tested.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			own.onScrollStateChanged(view, scrollState);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			own.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			
			// Example: threshold 5, 10 visible, first visible 86 of 100. Since 100-86=14 <= 15,
			// loading starts. The loading flag blocks a second loader until the posted runnable,
			// an empty or failed load, or a detach clears it.
			if(!loading && IncrementalLoadingTrigger==1 && IncrementalLoadingThreshold>0 && totalItemCount-firstVisibleItem <= IncrementalLoadingThreshold+visibleItemCount  && (getAdapter()!=null && getAdapter() instanceof ISupportIncrementalLoading))
				{
					try {
							
							// Set before the thread starts, since further scroll events can arrive
							// while it loads and would otherwise start more loaders.
							loading=true;
							incrementalThread = new Thread(){
								public void run() {
									try {
										ISupportIncrementalLoading data =  ((ISupportIncrementalLoading)getAdapter()); 
										if(!this.isInterrupted()){
											// Runs on the background thread with the current item
											// count as the offset. An empty batch posts nothing and
											// clears loading; a null one, the end, is posted.
											ArrayList cache = data.LoadMoreItemsAsync(getCount());
											if(cache!=null && cache.size()==0){
												loading=false;
												return;
											}
											if(!this.isInterrupted())
												MSimpleGridView.this.post( new IncrementalRunnable(MSimpleGridView.this, cache, this));
										}
									} catch (Exception e) {
										loading=false;
									}

								};
							};
							incrementalThread.setPriority(Thread.MIN_PRIORITY);
							incrementalThread.start();
							
							if(_OnLoadingListener!=null)
								_OnLoadingListener.onStartLoading();					
							
							
							// When the adapter is empty, totalItemCount and firstVisibleItem are
							// 0, so 0 <= threshold + 0 holds; that first load also calls
							// onInitLoading, after onStartLoading.
							if(_OnLoadingListener!=null && getAdapter().getCount()==0)
								_OnLoadingListener.onInitLoading();
					}
					catch (Exception e) {
					}
				}
			}
		};

	/**
	 * Applies one batch on the UI thread. The view and loader are held weakly, and it returns
	 * early when the view is gone, the adapter is null or the loader is interrupted.
	 */
	public static final class IncrementalRunnable implements Runnable 
	{
		protected ArrayList cache;
		
		WeakReference<MSimpleGridView> listRef;
		WeakReference<Thread> t;
		
		protected IncrementalRunnable(MSimpleGridView list,ArrayList cache,Thread t) 
		{
			this.cache = cache;
			listRef = new WeakReference<MSimpleGridView>(list);
			this.t = new WeakReference<Thread>(t);
		}
		@Override
		public void run () 
		{
			MSimpleGridView list = listRef.get();
			Thread t = this.t.get();
			if(list==null)
				return;
			
			int size = 0;
			
			// The adapter must be a Tools.OS.ItemsAdapter as well as ISupportIncrementalLoading,
			// since its items list is appended to directly.
			Tools.OS.ItemsAdapter adapter = (Tools.OS.ItemsAdapter)list.getAdapter();
			// A detached view has no adapter, so the batch is dropped.
			if(adapter==null)
				return;
			
			if(t!=null &&t.isInterrupted())
						return;
			if(t!=null &&t.isInterrupted())
						return;
			// A null batch marks the end: the adapter refreshes and onEndLoading fires, but
			// loading stays true, so no further load starts until a detach resets it.
			if(cache==null){
				adapter.notifyDataSetChanged();
				if(list._OnLoadingListener!=null)
					list._OnLoadingListener.onEndLoading();
				return;
				}
			size = cache.size();
			
			if(t!=null &&t.isInterrupted())
						return;
			
			if(adapter.getItemsList()==null)
				adapter.setItemsList(new ArrayList());

			adapter.getItemsList().addAll(cache);
			
			if(t!=null &&t.isInterrupted())
						return;
			
			if(t!=null &&t.isInterrupted())
						return;
			
			if(list.getAdapter()!=null)
				adapter.notifyDataSetChanged();
			
			
			if(t!=null &&t.isInterrupted())
				return;
			
			
			// onDataRecived fires only for a non-empty batch; clearing loading last lets the next
			// scroll event start another load.
			if(list._OnLoadingListener!=null && size>0)
				list._OnLoadingListener.onDataRecived();
			list.loading=false;
		}

	}

	/**
	 * The thread that loads the next set of data.
	 */
	private Thread incrementalThread;
	
	/**
	 * Stores the listener that receives the scroll events forwarded by this view.
	 * The view keeps its own scroll listener registered to drive incremental loading.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l)
	{
		this.custom = l;
	}

	public void setOnLoadingListener(OnLoadingListener _OnLoadingListener) {
		this._OnLoadingListener = _OnLoadingListener;
	}
	
	int indicePosicion_Anterior = -1;
	int pxPosicion_Anterior = 0;
	
	AbsListView.OnScrollListener own = new AbsListView.OnScrollListener() 
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			if(custom!=null)
				custom.onScrollStateChanged(view, scrollState);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			if(custom!=null)custom.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			
			if (totalItemCount == 0)
				return;
			try 	
			{
				indicePosicion_Anterior = getFirstVisiblePosition();
	            View v = getChildAt(0);
	            pxPosicion_Anterior = (v == null) ? 0 : v.getTop();
			}catch (Exception e) {
            }
		};	
	};
	
	private OnListChange mOnListChange;

	
	public void setOnListChange(OnListChange mOnListChange) {
		this.mOnListChange = mOnListChange;
	}

	/**
	 * onStartLoading fires when a loader starts, onInitLoading when it starts on an empty adapter,
	 * onDataRecived after a non-empty batch is applied, and onEndLoading when a load returns null.
	 */
	public interface OnLoadingListener
	{
		public void onStartLoading();
		public void onEndLoading();	
		public void onDataRecived();
		public void onInitLoading();
	}
	

	public static class SimpleLoadingListener implements OnLoadingListener
	{

		@Override
		public void onStartLoading() {}

		@Override
		public void onEndLoading() {}

		@Override
		public void onDataRecived() {}

		@Override
		public void onInitLoading() {}
		
	}
	
	public interface OnListChange
	{
		 void onRowEnter(View row,int position);
	}

	
}
