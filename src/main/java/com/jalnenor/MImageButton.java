/*
 * An image button whose image and click handlers come from named data held by the binding provider
 * it finds among its contexts. On attach it takes its binding context either from its XML
 * attributes or from the nearest ancestor container that has one. UpdateBinding(String, String)
 * resolves that context name to an object. UpdateBinding(Object, String) then sets the image,
 * reads the click handlers from that object and shows or hides the button. All clicks pass through
 * one internal listener that prefers the bound handler, and detaching clears the bound state.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;

import java.util.ArrayList;

public class MImageButton extends ImageButton implements IBindingItem, IBindable {
	
	/**
	 * Marker stored when an attribute is just "{Binding}" with no name; for the image binding it
	 * makes the update skip the image.
	 */
	static final String empty="empty";

	private String  binding = null;
	private String  BindindContext = null;
	public IBindingContentProvider activity;
	IBindableControlContainer container;
	View.OnClickListener custom;

	/**
	 * Index parsed from a "[n]" suffix of the binding context, with -1 meaning none; it is handed
	 * to the bound click handlers.
	 */
	int posicion = -1;

	private String onClickSTRING;
	private String onLongClickSTRING;
	private MButton.OnClickListener onClickBind;
	/**
	 * Only a context read from the BindingContext attribute makes attach register for data context
	 * changes.
	 */
	boolean BindingContextFromAttrs=false;
	private MButton.OnLongClickListener onLongClickBind;

	public MImageButton(Context contexto) {
		super(contexto);
	}

	/**
	 * Only the attribute constructors run Init, so a button built in code starts with no bindings.
	 */
	public MImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}

	public MImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}

	@Override 
	public void setOnClickListener(OnClickListener ClickListener){
		// The caller's listener is only stored, because GlobalOnClick holds the real click slot
		// and calls this one only when no bound handler exists.
		custom=ClickListener;
	}
    public OnClickListener getOnClickListener(){
        return custom;
    }
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The super call installs the wrapper directly, bypassing the override above.
		super.setOnClickListener(GlobalOnClick);
		
		setOnLongClickListener(GlobalOnLongClick);
		

		// Tries the context, then its base context, then the base of that; if none is a provider,
		// attach ends without binding.
		try {
			activity = (IBindingContentProvider) getContext();
		} catch (Exception ex) {
			try {
				activity = (IBindingContentProvider) ((ContextWrapper) getContext()).getBaseContext();
			} catch (Exception ex2) {
				try{
					activity=(IBindingContentProvider) ((ContextWrapper)((ContextWrapper) getContext()).getBaseContext()).getBaseContext();
				}catch(Exception e){
					return;
				}
			}
		}

		try {

			if (BindindContext != null) {
				if(BindingContextFromAttrs)
					activity.addOnDataContextChange(dataContextChanged);
				this.UpdateBinding(BindindContext, binding);
			} else {
				// Walks up to the first IBindableControlContainer with a non-empty context, joins
				// its item list and adopts that context.
				ViewParent p = this.getParent();
				while (p != null) {
					if (p instanceof IBindableControlContainer) {
						
						IBindableControlContainer px = (IBindableControlContainer) p;
						if (px.getBindingContext() != null && px.getBindingContext().length() > 0) {
							
							this.container = px;
							px.getBindingItems().add(this);
							this.BindindContext = px.getBindingContext();
							break;
						}
					}

					p = p.getParent();
				}
			}
		} catch (Exception ex) {

		}
		try {
			this.UpdateBinding(this.BindindContext, binding);
		} catch (Exception ed) {
			return;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		try{
			// activity is null when attach found no provider; the catch absorbs that case.
			activity.removeOnDataContextChange(dataContextChanged);
		}catch(Exception ex){
			
		}
		activity=null;
		if(this.container!=null){
			this.container.getBindingItems().remove(this);
			// The context came from the container, so the next attach looks for it again.
			this.BindindContext=null;
		}
		this.container=null;
		// Bound handlers are dropped so the detached view holds nothing from the data; the next
		// attach binds again.
		onClickBind=null;
		onLongClickBind=null;
		super.onDetachedFromWindow();
	}

	/**
	 * Inicializa el control
	 */
	private void Init(AttributeSet attrs) {
		if(isInEditMode())
			return;
		try {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
			try {
				String tmp = typedArray.getString(R.styleable.Binds_BindingContext);
				// "{Binding Name}" becomes "Name" once "Binding" and the braces are removed, and
				// "{Binding}" becomes the empty marker. Any value without "{" clears the context.
				if (tmp.startsWith("{")) {
					tmp = tmp.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
					if (tmp.length() == 0) {
						setBindingContext(empty, null);
					} else
						setBindingContext(tmp, null);
					BindingContextFromAttrs=true;
				} else {
					setBindingContext(null, null);
				}
			} catch (Exception ex) {

			}
			
			try{
				String tmp = typedArray.getString(R.styleable.Binds_BindingImage);
				if (tmp.startsWith("{")) {
					tmp = tmp.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
					if (tmp.length() == 0) {
						binding=empty;
					} else
						binding=tmp;
				} 
				
			}catch(Exception ex){
				
			}
			
			// Names of properties on the bound object that hold the click and long click handlers.
			this.onClickSTRING=typedArray.getString(R.styleable.Binds_BindingButtonClick);
			this.onLongClickSTRING=typedArray.getString(R.styleable.Binds_BindingButtonLongClick);

			typedArray.recycle();
		} catch (Exception ex) {

		}
	}

	/**
	 * Cuando salta el evento OnDataChange del Activity
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
		@Override
		public void onAsign(String DataContext) {
			try {
				// A reassigned context refreshes everything, but only when it is this view's
				// context.
				if (DataContext.equals(BindindContext)) {

					UpdateBinding(DataContext, "[ALL]");
				}
			} catch (Exception ex) {
			}

		}
		@Override
		public void onUpdate(String DataContext,String Bind) {
			try {
				// A property change matters only if it names this view's image binding or is
				// "[ALL]".
				if (DataContext.equals(BindindContext) && (Bind.equals(binding) || "[ALL]".equals(Bind))) {
					UpdateBinding(DataContext,Bind);
				}
			} catch (Exception ex) {
				
			}

		}

	};
	
	/**
	 * onClick!
	 */
	private final OnClickListener GlobalOnClick=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabling for 700 ms swallows repeated taps during that time.
			MImageButton.this.setEnabled(false);
			
			postDelayed( new Runnable() {				
				@Override
				public void run() {
					MImageButton.this.setEnabled(true);
				}
			}, 700);
			
			
			if(onClickBind!=null)
				onClickBind.onClick(v,posicion,BindindContext,binding);
			else if(custom!=null){
					custom.onClick(v);
			}
				
		}
	};
	
	/**
	 * onLongClick: delega en el listener enlazado, si existe
	 */
	private final OnLongClickListener GlobalOnLongClick=new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(onLongClickBind!=null)
				return onLongClickBind.onLongClick(v,posicion);
			
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};
	@Override
	public Object UpdateBinding(String DataContext, String bind) {
		try {
			if (DataContext != null && !"".equals(DataContext)) {

				// For example, "Items[2]" gives posicion 2 and the name "Items", while "Items[x]"
				// leaves -1. A "[" with no "]" throws, and the update returns false.
				posicion = -1;
				int indexPosition = DataContext.indexOf("[");
				String pos = "";
				if (indexPosition > -1) {
					pos = DataContext.substring(indexPosition + 1);
					DataContext = DataContext.substring(0, indexPosition);
					
					int closeBracket = pos.indexOf("]");
					pos = pos.substring(0, closeBracket);
					
					try {
						posicion = Integer.parseInt(pos);
					} catch (Exception ex) {
					}
				}

				Object obj = null;

				// "Order.Lines" looks up "Order" in the provider's data and then reads its "Lines"
				// property; a name with no dot is looked up directly.
				indexPosition = DataContext.lastIndexOf(".");
				if (indexPosition > -1) {

					String contextName = DataContext.substring(0, indexPosition);

					obj = activity.getDefaultDataContext().get(contextName);

					String property = DataContext.substring(indexPosition + 1);
					obj = Tools.getValueOf(obj, property);

				} else 
					obj = activity.getDefaultDataContext().get(DataContext);
					
				
				//comprobamos para bindindeo por array
				if (posicion > -1) {
					// If the value is not an ArrayList or the index is out of range, the whole
					// value is kept.
					try {
						obj = ((ArrayList<Object>) obj).get(posicion);
					} catch (Exception ex) {

					}
				}

				// The field binding is passed, not bind, so the image property is always the one
				// read from the attributes.
				return UpdateBinding(obj, binding);
			} else
				return false;

		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Object UpdateBinding(Object obj,String bind) {
		
		
		// The "empty" marker skips the image; an integer value is used as a drawable resource id,
		// and a null value leaves the image as it is.
		if(!empty.equals(binding)){
			String valor = String.valueOf(Tools.getValueOf(obj, binding));
		
			if(isNumeric(valor))
				this.setImageResource(Integer.parseInt(valor));
		}
		
		try{
			// A failed cast leaves the previously bound handler in place.
			onClickBind=(MButton.OnClickListener) Tools.getValueOf(obj,onClickSTRING);
		}catch(Exception e){
			
		}
			
		
		try{
			onLongClickBind=(MButton.OnLongClickListener) Tools.getValueOf(obj,onLongClickSTRING);
		}catch(Exception e){
			
		}
		
		// With no handler of any kind the button is hidden but keeps its layout space; a later
		// bind that brings a handler shows it again.
		if(onClickBind==null && onLongClickBind==null && custom==null){
			this.setVisibility(View.INVISIBLE);
		}else if(getVisibility()==View.INVISIBLE){
			this.setVisibility(View.VISIBLE);
		}
		return obj;
	}

	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	@Override
	public void setBindingContext(String BindingContext, Object data) {
		this.BindindContext = BindingContext;
		
		try{
			// Data passed in is bound as given; otherwise the context name is resolved through the
			// provider.
			if(data!=null)
				UpdateBinding(data,"[ALL]");
			else
				UpdateBinding(BindingContext,"[ALL]");
		}catch(Exception e){
			
		}
	}

	/**
	 * comprueba si un string es numero
	 */
	public static boolean isNumeric(String str) {
		// Accepts "-12" and "3.5" but rejects "", "+4" and "1e3".
		return str.matches("-?\\d+(\\.\\d+)?");  // match a number with optional '-' and decimal.
	}

	public IBindingContentProvider getBindingContentProvider(){
		return activity;
	}


}
