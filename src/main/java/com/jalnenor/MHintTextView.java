package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Campo de texto con etiqueta flotante: la etiqueta (como en MHintSpinner) sube sobre el campo en
 * cuanto hay texto, y a la derecha del campo va un sufijo (como en MTextViewAdvanced) que solo se ve
 * si tiene texto. Lee los atributos FloatingLabel_*.
 */
public class MHintTextView extends LinearLayout {

    /**
     * TextWatcher with empty methods, so callers override only what they need.
     */
    public static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private TextView display;
    private EditText input;
    private TextView sufix;
    private Animation bottomUp;
    private Animation bottomDown;
    ColorStateList originalFloatHintTextColorFocused;
    ColorStateList originalfloatHintTextColorUnFocused;

    public MHintTextView(Context context) {
        super(context);
        createLayout(null);
    }

    public MHintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(attrs);
    }

    @SuppressLint("NewApi")
    public MHintTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLayout(attrs);
    }

    private void createLayout(AttributeSet attrs) {
        Context context = getContext();

        display = new TextView(context);
        display.setId(Tools.OS.generateViewId());
        input = new EditText(context);
        input.setId(Tools.OS.generateViewId());
        input.setSingleLine(true);
        sufix = new TextView(context);
        sufix.setId(Tools.OS.generateViewId());

        bottomUp = AnimationUtils.loadAnimation(context, R.anim.txt_bottom_up);
        bottomDown = AnimationUtils.loadAnimation(context, R.anim.txt_bottom_down);

        // The label shows only while the field holds text; with an empty field the hint inside the
        // field plays its role.
        input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    showHint();
                } else {
                    hideHint();
                }
            }
        });
        // The label uses its "selected" colour while the field has focus.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                display.setSelected(hasFocus);
            }
        });

        display.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Same row as MTextViewAdvanced: the input takes the spare width, the suffix wraps its text.
        LinearLayout fila = new LinearLayout(context);
        fila.setOrientation(HORIZONTAL);
        fila.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams sufixParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
        sufixParams.gravity = Gravity.CENTER_VERTICAL;
        fila.addView(input, inputParams);
        fila.addView(sufix, sufixParams);
        sufix.setVisibility(GONE);

        setOrientation(VERTICAL);
        createDefaultLayout();
        if (attrs != null)
            createCustomLayout(attrs);

        addView(display);
        addView(fila);

        // INVISIBLE keeps the label's space, so showing it does not move the field.
        display.setVisibility(input.getText().length() > 0 ? VISIBLE : INVISIBLE);
    }

    private void createDefaultLayout() {
        // The appearance first, since it sets a text colour of its own.
        if (!isInEditMode())
            display.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        display.setGravity(Gravity.LEFT);
        display.setTextColor(getColorStateList(null, null));
        sufix.setTextColor(Color.GRAY);
        display.setPadding(5, 2, 5, 2);
    }

    private void createCustomLayout(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FloatingLabel, 0, 0);

        String floatHintText = typedArray.getString(R.styleable.FloatingLabel_floatHintText);
        ColorStateList floatHintTextColorFocused = typedArray.getColorStateList(R.styleable.FloatingLabel_floatHintTextColorFocused);
        originalFloatHintTextColorFocused = floatHintTextColorFocused;
        ColorStateList floatHintTextColorUnFocused = typedArray.getColorStateList(R.styleable.FloatingLabel_floatHintTextColorUnFocused);
        originalfloatHintTextColorUnFocused = floatHintTextColorUnFocused;
        int floatHintTextSize = typedArray.getInt(R.styleable.FloatingLabel_floatHintTextSize, 15);
        String floatHintTextTypefaceName = typedArray.getString(R.styleable.FloatingLabel_floatHintTextTypeface);
        int floatHintTextStyle = typedArray.getInt(R.styleable.FloatingLabel_floatHintTextStyle, 0);
        int floatHintTextGravity = typedArray.getInt(R.styleable.FloatingLabel_floatHintTextGravity, Gravity.LEFT);
        Drawable floatHintTextBackground = typedArray.getDrawable(R.styleable.FloatingLabel_floatHintTextBackground);

        String text = typedArray.getString(R.styleable.FloatingLabel_text);
        String sufixText = typedArray.getString(R.styleable.FloatingLabel_sufixText);
        ColorStateList textColor = typedArray.getColorStateList(R.styleable.FloatingLabel_textColor);
        int textSize = typedArray.getInt(R.styleable.FloatingLabel_textSize, 15);
        String textTypefaceName = typedArray.getString(R.styleable.FloatingLabel_textTypeface);
        int textStyle = typedArray.getInt(R.styleable.FloatingLabel_textStyle, Typeface.NORMAL);
        int textGravity = typedArray.getInt(R.styleable.FloatingLabel_textGravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        Drawable textBackground = typedArray.getDrawable(R.styleable.FloatingLabel_textBackground);
        // With the MAX_VALUE default the length filter never trims.
        int maxLength = typedArray.getInt(R.styleable.FloatingLabel_maxLength, Integer.MAX_VALUE);
        boolean isPassword = typedArray.getBoolean(R.styleable.FloatingLabel_isPassword, false);

        typedArray.recycle();

        // The android: attributes a text field needs go to the input. The ids must stay in
        // ascending order for obtainStyledAttributes.
        TypedArray androidTypedArray = getContext().obtainStyledAttributes(attrs,
                new int[]{
                        android.R.attr.text,
                        android.R.attr.hint,
                        android.R.attr.inputType,
                        android.R.attr.imeOptions
                });
        String androidText = androidTypedArray.getString(0);
        String androidHint = androidTypedArray.getString(1);
        int inputType = androidTypedArray.getInt(2, -1);
        int imeOptions = androidTypedArray.getInt(3, -1);
        androidTypedArray.recycle();

        if (inputType > -1)
            input.setInputType(inputType);
        if (imeOptions > -1)
            input.setImeOptions(imeOptions);
        if (text == null)
            text = androidText;
        // android:hint stands in for the label text when floatHintText is absent.
        setFloatHintText(floatHintText != null ? floatHintText : androidHint);
        setFloatHintTextColor(getColorStateList(floatHintTextColorFocused, floatHintTextColorUnFocused));
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatHintTextSize);
        setTypeFace(display, floatHintTextTypefaceName, floatHintTextStyle);
        display.setGravity(floatHintTextGravity);
        if (floatHintTextBackground != null)
            display.setBackgroundDrawable(floatHintTextBackground);

        // Password first: switching the input type resets the typeface, which is set after it.
        setPassword(isPassword);
        if (textColor != null) {
            input.setTextColor(textColor);
            sufix.setTextColor(textColor);
        }
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        sufix.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        setTypeFace(input, textTypefaceName, textStyle);
        setTypeFace(sufix, textTypefaceName, textStyle);
        input.setGravity(textGravity);
        // Without textBackground the input keeps the theme's edit-text background.
        if (textBackground != null)
            input.setBackgroundDrawable(textBackground);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        if (text != null)
            input.setText(text);
        setSufixText(sufixText);
    }

    /**
     * Same states as MHintSpinner: the first colour while selected (focused field), the second
     * otherwise; black and gray when absent.
     */
    private ColorStateList getColorStateList(ColorStateList floatHintTextColorFocused, ColorStateList floatHintTextColorUnFocused) {
        int[][] states = {
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int[] colors = new int[]{
                floatHintTextColorFocused != null ? floatHintTextColorFocused.getDefaultColor() : Color.BLACK,
                floatHintTextColorUnFocused != null ? floatHintTextColorUnFocused.getDefaultColor() : Color.GRAY
        };
        return new ColorStateList(states, colors);
    }

    private void setFloatHintTextColor(ColorStateList floatHintTextColor) {
        if (floatHintTextColor != null) {
            display.setTextColor(floatHintTextColor);
        }
    }

    /**
     * A null name or a missing asset throws, and the catch then applies only the style.
     */
    private void setTypeFace(TextView view, String typefaceName, int style) {
        try {
            if (!isInEditMode()) {
                view.setTypeface(Typeface.createFromAsset(getContext().getAssets(), typefaceName));
            }
        } catch (Exception e) {
            view.setTypeface(null, style);
        }
    }

    private void setPassword(boolean isPassword) {
        if (isPassword) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * The text serves as the label above the field and as the hint inside the empty field.
     */
    public void setFloatHintText(String floatHintText) {
        if (floatHintText != null) {
            display.setText(floatHintText);
            input.setHint(floatHintText);
        }
    }

    private void showHint() {
        if (display.getVisibility() != View.VISIBLE) {
            display.setVisibility(View.VISIBLE);
            display.startAnimation(bottomUp);
        }
    }

    private void hideHint() {
        if (display.getVisibility() != View.INVISIBLE) {
            display.setVisibility(View.INVISIBLE);
            display.startAnimation(bottomDown);
        }
    }

    /**
     * Passed straight to the inner EditText.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        input.addTextChangedListener(watcher);
    }

    /**
     * Returns plain text, so spans are dropped.
     */
    public String getText() {
        return input.getText().toString();
    }

    public EditText getEditText() {
        return input;
    }

    /**
     * A null or empty suffix hides it.
     */
    public void setSufixText(String text) {
        sufix.setText(text);
        sufix.setVisibility(text != null && text.length() > 0 ? VISIBLE : GONE);
    }

    /**
     * The error shows on the field and turns the label red. Null clears it and restores the label
     * colours read from XML.
     */
    public void setError(CharSequence error) {
        input.setError(error);
        if (input.getError() != null) {
            display.setTextColor(Color.RED);
        } else {
            setFloatHintTextColor(getColorStateList(originalFloatHintTextColorFocused, originalfloatHintTextColorUnFocused));
        }
    }

    public CharSequence getError() {
        return input.getError();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        input.setEnabled(enabled);
    }

    /**
     * Begin SaveState. The inner views get new ids on every inflation, so their own state cannot be
     * matched again; the container keeps the text instead.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.text = input.getText().toString();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (ss.text != null)
            input.setText(ss.text);
    }

    public static class SavedState extends BaseSavedState {
        CharSequence text;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Must match the read order in SavedState(Parcel).
            TextUtils.writeToParcel(text, out, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        }
    }
    /**
     * End SaveState
     **/
}
