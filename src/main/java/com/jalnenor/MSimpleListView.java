/*
 * Extends a ListView to load more items in the background as scrolling nears the end of the data.
 * On attach its own scroll listener is registered with the base class; it forwards each event to
 * the caller's listener and records the scroll position. It may then start a low-priority thread
 * that asks an ISupportIncrementalLoading adapter for the next batch, which an IncrementalRunnable
 * appends on the UI thread. getAdapter unwraps a header wrapper so these checks and casts reach
 * the caller's adapter.
 */
package com.jalnenor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MSimpleListView extends ListView {

	/**
	 * Only Init assigns it, from the layout; loading needs a positive value.
	 */
	private int IncrementalLoadingThreshold = -1;
	private int IncrementalLoadingTrigger = -1;
	/**
	 * Null until a listener is set; each call on it is guarded.
	 */
	private OnLoadingListener _OnLoadingListener;
	private boolean loading = false;
	AbsListView.OnScrollListener custom;
	private boolean isCheckable = false;
	/**
	 * Init is skipped here, so the threshold and trigger keep -1 and the loading check cannot
	 * pass.
	 */
	public MSimpleListView(Context context) {
		super(context);
	}

	
	public MSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}

	public MSimpleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}

	private boolean attachedToWindow = false;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		if(!isInEditMode())
			super.setOnScrollListener(onScrollListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		
		// With the adapter gone, a batch still queued finds no adapter and is dropped.
		setAdapter(null);
		
		try {
			super.setOnScrollListener(null);
		} catch (Exception e) {}
		
		if(incrementalThread != null)
			incrementalThread.interrupt();
		incrementalThread = null;
		// The dropped batch never clears loading, so it is reset here for the next adapter.
		loading = false;
		attachedToWindow = false;
		super.onDetachedFromWindow();
	}

	/**
	 * Separate try blocks keep a failed Checkable read from skipping the loading attributes; any
	 * failure leaves the default.
	 */
	private void Init(AttributeSet attrs) {
		try 
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.background, android.R.attr.text});
			a.recycle();

			a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
			try 
			{
				isCheckable = a.getBoolean(R.styleable.Binds_Checkable, false);
			} catch (Exception e) {
			}
			try 
			{
				IncrementalLoadingThreshold = a.getInt(R.styleable.Binds_IncrementalLoadingThreshold, -1);
				IncrementalLoadingTrigger = a.getInt(R.styleable.Binds_IncrementalLoadingTrigger, -1);
			} catch (Exception e) {
			}
			
			a.recycle();
		} 
		catch (Exception e) {}
	}

	
	public boolean isCheckable() {
		return isCheckable;
	}
	public void setCheckable(boolean isCheckable) {
		this.isCheckable = isCheckable;
	}

	public void setOnLoadingListener(OnLoadingListener l)
	{
		_OnLoadingListener=l;
	}
	
	@Override
	public ListAdapter getAdapter() {
		// ListView wraps the adapter in a HeaderViewListAdapter once headers or footers are added;
		// unwrapping lets the instanceof test and casts reach the caller's adapter.
		return super.getAdapter() instanceof HeaderViewListAdapter?((HeaderViewListAdapter)super.getAdapter()).getWrappedAdapter():super.getAdapter();
	}
	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow;
	}
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() 
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			own.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			own.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			// Example: threshold 3, 8 visible, 50 items. Loading starts once the first visible
			// position reaches 39, since 50 - 39 = 11 <= 3 + 8.
			if(!loading && IncrementalLoadingTrigger==1 && IncrementalLoadingThreshold>0 && totalItemCount-firstVisibleItem <= IncrementalLoadingThreshold+visibleItemCount   && (getAdapter()!=null && getAdapter() instanceof ISupportIncrementalLoading))
				{
					try {
							// Set before the thread starts so scroll events arriving during the
							// load start no other loader.
							loading=true;
							
							incrementalThread = new Thread() {

								public void run() {
									try {
										ISupportIncrementalLoading data = ((ISupportIncrementalLoading) getAdapter());
										if (!this.isInterrupted()) 
										{
											// The current item count is the offset. An empty batch
											// is posted like any other: nothing is appended,
											// onDataRecived is skipped and loading is cleared.
											ArrayList cache = data.LoadMoreItemsAsync(getCount());

											if(!this.isInterrupted())
												MSimpleListView.this.post(new IncrementalRunnable(MSimpleListView.this, cache, this));
										}
									} 
									catch (Exception e) {
										// A failed load clears loading so a later scroll event can
										// try again.
										loading=false;
									}

								}

							};
							incrementalThread.setPriority(Thread.MIN_PRIORITY);
							incrementalThread.start();
					}
					catch (Exception e) {}
				}
			}
		};
	
		
		
			/**
			 * Applies a batch on the UI thread, holding the view and loader weakly and returning
			 * early when the view is gone, its adapter is null or the loader is interrupted.
			 */
			public static final class IncrementalRunnable implements Runnable 
			{
				protected ArrayList cache;

				WeakReference<MSimpleListView> listRef;
				WeakReference<Thread> t;

				protected IncrementalRunnable(MSimpleListView list,ArrayList cache,Thread t) 
				{
					this.cache = cache;
					listRef = new WeakReference<MSimpleListView>(list);
					this.t = new WeakReference<Thread>(t);
				}
				@Override
				public void run() 
				{
					MSimpleListView list = listRef.get();
					Thread t = this.t.get();
					
					if(list==null)
						return;
					
					int size = 0;

					// The adapter must be a Tools.OS.ItemsAdapter whose items list already exists,
					// since the batch is appended to it directly.
					Tools.OS.ItemsAdapter adapter = (Tools.OS.ItemsAdapter) list.getAdapter();
					// A detached view has no adapter, so the batch is dropped.
					if (adapter == null)
						return;
					if (t != null && t.isInterrupted())
						return;
					if (t != null && t.isInterrupted())
						return;
					
					// A null batch means no more data: onEndLoading fires, but loading stays true,
					// so scrolling starts no further load until a detach resets it.
					if(cache==null)
					{
						adapter.notifyDataSetChanged();
						
						if(list._OnLoadingListener!=null)
							list._OnLoadingListener.onEndLoading();
						return;
					}
					size = cache.size();

					if (t != null && t.isInterrupted())
						return;

					adapter.getItemsList().addAll(cache);

					if (t != null && t.isInterrupted())
						return;

					if (t != null && t.isInterrupted())
						return;

					if (list.getAdapter() != null)
						adapter.notifyDataSetChanged();

					if (t != null && t.isInterrupted())
						return;
					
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
	 * The view keeps its own scroll listener registered to drive incremental
	 * loading.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		this.custom = l;
	}

	OnRowChangeListener _OnRowChangeListener;

	public void setOnRowChangeListener(OnRowChangeListener l) {
		this._OnRowChangeListener = l;
	}

	private void requestOnRowChanged(int position,View row) {
		_OnRowChangeListener.onRowChanged(position,row);
	}

	/**
	 * First visible position and its top offset in pixels, written by own on each scroll over a
	 * non-empty list.
	 */
	int indicePosicion_Anterior = -1;
	int pxPosicion_Anterior = 0;

	AbsListView.OnScrollListener own = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (custom != null)
				custom.onScrollStateChanged(view, scrollState);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (custom != null)
				custom.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			if (totalItemCount == 0)
				return;
			try {
				
				
				indicePosicion_Anterior = getFirstVisiblePosition();
	            View v = getChildAt(0);
	            pxPosicion_Anterior = (v == null) ? 0 : v.getTop();
	            
		} catch (Exception e) {
			
			}
		};
	};

	 public interface OnRowChangeListener{
		 public void onRowChanged(int position,View row);
	 }

	private OnListChange mOnListChange=new SimpleListChange();
	private static class SimpleListChange implements OnListChange 
	{
		
		@Override
		public void onRowEnter(View row,int position) 
		{
		}
	}

	
	public void setOnListChange(OnListChange mOnListChange) {
		this.mOnListChange = mOnListChange;
	}

	/**
	 * Of these callbacks, this view calls only onEndLoading and onDataRecived.
	 */
	public interface OnLoadingListener
	{
		public void onStartLoading();
		public void onEndLoading();	
		public void onDataRecived();
		public void onInitLoading();
	}
	
	
	
	public interface OnListChange
	{
		 void onRowEnter(View row,int position);
	}
	
}
