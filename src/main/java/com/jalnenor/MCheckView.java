/*
 * Shows a check box whose label comes from the activity's data context and is rendered as HTML.
 * Init reads the {Binding x} path from android:text, the typeface and the BindingContext
 * attribute. On attach the box finds the IBindingContentProvider and either registers for changes,
 * when the context came from attributes, or inherits the context of the nearest container. Only
 * UpdateBinding(String) binds: it resolves the id the way MButton does and sets the label. The
 * Object overload does nothing, and the checked state is never bound.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class MCheckView extends CheckBox   implements  IBindingItem,  IBindable{

	private IBindingContentProvider activity;
	static final String empty = "empty";
	IBindableControlContainer container;
	private String binding = null;
	private String BindindContext = null;
	

	/**
	 * Skips Init, so no binding path, context or typeface is read from attributes.
	 */
	public MCheckView(Context context) {
		super(context);
	}

	public MCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}

	public MCheckView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}
	
	/**
	 * Set only when the context came from the attributes; attach then registers for change events.
	 */
	boolean BindingContextFromAttrs=false;
	
	@Override
	protected void onAttachedToWindow() {	
		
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
					// With no provider, a whole-value binding gets an empty label, and the
					// superclass attach still runs before returning.
					if ("".equals(binding) || MCheckView.empty.equals(binding))
						setText("");

					super.onAttachedToWindow();
					
					return;
				}
			}
		}
		
		try {
			
			if (BindindContext != null) {
	
				if (BindingContextFromAttrs)
					activity.addOnDataContextChange(dataContextChanged);
				
				// binding is passed as the hint, so the hint check in UpdateBinding passes
				// whenever a path exists.
				UpdateBinding(BindindContext, binding);
	
			} else {
	
				ViewParent p = getParent();
	
				while (p != null) {
					if (p instanceof IBindableControlContainer) {
						IBindableControlContainer pc = (IBindableControlContainer) p;
	
						if (pc.getBindingContext() != null
								&& pc.getBindingContext().length() > 0) {
	
							container = pc;
							pc.getBindingItems().add(this);
							// setBindingContext also binds at once with the [ALL] hint.
							setBindingContext(pc.getBindingContext(), null);
	
							break;
						}
					}
					p = p.getParent();
				}
			}	
		
		}catch(Exception e5){}
		
		// The superclass attach runs after binding here.
		super.onAttachedToWindow();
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
		

		
		super.onDetachedFromWindow();
	}

	protected void Init(AttributeSet attrs) {
		
		try{
			
			

			TypedArray a = getContext().obtainStyledAttributes(attrs,
					new int[] { android.R.attr.background, android.R.attr.text });
			
			// A missing android:text gives an empty label.
			String data = a.getText(1) != null ? a.getText(1).toString() : "";

			if (data.startsWith("{")) {
				
				String st = data.toString().replace("Binding", "")
						.replace("{", "").replace("}", "").trim();

				if (st.length() == 0)
					st = empty;

				binding = st;
					
			} else {
				setText(data);
			}
			
			a.recycle();
			
			a  =  getContext().obtainStyledAttributes(attrs , R.styleable.Binds);

			if( !isInEditMode() ){
				try{
							
					String typeface = a.getString(R.styleable.Binds_Typeface);
					Typeface   tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf" );
					if( typeface!=null )  tf = Typeface.createFromAsset(getContext().getAssets(), typeface );
					setTypeface( tf  );
				
				}catch(Exception e3){
					Log.e("BINDING" , "Error loading Typeface : "+ e3.toString() );
				}
			}								

				// A missing attribute leaves data null, and the exception goes to the outer catch.
				// The context then stays null and no change listener is registered.
				data = a.getString(R.styleable.Binds_BindingContext);
				
				if( data.startsWith("{" ) ){
					
							String st = data.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();

							if (st.length() == 0)
								setBindingContext(empty, null);
							else
								setBindingContext(st, null);

							BindingContextFromAttrs = true;
							
						}else
							setBindingContext(null, null);
						
			a.recycle();
		
		}catch(Exception e){
		}
	}
	
	

	@Override
	public Object UpdateBinding(String id, String BindingHint) {
		
		try {
			
			if( id!=null  && !"".equals(id) ){
				
				// Without a binding path the label never changes.
				if(  binding==null  ) return false;

				
	
				// A hint other than this path or [ALL] leaves the label unchanged; a null hint
				// throws and the method returns false.
				if( BindingHint.equals(binding) || BindingHint.equals("[ALL]")){
					
					// Local, so each call starts without an index, unlike the field in MButton.
					int posicion=-1; 
					
					int  index = id.indexOf("[");
					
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
				 		
				 			evaluator = data.get(posicion);
				 		}catch(Exception e){}
				 			 			
					// A null value throws and is caught, leaving the label as it was.
					if ( MCheckView.empty.equals(binding) )
						setText(evaluator.toString());
					else
						setText(Tools.getValueOf(evaluator, binding).toString());
					
					postInvalidate();				
				}				

			}	

		}catch(Exception e5){}

		// Returns false in every case, even after the label was set.
		return false;
	}

	@Override
	public Object UpdateBinding(Object data, String Binding) {
		// No data object is bound; setBindingContext here never calls this overload.
		return null;
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {

		// Every label, bound or not, is parsed as HTML, so <b>Hi</b> shows a bold Hi. A null text
		// throws in toString and falls through to the plain call.
		try{  super.setText(Html.fromHtml( text.toString() ) , type);
		}catch(Exception e){
			super.setText(text, type);
		}
				
	}
	
	
	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	@Override
	public void setBindingContext(String BindingContext, Object data) {

		this.BindindContext = BindingContext;

		try {

			// The data argument is ignored; only the id is looked up.
			UpdateBinding(BindingContext, "[ALL]");

		} catch (Exception e) {
		}
	}
	
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {

		@Override
		public void onUpdate(String id, String update) {

			try {

				// Same filter as MButton's change listener: the id must match exactly, and the
				// update must name this path or be [ALL].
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
