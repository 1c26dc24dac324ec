package com.jalnenor;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Random;

/**
 * Static helpers shared by the widgets and the screens.
 */
public class Tools {

	/**
	 * Value of a (dotted) field path of obj, as com.core.database.DataTable reads it; "" when the
	 * path can't be read.
	 */
	public static Object getValueOf(Object obj, String path) {
		try {
			return com.core.database.DataTable.getValueOf(obj, path);
		} catch (Exception e) {
			return "";
		}
	}

	public static class OS {

		private static final Random random = new Random();

		@SuppressWarnings("unchecked")
		public static <T extends View> T find(View root, int id) {
			return (T) root.findViewById(id);
		}

		public static int FromDP2PX(Context ctx, int dp) {
			return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
		}

		public static int generateViewId() {
			return View.generateViewId();
		}

		/** A random int from min to max, both included. */
		public static int getRandom(int min, int max) {
			return min + random.nextInt(max - min + 1);
		}

		/**
		 * Adapter over a list of T: createView makes a row when there is none to reuse, bindView
		 * fills it every time.
		 */
		public static abstract class ItemsAdapter<T> extends BaseAdapter {

			private final Context context;
			private final LayoutInflater inflater;
			private ArrayList<T> items;

			public ItemsAdapter(Context context) {
				this.context = context;
				this.inflater = LayoutInflater.from(context);
			}

			public Context getContext() {
				return context;
			}

			public ArrayList<T> getItemsList() {
				return items;
			}

			public void setItemsList(ArrayList<T> items) {
				this.items = items;
				notifyDataSetChanged();
			}

			@Override
			public int getCount() {
				return items == null ? 0 : items.size();
			}

			@Override
			public T getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				T item = getItem(position);
				if (convertView == null)
					convertView = createView(item, position, parent, inflater);
				bindView(item, position, convertView);
				return convertView;
			}

			protected abstract View createView(T item, int position, ViewGroup parent, LayoutInflater inflater);

			protected abstract void bindView(T item, int position, View convertView);
		}
	}

	/** Keeps the views found in a row in the row's tag, so each id is looked up once. */
	public static class ViewHolder {

		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View convertView, int id) {
			SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
			if (holder == null) {
				holder = new SparseArray<View>();
				convertView.setTag(holder);
			}
			View view = holder.get(id);
			if (view == null) {
				view = convertView.findViewById(id);
				holder.put(id, view);
			}
			return (T) view;
		}
	}

	public static class DbTools {

		public static class DataTable extends com.core.database.DataTable {

			protected DataTable(int textviewResource, ImageScaleType scaleType, int fallbackResource) {
				super(textviewResource, scaleType, fallbackResource);
			}
		}
	}

	public static class Numeric {

		public static Double parseDouble(String s, double def) {
			try {
				return Double.valueOf(s.trim());
			} catch (Exception e) {
				return def;
			}
		}
	}
}
