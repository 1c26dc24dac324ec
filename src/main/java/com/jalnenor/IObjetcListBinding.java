package com.jalnenor;

import android.view.View;

/**
 * Contract for list binding: an associated view, a data object per position, a start-showing call,
 * and column and row spans.
 */
public interface IObjetcListBinding {
	
	int getAssociatedView();
	Object getAssociatedDataSourceObject(int position, View convertView);
	void startShowing(int position, View convertView);
	int getColSpan();

	int getRowSpan();
}
