package com.dalmevan.mangav3_lite;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.jalnenor.DirectionalViewPager;

import uk.co.senab.photoview.PhotoView;

/**
 * The reader's page image: a PhotoView that knows the pager it lives in (setCustomViewPager).
 * Horizontally, PhotoView already keeps the pager from paging until the image reaches its left
 * or right edge. Vertically that rule would look at the wrong edges, so here the pager is
 * locked while the image can still move in the direction of the drag (zoomed, or taller than
 * the page) or while two fingers are down, and let go at the top or bottom edge.
 */
public class MPhotoView extends PhotoView {
	private CustomViewPager viewPager;
	private float ultimoY;

	public MPhotoView(Context context) {
		super(context);
	}

	public void setCustomViewPager(CustomViewPager viewPager) {
		this.viewPager = viewPager;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		if (viewPager == null || viewPager.getOrientation() != DirectionalViewPager.VERTICAL)
			return ret;
		ViewParent padre = getParent();
		RectF rect = getDisplayRect();
		if (padre == null || rect == null)
			return ret;
		int accion = ev.getActionMasked();
		if (accion != MotionEvent.ACTION_DOWN && accion != MotionEvent.ACTION_MOVE)
			return ret;
		float y = ev.getY();
		float dy = accion == MotionEvent.ACTION_DOWN ? 0 : y - ultimoY;
		ultimoY = y;
		int alto = getHeight();
		boolean bloquear;
		if (ev.getPointerCount() > 1) {
			bloquear = true;
		} else if (rect.height() <= alto + 1) {
			// The whole height is visible: vertical drags turn the page.
			bloquear = false;
		} else if (dy > 0) {
			bloquear = rect.top < -1;
		} else if (dy < 0) {
			bloquear = rect.bottom > alto + 1;
		} else {
			// No direction yet (finger just down): the image may be moved first.
			bloquear = true;
		}
		padre.requestDisallowInterceptTouchEvent(bloquear);
		return ret;
	}
}
