package com.jalnenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the "directional view pager" library the code was written against: a ViewPager
 * that pages horizontally (HORIZONTAL, the default) or vertically (VERTICAL).
 * Vertical paging keeps ViewPager's own logic: the touch coordinates are swapped before ViewPager
 * sees them, and a page transformer moves each page from its horizontal slot to the matching
 * vertical one. The pages keep the order of the adapter in both orientations: item 0 is the
 * leftmost page, or the top one.
 */
public class DirectionalViewPager extends ViewPager {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int orientacion = HORIZONTAL;
	private int overScrollHorizontal;

	public DirectionalViewPager(Context context) {
		super(context);
	}

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getOrientation() {
		return orientacion;
	}

	/**
	 * 0 pages horizontally, 1 vertically.
	 */
	public void setOrientation(int orientacion) {
		if (orientacion == this.orientacion)
			return;
		this.orientacion = orientacion;
		if (orientacion == VERTICAL) {
			// The edge glows of ViewPager are drawn at the left and right edges.
			overScrollHorizontal = getOverScrollMode();
			setOverScrollMode(OVER_SCROLL_NEVER);
			setPageTransformer(false, new TransformadorVertical());
			colocarPaginas();
		} else {
			setPageTransformer(false, null);
			setOverScrollMode(overScrollHorizontal);
			for (int i = 0; i < getChildCount(); i++) {
				View hijo = getChildAt(i);
				hijo.setTranslationX(0);
				hijo.setTranslationY(0);
			}
		}
		requestLayout();
		invalidate();
	}

	private static class TransformadorVertical implements PageTransformer {
		@Override
		public void transformPage(View pagina, float posicion) {
			// Undoes the horizontal offset and applies it vertically: page 1 lies below page 0.
			pagina.setTranslationX(pagina.getWidth() * -posicion);
			pagina.setTranslationY(pagina.getHeight() * posicion);
		}
	}

	/**
	 * ViewPager transforms its pages only while it scrolls, so pages added by a layout pass are
	 * placed here.
	 */
	private void colocarPaginas() {
		int ancho = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		if (ancho <= 0)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View hijo = getChildAt(i);
			if (((LayoutParams) hijo.getLayoutParams()).isDecor)
				continue;
			float posicion = (hijo.getLeft() - getScrollX()) / (float) ancho;
			hijo.setTranslationX(hijo.getWidth() * -posicion);
			hijo.setTranslationY(hijo.getHeight() * posicion);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (orientacion == VERTICAL)
			colocarPaginas();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// ViewPager draws the page margin between horizontal slots; vertically it would be a
		// stripe crossing the screen, so the gap shows the background instead.
		if (orientacion != VERTICAL)
			super.onDraw(canvas);
	}

	/**
	 * Returns a copy of the event whose x and y are swapped and scaled to the other axis, so a
	 * drag upwards reaches ViewPager as a drag to the left (the next page).
	 */
	private MotionEvent intercambiar(MotionEvent ev) {
		float ancho = getWidth();
		float alto = getHeight();
		MotionEvent copia = MotionEvent.obtain(ev);
		if (ancho > 0 && alto > 0) {
			Matrix m = new Matrix();
			m.setValues(new float[] { 0, ancho / alto, 0, alto / ancho, 0, 0, 0, 0, 1 });
			copia.transform(m);
		}
		return copia;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (orientacion != VERTICAL)
			return super.onInterceptTouchEvent(ev);
		MotionEvent copia = intercambiar(ev);
		try {
			return super.onInterceptTouchEvent(copia);
		} finally {
			copia.recycle();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (orientacion != VERTICAL)
			return super.onTouchEvent(ev);
		MotionEvent copia = intercambiar(ev);
		try {
			return super.onTouchEvent(copia);
		} finally {
			copia.recycle();
		}
	}
}
