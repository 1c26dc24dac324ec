/*
 * A grid view that shows a list found through an IBindingContentProvider and appends further pages
 * while the user scrolls. Init reads the binding context, binding path, item layout and loading
 * thresholds from XML attributes. onAttachedToWindow finds the provider, registers for context
 * changes, binds once and installs the internal scroll listener. A full rebind builds a new
 * BaseAdapterAux over the bound list, and each row's IBindingItem views get the context
 * "context[position]". A scroll near the end starts a background thread that calls
 * LoadMoreItemsAsync and posts IncrementalRunnable to append the page on the UI thread, and
 * onDetachedFromWindow undoes the attach steps and interrupts that thread.
 */
package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MGridView  extends  GridViewWithHeaderAndFooter implements IBindingItem,IBindable{
	
	/**
	 * Called from getView for each row view it returns, after the row's items have been given
	 * their binding context.
	 */
	public interface OnListChange{
		public void onRowEnter(View v ,int position);
	}
	
	
	
    /**
     * Posted to the UI thread by the loading thread with the page it loaded. It holds the grid and
     * the thread only through weak references, so a queued runnable does not keep either alive.
     */
    public static final class IncrementalRunnable implements Runnable {
        

		/**
		 * The page returned by LoadMoreItemsAsync; may be null.
		 */
		protected ArrayList<?> cache;

        WeakReference<MGridView> listRef; 
        WeakReference<Thread> t;

        protected IncrementalRunnable(MGridView list,ArrayList<?> cache,Thread t) {
            this.cache = cache;
            this.listRef = new WeakReference<MGridView>(list);
            this.t=new WeakReference<Thread>(t);
        }

        public void run() {
            int size;

            // If the list is still alive and the loading thread was not interrupted
            MGridView list = listRef.get();
            Thread th = t.get();
            if(list==null) return;
            // An interrupt comes from onDetachedFromWindow or a full rebind, and then this page
            // belongs to a list that is no longer shown, so it is dropped.
            if(th!=null&&th.isInterrupted()) return;
            if(th!=null &&th.isInterrupted()) return;
            // A null or empty page ends loading. loading stays true here, so no more pages are
            // requested until a full rebind resets it.
            if (cache==null || cache.isEmpty()) {
            	
            	if(list.getAdapter()!=null)
            		list.getAdapter().notifyDataSetChanged();
                if(list._OnLoadingListener!=null) 
                	list._OnLoadingListener.onEndLoading();
            	return;
            }

            
            // Always greater than zero here, since null and empty pages returned above.
            size = cache.size();
            if(th!=null&&th.isInterrupted()) return;
                 //Add to list
                 list.datos.addAll(cache);
                 if(th!=null&&th.isInterrupted()) return;
          		if(th!=null&&th.isInterrupted()) return;
				// BaseAdapterAux.notifyDataSetChanged passes the binding path as the context to
				// UpdateBinding, so a full rebind happens only if that path equals the grid's
				// binding context; otherwise only the base notification runs.
				if(list.getAdapter()!=null) 
                     list.getAdapter().notifyDataSetChanged();  
					
                 if(th!=null&&th.isInterrupted()) return;
                  if(list._OnLoadingListener!=null&&size>0) 
                 	list._OnLoadingListener.onDataRecived();
                  // Reopens the scroll trigger so the next page can be requested.
                  list.loading=false;
		        
            
        }
    }

    /**
     * How many rows past the visible ones may remain before the next page is requested; onScroll
     * needs a value above 0, so the default -1 disables loading.
     */
    public int IncrementalLoadingThreshold=-1;
  
    /**
     * Scroll loading runs only when this is 1.
     */
    public int IncrementalLoadingTrigger=-1;
	
	private int MaxWidthColumnAutoFit=1;

	/**
	 * Layout inflated for each new row; the default is replaced by the BindingLayoutItem attribute
	 * when present.
	 */
	private int ItemView=android.R.layout.two_line_list_item;
    /**
     * True from the start of a page load until that page is appended, the load fails or a full
     * rebind runs.
     */
    private boolean loading=false;
    private OnListChange mOnListChange;
	public void setIncrementalLoadingTrigger(int incrementarLoadingTrigger) {
		this.IncrementalLoadingTrigger = incrementarLoadingTrigger;
	}

	/**
	 * Listener given by callers through setOnScrollListener; the framework slot holds
	 * onScrollListener, and own forwards to this one.
	 */
	AbsListView.OnScrollListener custom;
	
	public int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
		
	
	}

	/**
	 * Example with threshold 5 and 10 visible rows out of 40: a first visible row of 26 gives
	 * 40-26=14 <= 15 and starts a load, while 24 gives 16 and does not.
	 */
	private OnScrollListener onScrollListener= new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
				own.onScrollStateChanged(view, scrollState);
		}		
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			own.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if(!loading && IncrementalLoadingTrigger==1&&IncrementalLoadingThreshold>0&&( totalItemCount - firstVisibleItem) <= (IncrementalLoadingThreshold + visibleItemCount)){
					// The bound list itself must implement ISupportIncrementalLoading, so plain
					// ArrayLists never load more.
					if(datos!=null&&datos instanceof ISupportIncrementalLoading){
			             try {
			            	 // Set before the thread starts so that later onScroll calls start no
			            	 // second load. Only IncrementalRunnable, a failed load or a full rebind
			            	 // clears it.
			            	 loading=true;
			            	 incrementalThread=new Thread(){
			            		 public void run() { 
			            			 try {
			            				 ISupportIncrementalLoading data=(ISupportIncrementalLoading)datos;
			            				 if(isInterrupted()) return;
			            				 // Runs on the background thread and passes the current
			            				 // item count, which the list can use as the offset of the
			            				 // next page.
			            				 ArrayList<?> newData=data.LoadMoreItemsAsync(getCount());		            	
			            				 if(isInterrupted()) return;
			            				 // Adapter and view changes belong on the UI thread, so
			            				 // the page is handed over through post.
			            				 post(new IncrementalRunnable(MGridView.this,newData,this));
			            			
					                    	} catch (Exception e) {
					                  		// A failed load clears the flag so a later scroll can
					                  		// retry; no onEndLoading is sent.
					                  		loading=false;
					                    }
			            		    };
								 };
			            	 	incrementalThread.setPriority(Thread.MIN_PRIORITY);
				            	 incrementalThread.start();
			                     if(_OnLoadingListener!=null)_OnLoadingListener.onStartLoading();
			                     // onInitLoading fires in addition to onStartLoading only when the
			                     // adapter is still empty, that is, for the first page.
			                     if(_OnLoadingListener!=null&&getAdapter().getCount()==0)_OnLoadingListener.onInitLoading();
			            	 
		            	} catch (Exception e) {
		                   
		            	}
					}
					
				}
		}

	};
	
	/**
	 * Provider found in onAttachedToWindow; set to null on detach.
	 */
	private IBindingContentProvider activity;

	
	/**
	 * Stored in binding when the attribute is "{Binding}" with no path, meaning the bound value is
	 * itself the list.
	 */
	final String empty="empty";
    
	/**
	 * Without attributes Init is skipped, so the binding context stays null and the defaults stay
	 * in place.
	 */
	public MGridView(Context context) {
		super(context);
		
	}
	
	public MGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
		
	}
	
	/**
	 * onUpdate forwards every change, and onAsign triggers a full rebind only when the assigned
	 * context is this grid's.
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged=new IBindingContentProvider.DataContextChange() {
		
		@Override
		public void onUpdate(String context, String binding) {
			try {
				UpdateBinding(context, binding);
			
                 
                
			}catch(Exception ex){
				
			}
			
		}
		
		@Override
		public void onAsign(String context) {
			try {
				
				if(context.equals(BindindContext)){
				 	UpdateBinding(context, "[ALL]");}
			}catch(Exception ex){
				
			}
			
		}
	};
	public MGridView(Context context, final AttributeSet attrs,int style) {
		super(context, attrs,style);
		Init(attrs);
	}
	
	/**
	 * Returned by the isAttachedToWindow override. UpdateBinding ignores every call while it is
	 * false, except in edit mode.
	 */
	private  boolean attachedToWindow=false;
	/**
	 * Last adapter passed to setAdapter; getAdapter prefers it over the framework's adapter.
	 */
	ListAdapter userAdapter;
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow=true;
	
		
		// Look up the IBindingContentProvider that hosts this view
		if(isInEditMode()){
			return;
		}
		try {
			try {
				// The provider is looked for in the context, then in its base context, then one
				// level deeper; a failed cast moves on to the next level, and if all three fail
				// activity stays null.
				activity=(IBindingContentProvider)getContext();
			}catch(Exception ex1){   
				try {
					activity=(IBindingContentProvider)((ContextWrapper)getContext()).getBaseContext();
				}catch(Exception ex2){// dig one more wrapper level
					activity=(IBindingContentProvider)((ContextWrapper)((ContextWrapper)getContext()).getBaseContext()).getBaseContext();
				}
			}
         
			try {
        		
				UpdateBinding(BindindContext, "[ALL]");
     		
			}catch(Exception ex3){
        	 
			}
		}catch(Exception ex){
		}
		
		 try{
			
			 // With no provider this throws and is swallowed, so the grid then gets no change
			 // notifications.
			 activity.addOnDataContextChange(dataContextChanged);
			}
			catch(Exception ex){
			}
	
		   
		 //Assign
		  super.setOnScrollListener(onScrollListener);
		
	}
	@SuppressLint("NewApi")
	public Point getScreenSize(){

		//Desde API 13 - HoneyComb
		Display display;
		Point size;
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		size = new Point();
        // getSize exists from API 13; older versions use the display's width and height getters.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {        

            display.getSize(size);

        }else{
            size.set(display.getWidth(), display.getHeight());
        }

        return size;
	}
	
	/**
	 * Unregisters first so no rebind arrives mid-teardown. It then clears row holders through
	 * dispose, drops the adapter and interrupts the loader so any IncrementalRunnable it posted
	 * returns without appending.
	 */
	@Override
	protected void onDetachedFromWindow() {
		try {
        	
			activity.removeOnDataContextChange(dataContextChanged);


        	
        }catch(Exception ex3){
       	 
        }
		
	
		activity=null;
	
	
	
			if(getAdapter()!=null&&getAdapter() instanceof BaseAdapterAux)
			((BaseAdapterAux)getAdapter()).dispose();			
	
		
		
		super.setAdapter(null);
		try {
			super.setOnScrollListener(null);}
		catch(Exception ex){
			
		}
		//Terminar thread
		
		if(incrementalThread!=null){
			incrementalThread.interrupt();
		}
		
		incrementalThread=null;
		
		attachedToWindow=false;
		super.onDetachedFromWindow();
		
	}
	

	/**
	 * BindingContext and Binding are accepted only in the "{Binding path}" form: "{Binding Items}"
	 * yields "Items". A missing attribute makes getString return null, and the exception it causes
	 * leaves the field unchanged.
	 */
	private void Init(AttributeSet attrs)
	{
		 try {
			 int[] attrsColor = {
					    android.R.attr.background,
					    android.R.attr.text
					}; 
			
			
			 TypedArray a = getContext().obtainStyledAttributes(attrs,attrsColor);
			 a.recycle();
		 
		
		 
		     
		 a = getContext().obtainStyledAttributes(attrs,
					R.styleable.Binds);
		
		 //Context
		
		 try {
		 	String CadenaCruda=a.getString(R.styleable.Binds_BindingContext);
		
		 	if(CadenaCruda.startsWith("{")){
		 		
		 		String BindContext=CadenaCruda.toString();    		
		 		BindContext=BindContext.replace("Binding", "");
		 		BindContext=BindContext.replace("{", "");
		 		BindContext=BindContext.replace("}", "");
		 		BindContext=BindContext.trim();
		 		// Runs before attach, so the UpdateBinding it triggers returns early; the real
		 		// bind happens in onAttachedToWindow.
		 		setBindingContext(BindContext,null);
	
		 		}
		 }
		 	catch(Exception ex){
			}
		 
		 //Binding
		 try {
		   	String CadenaCruda=a.getString(R.styleable.Binds_Binding);
		   	if(CadenaCruda.startsWith("{")){

		   		binding=CadenaCruda.toString();    		
		   		binding=binding.replace("Binding", "");
		   		binding=binding.replace("{", "");
		   		binding=binding.replace("}", "");
		   		binding=binding.trim();
		   		if(binding.length()==0){
	
		   			binding=empty;
		   		
		   		}
		   		
		   		
		   	}}catch(Exception ex){	
			}

		 try{
		   //Layout
		   ItemView=a.getResourceId(R.styleable.Binds_BindingLayoutItem, ItemView);
	
		   // Re-sets the adapter so existing rows are built again with the new layout.
		   setItemView(ItemView);
		 }catch(Exception ex){
		   	
		   }
		   
		    try{
		 	  
		    	// Defaults of -1 keep scroll loading off when the attributes are absent.
		    	IncrementalLoadingThreshold=a.getInt(R.styleable.Binds_IncrementalLoadingThreshold, -1);
		    	
		    	IncrementalLoadingTrigger=a.getInt(R.styleable.Binds_IncrementalLoadingTrigger, -1);
				
			    
			   }catch(Exception ex){
				   	
				   }
		    
		    try{
		    MaxWidthColumnAutoFit=a.getInt(R.styleable.Binds_MaxWidthColumnAutoFit, -1);
		    
		    }catch(Exception ex){
			   	
			   }
		    			    
		   a.recycle();
		 }catch(Exception ex){	
		 }
	  
	}



	/**
	 * Goes through super.setAdapter, so userAdapter is left as it was.
	 */
	public void setItemView(int itemView) {
		 ItemView = itemView;
		 super.setAdapter(getAdapter());	
	}

	

	/**
	 * Before API 11 the count is derived from the first child: a 720 px grid with 240 px children
	 * gives 3, and no children or zero width gives AUTO_FIT.
	 */
	public int getNumColumnsCompat() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			int columns = 0;
			int children = getChildCount();
			if (children > 0) {				
				int width = getChildAt(0).getMeasuredWidth();
				if (width > 0) {
					columns = getWidth() / width;
				}
			}
			return columns > 0 ? columns : AUTO_FIT;
		} else {
			return getNumColumnsCompat11();
		}
	}

	@SuppressLint("NewApi")
	private int getNumColumnsCompat11() {
		return getNumColumns();
	}
	

	public int getItemView() {
		return ItemView;
	}
	//Lista de datos
	ArrayList<Object> datos; 
	//Binding de propiedad
	String binding=null ;
	
	/**
	 * Each row view carries a ViewHolder tag listing the IBindingItem views inside it, and binding
	 * a row means giving each of those items its "context[position]" string.
	 */
	public class BaseAdapterAux extends BaseAdapter {
		public class ViewHolder{
			public ArrayList<IBindingItem> items;
		    FrameLayout content;
		    CheckBox chk;
		    /**
		     * One single-thread executor per row; executorShutdownNow stops its tasks and returns
		     * a fresh executor so the holder stays usable.
		     */
		    public ExecutorService executor = Executors.newFixedThreadPool(1);
		    public void clear() {
		        
		    	content=null;		    	
		        chk=null;
		        executor.shutdownNow();
		    }
		    public ExecutorService executorShutdownNow() {
		    	
		    	try {
		            executor.shutdownNow();
		            
		            executor = Executors.newFixedThreadPool(1);
		        }catch(Exception ex)
		        {}
		        
		       
				return executor;
		    }
		}
		ArrayList<Object> datos;
		View Loading=null;
		/**
		 * Swaps in a new empty list instead of clearing the old one, so the grid's datos is left
		 * intact. It then clears each child's holder; children without a holder throw and are
		 * skipped.
		 */
		public void dispose() {
			//Detener varios procesos
			this.datos=new ArrayList<Object>();
			
			int size=MGridView.this.getChildCount();
			for (int i = 0; i < size; i++) {
				try{
					View child=MGridView.this.getChildAt(i);
					ViewHolder mvh=((ViewHolder)child.getTag());
					mvh.clear();
					child.setTag(null);
				}
				catch(Exception ex)
				{}			
				}		
			
			this.notifyDataSetChanged();
			
		}
		/**
		 * Wraps the given list without copying, so items added to it later show up after a notify.
		 */
		public BaseAdapterAux(final ArrayList<Object> datos) {
			super();
			
			this.datos = datos;
			
		}
		@Override
		public int getCount() {
			return datos.size();
		}

		@Override
		public Object getItem(int position) {
			return datos.get(position);
			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			return getView(position,convertView,parent,ItemView);
		}
		/**
		 * A convertView is reused only when it carries a ViewHolder; views whose tag dispose
		 * cleared are inflated again.
		 */
		public View getView(int position, View convertView, ViewGroup parent,
				int itemView) {
			ViewGroup v = (ViewGroup)convertView;
			ViewHolder viewHolder=null;
         	
			if (v != null) {
				viewHolder=(ViewHolder)v.getTag();
			}
         	
         	if (viewHolder == null) {

                    LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = (ViewGroup)vi.inflate(itemView, null);       
                    viewHolder = new ViewHolder();              
                    viewHolder.items=collectBindingItems(v);
                    v.setTag(viewHolder);
                    }
			
          setBindingContext(v, position);
          
       
          if(mOnListChange!=null){
        	  mOnListChange.onRowEnter(v, position);
        	  
          }
		 
		
         return v;
		}
		
		/**
		 * Depth-first in child order. A ViewGroup is searched but never collected itself, even if
		 * it implements IBindingItem, and a failure anywhere returns what was found so far.
		 */
		public ArrayList<IBindingItem> collectBindingItems(View v) {
			
			ArrayList<IBindingItem> array = new ArrayList<IBindingItem>();
			
				try {
					if (v instanceof ViewGroup) {
						
						ViewGroup vg = (ViewGroup) v;
						int count = vg.getChildCount();
						for (int i = 0; i < count; i++) {
							array.addAll(collectBindingItems(vg.getChildAt(i)));
						}
					} else if (v instanceof IBindingItem) {
						array.add((IBindingItem) v);
					}
				} catch (Exception ex) {
				}
			return array;
		}
		/**
		 * For context "Orders" and position 3 each item gets "Orders[3]"; a failing item is
		 * skipped so the rest are still bound.
		 */
		public void setBindingContext(View v, int posicion) {
			ViewHolder viewHolder=(ViewHolder)v.getTag();
			int size=viewHolder.items.size();
			for (int i = 0; i < size; i++) {
				try{
					viewHolder.items.get(i).setBindingContext(BindindContext + "[" + posicion + "]",null);
				}catch(Exception ex){	
				}
			}
		}
	
		/**
		 * Removes the first element equal to the object, as found by indexOf.
		 */
		public void delete(Object object, boolean animated) {
			delete(datos.indexOf(object), animated);
		}
	
		/**
		 * The grid has no row animation, so the item is removed at once either way and the rows are
		 * drawn again, as a loaded page is added.
		 */
		public void delete(int position, boolean animated) {
			datos.remove(position);
			notifyDataSetChanged();
		}
	
		@Override
		public void notifyDataSetChanged() {
			MGridView.this.UpdateBinding(binding, "[ALL]");
			super.notifyDataSetChanged();
		}

	}
	
	
	
	
	/**
	 * The current page loader; interrupted by detach and by each full rebind.
	 */
	private Thread incrementalThread;
	
	
	/**
	 * Does nothing unless the adapter is a BaseAdapterAux.
	 */
	public void delete(Object object,boolean animated){
		if(getAdapter()!=null&&getAdapter() instanceof BaseAdapterAux)
		((BaseAdapterAux)getAdapter()).delete(object,animated);
	}
	public void delete(int position,boolean animated){
		if(getAdapter()!=null&&getAdapter() instanceof BaseAdapterAux)
		((BaseAdapterAux)getAdapter()).delete(position,animated);
	}

	/**
	 * Updated by own.onScroll; a full rebind restores the grid to this first visible position.
	 */
	int indicePosicion_Anterior=-1;
	int pxPosicion_Anterior=0;
	
	
	/**
	 * Reports the grid's own flag, set in onAttachedToWindow and cleared in onDetachedFromWindow.
	 */
	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow;		
		}
	/**
	 * In edit mode it shows 20 placeholder rows. Otherwise calls are ignored while detached or for
	 * another context; a null, "" or "[ALL]" binding means a full rebind, and any other binding
	 * only refreshes the context strings of the visible rows.
	 */
	@Override
	public Object UpdateBinding(String context,String binding){
		
		
		
		try {
			
			if(isInEditMode()){
				ArrayList<Object> datos=new ArrayList<Object>();
				for (int i = 0; i < 20; i++) {
					datos.add(new Object());
				}
				BaseAdapterAux adapter=new BaseAdapterAux(datos);
	  			super.setAdapter(adapter);
	  			return false;
			}
			if(!isAttachedToWindow())return false;
			if(!context.equals(BindindContext)) return false;
			if(binding==null|| "".equals(binding)||"[ALL]".equals(binding)){
				if(incrementalThread!=null)
					incrementalThread.interrupt();
			incrementalThread=null;
			loading=false;
			// When the grid has no context of its own, the parent's binding context is used as the
			// key into the provider's default data context.
			Object evaluator=activity.getDefaultDataContext().get(BindindContext==null?((IBindable)getParent()).getBindingContext():BindindContext);
			return UpdateBinding(evaluator, this.binding);
			
				
			}else{
			try{
			int indice=getFirstVisiblePosition();				
		
			View v=getChildAt(0);
			// Pairs each child with an adapter position, starting at the first visible one, until
			// a child is null: with first visible 12 and three children, they get 12, 13 and 14.
			for(int i=0;v!= null;v=getChildAt(i) ) {
				if(getAdapter()!=null && getAdapter() instanceof BaseAdapterAux)
					((BaseAdapterAux)getAdapter()).setBindingContext(getChildAt(i), indice);
				i++;
				indice++;
			}
			}catch(Exception ex) {}
			
			return false;}
			 
		} catch (ClassCastException ex){
			 // Raised when the bound value is not an ArrayList or the provider cast fails.
			 Log.e("MListView", "Context or binding cannot be cast as ArrayList : " + ex.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}
	
	
    /**
     * The bind argument is not read; the field binding is. When it is null or the empty marker,
     * the evaluator itself must be the list. A null list returns false and keeps the old adapter.
     */
    @SuppressWarnings("unchecked")
	@Override
	public Object UpdateBinding(Object evaluator,String bind) {
		
		if (binding!=null&&!binding.equals(empty))
        	datos=(ArrayList<Object>)Tools.getValueOf (evaluator,binding);
        else 
        	datos=(ArrayList<Object>)evaluator;
		if(datos==null) return false;
	
		int indice=indicePosicion_Anterior;
		int top=pxPosicion_Anterior;
		BaseAdapterAux adapter=new BaseAdapterAux(datos);
		setAdapter(adapter);
		if(indice>-1){
			
			try {
				
				setSelection(indice);

				}catch(Exception ex){
					
				}
		}
	      return evaluator;
	}
	
	/**
	 * getAdapter casts the stored adapter to BaseAdapter, so adapters passed here are expected to
	 * extend it.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		userAdapter=adapter;
		super.setAdapter(adapter);
	}

	
	@Override
	public BaseAdapter getAdapter() {
		if(userAdapter!=null)
			return  (BaseAdapter) userAdapter;
		else
			return (BaseAdapterAux)super.getAdapter();

	}

	/**
	 * Does not replace the framework listener, so incremental loading keeps running; the given
	 * listener is called through own.
	 */
	@Override
	public void setOnScrollListener(final AbsListView.OnScrollListener scrollListener) {
			custom = scrollListener;
	}
	
	/**
	 * Skips saving when the grid is empty, so a rebind that starts empty keeps the previous
	 * position.
	 */
	private AbsListView.OnScrollListener own=new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(custom!=null) custom.onScrollStateChanged(view, scrollState);					
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(custom!=null) custom.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// Remember the scroll position so it can be restored after rebinding
			if(totalItemCount==0)return;
			try{
				indicePosicion_Anterior=getFirstVisiblePosition();
				View v=getChildAt(0);
				pxPosicion_Anterior=(v == null) ? 0 : v.getTop();
			}catch(Exception ex){	
			}
			}		
	};

	
	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	/**
	 * Acts only when the context changes and then requests a full rebind. The argument must be
	 * non-null, because equals is called on it outside the try.
	 */
	@Override
	public  void setBindingContext(final String BindingContext,Object DataContext) {
		
		
		
		
		if(!BindingContext.equals(BindindContext)){
			BindindContext=BindingContext;
			try {
				
			UpdateBinding(BindindContext, "");}
			catch(Exception ex){
				
			}

		}
	}

	/**
	 * Key used to look up the bound value; null until set by the attribute or by
	 * setBindingContext.
	 */
	private String BindindContext=null;
	

	private OnLoadingListener _OnLoadingListener;
	public void setOnLoadingListener(OnLoadingListener lis){
		_OnLoadingListener=lis;
		
	}
	public void setOnListChange(OnListChange mListener){
		mOnListChange=mListener;
		
	}
	/**
	 * onStartLoading is sent for each load, onDataRecived after a non-empty page is appended and
	 * onEndLoading when a page comes back null or empty.
	 */
	public interface OnLoadingListener{
		public void onInitLoading();
		public void onStartLoading();
		public void onEndLoading();
		public void onDataRecived();
		
		
	}
	
	private int numColumnas=1;
	private int anchoColumna=-1;
	
	/**
	 * Converts dp to pixels, for example 120 dp at density 2.0 gives 240 px; the value is only
	 * stored and takes effect at the next onSizeChanged.
	 */
	public void setMinAnchoColumna(int anchoColumna) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		anchoColumna = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				anchoColumna, metrics);
		
		this.anchoColumna = anchoColumna;
	}
	/**
	 * The column count is the width divided by the column width: 1080 px over 240 px gives 4.
	 * setNumColumns is posted so it runs after the current layout pass, and a zero column width
	 * throws in the division and falls back to one column.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(anchoColumna>-1){
			 
			try{
			 numColumnas=getMeasuredWidth()/anchoColumna;
			 this.post(new Runnable() {
					@Override
					public void run() {
						setNumColumns(numColumnas);
						if(getAdapter()!=null)
						getAdapter().notifyDataSetChanged();
					}
				});
			}
			catch(Exception ex){
				setNumColumns(1);
			}
							
		}
	}
	
	
}
