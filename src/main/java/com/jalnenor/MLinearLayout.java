/*
 * A LinearLayout that binds to a named entry in the data context of an IBindingContentProvider,
 * which it finds through its Context. Init reads three things from XML: the context name from a
 * "{Binding name}" value, an optional row layout, and optional maximum sizes. On attach it
 * registers a change listener with the provider. When an event matches the name, the listener
 * forwards it to the registered binding items. If a row layout is set, UpdateBinding then rebuilds
 * the children, inflating one row per list element and pointing each row's binding items at
 * "name[index]". Detach unregisters the listener and drops the provider.
 */
package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Componente que es un LinearLayout que puede contener hijos vinculados
 * @see LinearLayout
 */
public class MLinearLayout extends LinearLayout implements IBindableControlContainer,IBindingItem {

	/**
	 * Compared with event names and used as the key into the provider's default data context; it
	 * stays "" when the attribute is absent or malformed.
	 */
	private String BindindContext = "";
	static final String empty="empty";
	/**
	 * Caps in pixels; onMeasure only applies positive values, so the default 0 means no cap.
	 */
	int mBoundedWidth = 0;
    int mBoundedHeight = 0; 
	@Override
	public String getBindingContext() {
		return BindindContext;
	}
	
	public MLinearLayout(Context context) {
		super(context);
	}
	public MLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}
	@SuppressLint("NewApi")
	public MLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		Init(attrs);
	}
	
	/**
	 * Set on attach, nulled on detach; the listener path and UpdateBinding read it.
	 */
	IBindingContentProvider activity;// Referencia al contenedor de este control, que debe ser de tipo activity
	
	private void Init(AttributeSet attrs){
		try {
			TypedArray a = getContext().obtainStyledAttributes(	attrs, R.styleable.Binds);
			try {
				String data = a.getString(R.styleable.Binds_BindingContext);// Me obtiene el valor definido del binding
				// A missing BindingContext attribute yields null and throws here, so the item
				// layout is then not read either; MaxWidth and MaxHeight are read after.
				if(!data.startsWith("{")){
					// Thrown into the inner catch, so the name stays "" and the row layout is not
					// read.
					throw new Exception("Seems like there is a BindingContext but its not well format {Binding value}");
				}
				String binding = data.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
				if (binding.length()==0){
					BindindContext = empty;
				}
				BindindContext = binding;
				
				try {
					// ItemView keeps -1 (no row layout) when the attribute is absent.
					ItemView = a.getResourceId(R.styleable.Binds_BindingLayoutItem, ItemView);
				} catch (Exception e) {
					
				}
			} catch (Exception e) {
			}
			// Outside the inner try, so the caps are read even when the binding value failed to
			// parse.
			mBoundedWidth = a.getDimensionPixelSize(R.styleable.Binds_MaxWidth, 0);
			mBoundedHeight = a.getDimensionPixelSize(R.styleable.Binds_MaxHeight, 0);
			a.recycle();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns this for chaining; requestLayout makes the next onMeasure apply the new cap.
	 */
	public MLinearLayout setMaxWidth(int width_pixel){
		mBoundedWidth = width_pixel;
		this.requestLayout();
		this.invalidate();
		return this;
	}
	
	public int getMaxWidth(){
		return mBoundedWidth;
	}
	public int getMaxHeight(){
		return mBoundedHeight;
	}
	public MLinearLayout setMaxHeight(int height_pixel){
		mBoundedHeight = height_pixel;
		this.requestLayout();
		this.invalidate();
		return this;
	}
	
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adjust width as necessary
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: an AT_MOST 800 spec with a cap of 500 becomes AT_MOST 500, and a cap of 900
        // leaves it unchanged. The mode is kept, so EXACTLY 800 becomes EXACTLY 500. An
        // UNSPECIFIED spec of size 0 is never capped.
        if(mBoundedWidth > 0 && mBoundedWidth < measuredWidth) {
        	int measureMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, measureMode);
        }
        int measuredHeight= MeasureSpec.getSize(heightMeasureSpec);
        if(mBoundedHeight > 0 && mBoundedHeight < measuredHeight) {
        	int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, measureMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	
	/**
	 * A layout resource id for one row; -1 means this view only forwards events and never builds
	 * rows.
	 */
	private int ItemView = -1;
	
	/**
	 * Returned by the isAttachedToWindow override; UpdateBinding does nothing while it is false.
	 */
	private boolean attachedToWindow = false;// Evita problemas de performance al redibujar cuando este no esta attachado
	
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	    attachedToWindow = true;
	    // Tries the Context itself, then its base context, then the base of that. Each failed cast
	    // falls through to the next try; if all three fail, it returns without registering the
	    // listener.
	    try {
			activity = ((IBindingContentProvider)getContext());
		} catch (Exception e) {
			try {
				activity = ((IBindingContentProvider)((ContextWrapper) getContext()).getBaseContext());
			} catch (Exception e2) {
				try {
					activity = ((IBindingContentProvider)((ContextWrapper) ((ContextWrapper) getContext()).getBaseContext()).getBaseContext());
				} catch (Exception e3) {
					return;
				}
			}
			
		}
	    
	    try {
	    	activity.addOnDataContextChange(dataContextChanged);
		    if(ItemView!=-1 && BindindContext!=null){
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			   		setBackground(getResources().getDrawable(R.drawable.clickable));
			   	}else{
			   		setBackgroundDrawable(getResources().getDrawable(R.drawable.clickable));
			   	}
		    	// Builds the rows once on attach, before any change event arrives.
		    	UpdateBinding(BindindContext, "[ALL]");
		    }
		} catch (Exception e) {
			return;
		}
	}
	
	
	/**
	 * onUpdate passes the changed value to the children, while onAsign passes "[ALL]". Both
	 * rebuild the rows when a row layout is set.
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
		public void onUpdate(String name, String value) {
			try {
				if (name.equals(BindindContext)) {
					for (IBindingItem item : BindingItems) {
						item.UpdateBinding(name, value);
					}
					if(ItemView!=-1){
						UpdateBinding(name, "[ALL]");
					}
				}
			} catch (Exception e) {
			}
		}
		@Override
		public void onAsign(String name) {
			try {
				if (name.equals(BindindContext)) {
					for (IBindingItem item : BindingItems) {
						item.UpdateBinding(name, "[ALL]");
					}
					if(ItemView!=-1){
						UpdateBinding(name, "[ALL]");
					}
				}
			} catch (Exception e) {
			}
			
		}
		
	};
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			// If attach found no provider, activity is null; the exception is caught so detach
			// still completes.
			activity.removeOnDataContextChange(dataContextChanged); 
		} catch (Exception e) {
		}
		activity = null;
		attachedToWindow = false;
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow;
	}
	
	
	/**
	 * The list is returned as is by getBindingItems, so whatever callers add to it is what the
	 * listener iterates.
	 */
	private final ArrayList<IBindingItem> BindingItems = new ArrayList<IBindingItem>();
	
	@Override
	public ArrayList<IBindingItem> getBindingItems() {
		return BindingItems;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Object UpdateBinding(String datasource_name,String col_or_action_name) {
		if (ItemView!=-1){
			removeAllViews();
			
			if (isInEditMode()) {// Esto genera mejor diseño
				ArrayList<Object> datos = new ArrayList<Object>();// Simula una lista de datos
				for (int i = 0; i < 20; i++) {
					datos.add(new Object());
				}
			}else{
				try {
					if (!isAttachedToWindow()) {
						return false; 
					}
					if (!datasource_name.equals(BindindContext)) {
						return false;
					}
					@SuppressWarnings("unchecked")
					ArrayList<Object> datos = (ArrayList<Object>) activity.getDefaultDataContext().get(BindindContext==null?((IBindable)getParent()).getBindingContext():BindindContext);
					if (datos==null) {
						return false;
					}
					int posicion = 0;
					// Example: a 3-element list inflates three rows whose binding items get
					// "Clientes[0]", "Clientes[1]" and "Clientes[2]".
					for (Object object : datos) {
						View item = inflate(getContext(), ItemView, null);
						ArrayList<IBindingItem> hijos = collectBindingItems(item);
						for (IBindingItem hijo : hijos) {
							hijo.setBindingContext(BindindContext+"["+posicion+"]", null);
						}
						
						addView(item);
						posicion++;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}
	
	@Override
	public Object UpdateBinding(Object sender, String col_or_action_name) {
		return null;
	}
	
	/**
	 * Walks the tree depth-first but collects only non-group views. A ViewGroup that implements
	 * IBindingItem is descended into, never added itself.
	 */
	public ArrayList<IBindingItem> collectBindingItems(View root){
		ArrayList<IBindingItem> result = new ArrayList<IBindingItem>();
		try {
			if(root instanceof ViewGroup){
				ViewGroup view = ((ViewGroup)root);
				int size = view.getChildCount();
				for (int index = 0; index < size; index++) {
					result.addAll(collectBindingItems(view.getChildAt(index)));
				}
			}else if (root instanceof IBindingItem) {
				result.add((IBindingItem)root);
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	@Override
	public void setBindingContext(String value_context, Object item) {
		if (!value_context.equals(BindindContext)) {
			this.BindindContext = value_context;
			try {
				UpdateBinding("", "");
			} catch (Exception e) {
			}
		}
	}
	
	
	
}
