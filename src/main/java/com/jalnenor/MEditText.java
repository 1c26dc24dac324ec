/*
 * An EditText that fills its text from a data context. "{Binding name}" in android:text picks the
 * property, and the context name comes from an attribute or from the nearest ancestor container.
 * On attach it finds the provider activity by unwrapping the Context and registers for
 * data-context callbacks, which call UpdateBinding. On detach it undoes this. It also offers a
 * sign-locked negative mode, suppression of the soft keyboard, and a debounced callback that fires
 * once typing has paused.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewParent;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;

/**
 * MEditText puede ser usado como un control único en nuestro xml, puede hacer binding de una propiedad 
 * O puede ser parte de un container, valiendonos de BindingContext, para obtener su valor
 */
public class MEditText extends EditText implements IBindingItem,IBindable {
    /**
     * Only stores the flag; the input type is not restored when it becomes false.
     */
    private boolean avoidKeyBoard = false;
    private int lastInputType = InputType.TYPE_CLASS_TEXT;
    private boolean negativo = false;
    private String binding=null;
    
    /**
     * avoidKeyboard
     * @param avoid si deseamos evitar que aparezca el teclado virtual
     */
    public MEditText AvoidKeyBoard(boolean avoid) {
        // Passing true saves the input type and sets TYPE_NULL so no soft keyboard opens. From
        // Honeycomb on, raw input stays text and the text stays selectable. Passing false only
        // stores the flag. Returns this for chaining.
        avoidKeyBoard=avoid;
        if (avoid) {
            lastInputType = getInputType();
            setInputType(InputType.TYPE_NULL);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                setRawInputType(InputType.TYPE_CLASS_TEXT);
                setTextIsSelectable(true);
            }
        }
        return this;
    }
    
	/**
	 * Name of the data-context entry to read from; filled from the attribute or from a container
	 * on attach.
	 */
	private String BindindContext=null;
	boolean BindingContextFromAttrs = false;
	
	/**
	 * Si queremos que trabaje como un simple textbox con valores negativo, se pone este modo
	 * Que maneja si es negativo o positivo el texto en dicho Edit
	 * @param estado valor deseado
	 */
	public void setNegativo(boolean estado){
		// When set, any minus signs are removed and one is put in front, so "12-3" becomes "-123".
		// When cleared, every minus is removed. The cursor moves to the end in both cases.
		negativo=estado;
		String text = getText().toString();
		if (negativo){
			if (!text.toString().startsWith("-")){
				text = "-"+text.toString().replace("-", "");
				setText(text);
				setSelection(text.length());
			}						
		}else{
			if (text.toString().startsWith("-")){
				
					text = text.toString().replace("-", "");
					setText(text);
					setSelection(text.length());
								
			}
		}
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// In negative mode a selection starting at 0 is pushed to 1 so the cursor cannot go before
		// the sign. The nested call sees 1 and stops. The catch covers text too short for index 1.
		if (selStart <= 0){
			 try{
				 if (negativo)
					 setSelection(1,selEnd);
			 }catch(Exception e){} 
		}
	}
	
	
	@Override
	protected  void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter){
		// Layout previews skip the sign logic.
		if (this.isInEditMode()){
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
			return ;
		}
		// The mode is first resynced from the current text, so deleting the leading minus turns it
		// off and typing one turns it on.
		String aux = getText().toString();
		if (!aux.toString().startsWith("-") && negativo){
			negativo=false;
		}else if (aux.startsWith("-"))
			negativo=true;
		if (negativo){
			if (!text.toString().startsWith("-")){
				// setText re-enters this method, so returning keeps this outer call from
				// continuing with the old text.
				setText("-"+text.toString().replace("-", ""));
				setSelection(start+1);	
				return;
			} else if (Math.signum(Tools.Numeric.parseDouble(text.toString(), -1.0).doubleValue())>1){
				setText("-"+text);
				setSelection(start+1);
			}
		}	
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	
	ArrayList<TextWatcher> mListeners;
	IBindableControlContainer container;
	private IBindingContentProvider activity;
	public MEditText(Context context, AttributeSet attr) {
		super(context, attr);
		Init(attr);
	}

	/**
	 * Marker binding meaning "show the whole object via toString" rather than one property.
	 */
	static final String empty = "empty";

	Timer timer = new Timer();
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		try {
			// The provider may be the Context itself or up to two ContextWrapper layers down. If
			// none is found, a whole-object binding shows empty text and the view stays unbound.
			activity = (IBindingContentProvider) getContext();
		} catch (Exception e) {
			try {
				activity = (IBindingContentProvider) ((ContextWrapper)getContext()).getBaseContext();
			} catch (Exception e2) {
				try {
					activity = (IBindingContentProvider) ((ContextWrapper)((ContextWrapper)getContext()).getBaseContext()).getBaseContext();
				} catch (Exception e3) {
					if ("".equals(binding) || empty.equals(this.binding)) {
						setText("");
					}
					return;
				}	
			}			
		}
		
		try {
			if (this.BindindContext!=null) {
				activity.addOnDataContextChange(this.dataContextChanged);
				if (this.BindingContextFromAttrs) {
					activity.addOnDataContextChange(this.dataContextChanged);
				}
			} else{
				//Buscar el BindingContext si este fue asignado antes por algun IBindableControlContainer
				ViewParent parent = getParent();
				// Walks up to the first container with a non-empty context. The view joins that
				// container's item list so it can refresh it, and takes its context name.
				while (parent!= null){
					if (parent instanceof IBindableControlContainer){
						IBindableControlContainer p =(IBindableControlContainer)parent;
						if (p.getBindingContext()!=null && p.getBindingContext().length()>0){
							container = p;
							p.getBindingItems().add(this);
							this.BindindContext=p.getBindingContext();
							break;
						}
					}
					parent = parent.getParent();
				}
			} 
		} catch (Exception e) {}
		
		// Fills the text once on attach, without waiting for a change event.
		UpdateBinding(this.BindindContext,this.binding);		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			// The catch covers detaching when no provider was found on attach.
			activity.removeOnDataContextChange(dataContextChanged);
		} catch (Exception e) {}
		activity=null; 
		if (container!=null){
			container.getBindingItems().remove(this);
			// The context came from the container, so the next attach looks for it again.
			BindindContext=null;
		}
		container=null;
		super.onDetachedFromWindow();
	}
	
	private void Init(AttributeSet attr) {
		try {
			TypedArray a = getContext().obtainStyledAttributes(attr, new int[]{android.R.attr.background, 
					android.R.attr.text});
			
			// "{Binding name}" binds to name, and "{Binding}" becomes "empty", which shows the
			// whole object. Anything else is literal text, and no android:text gives "".
			String data = a.getText(1) != null ? a.getText(1).toString() : "";
			if (data.startsWith("{")){
				String binding =  data.toString().replace("Binding", "").replace("{","").replace("}", "").trim();
				if (binding.length()==0){binding=empty;}
				this.binding = binding;
			}else{
				setText(data);
			}
			a.recycle();
			
		 a = getContext().obtainStyledAttributes(attr,R.styleable.Binds);	
	        try{
	            if (!this.isInEditMode()){
	                String typeface = a.getString(R.styleable.Binds_Typeface);
	                // Roboto-Light from the assets is the default; a Typeface attribute gives
	                // another asset path. Any load failure is only logged, so the view keeps its
	                // font.
	                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
	                if (typeface !=null){
	                     tf = Typeface.createFromAsset(getContext().getAssets(), typeface);
	                }
	                setTypeface(tf);
	            }
	        }catch(Exception ex){
	            Log.e("BINDING", "Error loading Typeface : "+ex.toString());
	        }
	     
	        
		    // A name given here is marked BindingContextFromAttrs, so attach does not replace it
		    // with a container's context.
		    data = a.getString(R.styleable.Binds_BindingContext);
	    	if (data != null && data.startsWith("{")){
	    		String binding =  data.toString().replace("Binding", "").replace("{","").replace("}", "").trim();
	    		// An empty "{Binding}" context becomes "empty"; without the attribute or without
	    		// braces there is no context.
	    		if (binding.length()==0){setBindingContext(empty,null);}else{
	    			setBindingContext(binding, null);
	    		}	
	    		this.BindingContextFromAttrs=true;
	    	}else{
	    		setBindingContext(null,null);
	    	}
		    
	    	boolean avoidKeyBoard = a.getBoolean(R.styleable.Binds_avoidKeyBoard, false);
            this.AvoidKeyBoard(avoidKeyBoard);
            a.recycle();
	    	
		}catch(Exception e){}
		
	}
	
			
