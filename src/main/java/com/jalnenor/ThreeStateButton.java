/*
 * A button holding one of three states that shows a matching background drawable for each and
 * advances TRUE to FALSE to IDLE to TRUE on every touch release. setSate is the single place a
 * state is applied: it sets the background, notifies the listener and, when the SaveConfiguration
 * attribute names a SharedPreferences file, writes the state under the button's text as key. Init,
 * the MButton hook override, starts the button in IDLE and then restores any stored value for that
 * key. The clear methods remove either this button's key or the whole preferences file.
 */
package com.jalnenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Button 3 State
 */
public class ThreeStateButton extends MButton {
    /**
     * These ints are also the values written to and read back from preferences.
     */
    public static final int TRUE = 0;
    public static final int FALSE = 1;
    public static final int IDLE = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TRUE, FALSE, IDLE})
    public @interface State {
    }

    private OnStateChangeListener _OnStateChangeListener;
    /**
     * Preferences file name from XML; null or empty turns persistence off everywhere in this
     * class.
     */
    String configSaveTo;
    private int backgrounfFilledColor = -1;
    private int colorTo = -1;
    private
    @State
    int _state = IDLE;

    public interface OnStateChangeListener {
        void onChangeState(ThreeStateButton self, int _state);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        _OnStateChangeListener = onStateChangeListener;
    }

    public int getState() {
        return _state;
    }

    /**
     * Runs its side effects even when the state is unchanged; a value outside the three constants
     * matches no case, keeping the old background, but is still stored, reported and saved.
     */
    public void setSate(@State int state) {
        this._state = state;

        switch (_state) {
            case FALSE: {
                try {
                    // API 16 and later use setBackground, earlier versions the older
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        setBackground(getResources().getDrawable(R.drawable.ic_no));
                    } else {
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_no));
                    }
                } catch (Exception e) {
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_no);
                }
                invalidate();

                break;
            }
            case TRUE: {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        setBackground(getResources().getDrawable(R.drawable.ic_ok));
                    } else
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_ok));
                } catch (Exception e) {
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_ok);
                }
                invalidate();
                break;
            }
            case IDLE: {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        setBackground(getResources().getDrawable(R.drawable.ic_idle));
                    } else
                        setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_idle));
                } catch (Exception e) {
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_idle);
                }
                invalidate();
                break;
            }
        }

        if (_OnStateChangeListener != null) {
            _OnStateChangeListener.onChangeState(this, _state);
        }

        // The key is the current button text, so buttons with equal text in one file share a value
        // and changing the text changes the key.
        if (this.configSaveTo != null && this.configSaveTo.length() > 0)
            this.getPreferences().edit().putInt(this.getText().toString(), state).commit();

    }

    public ThreeStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ThreeStateButton(Context context) {
        super(context);
    }

    public ThreeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void Init(AttributeSet attrs) {
        super.Init(attrs);
        // configSaveTo is not read until below, so this first call only sets the background and
        // state.
        setSate(IDLE);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Binds);
        try {
            configSaveTo = a.getString(R.styleable.Binds_SaveConfiguration);
            // The current state is the default, so an absent key keeps IDLE; any exception while
            // reading leaves the state as set above.
            if (configSaveTo != null && configSaveTo.length() > 0)
                setSate(getPreferences().getInt(this.getText().toString(), this.getState()));
        } catch (Exception e) {
        }
        a.recycle();
        this.setCompoundDrawablePadding(5);
    }

    SharedPreferences getPreferences() {
        return this.getContext().getSharedPreferences(this.configSaveTo, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The state advances before the base handler runs, so a click listener triggered by the
        // same release already sees the new state.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            cycle();
        }
        return super.onTouchEvent(event);
    }

    // Cycles TRUE -> FALSE -> IDLE -> TRUE
    private void cycle() {
        // An unknown state matches no case and is left unchanged.
        switch (_state) {
            case FALSE:
                setSate(IDLE);
                break;
            case TRUE:
                setSate(FALSE);
                break;
            case IDLE:
                setSate(TRUE);
                break;
        }
    }

    /**
     * Removes only this button's text key, leaving other buttons' entries in the file.
     */
    public void clearPreference() {
        if (this.configSaveTo != null && this.configSaveTo.length() > 0)
            this.getPreferences().edit().remove(this.getText().toString()).commit();
    }

    public void clearAllPreference() {
        clearAllPreference(this.configSaveTo, this.getContext());
    }

    /**
     * Static so a whole file can be cleared without an instance; a null or empty name does nothing
     * and exceptions are swallowed.
     */
    public static void clearAllPreference(String prefName, Context ctx) {
        try {
            if (prefName != null && prefName.length() > 0) ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
        }
    }
}
