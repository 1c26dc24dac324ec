/*
 * A Spinner whose rows come from a list held in a data context that the hosting
 * IBindingContentProvider owns. Layout attributes set the context name, an optional property path
 * and the two row layouts. On attach the view finds the provider through its Context, loads the
 * list and subscribes to context changes; on detach it unsubscribes and drops its adapter. Each
 * load swaps in a new list and a fresh inner adapter, and every inflated row points its
 * IBindingItem views at one element as "Context.path[n]", so those views fetch their own values.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MSpinner extends Spinner implements IBindingItem, IBindable {
	public static int id_adapter = 0;
	/**
	 * Set in onAttachedToWindow and cleared in onDetachedFromWindow; UpdateBinding reads it only
	 * after the attached check.
	 */
	private IBindingContentProvider activity;

	/**
	 * Name of the data-context entry holding the list, from the BindingContext attribute or
	 * setBindingContext; null means the parent IBindable's context is used as the lookup key.
	 */
	private String BindindContext = null;
	/**
	 * Property path applied to the context object to reach the list; null or "empty" uses the
	 * context object itself as the list.
	 */
	private String binding = null;
	final String empty = "empty";
	/**
	 * Current rows; the adapter reads this field on every call, so replacing it in UpdateBinding
	 * changes what each later adapter call sees.
	 */
	ArrayList<Object> datos = new ArrayList<Object>();
	private int SpinnerView = android.R.layout.simple_spinner_item;
	private int DropDownView = android.R.layout.simple_spinner_dropdown_item;
	/**
	 * Returned by the isAttachedToWindow override, so UpdateBinding refuses to load before attach
	 * and after detach.
	 */
	private boolean attachedToWindow = false;

	public MSpinner(Context context) {
		super(context);
	}

	public MSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(attrs);

	}

	public MSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(attrs);
	}

	@Override
	public boolean isAttachedToWindow() {
		return attachedToWindow;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The layout preview has no provider, so nothing is looked up and the flag stays false.
		if (isInEditMode())
			return;

		attachedToWindow = true;
		// The provider is looked for on the Context, then on up to two nested base contexts of
		// ContextWrapper layers; a failed cast moves to the next level, and if none works the view
		// stays unbound with no listener.
		try {
			activity = (IBindingContentProvider) getContext();
		} catch (Exception e) {
			try {
				activity = (IBindingContentProvider) ((ContextWrapper) getContext())
						.getBaseContext();
			} catch (Exception e2) {
				try {
					activity = (IBindingContentProvider) ((ContextWrapper) ((ContextWrapper) getContext())
							.getBaseContext()).getBaseContext();
				} catch (Exception e3) {
					return;
				}
			}
		}
		try {
			// Initial load of the whole list; failures are ignored so attach still completes.
			UpdateBinding(BindindContext, "[ALL]");
		} catch (Exception e) {
		}
		try {
			activity.addOnDataContextChange(dataContextChanged);
		} catch (Exception e) {

		}
	}

	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {

		@Override
		public void onAsign(String id) {
			try {
				if (id.equals(BindindContext))
					UpdateBinding(id, "[ALL]");
			} catch (Exception ex) {
			}
		}

		@Override
		public void onUpdate(String id, String update) {
			try {
				// No id filter here: UpdateBinding itself drops ids that differ from
				// BindindContext, and it ignores the update name, reloading the whole list.
				UpdateBinding(id, update);
			} catch (Exception ex) {
			}
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		try {
			activity.removeOnDataContextChange(dataContextChanged);
		} catch (Exception e) {

		}
		activity = null;
		// Dropping the adapter releases the rows and list; the next attach rebuilds them through
		// UpdateBinding.
		setAdapter(null);
		attachedToWindow = false;
		super.onDetachedFromWindow();
	}

	private void Init(final AttributeSet attrs) {
		try {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					new int[] { android.R.attr.background, android.R.attr.text });

			try {
				// "{Binding Items}" gives the context "Items" and "{Binding}" gives "empty". A
				// value not starting with "{" is ignored, and a missing one makes startsWith
				// throw, which the inner catch swallows.
				a = getContext().obtainStyledAttributes(attrs,
						R.styleable.Binds);
				try {
					String data = a.getString(R.styleable.Binds_BindingContext);
					if (data.startsWith("{")) {
						String context = data.toString()
								.replace("Binding", "").replace("{", "")
								.replace("}", "").trim();
						if (context.length() == 0)
							context = empty;

						setBindingContext(context, null);
					}
				} catch (Exception ex) {
				}
				try {
					// Same parsing for the property path: "{Binding Lines}" becomes "Lines".
					String data = a.getString(R.styleable.Binds_Binding);
					if (data.startsWith("{")) {
						binding = data.toString().replace("Binding", "");
						binding = binding.replace("{", "");
						binding = binding.replace("}", "");
						binding = binding.trim();
						if (binding.length() == 0)
							binding = empty;
					}
				} catch (Exception ex) {
					
				}
				try {
					// Row layouts fall back to the platform simple spinner layouts when the
					// attributes are absent.
					SpinnerView = a.getResourceId(
							R.styleable.Binds_BindingLayout,
							android.R.layout.simple_spinner_item);
				} catch (Exception ex) {
				}

				try {
					DropDownView = a.getResourceId(
							R.styleable.Binds_BindingLayoutItem,
							android.R.layout.simple_spinner_dropdown_item);
					// Goes through the setter, which also calls UpdateBinding; before attach that
					// call returns at the attached check.
					setDropDownView(DropDownView);
				} catch (Exception ex) {
					
				}

				a.recycle();
			} catch (Exception ex2) {
				
			}
			a.recycle();
		} catch (Exception e) {
		}
		
	}

	public void setDropDownView(int dropDownView) {
		DropDownView = dropDownView;
		UpdateBinding();
	}

	public int getDropDownView() {
		return DropDownView;
	}

	public void setSpinnerView(int spinnerView) {
		SpinnerView = spinnerView;
	}

	public int getSpinnerView() {
		return SpinnerView;
	}

	/**
	 * Uses the view's own context as the id, so the id check in UpdateBinding always passes.
	 */
	public Object UpdateBinding() {
		return UpdateBinding(BindindContext, "[ALL]");
	}

	@Override
	public Object UpdateBinding(String id, String bind) {
		try {
			if (isInEditMode()) {
				// The preview gets one placeholder row so the layout editor draws a spinner.
				datos.clear();
				for (int i = 0; i < 1; i++)
					datos.add(new Object());
				BaseAdapterAux adapter = new BaseAdapterAux();
				super.setAdapter(adapter);
				return false;
			}

			if (!isAttachedToWindow())
				return false;

			// Only this view's own context is refreshed. A null id matches a spinner without its
			// own context.
			if (!TextUtils.equals(id, BindindContext))
				return false;

			// The key is the own context or, when none is set, the parent's, so the parent must
			// implement IBindable or the cast throws. For context "Order" and binding "Lines", the
			// list is the Lines value of the "Order" entry.
			Object evaluator = activity.getDefaultDataContext().get(
					BindindContext == null ? ((IBindable) getParent())
							.getBindingContext() : BindindContext);

			// The value must be an ArrayList. Anything else throws, and a null value returns; in
			// both cases the previous list and adapter are kept.
			ArrayList<Object> nuevos;
			if (binding != null && !binding.equals(empty))
				nuevos = (ArrayList<Object>) Tools.getValueOf(evaluator, binding);

			else
				nuevos = (ArrayList<Object>) evaluator;
			if (nuevos == null)
				return false;
			datos = nuevos;
			// A new adapter on each load makes the spinner re-read count and rows from the new
			// list.
			final BaseAdapterAux adapter = new BaseAdapterAux();
			super.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public Object UpdateBinding(Object obj, String bind) {

		// Object-based binding is not used by the spinner; it always returns null.
		return null;
	}

	@Override
	public void setBindingContext(String BindingContext, Object data) {
		// The refresh runs only on a change, and rebuilds the list from the new context.
		if (!BindingContext.equals(BindindContext)) {
			BindindContext = BindingContext;
			try {
				// The empty update name is ignored by UpdateBinding, and the load happens only
				// once the view is attached. A null name throws NullPointerException at the equals
				// check above.
				UpdateBinding(BindindContext, "");
			} catch (Exception ex) {
				return;
			}
		}
	}

	@Override
	public String getBindingContext() {
		return BindindContext;
	}

	/**
	 * Adapter over the outer datos, with row ids equal to positions.
	 */
	public class BaseAdapterAux extends BaseAdapter {

		private ViewHolder holder = null;

		@Override
		public int getCount() {
			return datos.size();
		}

		@Override
		public Object getItem(int position) {
			return datos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent, SpinnerView);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// A drop-down layout of -1 falls back to BaseAdapter's default, which calls getView
			// and so uses the spinner layout.
			return DropDownView == -1 ? super.getDropDownView(position,
					convertView, parent) : getView(position, convertView,
					parent, DropDownView);
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent, final int layout) {

			View v = convertView;
			ViewHolder holder = null;
			try {
				// A recycled view is reused only if it carries a ViewHolder tag; otherwise the
				// layout is inflated fresh.
				if (v != null)
					holder = (ViewHolder) v.getTag();
				
				if (holder == null) {
					final LayoutInflater li = (LayoutInflater) parent
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with no parent, so the root's layout parameters from the XML are
					// not applied.
					v = li.inflate(layout, null);
					if (isInEditMode()
							&& SpinnerView == android.R.layout.simple_spinner_item)
						((TextView) v).setText("Spinner");

					holder = new ViewHolder();
					// Bindable views are collected once per inflated row and reused on every later
					// rebind of that row.
					holder.items = collectBindingItems(v);
					v.setTag(holder);
				}
			} catch (Exception ex) {
				// If inflation or tagging fails, the view, possibly null or untagged, is returned
				// unbound.
				return v;
			}
			try {
				// Rebinding runs on every call, since a recycled row may now show another
				// position.
				setBindingContext(v, position);
				v.bringToFront();
			} catch (Exception ex) {
			}
			return v;

		}

		/**
		 * Depth-first walk that keeps only non-ViewGroup IBindingItem views; a ViewGroup is
		 * searched but never added itself.
		 */
		public ArrayList<IBindingItem> collectBindingItems(View v) {
			ArrayList<IBindingItem> result = new ArrayList<IBindingItem>();
			try {
				if (v instanceof ViewGroup) {
					ViewGroup view = (ViewGroup) v;
					int size = view.getChildCount();
					for (int i = 0; i < size; i++)
						result.addAll(collectBindingItems(view.getChildAt(i)));
				} else {
					if (v instanceof IBindingItem)
						result.add((IBindingItem) v);
				}
			} catch (Exception ex) {
			}
			return result;
		}

		private void setBindingContext(final View v, final int posicion) {
			ViewHolder holder = (ViewHolder) v.getTag();
			int size = holder.items.size();
			for (int i = 0; i < size; i++) {
				try {
					// Position 2 with context "Order" and binding "Lines" gives "Order.Lines[2]";
					// without a binding it gives "Order[2]". Each item parses this string back
					// into a lookup.
					if (binding != null && !binding.equals(empty))
						holder.items.get(i).setBindingContext(
								BindindContext + "." + binding + "[" + posicion
										+ "]", null);
					else
						holder.items.get(i).setBindingContext(
								BindindContext + "[" + posicion + "]", null);

				} catch (Exception ex) {
				}
			}
		}

		class ViewHolder {
			ArrayList<IBindingItem> items;
		}
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
	}

}
