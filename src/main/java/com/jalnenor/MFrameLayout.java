/*
 * A frame layout that holds one binding context name, parsed from its XML attribute, and passes
 * the provider's change notifications on to the binding items in its list. On attach it finds an
 * IBindingContentProvider among its context and base contexts and registers a listener, which it
 * unregisters on detach. getBindingItems returns that live list, and nothing in this class adds to
 * it.
 */
package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * FrameLayout that forwards data context changes to its binding items.
 */
public class MFrameLayout extends FrameLayout implements IBindableControlContainer
{
	final static String empty = "empty";
	private String BindindContext = "";	
	private boolean attachedToWindow = false;
	/**
	 * A full assignment is forwarded as "[ALL]" and an update with its value, but only when the
	 * name equals this layout's context; an exception from any item ends the loop and is
	 * swallowed.
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange()
		{
			@Override
			public void onAsign(String name) {
				try
				{
					if(name.equals(BindindContext))
					{
						for(Iterator<IBindingItem> i = BindingItems.iterator(); i.hasNext(); )
						{
							IBindingItem item = i.next();
							item.UpdateBinding(name, "[ALL]");								
						}
					}
				}
				catch(Exception ex){}									
			}

			@Override
			public void onUpdate(String name, String value) 
			{
				try
				{
					if(name.equals(BindindContext))
					{	
						for(Iterator<IBindingItem> i = BindingItems.iterator(); i.hasNext(); )
						{
							IBindingItem item = i.next();
							item.UpdateBinding(name, value);								
						}
					}
				}
				catch(Exception ex){}
			}

		};
	IBindingContentProvider activity;
	
	private final ArrayList<IBindingItem> BindingItems = new ArrayList<IBindingItem>();
	@SuppressLint("NewApi")
	public MFrameLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);		
		Init(attrs);
	}
	
	public MFrameLayout(Context context, AttributeSet attrs){
		super(context, attrs);		
		Init(attrs);
	}	
	
	public MFrameLayout(Context context) {
		super(context);		
	}
	
	protected void 	Init(AttributeSet attrs)
	{
		try
		{
			// Only the "{Binding name}" form is accepted: the word Binding and the braces are
			// removed and the rest trimmed, so "{Binding Orders}" gives "Orders". Any other value,
			// or a missing one, leaves the context as the empty string.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
			try
			{				
				String mBindings = a.getString(R.styleable.Binds_BindingContext);
				if(mBindings.startsWith("{")==true)
				{
					mBindings = mBindings.toString().replace("Binding", "");
					mBindings = mBindings.replace("{", "");			
					mBindings = mBindings.replace("}", "");
					mBindings = mBindings.trim();
					if(mBindings.length()==0)
						BindindContext = empty;
					BindindContext = mBindings;
				}
				else
					throw new Exception("Seems like there is a BindingContext but its not well format {Binding value}");				
			}
			catch(Exception ex){};
			a.recycle ();
		}
		catch(Exception ex){}	
	}
	
	@Override
	public String getBindingContext() {
				
		return BindindContext;
	}	
	
	@Override
	protected void onAttachedToWindow() 
	{    		
		super.onAttachedToWindow();
		attachedToWindow = true;
		try
		{
			// The context, its base context and the base of that are tried in turn; if every cast
			// fails, the method returns without registering.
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
				catch(Exception ex3){return;}
			}				
		}			
		try
		{
			activity.addOnDataContextChange(dataContextChanged);
		}
		catch(Exception ex){}
	}

	@Override
	public boolean isAttachedToWindow() {
		
		return attachedToWindow;
	}	
	
	@Override
	protected void onDetachedFromWindow() 
	{
		try {
			activity.removeOnDataContextChange(dataContextChanged);
		} catch (Exception	ex) {			
		}
		attachedToWindow = false;
		activity = null;
		super.onDetachedFromWindow();
	}	
	/**
	 * Returns the live list rather than a copy, so the items a caller adds are the ones that get
	 * notified.
	 */
	@Override
	public ArrayList<IBindingItem> getBindingItems() {
		return BindingItems;
	}
}
