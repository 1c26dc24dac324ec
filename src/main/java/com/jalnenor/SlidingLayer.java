package com.jalnenor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stands in for the "sliding layer" library the code was written against: a panel (the filters
 * of frgListados) that slides in from the side of its parent it is nearest to (the right one when
 * both are as near) and slides back out of sight. It starts closed. While open it takes the
 * touches that fall on it, so they do not reach the views behind it.
 */
public class SlidingLayer extends FrameLayout {
	private static final int DURACION = 300;

	private boolean abierto = false;

	public SlidingLayer(Context context) {
		super(context);
		init();
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setVisibility(INVISIBLE);
		setClickable(true);
	}

	public boolean isOpened() {
		return abierto;
	}

	public void openLayer(boolean smoothAnim) {
		if (abierto)
			return;
		abierto = true;
		setVisibility(VISIBLE);
		mover(0, smoothAnim);
	}

	public void closeLayer(boolean smoothAnim) {
		if (!abierto)
			return;
		abierto = false;
		mover(desplazamientoCerrado(), smoothAnim);
	}

	/**
	 * How far the layer moves to leave its parent: to the right edge, or past the left one.
	 */
	private float desplazamientoCerrado() {
		if (!(getParent() instanceof View))
			return 0;
		View padre = (View) getParent();
		int aLaDerecha = Math.max(0, padre.getWidth() - getRight());
		if (aLaDerecha <= Math.max(0, getLeft()))
			return padre.getWidth() - getLeft();
		return -getRight();
	}

	private void mover(float x, boolean animado) {
		animate().cancel();
		if (animado && getWidth() > 0) {
			animate().translationX(x).setDuration(DURACION).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (!abierto)
						setVisibility(INVISIBLE);
				}
			});
		} else {
			setTranslationX(x);
			if (!abierto)
				setVisibility(INVISIBLE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Keeps a closed layer out of sight, so the next opening slides in from the edge.
		if (!abierto)
			setTranslationX(desplazamientoCerrado());
	}
}