////////////////BINDIBLE CONTROL
	
	@Override
	public Object UpdateBinding(String id,String bind) {	
		// Returns false for an empty id, for a bind that names neither this binding nor "[ALL]",
		// and for any exception. For "order.items[2]" it reads "order", then its "items" property,
		// then element 2. A bad index like "[x]" is ignored and the list itself is used.
		if (id==null || "".equals(id)) return false;
		try{
			if (binding!=null && (bind.equals(binding) || bind.equals("[ALL]"))){
	            int posicion = -1;
	            int index = id.indexOf("[");
	            if (index>-1){
	            	String pos = id.substring(index+1);
	            	id = id.substring(0,index);
	            	String s = pos.substring(0,pos.indexOf("]"));
	            	try{posicion = Integer.parseInt(s);}catch(Exception e){posicion = -1;}
	            } 
	            index = id.lastIndexOf(".");
	            Object evaluator = null;
	            if (index>-1){
	            	evaluator = activity.getDefaultDataContext().get(id.substring(0,index));
	                evaluator = Tools.getValueOf(evaluator, id.substring(index+1));
	            }else{
	            	evaluator = activity.getDefaultDataContext().get(id);
	            } 
	            if (posicion>-1){
	            	try{
	            		ArrayList<Object> data = (ArrayList<Object>)evaluator;
	                	evaluator = data.get(posicion);
	            	}catch(Exception e){}
	            }
	            // The resolved object is handed to the overload below, and its return value is
	            // passed on.
	            return UpdateBinding(evaluator,binding);
	         } else  return false;  
		}catch(Exception e){
			return false;
		} 		
	}

	WeakReference<Object> dataAux;
	
	@Override
	public Object UpdateBinding(Object obj,String bind) {
		if (binding!=null){
			if (obj!=null) dataAux = new WeakReference<Object>(obj);
			if (obj==null && dataAux!=null && dataAux.get()!=null)
				obj = dataAux.get();
            if (empty.equals(binding)){
                setText(obj.toString());
            }else{
                setText(Tools.getValueOf(obj, binding).toString());
            }	
		}		
		return obj; 
	}
	
	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	@Override
	public void setBindingContext(String BindingContext,Object data) {
		// With data, the text is filled straight from it; otherwise the context name is resolved
		// through the provider.
		this.BindindContext=BindingContext;
		try{
			if (data!=null) UpdateBinding(data,"[ALL]");
			else UpdateBinding(BindingContext,"[ALL]");
		}catch(Exception e){}
	}

	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
		@Override
		public void onUpdate(String id,String update) {
			try {
				if (id.equals(BindindContext) && (update.equals(binding) || "[ALL]".equals(update))) {
					UpdateBinding(id, update);
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onAsign(String id) {
			try {
				if (id.equals(BindindContext)) {
					UpdateBinding(id, "[ALL]");
				}
			} catch (Exception e) {
			}
		}
	};
	
	  /** 	
    *Retorno del texto ya que Text ya esta ocupado por el atributo del XML 
    * @return Texto del Edittext
    */
   public String getString(){
	   return getText().toString();
   }

   /**
    * Agrege un Text Watcher, a comparacion del normal este si se puede eliminarse luego sin problemas
    */
	public void addTextChangedListener(TextWatcher watcher){
		// The local list lets trigerEventAtEndWrite re-route every watcher later, and lets the
		// getters below find them.
		if (mListeners==null)
			mListeners = new ArrayList<TextWatcher>();
		super.addTextChangedListener(watcher);
		mListeners.add(watcher);
	}
	/**
	 * Removemos un Text watcher, sin problemas
	 */
	public void removeTextChangedListener(TextWatcher watcher){
		try{
			// If no watcher was ever added, the list is null and the exception is swallowed after
			// the widget has removed it.
			super.removeTextChangedListener(watcher);
			mListeners.remove(watcher);
		}catch(Exception e){}
	}
	/**
	 * Retorna el Text Watcher con indice deseado
	 * @param indice
	 * @return TextWatcher si exite
	 */
	public TextWatcher getTextChangedListener(int indice){
		// An index out of range, or a list that is still null, gives null.
		TextWatcher watcher = null;
		try{
			watcher = mListeners.get(indice);
		}catch(Exception e){}
		return watcher;
	}
	/**
	 * Retorna el Text Watcher deseado
	 * @param watcher
	 * @return TextWatcher si esta y null si no existe
	 */
	public TextWatcher getTextChangedListener(TextWatcher watcher){
		// A watcher not in the list gives indexOf -1, which the index lookup turns into null.
		return mListeners == null ? null : getTextChangedListener(mListeners.indexOf(watcher));
	}
	
	 /**
	  * Pause in milliseconds that counts as the end of writing; the background thread reads it.
	  */
	 long DELAY = 500;
	/**
	 * Agregara un nuevo text watcher al EdittText q se activara 
	 * cuando se termine de editar el EdittText
	 * @param newDELAY
	 */
	 public void trigerEventAtEndWrite(int newDELAY, final WriteListener event){
		    // Every watcher added so far is detached from the widget. The single watcher installed
		    // below forwards each callback to them, so they still run, and then restarts the pause
		    // timer.
		    DELAY=newDELAY;
			if (mListeners==null)
				mListeners = new ArrayList<TextWatcher>();
			if (mListeners.size()>0)
				for(TextWatcher watcher : mListeners){
					super.removeTextChangedListener(watcher);
			}
			TextWatcher trigerWatcher = new TextWatcher() {
				private long after;
				private String s;
				private Thread t;
				private Runnable runnable_EditTextWatcher = new Runnable() {
			           @Override
			           public void run() {
			              // Loops until DELAY ms have passed since the last change. For example,
			              // with 500 ms and keystrokes at 0, 300 and 600 ms, it fires just after
			              // 1100 ms. The event is then posted to the UI thread, and clearing t
			              // lets the next edit start a new thread.
			              while (true) {   
			                 if( (System.currentTimeMillis() - after) > DELAY){
			                    post(new Runnable() {
				                    @Override
				                    public void run() {
			                    	   event.OnEndWrite(MEditText.this);
				                    }
				                 });
			                    break;
			                 }
			              }
			              t=null;
			           }
			        };
							
			    @Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					for(TextWatcher watcher : mListeners){
						watcher.beforeTextChanged(s,start,count,after);
				    }									
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					for(TextWatcher watcher : mListeners){
						watcher.onTextChanged(s,start,before,count);
				    }
				}
				@Override
				public void afterTextChanged(Editable s) {
					for(TextWatcher watcher : mListeners){
						watcher.afterTextChanged(s);
				    }
					// Each change pushes the deadline back. Only one waiting thread runs at a time
					// because t is set until it finishes.
					after = System.currentTimeMillis();	 
					if(t == null){
			            t = new Thread(runnable_EditTextWatcher);
			            t.start();
			         }
				}
			};
			
			super.addTextChangedListener(trigerWatcher);
	 }
	 
    /**
     * Callback for trigerEventAtEndWrite, run on the UI thread once typing has paused.
     */
    public interface WriteListener{
    	 void OnEndWrite(MEditText editText);
    }

}
