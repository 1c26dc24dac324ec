/*
 * ActionBarActivity that owns a DefaultDataContextClass and relays its change events to registered
 * DataContextChange listeners, which makes it an IBindingContentProvider. The constructor attaches
 * AsignListener, which forwards OnUpdate and OnAsign to each listener in registration order. The
 * activity also keeps the toolbar passed to setSupportActionBar. On each resume it tries to set a
 * bundled Roboto bold typeface on the platform action-bar title view.
 */
package com.jalnenor;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.util.ArrayList;

public class MActionBarActivity extends ActionBarActivity implements IBindingContentProvider {
	
	protected final DefaultDataContextClass DefaultDataContext;
	public MActionBarActivity() {		
		this.DefaultDataContext = new DefaultDataContextClass();  
		// Field initializers run before this constructor body, so AsignListener and listeners
		// already exist here.
		this.DefaultDataContext.setOnChangeListener(AsignListener);
	}

	private DefaultDataContextClass.OnChangeListener AsignListener = new DefaultDataContextClass.OnChangeListener() {
		@Override
		public void OnUpdate(String id, String campo) {
			try{
				// The data context calls this on the main thread. If one listener throws, the
				// catch silently skips the listeners after it for that event.
				int size = listeners.size();
				for(int i =0; i< size; i++)
					listeners.get(i).onUpdate(id, campo);
			}catch(Exception ex){
			}					
			
		}
		
		@Override
		public void OnAsign(String id) {
			try{
				int size = listeners.size();
				for(int i =0; i< size; i++)
					listeners.get(i).onAsign(id);
			}catch(Exception ex){
			}			
		}
	};

	private ArrayList<DataContextChange> listeners = new ArrayList<DataContextChange>();
	@Override
	public void addOnDataContextChange(DataContextChange listener) {
		listeners.add(listener);	
	}

	@Override
	public void removeOnDataContextChange(DataContextChange listener) {
		// Removes the first equal entry only. add allows duplicates, so a listener added twice
		// gets each event twice until it is removed twice.
		listeners.remove(listener);			
	}

	@Override
	public DefaultDataContextClass getDefaultDataContext() {
		return DefaultDataContext;
	}


    private Toolbar mToolbar;
    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar){
        super.setSupportActionBar(toolbar);
        this.mToolbar = toolbar;
    }
    public Toolbar getActionBarToolbar(){
        return this.mToolbar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
        	// Looks up the platform title id by name. Any failure, including a missing title view,
        	// is swallowed by the catch and leaves the default typeface.
        	int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
	        TextView actionBarTitleView =  (TextView)getWindow().findViewById(actionBarTitle);
	
	        	if (actionBarTitleView.isInEditMode() == false){
		            // The font is loaded from assets again on every resume.
		            Typeface robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		            
		            if (actionBarTitleView != null) {
		               actionBarTitleView.setTypeface(robotoBold);
		            }
	        	}
	} catch (Exception e) {	  }
    }

}
