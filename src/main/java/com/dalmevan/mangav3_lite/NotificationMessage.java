/*
 * A notification bar that slides up from its own bottom edge, showing a text, an icon and accept,
 * cancel and close buttons. Callers fill a Builder and pass it to Show(Builder), which copies the
 * text, icon and listener into the views and slides the bar in. Pressing any of the three buttons
 * reports which one to the listener and then slides the bar out. status tracks the animation
 * phase: HIDE to SHOWING to SHOW on the way in, and SHOW to HIDDING to HIDE on the way out. Other
 * classes read it to decide whether to call Hide.
 */
package com.dalmevan.mangav3_lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationMessage extends FrameLayout {
	private TextView lblTexto;
	private android.widget.Button btnAceptar;
	private android.widget.Button btnCancelar;
	private android.widget.Button btnCerrar;
	private ImageView icon;
	
	/**
	 * Every constructor calls Init, so the child views and button listeners exist whichever way
	 * the view is created.
	 */
	public NotificationMessage(Context context) {
		super(context);
		Init();
	}

	public NotificationMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
	
	public NotificationMessage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}
	
    interface OnButonClickListener {
		enum Button{ACEPT,CANCEL,CLOSE}
    	void onClick(Button b);
    }
    
	/**
	 * Inflates the layout without a parent and adds it as a child, then keeps the views that
	 * Show(Builder) fills and that the click listener tells apart.
	 */
	protected void Init(){
		View root = inflate(getContext(), R.layout.notification_message, null);
		lblTexto = (TextView)root.findViewById(R.id.lbl_notification_message_text);
		this.btnAceptar = (android.widget.Button)root.findViewById(R.id.btn_notification_message_accept);
		this.btnAceptar.setOnClickListener(onClick);
		this.btnCancelar = (android.widget.Button)root.findViewById(R.id.btn_notification_message_cancel);
		this.btnCancelar.setOnClickListener(onClick);
		this.btnCerrar = (android.widget.Button)root.findViewById(R.id.btn_notification_message_close);
		this.btnCerrar.setOnClickListener(onClick);
		this.icon = (ImageView) root.findViewById(R.id.img_notification_message_incon);
		
		this.addView(root);
	}
	
	/**
	 * The listener is called before Hide starts, and a null listener only skips the callback.
	 * Clicks from any other view are ignored.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == btnAceptar){
				if(_OnButonClickListener!=null) _OnButonClickListener.onClick(OnButonClickListener.Button.ACEPT);
				NotificationMessage.this.Hide();
			}else if(v == btnCancelar){
				if(_OnButonClickListener!=null) _OnButonClickListener.onClick(OnButonClickListener.Button.CANCEL);
				NotificationMessage.this.Hide();
			}else if(v == btnCerrar){
				if(_OnButonClickListener!=null) _OnButonClickListener.onClick(OnButonClickListener.Button.CLOSE);
				NotificationMessage.this.Hide();
			}
			
		}
	};
	/**
	 * Collects the values Show(Builder) copies into the views. Fields never set stay null, or 0
	 * for the icon, and are passed on as they are.
	 */
	static class Builder{
		private OnButonClickListener mOnButonClickListener;
		private CharSequence mTitle;
		private CharSequence btnAceptarText;
		private CharSequence btnCancelarText;
		private int icon;

		public NotificationMessage.Builder OnButonClickListener(OnButonClickListener listener) {
			this.mOnButonClickListener= listener;
			return this;
		}

		public NotificationMessage.Builder Title(CharSequence title) {
			this.mTitle= title;
			return this;
		}

		public NotificationMessage.Builder ButtonsText(CharSequence accept, CharSequence cancel) {
			this.btnAceptarText = accept;
			this.btnCancelarText = cancel;
			return this;
		}
		public NotificationMessage.Builder Icon(int icon) {
			this.icon= icon;
			return this;
		}

	}
	private OnButonClickListener _OnButonClickListener;
	
	public enum Status{SHOWING,HIDE,HIDDING,SHOW};
	/**
	 * Starts as HIDE, so a Hide call before the first Show does nothing.
	 */
	public Status status = Status.HIDE;
	/**
	 * Acts only from SHOW, so a Hide call during the show animation is ignored. It slides the bar
	 * down by its own height over 500 ms and sets it to GONE only when the animation ends.
	 */
	public void Hide() {
		if(this.status==Status.SHOW){
			this.status = Status.HIDDING;
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			animation.setDuration(500);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {

		        @Override
		        public void onAnimationStart(Animation animation) {
		        	

		        }

		        @Override
		        public void onAnimationRepeat(Animation animation) {
		           
		        }

		        @Override
		        public void onAnimationEnd(Animation animation) {
		        	NotificationMessage.this.status = Status.HIDE;
		            setVisibility(View.GONE);
		        }
		    });
			this.startAnimation(animation);        
		}
	}
	/**
	 * Skipped only when already in SHOW, so it restarts from SHOWING or HIDDING. It slides in from
	 * its own height below, and status becomes SHOW only when the animation ends.
	 */
	private void Show() {
		if(this.status!=Status.SHOW){
			this.status = Status.SHOWING;
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(500);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {

		        @Override
		        public void onAnimationStart(Animation animation) {
		        	 NotificationMessage.this.setVisibility(View.VISIBLE);
		
		        }

		        @Override
		        public void onAnimationRepeat(Animation animation) {
		           
		        }

		        @Override
		        public void onAnimationEnd(Animation animation) {
		        	NotificationMessage.this.status = Status.SHOW;
		        }
		    });
			this.startAnimation(animation);        
			
			// Made visible right away as well as in onAnimationStart, so the animation runs on a
			// visible view.
			this.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Replaces the text, button labels, icon and listener on each call, then starts the show
	 * animation.
	 */
	public void Show(Builder build) {
		this.lblTexto.setText(build.mTitle);
		this.btnAceptar.setText(build.btnAceptarText);
		this.btnCancelar.setText(build.btnCancelarText);
		this.setOnButonClickListener(build.mOnButonClickListener);
		this.icon.setImageResource(build.icon);
		this.Show();
	}
	private void setOnButonClickListener(OnButonClickListener listener) {
		this._OnButonClickListener = listener;
	}
}
