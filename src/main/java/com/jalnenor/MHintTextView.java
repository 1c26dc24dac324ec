package com.jalnenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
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
 * si tiene texto. Lee los atributos FloatingLabel_floatHintText, isPassword y textColor.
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

        if (!isInEditMode())
            display.setTextAppearance(context, android.R.style.TextAppearance_Small);
        display.setTextColor(LABEL_COLORS);
        display.setPadding(5, 2, 5, 2);
        sufix.setTextColor(Color.GRAY);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingLabel, 0, 0);
            String floatHintText = a.getString(R.styleable.FloatingLabel_floatHintText);
            if (floatHintText != null) {
                display.setText(floatHintText);
                input.setHint(floatHintText);
            }
            if (a.getBoolean(R.styleable.FloatingLabel_isPassword, false))
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ColorStateList textColor = a.getColorStateList(R.styleable.FloatingLabel_textColor);
            if (textColor != null) {
                input.setTextColor(textColor);
                sufix.setTextColor(textColor);
            }
            a.recycle();
        }

        // Same row as MTextViewAdvanced: the input takes the spare width, the suffix wraps its text.
        LinearLayout fila = new LinearLayout(context);
        fila.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams sufixParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
        sufixParams.gravity = Gravity.CENTER_VERTICAL;
        fila.addView(input, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        fila.addView(sufix, sufixParams);
        sufix.setVisibility(GONE);

        setOrientation(VERTICAL);
        addView(display, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(fila, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // INVISIBLE keeps the label's space, so showing it does not move the field.
        display.setVisibility(INVISIBLE);
    }

    /** As MHintSpinner's label: black while the field has focus, gray otherwise. */
    private static final ColorStateList LABEL_COLORS = new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
            new int[]{Color.BLACK, Color.GRAY});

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
     * The error shows on the field and turns the label red; null clears it.
     */
    public void setError(CharSequence error) {
        input.setError(error);
        if (error != null)
            display.setTextColor(Color.RED);
        else
            display.setTextColor(LABEL_COLORS);
    }
}
