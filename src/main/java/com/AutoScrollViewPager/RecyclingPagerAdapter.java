package com.AutoScrollViewPager;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stands in for the "recycling pager adapter" library the code was written against: a
 * PagerAdapter whose pages are plain views built by getView, like a ListAdapter. A page removed
 * by the pager is kept, by view type, and handed to getView again as convertView.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final SparseArray<ArrayList<View>> descartadas = new SparseArray<ArrayList<View>>();

	/**
	 * Builds or rebinds the page at position; convertView is a removed page of the same view
	 * type, or null.
	 */
	public abstract View getView(int position, View convertView, ViewGroup container);

	/**
	 * Pages of different types are never swapped for each other.
	 */
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = null;
		ArrayList<View> lista = descartadas.get(getItemViewType(position));
		if (lista != null && !lista.isEmpty())
			convertView = lista.remove(lista.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		int tipo = getItemViewType(position);
		ArrayList<View> lista = descartadas.get(tipo);
		if (lista == null) {
			lista = new ArrayList<View>();
			descartadas.put(tipo, lista);
		}
		lista.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
