/*
 * A horizontal composite view pairing a main text view that takes the free width with a trailing
 * suffix text view that stays hidden unless XML supplies suffix text. Construction builds both
 * children, applies defaults, then, when an AttributeSet is given, reads the FloatingLabel
 * attributes and a few android attributes. Colour, size, typeface and gravity go to both children,
 * while filters, line limits, input type, password masking, background and text go only to the
 * main one. Focus, enabled state and key events are routed to the main child, and its text is kept
 * across state saves through SavedState.
 */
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
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MTextViewAdvanced extends MLinearLayout
{
	final String TAG = getClass().getSimpleName();

	/**
	 * Main child: receives text, hint, focus, key events and saved state, and is sized with weight
	 * 1.
	 */
	private MTextView input;
	/**
	 * Suffix child, built from the same AttributeSet as the main one but with compound drawables
	 * removed, weight 0 and GONE until non-empty suffix text is read.
	 */
	private MTextView sufix;

	private TextWatcher userTextWatcher;

	public MTextViewAdvanced(Context context)
	{
		super(context);
		createLayout(null);
	}

	public MTextViewAdvanced(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		createLayout(attrs);

	}

	@SuppressLint("NewApi")
	public MTextViewAdvanced(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		createLayout(attrs);
	}

	private void createLayout(AttributeSet attrs)
	{
		// When the container gains focus it passes focus straight to the main child, so typing
		// always lands in the input.
		super.setOnFocusChangeListener(new OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) input.requestFocus();

			}
		});

		// The container must be focusable itself, otherwise the focus listener above never fires.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		Context context = getContext();
		// Both children receive the same AttributeSet, so any XML attribute MTextView reads on its
		// own applies to each of them.
		this.input = new MTextView(context, attrs);
		this.sufix = new MTextView(context, attrs);
		this.sufix.setCompoundDrawables(null, null, null, null);
		sufix.setId(Tools.OS.generateViewId());
		input.setId(Tools.OS.generateViewId());

		LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		LayoutParams sufixParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		// Shifts the suffix 14 pixels left of its default left margin, e.g. a default of 0 becomes
		// -14, pulling it toward the input.
		sufixParams.setMargins(sufixParams.leftMargin - 14, sufixParams.topMargin, sufixParams.rightMargin, sufixParams.bottomMargin);
		sufix.setLayoutParams(sufixParams);
		sufix.setVisibility(GONE);
		
		addView(input);
		addView(sufix);
		
		// With weight 1 on the input and weight 0 plus wrap_content on the suffix, the input takes
		// whatever width the suffix leaves.
		input.setLayoutParams(inputParams);
		this.setOrientation(LinearLayout.HORIZONTAL);

		// Defaults run first so XML values override them; e.g. BOTTOM|LEFT gravity is replaced by
		// the textGravity default LEFT|CENTER_VERTICAL whenever attrs are present.
		createDefaultLayout();
		if (attrs != null) createCustomLayout(attrs);
	}

	/**
	 * Stores the watcher and returns this for chaining.
	 */
	public MTextViewAdvanced addTextChangedListener(TextWatcher watcher)
	{
		userTextWatcher = watcher;
		return this;
	}

	private void createDefaultLayout()
	{
		this.input.setGravity(Gravity.BOTTOM | Gravity.LEFT);

		this.input.setTextColor(Color.BLACK);
		this.sufix.setTextColor(Color.BLACK);
		Context context = getContext();
		// Skipped inside the layout editor preview.
		if (!isInEditMode())
		this.input.setTextAppearance(context, android.R.attr.textAppearanceMedium);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void createCustomLayout(AttributeSet attrs)
	{

		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FloatingLabel, 0, 0);

		Drawable floatHintTextBackground = attributes.getDrawable(R.styleable.FloatingLabel_floatHintTextBackground);

		String text = attributes.getString(R.styleable.FloatingLabel_text);
		String sufixText = attributes.getString(R.styleable.FloatingLabel_sufixText);
		ColorStateList textColor = attributes.getColorStateList(R.styleable.FloatingLabel_textColor);
		// Read as a plain integer and later applied in sp, so the default 15 becomes 15sp.
		int textSize = attributes.getInt(R.styleable.FloatingLabel_textSize, 15);

		String textTypefaceName = attributes.getString(R.styleable.FloatingLabel_textTypeface);

		int textStyle = attributes.getInt(R.styleable.FloatingLabel_textStyle, Typeface.NORMAL);
		int textGravity = attributes.getInt(R.styleable.FloatingLabel_textGravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// Positions in this array are the indices used below: 0 maxLines, 2 lines, 3 inputType;
		// ellipsize and text at 1 and 4 are not read.
		TypedArray androidAttributes = getContext().obtainStyledAttributes(attrs,
				new int[] { android.R.attr.maxLines, android.R.attr.ellipsize, android.R.attr.lines, android.R.attr.inputType, android.R.attr.text });

		// -1 marks an absent attribute, leaving the input's own value untouched.
		int maxLines = androidAttributes.getInt(0, -1);

		if (maxLines > -1) input.setMaxLines(maxLines);

		int lines = androidAttributes.getInt(2, -1);

		if (lines > -1) input.setLines(lines);
		// Ellipsizing at the end applies regardless of the XML ellipsize value.
		input.setEllipsize(TextUtils.TruncateAt.END);

		int inputType = androidAttributes.getInt(3, -1);
		if (inputType > -1) input.setInputType(inputType);

		// With no maxLength the limit is Integer.MAX_VALUE, so length is effectively unbounded;
		// setFilters replaces any filters the input already had.
		int maxLength = attributes.getInt(R.styleable.FloatingLabel_maxLength, Integer.MAX_VALUE);

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		input.setFilters(filterArray);
		androidAttributes.recycle();

		boolean isPassword = attributes.getBoolean(R.styleable.FloatingLabel_isPassword, false);

		attributes.recycle();

		this.setFloatHintTextBackGround(floatHintTextBackground);
		setPassword(isPassword);

		this.setTextColor(textColor);
		this.setTextSize(textSize);

		setTextTypeFace(textTypefaceName, textStyle);
		setTextGravity(textGravity);

		setText(text);
		sufix.setText(sufixText);
		if (sufixText != null && sufixText.length() > 0) sufix.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	private ColorStateList getColorStateList(ColorStateList focus, ColorStateList notFocus)
	{
		// Order matters because the first matching state set wins: the selected state gets the
		// focus default colour or black, and the empty set matches everything else with the
		// notFocus default or gray.
		int[][] states = new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} };
		@SuppressWarnings("deprecation")
		int[] colors = new int[] { focus != null ? focus.getDefaultColor() : Color.BLACK, notFocus != null ? notFocus.getDefaultColor() : Color.GRAY

		};
		return new ColorStateList(states, colors);
	}

	private void setFloatHintTextBackGround(Drawable floatHintTextBackground)
	{
		this.input.setBackgroundDrawable(floatHintTextBackground);
	}

	private void setPassword(boolean isPassword)
	{

		// Only turns masking on; false leaves the current transformation in place.
		if (isPassword)
		{
			this.input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

	}

	private void setTextBackGround(Drawable textBackground)
	{
		this.input.setBackgroundDrawable(textBackground);
	}

	private void setTextGravity(int textGravity)
	{
		this.input.setGravity(textGravity);
		sufix.setGravity(textGravity);
	}

	private void setTextTypeFace(String textTypefaceName, int textStyle)
	{
		try
		{
			// In the layout editor nothing is set; at run time any exception while loading the
			// asset falls back to the default family with textStyle, which is otherwise ignored.
			if (!isInEditMode())
			{
				Typeface face = Typeface.createFromAsset(getContext().getAssets(), textTypefaceName);
				input.setTypeface(face);
				sufix.setTypeface(face);
			}
		}
		catch (Exception e)
		{
			input.setTypeface(null, textStyle);
			sufix.setTypeface(null, textStyle);
		}
	}

	private void setTextSize(int textSize)
	{
		// sp units scale with the user's font size setting.
		input.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		sufix.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	private void setTextColor(ColorStateList textColor)
	{
		if (textColor != null)
		{
			input.setTextColor(textColor);
			sufix.setTextColor(textColor);
		}

	}

	/**
	 * Null is ignored, so passing null leaves the current text rather than clearing it.
	 */
	public void setText(String string)
	{
		if (string != null) input.setText(string);
	}

	public void setText(CharSequence string)
	{
		if (string != null) input.setText(string);
	}

	public void setTextHint(String hintText)
	{
		if (hintText != null) this.input.setHint(hintText);
	}

	/**
	 * Same as setTextHint but returns this for chaining.
	 */
	public MTextViewAdvanced initAllHintText(String hintText)
	{
		if (hintText != null) this.input.setHint(hintText);
		return this;
	}

	public String getText()
	{
		// Reads only the main child; suffix text is never included.
		return this.input.getText().toString();
	}

	public MTextView getTextView()
	{
		return this.input;
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);

		// Spanned text is copied into a new builder so the saved value keeps its spans as a
		// snapshot independent of later edits.
		if (this.input.getText() instanceof Spanned)
		{
			Spannable sp = new SpannableStringBuilder(this.input.getText());
			ss.text = sp;
		}
		else
			ss.text = this.input.getText().toString();

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{

		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
		}
		else
		{
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());

			if (ss.text != null)
			{
				CharSequence texto = ss.text;
				// Restores through toString, so spans stored above are dropped and only plain text
				// returns.
				this.setText(texto.toString());
			}
		}
	}

	/**
	 * Parcel layout is the superclass state followed by the text, and the parcel constructor reads
	 * them back in that same order.
	 */
	public static class SavedState extends BaseSavedState
	{
		CharSequence text;

		SavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			TextUtils.writeToParcel(text, out, flags);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in)
		{
			super(in);
			text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);

		}
	}

	@Override
	public boolean isEnabled()
	{
		// Reports the main child's enabled flag rather than the container's.
		return this.input.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		this.input.setEnabled(enabled);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Every key event goes to the main child and its handled result is returned, so the
		// container's own key dispatch never runs.
		return this.input.dispatchKeyEvent(event);
	}

	public void setImeOptions(int imeOption)
	{
		this.input.setImeOptions(imeOption);
	}

}
