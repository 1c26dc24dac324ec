/*
 * An overlay that fades in over its parent with a message and fades out to GONE. Init runs from
 * the MRelativeLayout constructor: outside edit mode it adds the centered ly_loading view, keeps
 * its title text view and starts hidden. show sets the text, brings the panel to the front and
 * fades it in over 300 ms. hide fades it out over 600 ms, and the hiding flag stops repeated calls
 * from restarting the fade.
 */
package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Es una capa que se muestra por encima del control padre, usando fades
 * @see MTextView
 * @see MRelativeLayout
 */
public class MLoadingPanel extends MRelativeLayout{
	
	/**
	 * Assigned inside Init, which runs during the superclass constructor. Giving this field an
	 * initializer would overwrite that assignment once the superclass constructor returns.
	 */
	MTextView txtTitulo;
	
	public MLoadingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 
	
	public MLoadingPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void Init(AttributeSet attrs) {
		super.Init(attrs);
		
		if (isInEditMode()) {
			TextView demo  = new TextView(getContext());
			demo.setText("Loading ...");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(	LayoutParams.MATCH_PARENT, 	LayoutParams.MATCH_PARENT);
			setBackgroundColor(0xFFFFFF);
			params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
			demo.setLayoutParams(params);
			addView(demo);
			setVisibility(VISIBLE);
		}else{
			View panelLoading = inflate(getContext(), R.layout.ly_loading, null);
			RelativeLayout.LayoutParams loadingparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			loadingparams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
			panelLoading.setLayoutParams(loadingparams);
			txtTitulo = (MTextView)panelLoading.findViewById(R.id.lblTituloLoading);
			addView(panelLoading);
			// Stays hidden until show is called.
			this.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only while the fade-out runs; the end listener clears it.
	 */
	boolean hiding = false;
	
	public void show(String mensaje) {
		hiding = false;
		if(txtTitulo!=null){
			txtTitulo.setText(mensaje);
		}
		setVisibility(View.VISIBLE);
		bringToFront();
		AlphaAnimation animation1 = new AlphaAnimation(0,1);
	    animation1.setDuration(300);
	    startAnimation(animation1);
	}
	public void hide() {
		// Returns early when the panel is already hidden or fading, so a second call does not
		// restart the 600 ms fade.
		if(getVisibility()==View.GONE || hiding){
			return;
		}
		hiding = true;
		AlphaAnimation animation1 = new AlphaAnimation(1, 0);
	    animation1.setDuration(600);
	    animation1.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// The panel becomes GONE only after the fade ends, so it stays visible while
				// fading.
				setVisibility(View.GONE);
				hiding = false;
			}
		});
	    startAnimation(animation1);
	}
	
	public void setTxtTitulo(String titulo){
		if (txtTitulo!=null){
			txtTitulo.setText(titulo);
		}
	}
}
