/*
 * FrameLayout that keeps an EffectView as its top child and uses it to reveal or hide its own
 * content with a circular hole animation. reveal and hide make the layout invisible, capture the
 * root view's drawing cache as a screenshot and hand it to the overlay as background. They then
 * show the layout again and start the overlay's animation. status records the last requested
 * direction, blocks a repeat of the same request, and lets invert choose reveal or hide from a
 * point or from another view's centre.
 */
package com.dalmevan.mangav3_lite.tests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class RevealLayout extends FrameLayout {

	/**
	 * Overlay that draws the screenshot and the hole; it is created in init, not inflated.
	 */
	EffectView revealViewTop;

	public RevealLayout(Context context) {
		super(context);
		init(context, null);
	}

	public RevealLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RevealLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@SuppressLint("NewApi")
	public RevealLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	void init(Context context, AttributeSet attrs) {
		this.revealViewTop = new EffectView(context);
		this.addView(this.revealViewTop);
		// Starts invisible so the content appears only after a reveal; the layout editor preview
		// shows it anyway.
		this.setVisibility(INVISIBLE);
		if (this.isInEditMode()) {
			this.setVisibility(VISIBLE);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Children inflated from XML are added after init, so this moves the overlay back above
		// them.
		this.revealViewTop.bringToFront();
	}

	public RevealLayout setRevealAnimationTime(int time) {
		this.revealViewTop.setRevealAnimationTime(time);
		return this;
	}

	public RevealLayout reveal(int x, int y) {
		// A reveal already requested is ignored.
		if (this.status != Status.SHOWING) {
			status = Status.SHOWING;
			// The layout is hidden while capturing, so the screenshot shows what lies behind it
			// rather than its content.
			this.setVisibility(View.INVISIBLE);
			View v = this.getRootView();
			v.invalidate();
			v.setDrawingCacheEnabled(true);
			Bitmap b = v.getDrawingCache();
			this.revealViewTop.setBackground(b);
			this.setVisibility(View.VISIBLE);
			// The reveal reports straight to the caller's listener; only hide goes through
			// animOcultarListener.
			this.revealViewTop.setAnimationListener(this.mAnimationListener);
			this.revealViewTop.reveal(x, y);
		}
		return this;
	}

	public RevealLayout hide(int x, int y) {
		if (this.status != Status.HIDING) {
			status = Status.HIDING;
			this.setVisibility(View.INVISIBLE);
			View v = this.getRootView();
			v.setDrawingCacheEnabled(true);
			Bitmap b = v.getDrawingCache();
			this.revealViewTop.setBackground(b);
			this.setVisibility(View.VISIBLE);
			// Hiding uses the wrapping listener, so the layout turns invisible once the hole has
			// closed.
			this.revealViewTop.setAnimationListener(this.animOcultarListener);
			this.revealViewTop.hide(x, y);
		}
		return this;
	}


	public RevealLayout invert(View v) {
		int[] posX = new int[2];
		v.getLocationOnScreen(posX);
		int[] posME = new int[2];
		this.getLocationOnScreen(posME);

		// Gives the centre of v relative to this layout. Example: v at screen position (100, 400)
		// sized 200x80, with this layout at (0, 200), gives x = 100 + 100 = 200 and y = 200 + 40 =
		// 240.
		int x = posX[0] - posME[0] + v.getMeasuredWidth() / 2;
		int y = posX[1] - posME[1] + v.getMeasuredHeight() / 2;
		return invert(x, y);
	}

	public RevealLayout invert(int x, int y) {
		// HIDE is the initial status, so the first invert reveals; SHOWING or SHOW leads to hide.
		if (status == Status.HIDE || status == Status.HIDING) {
			this.reveal(x, y);
		} else if (status == Status.SHOW || status == Status.SHOWING) {
			this.hide(x, y);
		}
		return this;
	}

	Animation.AnimationListener mAnimationListener = null;

	/**
	 * Kept here, so each reveal and hide hands it to the overlay and it gets their events.
	 */
	public void setAnimationListener(Animation.AnimationListener listener) {
		this.mAnimationListener = listener;
	}

	/**
	 * Wraps the caller's listener for hide: at the end it makes the layout invisible and records
	 * the status, then forwards the event.
	 */
	Animation.AnimationListener animOcultarListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			if (RevealLayout.this.mAnimationListener != null) {
				RevealLayout.this.mAnimationListener.onAnimationStart(animation);
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			RevealLayout.this.setVisibility(INVISIBLE);
			RevealLayout.this.status = Status.HIDING;
			if (RevealLayout.this.mAnimationListener != null) {
				RevealLayout.this.mAnimationListener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (RevealLayout.this.mAnimationListener != null) {
				RevealLayout.this.mAnimationListener.onAnimationRepeat(animation);
			}
		}
	};

	Status status = Status.HIDE;

	public Status getStatus() {
		return this.status;
	}

	public enum Status {SHOWING, HIDING, SHOW, HIDE}
}
