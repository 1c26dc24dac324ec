/*
 * A TextView whose text comes from a data context owned by the hosting IBindingContentProvider.
 * Its android:text holds either fixed text or a binding written "{Binding Name}", and a
 * BindingContext attribute may name the context; without one, the view joins the nearest parent
 * IBindableControlContainer that has a context. A context id such as "Order.Lines[2]" is resolved
 * into an object through the provider, and the bound property's value is shown as HTML-parsed
 * text. Only a context taken from attributes subscribes to change notifications, and the last
 * bound object is kept weakly for refreshes that pass no object.
 */
package com.jalnenor;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MTextView extends TextView implements IBindingItem,IBindable {
	/**
	 * Property name shown, "empty" for the whole object, or null when the text is fixed.
	 */
	private String binding = null;
	private String BindindContext = null;
	private IBindingContentProvider activity;
	/**
	 * Last non-null object bound, held weakly so the view does not keep it alive; used when
	 * UpdateBinding gets null.
	 */
	WeakReference<Object> dataAux;
    static final String empty = "empty";
    /**
     * Container that supplied the context; set only by the parent search in onAttachedToWindow.
     */
    IBindableControlContainer container;

    public MTextView(Context context) {
        super(context);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(attrs);
    }
    
    public MTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            // The provider is looked for on the Context and then on up to two nested base
            // contexts.
            activity = (IBindingContentProvider) getContext();
        } catch (Exception e) {
            try {
                activity = (IBindingContentProvider) ((ContextWrapper) getContext()).getBaseContext();
            }
            catch (Exception e2) {
                try {
                    activity = (IBindingContentProvider) ((ContextWrapper) ((ContextWrapper) getContext()).getBaseContext()).getBaseContext();
                }
                catch (Exception e3) {
                    // With no provider, a view bound as "{Binding}" (or "") has its text cleared,
                    // while fixed text or a named binding keeps its current text.
                    if (!"".equals(binding) && !empty.equals(binding))
                    {
                        super.onAttachedToWindow();
                        return;
                    }
                    setText("");
                    super.onAttachedToWindow();
                    return;
                }
            }
        }
        try {
            if (BindindContext != null) {
                // A context set only through setBindingContext gets no listener.
                if (BindingContextFromAttrs){
                    activity.addOnDataContextChange(dataContextChanged);
                }
                // Passing the own binding as the update name satisfies the update-name check in
                // UpdateBinding.
                UpdateBinding(BindindContext, binding);
            }
            else
            {
                //I'll search for BindingContext in every parent node.
                ViewParent parent = this.getParent();
                while(parent != null)
                {
                    // The nearest ancestor container with a non-empty context wins; this view adds
                    // itself to that container's items and binds to its context.
                    if(parent instanceof IBindableControlContainer)
                    {
                        IBindableControlContainer p = (IBindableControlContainer) parent;
                        if(p.getBindingContext() != null && p.getBindingContext().length() > 0)
                        {
                            container = p;
                            p.getBindingItems().add(this);
                            setBindingContext(p.getBindingContext(), null);
                            break;
                        }
                    }
                    parent = parent.getParent();

                }

            }
        }
        catch (Exception e) {
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // activity is null when no provider was found, so this call throws and is ignored.
            activity.removeOnDataContextChange(dataContextChanged);
        }
        catch (Exception e) {
        }

        activity = null;

        // Leaving the container's item list stops the container from reaching this view after
        // detach.
        if(container != null){
            container.getBindingItems().remove(this);
            // The context came from the container, so the next attach looks for it again.
            BindindContext = null;
        }

        container = null;
        super.onDetachedFromWindow();
    }

    /**
     * True only when Init parsed a "{...}" BindingContext attribute; it decides whether attach
     * registers the change listener.
     */
    boolean BindingContextFromAttrs = false;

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
                if (id.equals(BindindContext)) {
                    // An update is applied only for this view's context, and only when it names
                    // this view's own binding or "[ALL]".
                    if (update.equals(binding) || "[ALL]".equals(update))
                        UpdateBinding(id, update);
                }
            } catch (Exception ex) {
            }
        }
    };

    protected void Init(AttributeSet attrs) {
        try {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.background,
                            android.R.attr.text});

            // Index 1 is android.R.attr.text in the array above. "{Binding Name}" binds to "Name",
            // "{Binding}" binds to the whole object, and any other text is shown as is. A view
            // without android:text gets an empty text.
            String data = a.getText(1) != null ? a.getText(1).toString() : "";
            if (data.startsWith("{")) {
                String binding = data.toString().replace("Binding", "")
                        .replace("{", "").replace("}", "").trim();
                if (binding.length() == 0)
                    binding = empty;
                this.binding = binding;
            } else
                setText(data);

            a.recycle();

            a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
            try {
                // Fonts load from assets only outside the preview, with "fonts/Roboto-Light.ttf"
                // used unless a Typeface attribute names another asset; any failure is logged and
                // setTypeface is skipped.
                if (!isInEditMode()) {
                    String typeface = a.getString(R.styleable.Binds_Typeface);
                    Typeface tf =
                            Typeface.createFromAsset(getContext().getAssets(),
                                    "fonts/Roboto-Light.ttf");
                    if (typeface != null)
                        tf = Typeface.createFromAsset(getContext().getAssets(),
                                typeface);


                    setTypeface(tf);

                }
            } catch (Exception ex) {
                Log.e("BINDING", "Error loading Typeface : " + ex.toString());
            }
            // A missing BindingContext attribute returns null, so startsWith throws and the outer
            // catch ends Init with no context set and the flag false.
            data = a.getString(R.styleable.Binds_BindingContext);
            if (data.startsWith("{")) {
                String binding = data.toString().replace("Binding", "")
                        .replace("{", "").replace("}", "").trim();
                if (binding.length() == 0)
                    setBindingContext(empty, null);
                else
                    setBindingContext(binding, null);
                BindingContextFromAttrs = true;
            } else
                setBindingContext(null, null);

            a.recycle();
        } catch (Exception e) {
        }
    }

    @Override
    public Object UpdateBinding(String id, String bind) {
        try {
            // Null or empty ids do nothing. The update name must be this view's binding or
            // "[ALL]", and a view with no binding ignores every call.
            if (id != null && !"".equals(id)) {
                if (binding == null
                        || !(bind.equals(binding) || bind.equals("[ALL]")))
                    return false;

                int posicion = -1;
                // For "Order.Lines[2]" the index 2 is parsed and id becomes "Order.Lines". A
                // non-numeric index leaves posicion at -1, so the whole value is bound.
                int index = id.indexOf("[");
                if (index > -1) {
                    String pos = id.substring(index + 1);
                    id = id.substring(0, index);
                    String s = pos.substring(0, pos.indexOf("]"));
                    try {
                        posicion = Integer.parseInt(s);
                    } catch (Exception ex) {
                    }
                }
                // Before attach activity is null, so calls made from Init throw here and are
                // swallowed; attach repeats the load.
                Object evaluator;
                // Only the first dot splits: "Order" is looked up in the provider's data context
                // and the rest, "Lines", is resolved on it by Tools.getValueOf.
                if ((index = id.indexOf(".")) > -1) {
                    evaluator = activity.getDefaultDataContext().get(
                            id.substring(0, index));

                    evaluator = Tools.getValueOf(evaluator,
                            id.substring(index + 1));

                } else
                    evaluator = activity.getDefaultDataContext().get(id);

                // If the value is not an ArrayList or the index is out of range, the error is
                // ignored and the unindexed value is bound.
                if (posicion > -1) {
                    try {
                        @SuppressWarnings("unchecked")
                        ArrayList<Object> data = (ArrayList<Object>) evaluator;
                        evaluator = data.get(posicion);
                    } catch (Exception ex) {
                    }
                }

                // The element or object is shown through the object-based overload, whose return
                // value is passed back.
                return UpdateBinding(evaluator, binding);

            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public Object UpdateBinding(Object obj, String bind) {
        // Views with fixed text (null binding) leave their text alone and just return the object.
        if (binding != null) {
            if (obj != null)
                dataAux = new WeakReference<Object>(obj);

            // A null object reuses the cached one if it has not been collected; with nothing
            // cached, toString below throws to the caller.
            if (obj == null && dataAux != null && dataAux.get() != null)
                obj = dataAux.get();

            // "{Binding}" shows the object's own toString; a named binding shows the toString of
            // that property's value from Tools.getValueOf.
            if (empty.equals(binding))
                setText(obj.toString());
            else {

                setText(Tools.getValueOf(obj, binding).toString());
            }

            postInvalidate();
            return obj;
        }
        return obj;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Outside the layout preview every text is parsed as HTML, so "<b>" is styled and "&amp;"
        // shows as "&". If parsing throws, the raw text is set instead.
        try {
            if (isInEditMode())
                super.setText(text, type);
            else
                super.setText(Html.fromHtml(text.toString()), type);
        } catch (Exception e) {
            super.setText(text, type);
        }
    }

    @Override
    public String getBindingContext() {
        return BindindContext;
    }

    @Override
    public void setBindingContext(String BindingContext, Object data) {
        // The context is always replaced and the text refreshed, even when the name is unchanged:
        // with data that object is bound directly, otherwise the name is resolved through
        // UpdateBinding. A null name stores null and leaves the text as it is.
        BindindContext = BindingContext;
        try {
            if (data != null) {
                UpdateBinding(data, "[ALL]");
            } else
                UpdateBinding(BindingContext, "[ALL]");
        } catch (Exception e) {
        }
    }
}
