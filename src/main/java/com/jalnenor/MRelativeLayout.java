package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**  
 * Es un contenedor que contiene hijos vinculables por si mismo<br/>
 * <p>Los hijos, pueden ser propiedades de este o simplemente hijos
 * <br/>Este componente tiene la habilidad de detectar en que ventana se encuentra por comodidad, por lo tanto no es necesario usar siempre el evento onResume y el evento onDestroy
 */
public class MRelativeLayout extends RelativeLayout  implements IBindableControlContainer {

	private  String BindindContext="";
	final static String empty="empty";
	
	/**
	 * Init sets these to 0 when it reads the attributes. Like -1, a non-positive value means no
	 * limit.
	 */
	int mBoundedWidth = -1;
    int mBoundedHeight = -1; 

	@Override
	public String getBindingContext() {
		return BindindContext;
	}
	
	public MRelativeLayout(Context context) {
		super(context);
	}
	public MRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);
	}
	@SuppressLint("NewApi")
	public MRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		Init(attrs);
	}
	
	@Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adjust width as necessary
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only the size is clamped and the mode is kept. Bounds of zero or below, or larger than
        // the offered size, change nothing.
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
	
	
	IBindingContentProvider activity;
	
/**
 * Called from the constructors, so a subclass override runs before that subclass's field
 * initializers.
 */
protected void Init(AttributeSet attrs){
		
		try {
			TypedArray a = getContext().obtainStyledAttributes(	attrs, R.styleable.Binds);
			try {
				// Me obtiene el valor definido del binding
				String data = a.getString(R.styleable.Binds_BindingContext);
				// A missing attribute gives null and throws here; the max sizes are read after.
				if(!data.startsWith("{")){
					throw new Exception("Seems like there is a BindingContext but its not well format {Binding value}");
				}
				// "{Binding items}" becomes the context name "items".
				String binding = data.toString().replace("Binding", "").replace("{", "").replace("}", "").trim();
				if (binding.length()==0){
					BindindContext = empty;
				}
				BindindContext = binding;
			} catch (Exception e) {
			}
			mBoundedWidth = a.getDimensionPixelSize(R.styleable.Binds_MaxWidth, 0);
			mBoundedHeight = a.getDimensionPixelSize(R.styleable.Binds_MaxHeight, 0);
			a.recycle();
		} catch (Exception e) {
		}
	}
	
	public MRelativeLayout setMaxWidth(int width_pixel){
		// Applies on the measure pass this asks for.
		mBoundedWidth = width_pixel;
		requestLayout();
		return this;
	}
	
	public MRelativeLayout setMaxHeight(int height_pixel){
		mBoundedHeight = height_pixel;
		requestLayout();
		return this;
	}
	
	private boolean attachedToWindow = false;// Evita problemas de performance al redibujar cuando este no esta attachado
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
	    // Finds the provider on the context or through up to two ContextWrapper layers. If none is
	    // found, it returns unregistered and activity stays null.
	    try {
			activity = (IBindingContentProvider)getContext();
		} catch (Exception e) {
			try {
				activity = (IBindingContentProvider)((ContextWrapper) getContext()).getBaseContext();
			} catch (Exception e2) {
				try {
					activity = (IBindingContentProvider)((ContextWrapper) ((ContextWrapper) getContext()).getBaseContext()).getBaseContext();
				} catch (Exception e3) {
					return;
				}
			}
			
		}
	    
	    try {
	    	activity.addOnDataContextChange(dataContextChanged);
		} catch (Exception e) {
			return;
		}
		
	}
	
	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow;
	}
	
	
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
		public void onUpdate(String name, String value) {
			try {
				// Reacts only to its own context name and passes the event to the registered
				// items.
				if (name.equals(BindindContext)) {
					for (IBindingItem item : BindingItems) {
						item.UpdateBinding(name, value);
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
				}
			} catch (Exception e) {
			}
			
		}
	
	};
	
	@Override
	protected void onDetachedFromWindow() {
		// Unregistering releases this view from the provider. When no provider was found, the
		// error is swallowed.
		try {
			activity.removeOnDataContextChange(dataContextChanged); 
		} catch (Exception e) {
		}
		activity = null;
		attachedToWindow = false;
		super.onDetachedFromWindow();
	}
	
	private final ArrayList<IBindingItem> BindingItems = new ArrayList<IBindingItem>();
	
	@Override
	public ArrayList<IBindingItem> getBindingItems() {
		return BindingItems;
	}
	
}
