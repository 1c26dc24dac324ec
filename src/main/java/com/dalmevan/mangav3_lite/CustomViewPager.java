package com.dalmevan.mangav3_lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jalnenor.DirectionalViewPager;

/**
 * The reader's pager (R.id.imagePager). A pinch on a page can make ViewPager's touch handling
 * throw IllegalArgumentException (pointer index out of range); such an event is dropped.
 * The pages (MPhotoView) lock paging while their image is zoomed or can still be moved, by
 * asking this pager not to intercept their touches.
 */
public class CustomViewPager extends DirectionalViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
