/*
 * Shows a label and fires click handlers taken from an object in the activity's data context. Init
 * turns an android:text of the form {Binding x} into a member path, and reads custom attributes
 * for the context id, handler member names and typeface. On attach the button finds the
 * IBindingContentProvider in its context chain and takes its context from its attributes or from
 * the nearest ancestor container that has one. UpdateBinding(String) resolves that id to an
 * object, and UpdateBinding(Object) sets the text, fetches the handlers and shows or hides the
 * button.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MButton extends Button  implements IBindingItem, IBindable{

	public interface OnClickListener {
		void onClick(View v, int posicion, String context, String data);
	}

	public interface OnLongClickListener {
		boolean onLongClick(View v, int posicion);
	}


	private IBindingContentProvider activity;
	/**
	 * Marks a binding that shows the whole value; a {Binding} with no member parses to it.
	 */
	static final String empty = "empty";
	IBindableControlContainer container;
	private String binding = null;
	/**
	 * Id looked up in the data context; it may end in a dotted member and an [n] list index.
	 */
	private String BindindContext = null;
	/**
	 * Weak, so the button does not keep the data alive; a later bind with null data reuses it
	 * while it still exists.
	 */
	WeakReference<Object>  dataAux;

	/**
	 * Names of members read from the bound object to obtain the click and long-click handlers.
	 */
	private String  onClickSTRING;
	private String  onLongClickSTRING;

	private OnClickListener  onClickBind; 	
	private OnLongClickListener  onLongClickBind;
	
	/**
	 * Listener from setOnClickListener, kept here so that GlobalOnClick stays installed on the
	 * view.
	 */
	View.OnClickListener  custom;	
	
	
	/**
	 * -1 means no index; set from the [n] part of the context and passed to the bound handlers.
	 */
	int posicion =-1;
	
	public MButton(Context context) {
		super(context);
		Init(null);
	}

	public MButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}

	public MButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}

	/**
	 * Only a context from the attributes registers for data-context change events on attach.
	 */
	private  boolean BindingContextFromAttrs=false;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		
		// Tries the context itself and then up to two ContextWrapper base levels; a failed cast
		// moves on to the next level.
		try {
			activity = (IBindingContentProvider) getContext();
		} catch (Exception e) {
			try {
				activity = (IBindingContentProvider) ((ContextWrapper) getContext())
						.getBaseContext();
			} catch (Exception e2) {
				try {
					activity = (IBindingContentProvider) ((ContextWrapper) ((ContextWrapper) getContext())
							.getBaseContext()).getBaseContext();
				} catch (Exception e3) {

					// With no provider, a whole-value binding shows an empty label and nothing is
					// bound.
					if ("".equals(binding) || MButton.empty.equals(binding)) {
						setText("");
					}

					return;
				}
			}
		}

		try {

			if (BindindContext != null) {
	
				if (BindingContextFromAttrs)
					activity.addOnDataContextChange(dataContextChanged);
	
				UpdateBinding(BindindContext, binding);

			} else {

				ViewParent p = getParent();
	
				// Containers with a null or empty context are skipped; the nearest one that has a
				// context wins and gets this button in its item list.
				while (p != null) {
					if (p instanceof IBindableControlContainer) {
	
						IBindableControlContainer pc = (IBindableControlContainer) p;
	
						if (pc.getBindingContext() != null
								&& pc.getBindingContext().length() > 0) {
							container = pc;
							pc.getBindingItems().add(this);
							BindindContext = pc.getBindingContext();
							break;
						}
					}
	
					p = p.getParent();
				}
			}
		}catch(Exception e5){}
		
		UpdateBinding(BindindContext, binding);
	}
		
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			activity.removeOnDataContextChange(dataContextChanged);
		} catch (Exception e) {

		}
		
		activity = null;

		if (container != null) {
			container.getBindingItems().remove(this);
			// The context came from the container, so the next attach looks for it again.
			BindindContext = null;
		}
		container = null;
		
		// A later attach rebinds the bound handlers, but a listener from setOnClickListener has to
		// be set again.
		custom = null;	
		onClickBind = null;
		onLongClickBind = null;
		
		super.onDetachedFromWindow();
	}

	void Init(AttributeSet attrs) {

		try {
			
			// Calls the superclass because this class's setOnClickListener only stores into
			// custom.
			super.setOnClickListener(GlobalOnClick);
			
			setOnLongClickListener(GlobalOnLongClick);			

			TypedArray   a = getContext().obtainStyledAttributes(attrs,	new int[] {
							android.R.attr.background,
							android.R.attr.text
						});

			String data;			
			
			try {

				// Index 1 is android.R.attr.text in the array above; for example {Binding Name}
				// gives the path Name. A missing text throws here and leaves binding null.
				data = a.getText(1).toString();

				if (data.startsWith("{")) {
					
					String st = data.toString().replace("Binding", "")
							.replace("{", "").replace("}", "").trim();

					if (st.length() == 0)
						st = empty;

					binding = st;
						
				} else {
					setText(data);
				}
			} catch (Exception e2) {
			}

			try {

				a.recycle(); 
				a  =  getContext().obtainStyledAttributes(attrs , R.styleable.Binds);
				
				try{
					
					String text = a.getString(R.styleable.Binds_BindingContext);

					// A missing attribute throws and is caught, leaving the context unset; a value
					// without a brace sets a null context.
					if( text.startsWith("{" ) ){
						
								String st = text.toString().replace("Binding",
										"").replace("{", "").replace("}", "").trim();
	
								if (st.length() == 0)
									setBindingContext(empty, null);
								else
									setBindingContext(st, null);
								
								BindingContextFromAttrs = true;
							}else
								setBindingContext(null, null);
				
				}catch(Exception e){
				}
				
			
				onClickSTRING = a.getString(R.styleable.Binds_BindingButtonClick);
				onLongClickSTRING = a.getString(R.styleable.Binds_BindingButtonLongClick);
							
				
				try{
					if( !isInEditMode() ){
						String typeface = a.getString(R.styleable.Binds_Typeface);
						// The default font is loaded first and replaced when a Typeface attribute
						// names another asset. A missing asset is logged and the typeface stays
						// unchanged.
						Typeface   tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf" );
						if( typeface!=null )  tf = Typeface.createFromAsset(getContext().getAssets(), typeface );
						setTypeface( tf  );					
					}
				}catch(Exception e3){
					Log.e("BINDING" , "Error loading Typeface : "+ e3.toString() );
				}								
								
				a.recycle();
							
			} catch (Exception e2) {
			}

		} catch (Exception e4) {
		}

	}

	
	private  final View.OnClickListener  GlobalOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {			

			// Briefly disable the button to ignore repeated taps
			MButton.this.setEnabled( false );			
			// Re-enabled after 700 ms. The handlers run right after disabling, the bound one
			// before custom.
			MButton.this.postDelayed( new Runnable() {
				
				@Override
				public void run() {					
					MButton.this.setEnabled( true  );	
				}
			} , 700 );
			
			
			if( onClickBind!=null )
				onClickBind.onClick( v, posicion ,BindindContext, binding);		
			
			if( custom!=null )
				custom.onClick(v);			
		}
	};
	
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		
		custom = l;
		
	}
	
	
	
	private  final View.OnLongClickListener  GlobalOnLongClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(final View v) {			
						
			if( onLongClickBind!=null )
				return onLongClickBind.onLongClick( v , posicion );			
			
			// Returning false leaves the long press unconsumed when no handler is bound.
			return false;
		}
	};

	/**
	 * For example order.lines[1]: the bracket gives posicion 1 and id order.lines, and the last
	 * dot splits that into the entry order and the member lines. Element 1 of that list is then
	 * bound, and any text after the closing bracket is dropped.
	 */
	@Override
	public Object UpdateBinding(String id, String BindingHint) {
		
		try{
						
			// A null or empty id returns false and changes nothing; BindingHint is not read.
			if( id!=null  && !"".equals(id) ){
				
				int index = id.indexOf("[");
				
				if( index>-1 ){
					
					String pos = id.substring(index+1);	
					id = id.substring(0, index );

					String s = pos.substring(0 , pos.indexOf("]") ); 
					
					try {
						posicion = Integer.parseInt( s );
					} catch (Exception e) {
					}
				}				
						
				index = id.lastIndexOf(".");
					 			
			 	Object  evaluator;
			 							
			 	if( index>-1 ){
				 			 			
	 				evaluator = activity.getDefaultDataContext().get( id.substring(0, index) );	 			
	 				evaluator = Tools.getValueOf( evaluator , id.substring(index+1) );
			 			
			 	}else{	 				
	 				evaluator = activity.getDefaultDataContext().get( id );
			 	} 				
			 			 			
			 	if( posicion>-1 )
			 		try {
			 			@SuppressWarnings("unchecked")
						ArrayList<Object>  data = (ArrayList<Object>) evaluator;
			 		
			 			// If evaluator is not a list or the index is out of range, it stays the
			 			// whole value.
			 			evaluator = data.get(posicion);
			 		}catch(Exception e){}
			 			 			
			 		// The field binding is passed, not the caller's hint.
			 		return UpdateBinding( evaluator, binding);			 	
			}	

		}catch(Exception e5){}
			
		return false;
	}

	@Override
	public Object UpdateBinding(Object data, String Binding) {
				
		if( data !=null )  dataAux = new WeakReference<Object>(data);
		if( data ==null &&  dataAux!=null && dataAux.get()!=null )  data = dataAux.get();
		
		
		// A null value leaves the text as it is, and the handlers are still read.
		if( binding!=null ){			
			try{
				if (  MButton.empty.equals(binding) )
					this.setText(data.toString());
				else
					this.setText(Tools.getValueOf(data, binding).toString());	
			}catch(Exception e){}
		}		
					

		try{			
			// If the lookup throws or the value is not an OnClickListener, the previous handler
			// stays.
			onClickBind = (OnClickListener) Tools.getValueOf( data , onClickSTRING );
		}catch(Exception e){}	
						
		try{			
			onLongClickBind = (OnLongClickListener) Tools.getValueOf( data , onLongClickSTRING );
		}catch(Exception e){}	
		
		// INVISIBLE keeps the layout space. A later bind that brings a handler shows the button
		// again.
		if( onClickBind==null && onLongClickBind==null && custom==null  )			
			 this.setVisibility( View.INVISIBLE );
		else if( getVisibility()==View.INVISIBLE )
			 this.setVisibility( View.VISIBLE );
				
		return data;
	}

	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	/**
	 * Given data is bound directly without any lookup. Neither overload here reads its hint, so
	 * [ALL] does not change what is bound.
	 */
	@Override
	public void setBindingContext(String BindingContext, Object data) {
		
		this.BindindContext = BindingContext;
		
		try {

			if( data!=null )
				UpdateBinding( data , "[ALL]");		
			
			else						
				UpdateBinding(BindingContext, "[ALL]");
			
		} catch (Exception e) {
		}

	}

	/**
	 * Ids are compared as exact strings, so a context with an [n] index reacts only to ids that
	 * carry the same index.
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {

		@Override
		public void onUpdate(String id, String update) {

			try {

				if (id.equals(BindindContext) && (update.equals(binding) || "[ALL]".equals(update)))
					UpdateBinding(id, update );

			} catch (Exception e) {
			}

		}

		@Override
		public void onAsign(String id) {
			try {

				if (id.equals(BindindContext))
					UpdateBinding(id, "[ALL]");

			} catch (Exception e) {
			}
		}
	};
}
