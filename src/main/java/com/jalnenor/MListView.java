/*
 * Shows a list taken from a data context that the hosting context provides as an
 * IBindingContentProvider. Init reads the context path, member path, checkable flag, item layout
 * and incremental-loading settings from XML attributes. onAttachedToWindow finds the provider,
 * does a full bind and registers for change callbacks, and onDetachedFromWindow undoes that. Each
 * bind builds a BaseAdapterAux over the resolved list; it wraps every item in a checkable row
 * shell and gives each binding view in the row a path indexed by position. Scrolling near the end
 * can start a low-priority thread that fetches another page, which an IncrementalRunnable then
 * appends on the UI thread. The fields datos, loading, loadingView and incrementalThread are
 * shared by the scroll check, that thread, the runnable and rebinding.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Takes part in binding from both sides, through getBindingContext, setBindingContext and the two
 * UpdateBinding overloads.
 */
public class MListView extends ListView implements IBindingItem, IBindable {

	/**
	 * Set in onAttachedToWindow by casting the view's context, or its first or second base
	 * context, and set back to null on detach.
	 */
	private IBindingContentProvider activity;
	/**
	 * Key into the provider's default data context, and the prefix of every row item's binding
	 * path.
	 */
	private String BindindContext = null;
	/**
	 * Member path read inside the context object; null or the empty marker means the context
	 * object is itself the list.
	 */
	private String binding = null;
	/**
	 * When non-null, the adapter counts one extra position past the items and shows this layout
	 * there.
	 */
	private Integer loadingView = null;
	final String empty = "empty"; 
	private boolean isCheckable = false;
	private int ItemView = android.R.layout.two_line_list_item;
	private OnListChange mOnListChange;
	/**
	 * Same list object the current adapter holds, so items that the incremental runnable appends
	 * here become adapter rows after a notify.
	 */
	ArrayList<Object> datos;
	OnRowChangeListener _OnRowChangeListener;
	private OnCheckedVisibilityChangeListener mOnCheckedVisibilityChangeListener;
	private OnLoadingListener _OnLoadingListener;
	/**
	 * Read from XML, with -1 when absent; scroll loading needs it above zero and the trigger equal
	 * to 1.
	 */
	private int IncrementalLoadingThreshold = -1;
	private int IncrementalLoadingTrigger = -1;
	
	AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		public boolean onItemLongClick(AdapterView<?> parent, View view,	int position, long id) {
			return false;
		}
	};
	
	/**
	 * Set when a page load starts and cleared when the thread exits early or the posted runnable
	 * finishes, so loads never overlap.
	 */
	private boolean loading = false; 
	
	/**
	 * Installed directly on the ListView in onAttachedToWindow; it forwards each event to own
	 * before it checks for incremental loading.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			own.onScrollStateChanged(absListView, scrollState);
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			own.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// Loads when the rows past the first visible one fit within the visible count plus the
			// threshold. With threshold 5, 10 rows visible and 50 in total, first visible 36 gives
			// 14 <= 15 and starts a load, while 34 gives 16 and does not.
			if(!loading && IncrementalLoadingTrigger==1 && IncrementalLoadingThreshold > 0 && (totalItemCount - firstVisibleItem) <= (IncrementalLoadingThreshold + visibleItemCount) && datos != null && datos instanceof ISupportIncrementalLoading){
					try{
						loading = true;
						// Kept in a field so that detaching or a full rebind can interrupt it.
						incrementalThread = new Thread(){
							public void run(){
								try{
									ISupportIncrementalLoading data = (ISupportIncrementalLoading)datos; 
	
									// onDetachedFromWindow or a full rebind interrupts this thread. Clearing the
									// flag on each early exit lets a later scroll start a new
									// load.
									if(isInterrupted()){
										loading = false;
										return;
									}
									
									// Runs off the UI thread. The offset is the item count at the
									// moment of loading, without the loading row, so the source is
									// asked for what comes after the rows already held.
									final ArrayList<?> cache = data.LoadMoreItemsAsync(datos.size());
										
									if(isInterrupted()){
										loading = false;
										return;
									}
										
									// Hands the page to the UI thread, passing this thread so the
									// runnable can skip its work if the thread is interrupted
									// before it runs.
									MListView.this.post(new IncrementalRunnable(MListView.this, cache, this));
									
								} catch(Exception loadErr){
									loading = false;
								}
							}
						};
						// Minimum priority keeps the fetch from competing with UI work.
						incrementalThread.setPriority(Thread.MIN_PRIORITY);
						incrementalThread.start();
						
					} catch(Exception ex){
					}
			}
		}
	};
	
	/**
	 * onAsign fully rebinds only when the path is this list's context. onUpdate passes data along
	 * so UpdateBinding can choose between refreshing rows and rebinding.
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
		public void onAsign(String path){
			
			try{
				if(path.equals(BindindContext)){
					UpdateBinding(path, "[ALL]");
				}
			}catch(Exception exx){
			}
		}
		public void onUpdate(String path, String data){
			try{
				UpdateBinding(path, data);
			}catch(Exception exx){
			} 
		}
	};
	
	/**
	 * Init is not called here, so the defaults stay: no context, no member path, the two-line item
	 * layout and no incremental loading.
	 */
	public MListView(Context context) {
		super(context);
	}
	
	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}
	
	public MListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}

	
	
	/**
	 * Backs the isAttachedToWindow override; UpdateBinding does nothing while this is false,
	 * outside edit mode.
	 */
	private boolean attachedToWindow= false;
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		
		// In the layout editor there is no provider, so no binding or listeners are set up.
		if(isInEditMode()){
			return;
		}
		
		// The loading row is only used under the same trigger and threshold rules the scroll check
		// requires. It is set before binding, because it adds a position to the adapter.
		if(IncrementalLoadingTrigger == 1 && IncrementalLoadingThreshold>0)
			this.loadingView = R.layout.binding_row_load_more;
		
		try {
			// Tries the context first, then unwraps one and then two ContextWrapper layers; if the
			// last try also fails, the outer catch skips the bind.
			try{
				activity = (IBindingContentProvider) getContext();
			}catch(Exception ex){
				try{
					activity = (IBindingContentProvider)((ContextWrapper)getContext()).getBaseContext();
				}catch(Exception exx){
					activity = (IBindingContentProvider)((ContextWrapper)((ContextWrapper)getContext()).getBaseContext()).getBaseContext();
				}
			}
			
			// A full bind first, so the list holds data before change callbacks start to arrive.
			UpdateBinding(this.BindindContext, "[ALL]");
		} catch (Exception e) {
		}
		
		try{
			activity.addOnDataContextChange(dataContextChanged);
		}catch(Exception ex){
		}
		
		// Calls super because this class's setOnScrollListener only stores the caller's listener
		// in custom.
		super.setOnScrollListener(this.onScrollListener);
	}
	
	/**
	 * Unregisters and clears the provider, empties the adapter, removes the scroll listener and
	 * interrupts any page load, so a runnable that is already queued returns without appending.
	 */
	protected void onDetachedFromWindow() {		
		try {
			activity.removeOnDataContextChange(dataContextChanged);
		} catch (Exception e) {			
		}
		
		activity = null;
		if(this.getAdapter()!=null){
			// dispose clears the checks and swaps the adapter's list for an empty one before the
			// adapter itself is removed.
			this.getAdapter().dispose();
		}
		this.setAdapter(null);
		 
		try{
			super.setOnScrollListener(null);
		}catch(Exception ex){}
		
		if(incrementalThread!=null){
			incrementalThread.interrupt();
		}
		incrementalThread = null;

		attachedToWindow = false;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Each attribute is read in its own try, so an absent or malformed one leaves only its own
	 * default. A missing string makes startsWith throw, which the catch absorbs.
	 */
	private void Init(AttributeSet attrs){
		try {
			TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] {
			        android.R.attr.background,
			        android.R.attr.text
			    });			
			a.recycle();

			// *** Read binding atributes ***

			a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);

			try {
				// *** Binding Context ***
				String data = a.getString(R.styleable.Binds_BindingContext);
				if (data.startsWith("{")) {
					// For example "{Binding orders}" becomes the context "orders".
					// setBindingContext then calls UpdateBinding, which returns early because the
					// view is not attached yet.
					String context = data.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
					setBindingContext(context, null);
				}
			} catch (Exception ex) {

			}
			
			
			try {
				// *** Read Generic IBinding attributes ***
				String data = a.getString(R.styleable.Binds_Binding);
				if (data.startsWith("{")) {
					binding = data.toString().replace("Binding", "");
					binding = binding.replace("{", "");
					binding = binding.replace("}", "");
					binding = binding.trim();
					// "{Binding}" leaves an empty string, which is stored as the empty marker so
					// rows bind to the context list itself.
					if(binding.length()==0){binding = empty;}
				}
			} catch (Exception ex) {
				
			}
			
			
			try {
				isCheckable = a.getBoolean(R.styleable.Binds_Checkable, false);
			} catch (Exception e) {
			}
			
			// Runs the caller's long-click listener, then enters check mode if the list is
			// checkable. Returning true consumes the event.
			super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,   View view,   
					int position, long id)  {  
						try{
							if(MListView.this.longClickCustom != null)
								MListView.this.longClickCustom.onItemLongClick(parent, view, position, id);
							
							if(MListView.this.isCheckable){
								tryShowChecks();
							}
						}catch(Exception ex){}
				         return true; 
				      }});
			
			try {
				// setItemView calls UpdateBinding; outside edit mode that does nothing before
				// attach, and in edit mode it builds the 20-row placeholder.
				ItemView = a.getResourceId(R.styleable.Binds_BindingLayoutItem, ItemView);
				setItemView(ItemView);
			} catch (Exception e) {
			}

			try {
				IncrementalLoadingThreshold = a.getInt(R.styleable.Binds_IncrementalLoadingThreshold, -1);
				IncrementalLoadingTrigger = a.getInt(R.styleable.Binds_IncrementalLoadingTrigger, -1);
			} catch (Exception e) {
			}
			
			a.recycle();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Enters check mode when the current adapter is a BaseAdapterAux; with any other adapter, or
	 * with none, it does nothing.
	 */
	public void tryShowChecks(){
		try{
			if(MListView.this.getAdapter() instanceof BaseAdapterAux){
				((BaseAdapterAux)MListView.this.getAdapter()).setChecksVisibility(View.VISIBLE);
			}
		}catch(Exception ex){}
	}

	public void tryHideChecks(){
		try{
			if(MListView.this.getAdapter() instanceof BaseAdapterAux){
				((BaseAdapterAux)MListView.this.getAdapter()).setChecksVisibility(View.GONE);
			}
		}catch(Exception ex){}
	}
	
	OnItemLongClickListener longClickCustom;
	
	/**
	 * Stores the listener instead of installing it; only the wrapper installed by Init calls it.
	 */
	public void setOnItemLongClickListener(	OnItemLongClickListener onItemLongClickListener) {
		this.longClickCustom = onItemLongClickListener;
	}
	
	/**
	 * Rebinds with "[ALL]" so that rows are inflated again with the new layout once the view is
	 * attached.
	 */
	public void setItemView(int ItemView) {
		this.ItemView = ItemView;
		UpdateBinding(this.BindindContext, "[ALL]");
	}
	
	public int getItemView() {
		return ItemView;
	}
	
	public boolean isCheckable() {
		return isCheckable;
	}
	
	/**
	 * getView reads this on every call when it sets the show-checks button and dot visibility.
	 */
	public void setCheckable(boolean isCheckable) {
		this.isCheckable = isCheckable;
	}
	
	public void setOnLoadingListener(OnLoadingListener _OnLoadingListener) {
		this._OnLoadingListener = _OnLoadingListener;
	}
	
	/**
	 * Both delete overloads pass through to the adapter, so an adapter must be set.
	 */
	public void delete(Object object, boolean animated) {
		this.getAdapter().delete(object, animated);
	}
	
	public void delete(int position, boolean animated) {
		this.getAdapter().delete(position, animated);
	}
	
	
	
	/**
	 * Returns this class's own flag, which onAttachedToWindow and onDetachedFromWindow set.
	 */
	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow; 
	}

	/**
	 * A non-empty data value other than "[ALL]", with rows on screen, only refreshes the visible
	 * rows. Anything else, such as "" or "[ALL]", resolves the list again and builds a new
	 * adapter. It returns false on each early exit.
	 */
	@Override
	public Object UpdateBinding(String path, String data) {
		try {
			// Si estamos en el modo edición del layout
			if (isInEditMode()) {
				// The layout editor gets 20 placeholder objects so a preview can be drawn without
				// a provider.
				ArrayList<Object> datos = new ArrayList<Object>();
				for (int i = 0; i < 20; i++) {
					datos.add(new Object());
				}
								
				BaseAdapterAux adaptador = new BaseAdapterAux(datos);
				adaptador.setItemView(ItemView);
				this.setAdapter(adaptador);

				return false;
			}

			// Si No ha sido anexado al árbol de definición
			if (!isAttachedToWindow())
				return false;

			// Si no coinciden en el binding context
			if (!path.equals(BindindContext))
				return false;

			// Si sólo se está reaccionando al cambio de uno de las vistas basta con refrescar las filas visibles
			if (data != null && !"".equals(data) && !"[ALL]".equals(data) && this.getChildCount()>0) {
				try{
					((BaseAdapterAux)MListView.this.getAdapter()).notifyDataSetChanged();
					int index = this.getFirstVisiblePosition();
					// Visible child i sits at adapter position first visible plus i, so each row's
					// binding paths are rebuilt with its real index.
					for (int i = 0; this.getChildAt(i)!=null; i++) {
						((BaseAdapterAux)MListView.this.getAdapter()).setBindingContext(this.getChildAt(i), index);
						index++;
					}
				}catch(Exception ex){}
			} else {
				// A full rebind stops any page load and resets loading, so the old list's page is
				// not added to the new data.
				if(incrementalThread!=null)
					incrementalThread.interrupt();
				incrementalThread = null;
				loading = false;
				// With no context of its own, the list uses its parent's binding context, which
				// requires the parent to be an IBindable.
				Object context = activity.getDefaultDataContext().get(this.BindindContext == null ? ((IBindable) this.getParent()).getBindingContext(): this.BindindContext);
				return UpdateBinding(context, binding);
			}
		}catch(ClassCastException ex){
			// An unchecked ArrayList cast in the other overload throws here when the resolved
			// value is a different type.
			Log.e("MListView", "Context or binding cannot be cast as ArrayList : "+ex.toString());									
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * The list is resolved using the field this.binding; the binding argument is not read.
	 */
	@Override
	public Object UpdateBinding(Object context, String binding) {
		if (context==null) {
			datos = new ArrayList<Object>();
		} else if (this.binding==null || this.binding.equals(empty)) {				
			// The cast is unchecked, so a value that is not an ArrayList throws
			// ClassCastException, which the calling overload logs.
			datos =  (ArrayList<Object>) context;
		} else {
			datos = (ArrayList<Object>) Tools.getValueOf(context, this.binding);
		}
		
		if(datos==null)
			return false;
		
		// Copied before the adapter swap, so the values restored below are the ones saved by the
		// last scroll, whatever callbacks the swap causes.
		int indicePosicion_Anterior = this.indicePosicion_Anterior;
		int pxPosicion_Anterior = this.pxPosicion_Anterior;
		
		BaseAdapterAux adaptador = new BaseAdapterAux(datos);
		adaptador.setItemView(ItemView);
		this.setAdapter(adaptador);					
		this.scrollBy(0, 0);
		
		// -1 means no scroll has been recorded yet, so a first bind starts at the top.
		if(indicePosicion_Anterior> -1){
			try{
				this.setSelectionFromTop(indicePosicion_Anterior, pxPosicion_Anterior);
			}catch(Exception ex){}
		}
		
		return context;
	}

	/**
	 * Throws ClassCastException if an adapter of another type was set through setAdapter.
	 */
	@Override
	public BaseAdapterAux getAdapter() {
		return (BaseAdapterAux)super.getAdapter();
	}
	
	/**
	 * The caller's scroll listener. own forwards every event to it, so the internal listener stays
	 * installed.
	 */
	OnScrollListener custom;
	public void setOnScrollListener(OnScrollListener l) {
		custom = l;
	}
	
	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	@Override
	public void setBindingContext(String BindingContext, Object obj) {
		if (!BindingContext.equals(BindindContext)) {
			BindindContext = BindingContext;
			
			try {
				UpdateBinding(BindindContext, "");												
			} catch (Exception e) {
			}
		}
	}
	
	public void setOnRowChangeListener(OnRowChangeListener _OnRowChangeListener) {
		this._OnRowChangeListener = _OnRowChangeListener;
	}
	/**
	 * getView calls this for each item row it binds.
	 */
	private void requestOnRowChanged(int pos, View row){
		if(_OnRowChangeListener!=null)
			_OnRowChangeListener.onRowChanged(pos, row);
	}
	
	/**
	 * Returns the adapter's live list; the most recently checked position is last.
	 */
	public ArrayList<Integer> getCheckedRows(){
		return getAdapter().checkados;
	}
	
	public interface OnRowChangeListener {
		public abstract void onRowChanged(int position, View row);
	}
	
	public interface OnCheckedVisibilityChangeListener {
		public abstract void OnCheckedVisibilityChange(int visibility);
	}
	
	public void setOnCheckedVisibilityChangeListener(OnCheckedVisibilityChangeListener listener){
		this.mOnCheckedVisibilityChangeListener = listener;
	}
	
	/**
	 * Leaving check mode also empties the checked positions.
	 */
	public void clearCheckedList(){
		getAdapter().setChecksVisibility(View.GONE);
	}
	
	public void selectAll(){
		getAdapter().selectAll();
	}
	
	public void unselectAll(){
		getAdapter().unselectAll();
	}
	
	public void setOnListChange(OnListChange listener) {
		this.mOnListChange = listener;
	}
	
	public interface OnListChange {
		public abstract void onRowEnter(View row, int position);
	}
	
	/**
	 * Each item's layout is inflated into the content frame of a row_checked_list shell that holds
	 * a checkbox, a dot and a show-checks button. A ViewHolder in the row tag keeps those views,
	 * and checked rows are stored by position in checkados.
	 */
	public class BaseAdapterAux extends BaseAdapter {
		
		/**
		 * Checkbox visibility applied to every row getView binds; VISIBLE means check mode.
		 */
		private int chekVisible = View.GONE;
		/**
		 * Adapter positions of checked rows, in the order they were checked.
		 */
		final ArrayList<Integer> checkados = new ArrayList<Integer>();
		
		/**
		 * One loading row per adapter, inflated the first time the last position is shown.
		 */
		View Loading = null;
		
		CompoundButton.OnCheckedChangeListener checked = new CompoundButton.OnCheckedChangeListener() {			
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								
				if(isChecked){
				  // Boxing the position makes remove drop that value rather than the element at
				  // that index, and removing before adding keeps each position in the list only
				  // once.
				  checkados.remove(new Integer(((BaseAdapterAux.ViewHolder) buttonView.getTag()).position)); 
				  checkados.add(new Integer(((BaseAdapterAux.ViewHolder) buttonView.getTag()).position)); 
				}else{
					checkados.remove(new Integer(((BaseAdapterAux.ViewHolder) buttonView.getTag()).position));
				}
				
				// Unchecking the last checked row leaves check mode.
				if(checkados.size()==0){
					setChecksVisibility(View.GONE);
				}
				
			}
		};
		
		public void setChecksVisibility(int Visibility){
			this.chekVisible = Visibility;
			
			// Hiding the checkboxes also discards every checked position.
			if(Visibility!=View.VISIBLE){
				checkados.clear();
			}
			
			Animation slideFromLeft = new TranslateAnimation(
		            Animation.RELATIVE_TO_SELF, -1.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f
			);
			slideFromLeft.setDuration(200);			
			
			Animation slideToLeft = new TranslateAnimation(
		            Animation.RELATIVE_TO_SELF, 0.00f,
		            Animation.RELATIVE_TO_SELF, -1.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f,
		            Animation.RELATIVE_TO_SELF, 0.0f
		        );
		    slideToLeft.setDuration(200);
		    
			
			for (int i = 0; i < MListView.this.getChildCount(); i++) {
				try{
					CheckBox chk = (CheckBox) MListView.this.getChildAt(i).findViewById(R.id.chk_row_checked_list);
					View dot = MListView.this.getChildAt(i).findViewById(R.id.dot_row_checked_list);
					if(Visibility==View.VISIBLE){
						MListView.this.getChildAt(i).findViewById(R.id.btnShowChecks).setVisibility(Visibility==View.VISIBLE ? View.GONE : View.VISIBLE);
						chk.setVisibility(Visibility);
						dot.setVisibility(View.GONE);
						chk.startAnimation(slideFromLeft);
						
					}else{
						chk.startAnimation(slideToLeft);
						chk.setChecked(false);
						
						// The shared animation holds only one listener, so the last one set runs,
						// and it updates every visible row together when the slide ends.
						slideToLeft.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {}
							public void onAnimationRepeat(Animation animation) {}
							public void onAnimationEnd(Animation animation) {
								for (int i = 0; i < MListView.this.getChildCount(); i++) {
									MListView.this.getChildAt(i).findViewById(R.id.btnShowChecks).setVisibility(Visibility==View.VISIBLE ? View.GONE : View.VISIBLE);
									CheckBox chk = (CheckBox) MListView.this.getChildAt(i).findViewById(R.id.chk_row_checked_list);
									chk.setVisibility(Visibility);
									View dot = MListView.this.getChildAt(i).findViewById(R.id.dot_row_checked_list);
									dot.setVisibility(View.VISIBLE);								
								}							
							}
						});
					}
					
				}catch(Exception ex){ ex.printStackTrace(); }
			}	
			
			// The listener hears each visibility change, including those made by unchecking the
			// last row.
			if(mOnCheckedVisibilityChangeListener!=null){
				mOnCheckedVisibilityChangeListener.OnCheckedVisibilityChange(Visibility);
			}
		}
		
		/**
		 * Marks positions 0 to getCount()-1; getCount includes the loading row when one is set.
		 * setChecked(true) fires the checked listener, which removes and re-adds the same value,
		 * so no duplicates appear.
		 */
		public void selectAll(){
			checkados.clear();
			for(int i=0; i<getCount(); i++){
				checkados.add(new Integer(i));
			}
			
			for (int i = 0; i < MListView.this.getChildCount(); i++) {
				CheckBox chk = (CheckBox) MListView.this.getChildAt(i).findViewById(R.id.chk_row_checked_list);
				MListView.this.getChildAt(i).findViewById(R.id.btnShowChecks).setVisibility(View.GONE);
				chk.setVisibility(View.VISIBLE);
				chk.setChecked(true);
				View dot = MListView.this.getChildAt(i).findViewById(R.id.dot_row_checked_list);
				dot.setVisibility(View.GONE);
			}
		}
		
		public void unselectAll(){
			checkados.clear();
			for (int i = 0; i < MListView.this.getChildCount(); i++) {
				CheckBox chk = (CheckBox) MListView.this.getChildAt(i).findViewById(R.id.chk_row_checked_list);
				MListView.this.getChildAt(i).findViewById(R.id.btnShowChecks).setVisibility(View.GONE);
				chk.setVisibility(View.VISIBLE);
				// The listener is detached while unchecking, so its empty-list rule does not hide
				// the checkboxes that this method shows.
				chk.setOnCheckedChangeListener(null);
				chk.setChecked(false);
				chk.setOnCheckedChangeListener(checked);

				View dot = MListView.this.getChildAt(i).findViewById(R.id.dot_row_checked_list);
				dot.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Clears the checks and empties the adapter's list, without changing the list that
		 * MListView.datos refers to.
		 */
		public void dispose(){
			try{
				this.unselectAll();
			}catch(Exception ex){}
			
			this.datos = new ArrayList<Object>();
			this.notifyDataSetChanged();
			
		}
		
		ArrayList<Object> datos;
		
		public BaseAdapterAux(ArrayList<Object> datos) {
			this.datos = datos;
		}
		
		/**
		 * With a loading view set, one more position follows the items for the loading row.
		 */
		@Override
		public int getCount() {
			// For example, 10 items with a loading row give 11 positions; edit mode never adds the
			// extra one.
			return datos.size() + (!isInEditMode() && loadingView!=null ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return datos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			int position;
			CheckBox chk;
			Button btnShowChecks;
			FrameLayout content;
			ArrayList<IBindingItem> items;
			View dot;
		}
		
		int ItemView = -1;

		public View getView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent, ItemView);
		}			

		/**
		 * Builds the row for position with the given item layout; the loading row takes the last
		 * position when a loading view is set.
		 */
		public View getView(int position, View convertView, ViewGroup parent, int itemView) {
			
			// initialize return view
			View v = null;
			
			
			// With a loading view set, the last position, after the items, shows one shared loading
			// row. The shared view is detached from the list first, and any failure there is
			// ignored.
			if(!isInEditMode() && position == this.getCount()-1 && loadingView!=null){
				if(Loading==null){
					LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);								
					Loading = vi.inflate(loadingView, null);
				}
				
				try{
					parent.removeView(Loading);
				}catch(Exception ex){}
				
				v = Loading;
			}
			else {
				// The loading row has no ViewHolder tag, so if it comes back as convertView a new
				// item shell is inflated.
				v = (ViewGroup) convertView;				
				ViewHolder holder = v != null ? (ViewHolder)v.getTag() : null;
				
				if (holder == null) {
					
				    LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);								
					v = (ViewGroup) vi.inflate(R.layout.row_checked_list, null);
					FrameLayout content = (FrameLayout) v.findViewById(R.id.content_row_checked_list);
					CheckBox chk = (CheckBox) v.findViewById(R.id.chk_row_checked_list);
					View dot = v.findViewById(R.id.dot_row_checked_list);
					
					Button btnShowChecks = (Button) v.findViewById(R.id.btnShowChecks);
					btnShowChecks.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setChecksVisibility(View.VISIBLE);
						}
					});
					
					if(isCheckable()){
						btnShowChecks.setVisibility(View.VISIBLE);						
					    dot.setVisibility(View.VISIBLE);
					}
					else{
						btnShowChecks.setVisibility(View.GONE);
						dot.setVisibility(View.GONE);
					}
					
					// Binding views are collected once per inflated row and reused while the row
					// is recycled.
					ViewGroup itemHolder = (ViewGroup) vi.inflate(itemView, null);
					content.addView(itemHolder);
					
					holder = new ViewHolder();
					holder.items = collectBindingItems(itemHolder);
					holder.chk = chk;
					holder.dot = dot;
					holder.btnShowChecks = btnShowChecks;
					holder.content = content;
					v.setTag(holder);
				}
				
				// In check mode the show-checks button and dot give way to the checkbox; otherwise
				// they show for checkable lists.
				if(isCheckable()){
					if(chekVisible==View.VISIBLE){
						holder.btnShowChecks.setVisibility(View.GONE);
						holder.dot.setVisibility(View.GONE);
					}else{
						holder.btnShowChecks.setVisibility(View.VISIBLE);
						holder.dot.setVisibility(View.VISIBLE);
					}
				}
				
				// The listener is detached while the recycled checkbox is reset, so restoring its
				// state does not change checkados.
				holder.chk.setOnCheckedChangeListener(null);
				holder.position = position;
				holder.chk.setTag(holder);
				holder.chk.setVisibility(chekVisible);
				try{
					// The int is boxed, so indexOf searches for the position value.
					holder.chk.setChecked(checkados.indexOf(position)>-1);
				}catch(Exception ex){}
				
				holder.chk.setOnCheckedChangeListener(checked);
				
				setBindingContext(v, position);  // dataSet binding contexts
				
				requestOnRowChanged(position, v);
				
				if(mOnListChange!=null){
					mOnListChange.onRowEnter(v, position);
				}
			}						
			
			return v;
		}
		
		/**
		 * Depth-first search of the row's views. A ViewGroup is only searched through, never added
		 * itself, even if it implements IBindingItem.
		 */
		public ArrayList<IBindingItem> collectBindingItems(View v) {
			ArrayList<IBindingItem> result = new ArrayList<IBindingItem>();
			
			try{
				if (v instanceof ViewGroup) {
					ViewGroup view = (ViewGroup) v;
					int size = view.getChildCount();
					
					for (int i = 0; i < size; ++i) {
						result.addAll(collectBindingItems(view.getChildAt(i)));
					}
				} else if (v instanceof IBindingItem) {
					
					result.add((IBindingItem) v);
				}
			}catch(Exception ex){
			}

			return result;
		}
		
		/**
		 * With context "orders" and no member path, position 3 gets "orders[3]"; with the member
		 * path "items" it gets "orders.items[3]".
		 */
		public void setBindingContext(View v, int posicion){
			ViewHolder holder = (ViewHolder) v.getTag();
			int size = holder.items.size();
			
			for (int i = 0; i < size; ++i) {
				try{
					if(MListView.this.binding == null || MListView.this.binding.equals(empty))
					{					
						holder.items.get(i).setBindingContext(MListView.this.BindindContext + "[" + posicion
								+ "]", null);
					}
					else
					{
						holder.items.get(i).setBindingContext(
								MListView.this.BindindContext + "." + MListView.this.binding
										+ "[" + posicion + "]", null);
					}
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * An object that is not in the list gives index -1.
		 */
		public void delete(Object object, boolean animated) {
			this.delete(datos.indexOf(object), animated);
		}

		public void delete(int position, boolean animated) {
			if(animated){
				MListView.this.getFirstVisiblePosition();
				// Converts the adapter position to a child index by subtracting the first visible
				// position.
				View v = MListView.this.getChildAt(position - MListView.this.getFirstVisiblePosition());
				ListViewAnimationHelper helper = new ListViewAnimationHelper(this, MListView.this, datos);
				helper.animateRemoval(MListView.this, v);
			}else{
				datos.remove(position);
				try{
					// Reports the removal to the provider under this list's context with empty
					// data.
					activity.getDefaultDataContext().update(MListView.this.BindindContext, "");
				}catch(Exception ex){}
			}
		}
		
		/**
		 * Collapses the row and removes the item at index from datos when the animation ends, then
		 * reports the change to the provider.
		 */
		private void deleteCell(final View v, final int index) {
			Animation.AnimationListener al = new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					
					datos.remove(index);
					try{
						activity.getDefaultDataContext().update(MListView.this.BindindContext, "");
					}catch(Exception ex){}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			};

			collapse(v, al);
		}

		/**
		 * Shrinks the row's height in step with the animation time, then hides the row on the last
		 * frame. For example, 120 px at time 0.25 becomes 120 - 30 = 90 px.
		 */
		private void collapse(final View v, Animation.AnimationListener al) {
			 final int initialHeight = v.getMeasuredHeight();

			  Animation anim = new Animation()
			  {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t)
			    {
			      if(interpolatedTime == 1){
			        v.setVisibility(View.GONE);
			      }else{
			        v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
			        v.requestLayout();
			      }
			    }

			    @Override
			    public boolean willChangeBounds()
			    {
			      return true;
			    }
			  };

			  if(al!=null){
				  anim.setAnimationListener(al);
			  }
			  anim.setDuration(200);
			  v.startAnimation(anim);
			}

		public void setItemView(int ItemView) {
			this.ItemView = ItemView;
		}
	}

	/**
	 * Within this class, onDataRecived and onEndLoading are the only calls made.
	 */
	public interface OnLoadingListener {

		public abstract void onInitLoading();

		public abstract void onStartLoading();

		public abstract void onDataRecived();
		
		public abstract void onEndLoading();
		
	}

	

	/**
	 * Set by the scroll check while a page loads; onDetachedFromWindow and a full rebind interrupt
	 * it and set it to null.
	 */
	private Thread incrementalThread;

	/**
	 * Holds the list and its load thread through weak references, so a queued post does not keep a
	 * detached list or the thread alive.
	 */
	public static final class IncrementalRunnable implements Runnable {
	    protected ArrayList<?> cache;
	    WeakReference<MListView> listRef;
	    WeakReference<Thread> t;
	    
	    protected IncrementalRunnable(MListView list, ArrayList<?> cache, Thread t) {	
	        this.cache = cache;
	        this.listRef = new WeakReference<MListView>(list);
	        this.t = new WeakReference<Thread>(t);
	    }
	
		/**
		 * Interruption is checked between steps, so a rebind or detach stops the append partway.
		 * The finally block always clears the loading flag while the list still exists.
		 */
		public void run() {
			MListView list = listRef.get();
			try {
				Thread thread = t.get();
				if (list == null) {return;}
				if (thread!=null && thread.isInterrupted()) {return;}
				
				// Los datos han sido recogidos
				list.loadingView = null;
	
				if (thread!=null && thread.isInterrupted()) {return;}
	
				// No hay más datos que cargar
				if (cache == null) {
					list.loadingView = null;
					if (list.getAdapter() != null)
						list.getAdapter().notifyDataSetChanged();
					if(list._OnLoadingListener != null) {
						list._OnLoadingListener.onEndLoading();
					}
					return;
				}
	
				int size = cache.size();
	
				if (thread!=null && thread.isInterrupted()) {return;}
				// Appends to the same list the adapter holds, at the offset the thread asked for.
				list.datos.addAll(cache);
				if (thread!=null && thread.isInterrupted()) {return;}
				// Puts the loading row back so the next scroll near the end can trigger another
				// page.
				list.loadingView = R.layout.binding_row_load_more;
	
				if (thread!=null && thread.isInterrupted()) {return;}
				if (list.getAdapter() != null) {
					list.getAdapter().notifyDataSetChanged();
				}
	
				if (thread!=null && thread.isInterrupted()) {return;}
				// An empty page still notifies the adapter but does not report data received.
				if(list._OnLoadingListener != null && size > 0) {
					list._OnLoadingListener.onDataRecived();
				}
			} finally {
				if(list!=null){
					list.loading = false;
				}
			}
		}
	}
	
	/**
	 * First visible position and its top offset, saved on each scroll and restored after a full
	 * rebind.
	 */
	int indicePosicion_Anterior = -1;
	int pxPosicion_Anterior = 0;
	
	AbsListView.OnScrollListener own = new AbsListView.OnScrollListener() {

	    @Override
	    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
	        if (custom != null){
	            custom.onScrollStateChanged(view, scrollState);
	        }
	    }

	    @Override
	    public void onScroll(final AbsListView absListView, final int first, final int count, final int total) {
	    	if (custom != null){
	    		custom.onScroll(absListView, first, count, total);
	        }
		    // An empty list leaves the last saved position unchanged.
		    if(total!=0){
		    	try{
		    		indicePosicion_Anterior = MListView.this.getFirstVisiblePosition();
		    		View v = MListView.this.getChildAt(0);
		    		pxPosicion_Anterior = (v == null) ? 0 : v.getTop();
		    	}catch(Exception ex){}
		    }							                 
	    }

	};
}
