/*
 * Wraps a Spinner in a vertical LinearLayout, with a floating label above it and an always-empty
 * AutoCompleteTextView behind it that holds focus, shows the error and passes on IME actions. A
 * touch or click moves focus to that dummy box. Gaining focus opens the spinner, and losing it
 * runs the validators. Picking a position above 0 shows the label and picking position 0 hides it;
 * either way the selection is then validated and handed to the caller's listener. Error text lives
 * only on the dummy box, and setError turns the label red or restores the colors read from XML.
 * Selected position and error survive a save/restore cycle through SavedState.
 */
package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class MHintSpinner extends LinearLayout {

    final String TAG = getClass().getSimpleName();

    /**
     * Receives focus in place of the spinner and carries the error popup; any text typed into it
     * is cleared at once, so it never holds content.
     */
    private AutoCompleteTextView dummyTextBox;
    private Spinner input;
    private TextView display;
    private LinearLayout.LayoutParams inputTextParams;
    private RelativeLayout.LayoutParams dummyTextParams;
    private LinearLayout.LayoutParams displayTextParams;
    private Animation bottomUp;
    private Animation bottomDown;
    /**
     * Kept so setError can rebuild the label colors once an error clears; both stay null when the
     * view is built without attributes, which gives the black/gray fallbacks.
     */
    ColorStateList originalFloatHintTextColorFocused;
    ColorStateList originalFloatHintTextColorUnFocused;

    TextView.OnEditorActionListener customOnEditorActionListener;
    AdapterView.OnItemSelectedListener customOnItemSelectedListener;

    /**
     * Run in insertion order by validar, and the first non-null message becomes the error.
     */
    private ArrayList<Validador> mValidadors = new ArrayList<>();

    public MHintSpinner(Context context) {
        super(context);
        createLayout(null);
    }

    public MHintSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(attrs);
    }

    @SuppressLint("NewApi")
    public MHintSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLayout(attrs);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        customOnEditorActionListener = onEditorActionListener;
    }

    /**
     * Order matters: dummyTextBox must exist before createCustomLayout runs, because setValidator
     * there ends in setError on the dummy box. createDefaultLayout runs before it so XML
     * attributes override the defaults.
     */
    private void createLayout(AttributeSet attrs) {
        Context context = getContext();

        // The same attrs are passed to the spinner and to the dummy box, so XML attributes reach
        // both.
        input = new MSpinner(context, attrs);
        input.setId(Tools.OS.generateViewId());
        display = new TextView(context);
        display.setId(Tools.OS.generateViewId());
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dummyTextBox.requestFocus();
            }
        });
        // Returning false lets the spinner still handle the touch itself; on ACTION_UP focus moves
        // to the dummy box, whose focus listener then opens the spinner.
        input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        dummyTextBox.requestFocus();
                }
                return false;
            }
        });
        dummyTextBox = new AutoCompleteTextView(context, attrs);
        dummyTextBox.setId(Tools.OS.generateViewId());
        dummyTextBox.setText("");
        dummyTextBox.setMaxLines(1);
        dummyTextBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The caller's listener gets this MHintSpinner rather than the dummy box as the view.
        dummyTextBox.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    input.performClick();
                } else {
                    validar();
                }
                if (custom != null) {
                    custom.onFocusChange(MHintSpinner.this, hasFocus);
                }
            }
        });

        dummyTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calling setText here fires onTextChanged again, but the length is then 0, so the
                // clearing stops after one extra call.
                if (dummyTextBox.getText().length() > 0) {
                    dummyTextBox.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // IME actions (NEXT, set above) go to the caller with the dummy box as the view; returning
        // false when none is set leaves the default handling in place.
        dummyTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (customOnEditorActionListener != null) {
                    return customOnEditorActionListener.onEditorAction(dummyTextBox, actionId, event);
                }
                return false;
            }
        });


        bottomUp = AnimationUtils.loadAnimation(context,
                R.anim.txt_bottom_up);

        bottomDown = AnimationUtils.loadAnimation(context,
                R.anim.txt_bottom_down);

        inputTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        displayTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dummyTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the dummy box to the right of the container and to the spinner's right edge; the
        // spinner is added after it, so it is drawn on top.
        dummyTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dummyTextParams.addRule(RelativeLayout.ALIGN_RIGHT, input.getId());

        dummyTextBox.setPadding(0,0,7,0);
        input.setLayoutParams(inputTextParams);
        display.setLayoutParams(displayTextParams);
        dummyTextBox.setLayoutParams(dummyTextParams);
        dummyTextBox.setEnabled(true);
        // setBackground only exists from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            dummyTextBox.setBackgroundDrawable(null);
        } else {
            dummyTextBox.setBackground(null);
        }

        setOrientation(VERTICAL);
        createDefaultLayout();

        // Without attrs no validators are added and the original label colors stay null.
        if (attrs != null)
            createCustomLayout(attrs);

        addView(display);

        // Child order is the label first, then this container holding the dummy box and the
        // spinner.
        RelativeLayout parent = new RelativeLayout(getContext());
        android.widget.LinearLayout.LayoutParams parentTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parentTextParams.setMargins(0, 0, 0, 0);
        parent.setPadding(0, 0, 0, 0);
        parent.setLayoutParams(parentTextParams);

        parent.addView(dummyTextBox);
        parent.addView(input);
        addView(parent);

        display.setVisibility(INVISIBLE);

        // The first callback is swallowed completely: no label change, no validation and no
        // forwarding. Example: at layout the spinner reports position 0 and it is ignored; a later
        // pick of position 2 shows the label, validates and reaches the caller.
        input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Ignores the first selection event fired when the spinner is laid out
            protected boolean inhibit_spinner = true;

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                if (inhibit_spinner)
                    inhibit_spinner = false;
                else {
                    // Position 0 is treated as the placeholder, so the label is hidden for it.
                    if (position > 0) {
                        showHint();
                    } else {
                        hideHint();
                    }
                    validar();
                    // The caller receives this MHintSpinner as the view argument instead of the
                    // row view.
                    if (customOnItemSelectedListener != null)
                        customOnItemSelectedListener.onItemSelected(parent, MHintSpinner.this, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hideHint();
                if (customOnItemSelectedListener != null)
                    customOnItemSelectedListener.onNothingSelected(parent);
            }
        });

    }

    /**
     * With no validators the error is cleared. Otherwise each message is applied in turn and the
     * loop stops at the first non-null one; if all return null, the last setError(null) leaves no
     * error. Example: a list holding only ValidarVacio with position 0 sets the message and
     * returns.
     */
    private void validar() {
        if (mValidadors.size() == 0) {
            setError(null);
        } else {
            Iterator<Validador> iterator = mValidadors.iterator();
            while (iterator.hasNext()) {
                Validador validador = iterator.next();
                setError(validador.isValid());
                if (getError() != null) {
                    return;
                }
            }
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        customOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Defaults for the label, which createCustomLayout may override; padding values are in pixels.
     */
    private void createDefaultLayout() {
        display.setGravity(Gravity.LEFT);
        display.setTextColor(Color.BLACK);
        Context context = getContext();
        if (!isInEditMode())
            display.setTextAppearance(context,
                    android.R.attr.textAppearanceSmall);
        display.setPadding(5, 2, 5, 2);
    }

    /**
     * Reads the FloatingLabel attributes and applies them to the label and the spinner.
     */
    private void createCustomLayout(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FloatingLabel, 0, 0);

        String floatHintText = typedArray.getString(R.styleable.FloatingLabel_floatHintText);
        ColorStateList floatHintTextColorFocused = typedArray.getColorStateList(R.styleable.FloatingLabel_floatHintTextColorFocused);
        originalFloatHintTextColorFocused = floatHintTextColorFocused;
        ColorStateList floatHintTextColorUnFocused = typedArray.getColorStateList(R.styleable.FloatingLabel_floatHintTextColorUnFocused);
        originalFloatHintTextColorUnFocused = floatHintTextColorUnFocused;
        int floatHintTextSize = typedArray.getInt(R.styleable.FloatingLabel_floatHintTextSize, 15);
        String floatHintTextTypefaceName = typedArray.getString(R.styleable.FloatingLabel_floatHintTextTypeface);
        int floatHintTextStyle = typedArray.getInt(R.styleable.FloatingLabel_floatHintTextStyle, Typeface.NORMAL);
        int floatHintTextGravity = typedArray.getInt(R.styleable.FloatingLabel_floatHintTextGravity, Gravity.LEFT);
        Drawable floatHintTextBackground = typedArray.getDrawable(R.styleable.FloatingLabel_floatHintTextBackground);
        // -1 means the attribute is absent, and setValidator(-1) clears the list.
        int validator = typedArray.getInt(R.styleable.FloatingLabel_validator, -1);
        setValidator(validator);

        String text = typedArray.getString(R.styleable.FloatingLabel_text);
        ColorStateList textColor = typedArray.getColorStateList(R.styleable.FloatingLabel_textColor);
        int textSize = typedArray.getInt(R.styleable.FloatingLabel_textSize, 15);
        String textTypefaceName = typedArray.getString(R.styleable.FloatingLabel_textTypeface);
        int textStyle = typedArray.getInt(R.styleable.FloatingLabel_textStyle, Typeface.NORMAL);
        int textGravity = typedArray.getInt(R.styleable.FloatingLabel_textGravity, Gravity.LEFT);
        Drawable textBackground = typedArray.getDrawable(R.styleable.FloatingLabel_textBackground);

        TypedArray androidTypedArray = getContext().obtainStyledAttributes(attrs,
                new int[]{
                        android.R.attr.maxLines,
                        android.R.attr.ellipsize,
                        android.R.attr.lines,
                        android.R.attr.inputType
                });
        androidTypedArray.recycle();
        typedArray.recycle();

        setFloatHintText(floatHintText);
        // Merges the focused and unfocused colors into one two-state list.
        setFloatHintTextColor(getColorStateList(floatHintTextColorFocused, floatHintTextColorUnFocused));
        setFloatHintTextSize(floatHintTextSize);
        setFloatHintTypeFace(floatHintTextTypefaceName, floatHintTextStyle);
        setFloatHintGravity(floatHintTextGravity);
        setFloatHintTextBackGround(floatHintTextBackground);

        setTextGravity(textGravity);
        setTextBackGround(textBackground);

        // setFloatHintTextBackGround and setTextBackGround both set the spinner background, so the
        // textBackground drawable, or txt_back when it is null, is what remains.
        if (textBackground == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                input.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.txt_back));
            } else {
                input.setBackground(getContext().getResources().getDrawable(R.drawable.txt_back));
            }

        }
    }

    public void setAdapter(BaseAdapter baseAdapter) {
        input.setAdapter(baseAdapter);
    }

    public SpinnerAdapter getAdapter() {
        return input.getAdapter();
    }

    /**
     * Builds a list where state_selected takes the focused color's default and every other state
     * takes the unfocused default. Example: both null gives black when selected and gray
     * otherwise.
     */
    private ColorStateList getColorStateList(ColorStateList floatHintTextColorFocused, ColorStateList floatHintTextColorUnFocused) {

        int[][] states = {
                new int[]{
                        android.R.attr.state_selected,
                },
                new int[]{}
        };

        int[] colors = new int[]{
                floatHintTextColorFocused != null ? floatHintTextColorFocused.getDefaultColor() : Color.BLACK,
                floatHintTextColorUnFocused != null ? floatHintTextColorUnFocused.getDefaultColor() : Color.GRAY
        };

        return new ColorStateList(states, colors);
    }

    private void setFloatHintGravity(int floatHintTextGravity) {
        display.setGravity(floatHintTextGravity);
    }

    /**
     * Loads the typeface from assets by name. If loading throws, it falls back to the default
     * family with the given style, so the style is only applied on that path. In edit mode nothing
     * is set.
     */
    private void setFloatHintTypeFace(String floatHintTypefaceName, int floatHintTextStyle) {
        try {
            if (!isInEditMode()) {
                Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(),
                        floatHintTypefaceName);
                display.setTypeface(typeFace);
            }
        } catch (Exception e) {
            display.setTypeface(null, floatHintTextStyle);
        }
    }

    /**
     * The attribute is read as a plain int (default 15) and applied in sp.
     */
    private void setFloatHintTextSize(int floatHintTextSize) {
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, floatHintTextSize);

    }

    private void setFloatHintTextColor(ColorStateList floatHintTextColor) {
        if (floatHintTextColor != null) {
            display.setTextColor(floatHintTextColor);
        }
    }

    /**
     * In the layout editor this installs a one-item adapter showing the hint, so the preview has
     * content. A null text leaves the label unchanged.
     */
    public void setFloatHintText(String floatHintText) {
        if (isInEditMode()) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
            adapter.add(floatHintText);
            setAdapter(adapter);
        }
        if (floatHintText != null)
            display.setText(floatHintText);
    }

    private void setFloatHintTextBackGround(Drawable background) {
        input.setBackgroundDrawable(background);
    }

    private void setTextBackGround(Drawable background) {
        input.setBackgroundDrawable(background);
    }

    private void setTextGravity(int textGravity) {
        input.setGravity(textGravity);
    }

    /**
     * The visibility check keeps repeated calls from replaying the animation. A DataTable adapter
     * has its row layout switched to the dropdown-style row and is refreshed.
     */
    private void showHint() {
        if (display.getVisibility() != View.VISIBLE) {
            display.setVisibility(View.VISIBLE);
            display.startAnimation(bottomUp);
            if (input.getAdapter() != null && input.getAdapter() instanceof Tools.DbTools.DataTable) {
                Tools.DbTools.DataTable tabla = (Tools.DbTools.DataTable) input.getAdapter();
                tabla.setDefaultRowLayout(R.layout.row_simple_spinner_dropdown);
                tabla.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirror of showHint: plays the down animation once and switches a DataTable adapter back to
     * the plain row layout.
     */
    private void hideHint() {
        if (display.getVisibility() != View.INVISIBLE) {
            display.setVisibility(View.INVISIBLE);
            display.startAnimation(bottomDown);
            if (input.getAdapter() != null && input.getAdapter() instanceof Tools.DbTools.DataTable) {
                Tools.DbTools.DataTable tabla = (Tools.DbTools.DataTable) input.getAdapter();
                tabla.setDefaultRowLayout(R.layout.row_simple_spinner);
                tabla.notifyDataSetChanged();
            }
        }
    }

    public Spinner getSpinner() {
        return input;
    }

    private OnFloatingLableFocusChangeListener focusChangeListener;

    public interface OnFloatingLableFocusChangeListener {
        void onFocusChange(View v, boolean hasFocus);
    }

    /**
     * Set by the override below, which does not call super; it is notified from the dummy box's
     * focus changes instead.
     */
    OnFocusChangeListener custom;

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener onFocusChangeListener) {
        custom = onFocusChangeListener;
    }

    /**
     * Begin SaveState
     */

    @Override
    public Parcelable onSaveInstanceState() {
        // Stores the spinner position and the dummy box's error next to the superclass state.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.position = input.getSelectedItemPosition();
        ss.error = dummyTextBox.getError();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a SavedState goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        int pos = ss.position;
        // Label visibility is restored here from the position, using the same 0-is-placeholder
        // rule, and setError re-applies the label color.
        input.setSelection(pos);
        if (pos > 0) {
            showHint();
        } else {
            hideHint();
        }
        setError(ss.error);
    }

    public static class SavedState extends BaseSavedState {
        int position;
        CharSequence error;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * A 0/1 flag is written before the error because it may be null; the Parcel constructor
         * must read the fields in this same order.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            if (error == null) {
                out.writeInt(0);
            } else {
                out.writeInt(1);
                TextUtils.writeToParcel(error, out, flags);
            }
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
            position = in.readInt();
            // Reads the error only when the flag written by writeToParcel is non-zero.
            if (in.readInt() != 0) {
                error = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            }
        }
    }

    /**
     * End SaveState
     **/

    /**
     * Implementación de error mediante un textbox dummy
     */
    public CharSequence getError() {
        // Returns null while the dummy box has not been created yet.
        return dummyTextBox == null ? null : dummyTextBox.getError();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables the inner spinner along with this container; the dummy box is left
        // unchanged.
        input.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * The label turns red while an error is set; otherwise its colors are rebuilt from the values
     * saved from XML.
     */
    public void setError(CharSequence error) {
        dummyTextBox.setError(error);
        if (dummyTextBox.getError() != null) {
            display.setTextColor(Color.RED);
        } else {
            setFloatHintTextColor(getColorStateList(originalFloatHintTextColorFocused, originalFloatHintTextColorUnFocused));
        }
    }

    public int getSelectedItemPosition(){
        return input.getSelectedItemPosition();
    }

    public void setSelection(int position) {
        input.setSelection(position);
    }

    public interface Validador {
        String isValid();
    }

    /**
     * Bit flags that can be combined in the validator attribute.
     */
    public final static int VALIDATOR_EMPTY = 0b0001;
    public final static int VALIDATOR_EMAIL = 0b0010;
    public final static int VALIDATOR_NIF = 0b0100;

    /**
     * Appends validators, so repeated calls with the same flag add duplicates, and -1 clears them
     * all. Only the VALIDATOR_EMPTY bit adds anything: 0b0011 adds one ValidarVacio. Validation
     * runs at once, so with no adapter the position is -1 and the error shows from construction.
     */
    public void setValidator(int type) {
        if (type != -1) {
            if ((type & VALIDATOR_EMPTY) == VALIDATOR_EMPTY) {
                mValidadors.add(new ValidarVacio());
            }
        } else {
            mValidadors.clear();
        }
        validar();
    }

    class ValidarVacio implements Validador {

        @Override
        public String isValid() {
            // Below 1 covers both the placeholder at 0 and -1 when nothing is selected.
            return input.getSelectedItemPosition() < 1 ? "El campo es obligatorio" : null;
        }
    }

}
