/*
 * An ImageView that binds its picture and its click and long-click handlers to values in a data
 * context supplied by the hosting Context, and loads images through Picasso. Init reads binding
 * names, priority, default image and url from XML attributes. On attach, the view finds its
 * provider by unwrapping the Context. It then either uses its own context name or borrows one from
 * the nearest container parent, and calls UpdateBinding. UpdateBinding(String, String) resolves a
 * path such as "name.prop[2]" to an object; UpdateBinding(Object, String) turns it into a resource
 * id, the default image or a Picasso load. The view can also draw rotated, show a blurred snapshot
 * of another view and report a representative color.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.jalnenor.newblur.Blur;
import com.jalnenor.rounded.RoundedDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MImageView extends ImageView implements IBindingItem, IBindable,
		com.squareup.picasso.Target {

	/**
	 * Sentinel binding name for a declared but empty binding: UpdateBinding(Object, String) still
	 * wires click handlers but skips image loading when binding equals it.
	 */
	static final String empty = "empty";

	/**
	 * Set only when the context name was borrowed from a parent, so detach knows which container
	 * list to leave.
	 */
	IBindableControlContainer container;

	protected MButton.OnLongClickListener onLongClickBind;
	protected com.jalnenor.MButton.OnClickListener onClickBind;
	protected IBindingContentProvider activity;
	protected View.OnClickListener custom;
	/**
	 * Weakly holds the last non-null bound object, so a later UpdateBinding with null reuses it
	 * without keeping the data alive.
	 */
	WeakReference<Object> dataAux;
	/**
	 * Property names from XML, looked up on the bound object to obtain the click and long-click
	 * handlers.
	 */
	String onClickSTRING, onLongClickSTRING;
	/**
	 * Priority given to each Picasso request; Init maps attribute 0, 1 and 2 to LOW, NORMAL and
	 * HIGH, and any other value to NORMAL.
	 */
	Picasso.Priority prioridad = Picasso.Priority.LOW;
	private View viewPhoto;

	@Override
	public boolean isAttachedToWindow() {
		// Answers from the flag kept by the attach and detach callbacks rather than the platform's
		// own state.
		return this.isAttachedToWindow;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.isAttachedToWindow = true;
		// Tries the Context, then up to two levels of ContextWrapper base contexts, to find the
		// provider; if none implements it, the method returns and nothing is bound.
		try {
			this.activity = (IBindingContentProvider) this.getContext();
		} catch (Exception e) {
			try {
				this.activity = (IBindingContentProvider) ((ContextWrapper) this
						.getContext()).getBaseContext();
			} catch (Exception e2) {
				try {
					this.activity = (IBindingContentProvider) ((ContextWrapper) ((ContextWrapper) this
							.getContext()).getBaseContext()).getBaseContext();
				} catch (Exception e3) {
					return;
				}
			}
		}
		try {
			try {
				// With its own context, the view subscribes to provider changes only when that
				// context came from XML, so dataContextChanged can refresh it later.
				if (BindindContext != null) {
					if (this.BindingContextFromAttrs) {
						this.activity.addOnDataContextChange(dataContextChanged);
					}
					this.UpdateBinding(BindindContext, binding);
				} else {
					// Otherwise walks up the ancestors to the first container with a non-empty
					// context, registers this view in its items and adopts its context name.
					ViewParent nextParent = this.getParent();
					while (nextParent != null) {
						if (nextParent instanceof IBindableControlContainer) {
							IBindableControlContainer p = (IBindableControlContainer) nextParent;
							if (p.getBindingContext() != null
									&& p.getBindingContext().length() > 0) {
								container = p;
								p.getBindingItems().add(this);
								BindindContext = p.getBindingContext();
								break;
							}
						}
						nextParent = nextParent.getParent();
					}
				}
			} catch (Exception e) {

			}
			// Runs after either branch; if no context was found, BindindContext is null and
			// UpdateBinding returns at once.
			this.UpdateBinding(BindindContext, binding);
		} catch (Exception e2) {
		}
	}

	@Override
	protected void onDetachedFromWindow() {

		this.isAttachedToWindow = false;
		try {
			// Exceptions are swallowed, for example when no provider was found at attach and
			// activity is null.
			this.activity.removeOnDataContextChange(this.dataContextChanged);
		} catch (Exception e) {
		}
		this.activity = null;
		if (container != null) {
			container.getBindingItems().remove(this);
			// The context came from the container, so the next attach looks for it again.
			BindindContext = null;
		}
		container = null;
		mOnImageLoadedListener = null;

		// Drops any pending Picasso request held for this view as a Target, so a late result is
		// not delivered after detach.
		Picasso.with(getContext()).cancelRequest((Target) this);
		viewPhoto = null;
		onClickBind = null;
		onLongClickBind = null;
		super.onDetachedFromWindow();
	}

	protected OnClickListener GlobalOnClick;
	private DisplayImageOptions options;

	public MImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.Init(attrs);
	}

	public MImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.Init(attrs);
	}

	public MImageView(Context context) {
		super(context);
		this.Init(null);
	}

	private static synchronized void InitImageLoader(MImageView v) {
	}

	/**
	 * Runs only for real inflations with attributes; editor previews and the one-argument
	 * constructor skip it, leaving GlobalOnClick null until setOnClickListener creates it.
	 */
	protected void Init(AttributeSet attrs) {
		if (!this.isInEditMode() && attrs != null) {
			// Dispatch order: the bound handler with position, context and binding name, else the
			// custom listener, else a click forwarded to the parent view.
			this.GlobalOnClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MImageView.this.onClickBind != null) {
						MImageView.this.onClickBind.onClick(v,
								MImageView.this.posicion,
								MImageView.this.BindindContext,
								MImageView.this.binding);
					} else if (MImageView.this.custom != null) {
						MImageView.this.custom.onClick(v);
					} else {
						try {
							((View) MImageView.this.getParent()).performClick();
						} catch (Exception e) {
						}
					}
				}
			};
			MImageView.InitImageLoader(this);
			TypedArray a = null;
			try {
				a = this.getContext().obtainStyledAttributes(attrs,
						R.styleable.Binds);
				try {
					final String data = a
							.getString(R.styleable.Binds_BindingContext);
					// "{Binding user}" becomes "user" and "{Binding}" becomes the empty sentinel;
					// a value without "{" clears the context, and a missing attribute throws on
					// null and is ignored.
					if (data.startsWith("{")) {
						String binding = data.toString()
								.replace("Binding", "").replace("{", "")
								.replace("}", "").trim();
						if (binding.length() == 0) {
							this.setBindingContext(MImageView.empty, null);
						} else {
							this.setBindingContext(binding, null);
						}
						this.BindingContextFromAttrs = true;
					} else {
						this.setBindingContext(null, null);
					}
				} catch (Exception e) {
				}
				try {
					final String data = a
							.getString(R.styleable.Binds_BindingImage);
					// Same syntax names the property holding the image; without braces binding
					// stays null and no image is ever bound.
					if (data.startsWith("{")) {
						final String binding = data.toString()
								.replace("Binding", "").replace("{", "")
								.replace("}", "").trim();
						if (binding.length() == 0) {
							this.binding = MImageView.empty;
						} else {
							this.binding = binding;
						}
					}
				} catch (Exception e) {
				}
				try {
					int priorityValue = a.getInt(
							R.styleable.Binds_ImagePriority, -1);
					if (priorityValue == 0) {
						prioridad = Picasso.Priority.LOW;
					} else if (priorityValue == 1) {
						prioridad = Picasso.Priority.NORMAL;
					} else if (priorityValue == 2) {
						prioridad = Picasso.Priority.HIGH;
					} else {
						prioridad = Picasso.Priority.NORMAL;
					}
				} catch (Exception e) {

				}

				try {
					// Loads the DefaultImage resource through Picasso, which also serves as its
					// own placeholder and error image.
					this.defaultImage = a.getResourceId(
							R.styleable.Binds_DefaultImage, this.defaultImage);
					Picasso.with(getContext()).load(this.defaultImage)
							.placeholder(this.defaultImage)
							.error(this.defaultImage).fit().centerCrop()
							.config(Bitmap.Config.RGB_565).priority(prioridad)
							.into(this, imageLoadedCallback);
				} catch (Exception e) {
				}
				onClickSTRING = a
						.getString(R.styleable.Binds_BindingButtonClick);
				onLongClickSTRING = a
						.getString(R.styleable.Binds_BindingButtonLongClick);
				String url = a.getString(R.styleable.Binds_url);

				try {
					// Second lookup: clickable installs both dispatchers, and android:src replaces
					// defaultImage, giving -1 when absent, for the url load and later bindings.
					a = this.getContext().obtainStyledAttributes(attrs,
							new int[] { android.R.attr.clickable,
									android.R.attr.src });
					boolean clickable = a.getBoolean(0, false);
					if (clickable) {
						super.setOnClickListener(this.GlobalOnClick);
						this.setOnLongClickListener(this.GlobalOnLongClick);
					}
					this.defaultImage = a.getResourceId(1, -1);
					a.recycle();
				} catch (Exception e) {
				}
				if (url != null && url.length() > 7) {
					Picasso.with(getContext()).load(url)
							.placeholder(this.defaultImage)
							.error(this.defaultImage).fit().centerCrop()
							.config(Bitmap.Config.RGB_565).priority(prioridad)
							.into(this, imageLoadedCallback);
				}

			} catch (Exception e) {
			}
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Builds the same dispatcher lazily when Init did not run.
		if (this.GlobalOnClick == null) {
			this.GlobalOnClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MImageView.this.onClickBind != null) {
						MImageView.this.onClickBind.onClick(v,
								MImageView.this.posicion,
								MImageView.this.BindindContext,
								MImageView.this.binding);
					} else if (MImageView.this.custom != null) {
						MImageView.this.custom.onClick(v);
					} else {
						try {
							((View) MImageView.this.getParent()).performClick();
						} catch (Exception e) {
						}
					}
				}
			};
		}
		// The listener is only a fallback after a bound handler; passing null stores null and
		// leaves whatever listener super already has.
		this.custom = l;
		if (this.custom != null) {
			super.setOnClickListener(this.GlobalOnClick);
		}
	}

	/**
	 * Returns false without a bound handler, so the long press is not consumed.
	 */
	protected final View.OnLongClickListener GlobalOnLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return MImageView.this.onLongClickBind != null ? MImageView.this.onLongClickBind
					.onLongClick(v, MImageView.this.posicion) : false;
		}
	};

	/**
	 * Installs the view's own dispatchers regardless of the listeners passed in.
	 */
	protected void forceClickEvent(OnClickListener click,
			View.OnLongClickListener longClick) {
		super.setOnClickListener(this.GlobalOnClick);
		this.setOnLongClickListener(this.GlobalOnLongClick);
	}

	@Override
	public Object UpdateBinding(String context, String bind) {
		Object result = null;
		if (context == null || "".equals(context)) {
			return result;
		}
		try {
			try {
				int posicion = -1;
				// "items[3]" sets context to "items" and the local posicion to 3; a non-numeric
				// index leaves -1, so the unindexed value is used.
				int pos = context.indexOf("[");
				if (pos > -1) {
					String posString = context.substring(pos + 1);
					context = context.substring(0, pos);
					posString = posString.substring(0,
							posString.indexOf("]"));
					try {
						posicion = Integer.parseInt(posString);
					} catch (Exception e) {
					}
				}
				Object evaluator = null;
				// "user.profile.photo" looks up "user.profile" in the provider's default data
				// context, then reads "photo" from it with Tools.getValueOf.
				int index = context.lastIndexOf(".");
				if (index > -1) {
					evaluator = this.activity.getDefaultDataContext().get(
							context.substring(0, index));
					evaluator = Tools.getValueOf(evaluator, context.substring(index + 1));
				} else {
					evaluator = this.activity.getDefaultDataContext().get(context);
				}
				// Indexing applies only when the value is an ArrayList and the index is in range;
				// otherwise the whole value is kept.
				if (posicion > -1) {
					try {
						@SuppressWarnings("unchecked")
						ArrayList<Object> data = (ArrayList<Object>) evaluator;
						evaluator = data.get(posicion);
					} catch (Exception e) {

					}
				}
				// Passes the field binding, not bind, so the image property always matches and is
				// refreshed.
				result = this.UpdateBinding(evaluator, this.binding);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public Object UpdateBinding(Object obj, String bind) {
		if (obj != null) {
			this.dataAux = new WeakReference<Object>(obj);
		}
		// A null argument falls back to the remembered object, if it is still reachable.
		if (obj == null && this.dataAux != null && this.dataAux.get() != null) {
			obj = this.dataAux.get();
		}
		try {
			// Handlers are read again on every update, and a bound click handler also installs the
			// dispatcher.
			this.onClickBind = (MButton.OnClickListener) Tools.getValueOf(obj,
					this.onClickSTRING);
			if (this.onClickBind != null) {
				super.setOnClickListener(this.GlobalOnClick);
			}
		} catch (Exception e) {
		}
		try {
			this.onLongClickBind = (MButton.OnLongClickListener) Tools
					.getValueOf(obj, this.onLongClickSTRING);
		} catch (Exception e) {
		}
		// The image changes only when the request names this view's image property or "[ALL]";
		// bind must be non-null here.
		if (this.binding != null
				&& (bind.equals(this.binding) || bind.equals("[ALL]"))) {
			if (!MImageView.empty.equals(this.binding)) {
				final String valor = Tools.getValueOf(obj, binding).toString();
				// Numeric text is used as a drawable resource id, with -1 meaning keep the current
				// image; empty text shows defaultImage; anything else is loaded by Picasso, tagged
				// with the Context, and kept in lastURI.
				if (this.isNumeric(valor)) {
					if (Integer.parseInt(valor) != -1) {
						this.setImageResource(Integer.parseInt(valor));
					}
				} else if ("".equals(valor)) {
					this.setImageResource(this.defaultImage);
				} else {
					Picasso.with(getContext()).load(valor).fit()
							.placeholder(defaultImage).error(defaultImage)
							.centerCrop().config(Bitmap.Config.RGB_565)
							.priority(prioridad).tag(getContext())
							.into(this, imageLoadedCallback);
					lastURI = valor;
				}
			}
			this.invalidate();
		}
		return obj;
	}

	/**
	 * Unlike the bound loads, sets no placeholder or error image.
	 */
	public void setImageData(String image) {
		Picasso.with(getContext()).load(image).fit().centerCrop()
				.config(Bitmap.Config.RGB_565).priority(prioridad)
				.into(MImageView.this, imageLoadedCallback);
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded();
	}

	private OnImageLoadedListener mOnImageLoadedListener;

	public void setmOnImageLoadedListener(OnImageLoadedListener l) {
		mOnImageLoadedListener = l;
	}

	/**
	 * Picasso calls this only for requests made with this view as a Target; the loads here pass it
	 * as an ImageView with imageLoadedCallback.
	 */
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

		this.setImageBitmap(bitmap);

		if (mOnImageLoadedListener != null) {
			mOnImageLoadedListener.onImageLoaded();
		}
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		this.setImageDrawable(errorDrawable);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		this.setImageDrawable(placeHolderDrawable);
	}

	@Override
	public String getBindingContext() {
		return this.BindindContext;
	}

	@Override
	public void setBindingContext(String BindingContext, Object data) {
		this.BindindContext = BindingContext;
		try {
			if (data != null) {
				this.UpdateBinding(data, "[ALL]");
			} else {
				this.UpdateBinding(BindingContext, "[ALL]");
			}
		} catch (Exception e) {
		}
	}

	public static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?"); // match a number with optional
												// '-' and decimal.
	}

	int posicion = -1;

	private String binding = null;

	private String BindindContext = null;

	private int defaultImage = -1;

	boolean BindingContextFromAttrs = false;

	private boolean isAttachedToWindow = false;
	/**
	 * onAsign refreshes everything when this context is reassigned; onUpdate refreshes only when
	 * the changed property is the image binding or "[ALL]".
	 */
	private final IBindingContentProvider.DataContextChange dataContextChanged = new IBindingContentProvider.DataContextChange() {
		@Override
		public void onAsign(String id) {
			try {
				if (id.equals(MImageView.this.BindindContext)) {
					MImageView.this.UpdateBinding(id, "[ALL]");
				}

			} catch (Exception e) {
			}
		}

		@Override
		public void onUpdate(String id, String prop) {
			try {
				if (id.equals(MImageView.this.BindindContext)) {
					if (prop.equals(MImageView.this.binding) || "[ALL]".equals(prop)) {
						MImageView.this.UpdateBinding(id, prop);
					}
				}
			} catch (Exception e) {
			}
		}
	};

	String lastURI = "";

	/**
	 * Both outcomes notify the listener, so it marks a finished load rather than a successful one;
	 * on error lastURI is removed from Picasso's cache so the next load fetches it again.
	 */
	final Callback imageLoadedCallback = new Callback() {
		@Override
		public void onSuccess() {
			if (mOnImageLoadedListener != null) {
				mOnImageLoadedListener.onImageLoaded();
			}
		}

		@Override
		public void onError() {
			if (mOnImageLoadedListener != null) {
				mOnImageLoadedListener.onImageLoaded();
			}
			Picasso.with(getContext()).invalidate(lastURI);
		};
	};

	private int angle = 0;

	public int getAngle() {
		return this.angle;
	}

	public void setAngle(int angle) {
		// An unchanged angle returns early and avoids a redraw.
		if (angle == this.angle) {
			return;
		}
		this.angle = angle;
		invalidate();
	}

	// here use onDraw in the canvas can rotate original image
	@Override
	protected void onDraw(Canvas canvas) {
		// Rotates by angle degrees about the canvas centre; save and restore keep the rotation
		// from leaking into later drawing.
		canvas.save();
		canvas.rotate(angle, canvas.getWidth() / 2, canvas.getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}

	public int[] getPredominantColor() {
		try {
			Bitmap bitmap;
			try {
				// Any drawable that is not a BitmapDrawable is taken as a RoundedDrawable; other
				// types throw and fall to the default pair.
				bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			} catch (ClassCastException e) {
				bitmap = RoundedDrawable
						.drawableToBitmap((RoundedDrawable) getDrawable());
			}

			// Scaling to 1x1 without filtering reduces the image to one sample color.
			Bitmap onePixelBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1,
					false);

			int pixel = onePixelBitmap.getPixel(0, 0);
			int red = Color.red(pixel);
			int blue = Color.blue(pixel);
			int green = Color.green(pixel);
			onePixelBitmap.recycle();
			// Luma with weights 0.2126, 0.7152 and 0.0722: pure red (255,0,0) gives Y of about
			// 54.2, below 128, so the contrast color is WHITE; failures return black with white.
			double Y = (0.2126 * red) + (0.7152 * green)
					+ (0.0722 * blue);

			return new int[] { Color.rgb(red, green, blue),
					(Y < 128.0) ? Color.WHITE : Color.BLACK };
		} catch (Exception e) {

		}
		return new int[] { Color.BLACK, Color.WHITE };
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Blur radius passed to Blur.apply and downsampling factor passed to Util.drawViewToBitmap for
	 * the snapshot.
	 */
	private int mBlurRadius = 10;
	private int mDownSampling = 3;

	/**
	 * When hidden, first rebuilds the blur from the last source view, which makes this view
	 * visible, then sets the alpha.
	 */
	public void setBlurAlpha(float alpha) {
		if (getVisibility() != VISIBLE) {
			setBlurImage(viewPhoto);
		}
		Util.setAlpha(this, alpha);

	}

	/**
	 * Remembers the source for setBlurAlpha, clears and shows this view, snapshots the source and
	 * shows a blurred copy; the snapshot is recycled once the blur is set, and a null view does
	 * nothing.
	 */
	public void setBlurImage(View view) {
		if (view != null) {
			try {
				this.viewPhoto = view;
				setImageBitmap(null);
				setVisibility(VISIBLE);
				Bitmap bitmap = Util.drawViewToBitmap(view, view.getWidth(),
						view.getHeight(), mDownSampling);
				Bitmap bmp = Blur.apply(getContext(), bitmap, mBlurRadius);
				this.setImageBitmap(bmp);
				bitmap.recycle();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Hides the view and drops its bitmap but keeps viewPhoto, so setBlurAlpha can rebuild the
	 * blur.
	 */
	public void clearBlurImage() {
		setVisibility(GONE);
		this.setImageBitmap(null);
	}

}
