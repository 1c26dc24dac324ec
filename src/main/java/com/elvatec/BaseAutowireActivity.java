package com.elvatec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity twin of BaseAutowireDialogFragment: restores the SaveInstance fields, sets the
 * AndroidLayout layout, wires the AndroidView fields and OnClick methods, then calls postCreate.
 */
public abstract class BaseAutowireActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidAutowire.loadFieldsFromBundle(savedInstanceState, this, BaseAutowireActivity.class);

        final int layoutId = AndroidAutowire.getLayoutResourceByAnnotation(this, this, BaseAutowireActivity.class);
        // Zero means no layout: the activity sets its own content, so postCreate is not called.
        if (layoutId == 0) {
            return;
        }
        setContentView(layoutId);
        postCreate(savedInstanceState);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        AndroidAutowire.autowire(this, BaseAutowireActivity.class);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        AndroidAutowire.saveFieldsToBundle(outState, this, BaseAutowireActivity.class);
    }

    protected abstract void postCreate(final Bundle savedInstanceState);
}
