package com.AutoScrollViewPager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Stands in for the "auto scroll view pager" library the code was written against: a pager that
 * turns to the next page by itself every interval ms once startAutoScroll is called, going back
 * to the first page after the last. Those automatic turns are slowed down by the duration factor.
 * It pauses while a finger is on it, and while it is off the window.
 */
public class AutoScrollViewPager extends MViewPager {
	private long interval = 1500;
	private double autoScrollDurationFactor = 1.0;
	private boolean autoScroll = false;
	private boolean pausado = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ScrollerLento scroller;

	private final Runnable siguiente = new Runnable() {
		@Override
		public void run() {
			if (!autoScroll)
				return;
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				int item = getCurrentItem() + 1;
				if (item >= adapter.getCount())
					item = 0;
				if (scroller != null)
					scroller.factor = autoScrollDurationFactor;
				setCurrentItem(item, true);
				if (scroller != null)
					scroller.factor = 1.0;
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
		init();
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * ViewPager keeps its scroller private; it is replaced by one that can stretch the animation.
	 * If that fails the pages still turn, at the usual speed.
	 */
	private void init() {
		try {
			Field campo = ViewPager.class.getDeclaredField("mScroller");
			campo.setAccessible(true);
			scroller = new ScrollerLento(getContext());
			campo.set(this, scroller);
		} catch (Exception e) {
			scroller = null;
		}
	}

	private static class ScrollerLento extends Scroller {
		double factor = 1.0;

		ScrollerLento(Context context) {
			super(context, new Interpolator() {
				@Override
				public float getInterpolation(float t) {
					// Starts fast and slows down at the end.
					t -= 1.0f;
					return t * t * t * t * t + 1.0f;
				}
			});
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Multiplies the length of the automatic page turns (10 = ten times slower).
	 */
	public void setAutoScrollDurationFactor(double factor) {
		this.autoScrollDurationFactor = factor;
	}

	public void startAutoScroll() {
		autoScroll = true;
		pausado = false;
		handler.removeCallbacks(siguiente);
		handler.postDelayed(siguiente, interval);
	}

	private void stopAutoScroll() {
		autoScroll = false;
		handler.removeCallbacks(siguiente);
	}

	private void pausar() {
		if (autoScroll) {
			stopAutoScroll();
			pausado = true;
		}
	}

	private void reanudar() {
		if (pausado)
			startAutoScroll();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int accion = ev.getActionMasked();
		if (accion == MotionEvent.ACTION_DOWN) {
			pausar();
		} else if (accion == MotionEvent.ACTION_UP || accion == MotionEvent.ACTION_CANCEL) {
			reanudar();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reanudar();
	}

	@Override
	protected void onDetachedFromWindow() {
		pausar();
		super.onDetachedFromWindow();
	}
}
