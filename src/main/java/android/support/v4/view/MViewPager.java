package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Project class kept in the support package, where the code expected it: a plain ViewPager that
 * the header pager of the news screen (AutoScrollViewPager) extends. MViewPager.OnPageChangeListener
 * is ViewPager.OnPageChangeListener.
 */
public class MViewPager extends ViewPager {

	public MViewPager(Context context) {
		super(context);
	}

	public MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
