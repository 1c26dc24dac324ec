/*
 * An expandable list that works as a selector over a bound list: its single group shows the chosen
 * item and its children show every item. Init reads the binding names from XML attributes. Once
 * attached, the view finds an IBindingContentProvider among its context and base contexts,
 * rebuilds the adapter from that provider's data through the two UpdateBinding overloads, and
 * listens for context changes until it is detached. The inner adapter inflates ItemView for each
 * row and points each row's binding items at an indexed context name, while the view's own click
 * and scroll listeners keep the header choice and the scroll position across rebinds.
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
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MExpandableListView extends ExpandableListView implements IBindingItem, IBindable
{
	/**
	 * Marker stored in binding when the attribute is "{Binding}" with no path; UpdateBinding then
	 * uses the whole data context as the list.
	 */
	final String empty = "empty";
	private String BindindContext = null;
	private String binding        = null;	
	/**
	 * Row layout inflated by the adapter; it stays the platform two-line item until the
	 * BindingLayoutItem attribute or setItemView replaces it.
	 */
	private int ItemView          = android.R.layout.two_line_list_item;
	/**
	 * The list the current adapter was built from; each rebind replaces it and IncrementalRunnable
	 * appends to it.
	 */
	ArrayList<Object> datos;
	private boolean loading       = false;	
	
	

	/**
	 * A full assignment rebinds only when the name matches this view's context, while an update is
	 * passed straight on and relies on the name check inside UpdateBinding; any exception,
	 * including one from a null name, is swallowed.
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
			
			@Override
			public void onAsign(String context) 
			{
				try
				{
					if(context.equals(BindindContext))
					{
						UpdateBinding(context, "[ALL]");												
					}					
				}
				catch(Exception ex){}				
				
			}

			@Override
			public void onUpdate(String context, String Value) 
			{
				try
				{
					UpdateBinding(context, Value);					
				}
				catch(Exception ex){}
				
			}
		};
	private IBindingContentProvider activity;
	/**
	 * Tracked here because isAttachedToWindow is overridden to return this flag, and UpdateBinding
	 * refuses to bind while it is false.
	 */
	private boolean attachedToWindow = false;
	
	public MExpandableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);		
		Init 	(attrs);		
	}
	
	public MExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
		Init 	(attrs);
	}		

	public MExpandableListView(Context context) 
	{
		super(context);	
	}	
	
	@Override
	protected void onAttachedToWindow() 
	{    		
		super.onAttachedToWindow();
		this.attachedToWindow = true;	
		// Edit mode skips provider lookup so that layout previews work without a provider;
		// UpdateBinding shows placeholder rows there instead.
		if (! isInEditMode())
		{
			// The context itself, then its base context, then the base of that, are tried as the
			// provider; a failed cast at each level falls through to the next.
			boolean resolved = true;
			try
			{
				activity = (IBindingContentProvider)getContext();	
			}
			catch(Exception ex)
			{			
				try
				{
					activity = (IBindingContentProvider)((ContextWrapper)getContext()).getBaseContext();
				}
				catch(Exception ex2)
				{
					try
					{
						activity = (IBindingContentProvider)((ContextWrapper)(
								((ContextWrapper)getContext())
										.getBaseContext()))
								.getBaseContext();
					}
					catch(Exception ex3){resolved = false;}
				}
			}
				
			// A provider found here lets the list bind at once with "[ALL]"; when none is found,
			// the registration below fails on the null provider and is swallowed.
			if (resolved)
			{
				try {
					
					UpdateBinding(BindindContext, "[ALL]");
				}
				catch(Exception ex)
				{
					
				}
			}
			try
			{
				activity.addOnDataContextChange(dataContextChanged);				
			}
			catch(Exception ex){}			
			
			// Installed on the superclass because the public setter is overridden to store the
			// caller's listener; onChildClickListener updates the header first and then forwards.
			super.setOnChildClickListener(onChildClickListener);
			// The same holds for the scroll listener: own records the scroll position and calls the
			// caller's listener.
			super.setOnScrollListener(own);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		try {
			// Unregistering before dropping the reference stops the provider from calling back
			// into a detached view.
			activity.removeOnDataContextChange(dataContextChanged);
		} catch (Exception	ex) {			
		}		
		activity = null;
		attachedToWindow = false;		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Accepts attributes of the form "{Binding name}": the word Binding and the braces are removed
	 * and the rest trimmed, so "{Binding Orders}" gives "Orders". A missing attribute yields null,
	 * whose startsWith throws into the catch and leaves the field as it was.
	 */
	private void Init(AttributeSet attrs)
	{
		try
		{		
			TypedArray a;
			a = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.background, android.R.attr.text});			
			a.recycle ();			
			a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
			try
			{				
				String mBindings = a.getString(R.styleable.Binds_BindingContext);
				if(mBindings.startsWith("{")==true)
				{
					mBindings = mBindings.toString().replace("Binding", "");
					mBindings = mBindings.replace("{", "");			
					mBindings = mBindings.replace("}", "");	
					mBindings = mBindings.trim();
					setBindingContext(mBindings, null);
				}
			}
			catch(Exception ex){};
			try
			{
				String mBindings = a.getString(R.styleable.Binds_Binding);
				if(mBindings.startsWith("{")==true)
				{
					binding = mBindings.toString().replace("Binding", "");
					binding = binding.replace("{", "");			
					binding = binding.replace("}", "");
					binding = binding.trim();
					// An empty path maps to the marker, so "{Binding}" binds the list to the data
					// context itself.
					if(binding.length()==0) binding = empty;
				}
			}
			catch(Exception ex){};	
			try
			{		
				ItemView = a.getResourceId(R.styleable.Binds_BindingLayoutItem, ItemView);
				// Going through setItemView also triggers a rebind, which returns early because
				// the view is not attached during construction.
				setItemView(ItemView);				
			}
			catch(Exception ex){}
			
			a.recycle ();
			
		}catch(Exception ex){}		
	}
	
	/**
	 * Appends a cached batch to the list's data and clears the loading flag; the weak reference
	 * lets the view be collected if it is gone before the runnable runs, in which case nothing
	 * happens.
	 */
	public static final class IncrementalRunnable implements Runnable 
	{
		protected ArrayList<?> cache;
		WeakReference<MExpandableListView> listRef;
		
		protected IncrementalRunnable(MExpandableListView list, ArrayList<?> arrayList) 
		{
			cache = arrayList;
			listRef = new WeakReference<MExpandableListView>(list);
		}

		@Override
		public void run() 
		{
			MExpandableListView list = listRef.get();
			if (list != null) 
			{
				if (cache != null) 
				{
					for(int i=0, ni=cache.size();i<ni;i++)
					{
						list.datos.add(cache.get(i));
					}
					list.loading = false;										
				}				
			}
		}
	};
	
	public void setItemView(int mItemView)
	{
		ItemView = mItemView;
		this.UpdateBinding(BindindContext, "[ALL]");
	}
	
	public int getItemView(){
		return this.ItemView;
	}
	
	@Override
	public boolean isAttachedToWindow() {
		
		return this.attachedToWindow;
	}
	
	
	@Override
	public Object UpdateBinding(String context, String Value) {
		try
		{
			if(isInEditMode())
			{
				ArrayList<Object> items = new ArrayList<Object>();
				for(int i=0;i<20;i++)
				{
					items.add(new Object());
				}
				BaseAdapterAux adapter = new BaseAdapterAux(items);
				setAdapter(adapter);								
				return false;
			}
			if(isAttachedToWindow()==false)
				return false;
			if(context.equals(BindindContext)==false)
				return false;
			//Recuperamos el control padre
				Object dataContext = activity.getDefaultDataContext().get((BindindContext == null) ? ((IBindable)getParent()).getBindingContext() : BindindContext);
				return UpdateBinding(dataContext, binding);																
		}
		catch(ClassCastException e)
		{
			Log.e("MListView", "Context or binding cannot be cast as ArrayList : "+e.toString());
		}
		catch(Exception ex){}
		return false;
	}

	@Override
	public Object UpdateBinding(Object context, String Value) 
	{
		// The value at the binding path is taken from the context object, or the context itself is
		// used when no path or the marker is set. A non-ArrayList value throws ClassCastException,
		// which the string overload logs, and a null result returns false with the adapter
		// unchanged.
		Object itemSource = context;
		if(binding!=null && !binding.equals(empty))
			itemSource = Tools.getValueOf(context, binding);
		
		datos = (ArrayList<Object>)itemSource;
		if(datos==null)
			return false;
		
		// The new adapter resets the list, so the position saved by the scroll listener is
		// reapplied: for index 5 and top -12, row 5 is placed 12 pixels above the list's top edge.
		int indice = indicePosicion_Anterior;
		int px = pxPosicion_Anterior;
		
		BaseAdapterAux adapter = new BaseAdapterAux(datos);
		this.setAdapter(adapter);
		
		if(indice>-1){
			try {				
				this.setSelectionFromTop(indice, px);				
			} catch (Exception ex) {}
		}
		
		return context;
	}
	
	/**
	 * Caller's scroll listener; the public setter only stores it here, and own forwards every
	 * event to it.
	 */
	OnScrollListener custom;
	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		custom = l;
	}
	/**
	 * Saved first visible position and its top offset in pixels; -1 means nothing has been saved,
	 * so the first bind leaves the list where it is.
	 */
	int indicePosicion_Anterior = -1;
	int pxPosicion_Anterior = 0; 
	OnScrollListener own = new AbsListView.OnScrollListener() 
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
			if(custom!=null)
				custom.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// An empty list has no rows to measure, so the previous position is kept for the next
			// bind.
			if(totalItemCount==0)
				return;
			
			try
			{
				indicePosicion_Anterior = getFirstVisiblePosition();
				View v = getChildAt(0);
				pxPosicion_Anterior = (v == null) ? 0 : v.getTop();
			}
			catch(Exception ex){}			
		}
	};
	@Override
	public String getBindingContext() {		
		return BindindContext;
	}
	
	@Override
	public void setBindingContext(String bindindContext, Object ITEM) 
	{
		// Rebinds only when the name actually changes, so setting the same name again does
		// nothing.
		if(bindindContext.equals(this.BindindContext)==false)
		{
			this.BindindContext = bindindContext;
			try
			{
				this.UpdateBinding(this.BindindContext, "");
			}
			catch(Exception ex){}
		}
	}	
	
	/**
	 * Makes the list act as a picker: the clicked child becomes the header row and group 0 closes.
	 * The caller's listener decides the return value, which defaults to true to mark the click
	 * handled.
	 */
	OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() 
	{		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
		{							
			setHeaderBinding(childPosition);
			collapseGroup(0);
			return customOnChildClickListener!=null ? customOnChildClickListener.onChildClick(parent, v, groupPosition, childPosition, id) : true;
		}
	};
	/**
	 * Changes which item the group row shows and asks the adapter to redraw; the cast fails
	 * silently if the current adapter is not a BaseAdapterAux.
	 */
	public void setHeaderBinding(int pos)
	{
		try
		{						
      ((BaseAdapterAux)getExpandableListAdapter()).HeaderPos = pos;
			((BaseAdapterAux)getExpandableListAdapter()).notifyDataSetChanged();
			invalidate();
		}
		catch(Exception ex){}
	}

	OnChildClickListener customOnChildClickListener = null;	
	@Override
	public void setOnChildClickListener(OnChildClickListener onChildClickListener)
	{	
		customOnChildClickListener = onChildClickListener;
	}
	
	/**
	 * Adapter with exactly one group, whose row repeats the item at HeaderPos, and whose children
	 * are all items of the list it was built with.
	 */
	public class BaseAdapterAux extends BaseExpandableListAdapter
	{		
		public BaseAdapterAux(ArrayList<Object> datos)
		{
			this.datos = datos;
		}
		
		public int HeaderPos = 0;
		
		public void dispose()
		{
			// Swaps in a new empty list, so the rows disappear without touching the list this
			// adapter was built with.
			datos = new ArrayList<Object>(); 
			this.notifyDataSetChanged();
		}
		
		ArrayList<Object> datos;			
		
		/** Collecto of Binding Items recursively */
		public ArrayList<IBindingItem> collectBindingItems(View vi) {			
			ArrayList<IBindingItem> items = new ArrayList<IBindingItem>();
			try
			{
				// Walks the view tree depth first; a ViewGroup adds only its descendants, so a
				// container that is itself an IBindingItem is not collected.
				if(vi instanceof ViewGroup)
				{
					ViewGroup cont = (ViewGroup)vi;
					for(int i=0, ni=cont.getChildCount();i < ni; i++){
						items.addAll(collectBindingItems(cont.getChildAt(i)));						
					}
				}
				else if(vi instanceof IBindingItem)
					items.add(((IBindingItem)vi)); 												
				return items;
			}catch(Exception ex){}
			return items;
		}
		
		/** ViewHolder - Used to recycle Binding Item's*/
		class ViewHolder
		{
			ArrayList<IBindingItem> items;
		}
		
		/** Apply default data context*/
		public void setBindingContext(View v, int aditionalposition){
			// Each row carries its ViewHolder in its tag, so only views built by getChildView can
			// be passed here. The index is appended to the list's own context name: with
			// BindindContext "Orders" and index 3, every item binds to "Orders[3]".
			ViewHolder mViewHolder = (ViewHolder)v.getTag();
			ArrayList<IBindingItem> items = mViewHolder.items;
			for(int i=0, ni = items.size(); i < ni; i++)
			{
				try
				{								
					items.get(i).setBindingContext(BindindContext+"[" + aditionalposition + "]", null);
				}
				catch(Exception ex){}									
			}
		}
		
		@Override
		public int getGroupCount() {
		
			return 1;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			
			return datos.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
		
			return datos.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			return datos.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {			
			return false;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {		
			
			// Builds the header from the item at HeaderPos, with -1 as childPosition to mark it as
			// the header; null as convertView means the group row is never recycled, and the
			// 16-pixel left padding sets it apart from the children.
			View vi = getChildView(HeaderPos, -1, isExpanded, null, parent);			
			vi.setPadding(16, vi.getPaddingTop(), vi.getPaddingRight(), vi.getPaddingBottom());
			return vi;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
		{			
			// A recycled view is reused only if it already holds a ViewHolder; otherwise ItemView
			// is inflated, and its binding items are collected once and kept in the tag.
			ViewGroup vi       = (ViewGroup)convertView;
			ViewHolder mViewHolder = null;
			if(vi!=null)
			{				
	    	 	mViewHolder=(ViewHolder)vi.getTag();
			}
			if(mViewHolder == null)
	        {
	            //Inflamos la vista del layout
	    	 	LayoutInflater  inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    	 	
                vi = (ViewGroup)inflater.inflate(ItemView,null);				
	    	 	
	    	 	mViewHolder = new ViewHolder();
	    	 	mViewHolder.items = collectBindingItems(vi);
           	    vi.setTag(mViewHolder);
            }
			// Header rows pass the item index through groupPosition, ordinary rows through
			// childPosition.
			if(childPosition == -1)
			{
				setBindingContext(vi, groupPosition);
			}
			else
				setBindingContext(vi, childPosition);
			
			
            return vi;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {			
			return true;
		}		
	}
}
