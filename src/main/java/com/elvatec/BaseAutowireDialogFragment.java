/*
 * Dialog fragment base that hands field wiring and layout lookup to AndroidAutowire. onCreateView
 * first restores fields from the saved Bundle. It then takes the superclass view, or inflates the
 * layout id found through the annotation lookup, autowires views against that root and finally
 * calls postCreate. onSaveInstanceState passes the outgoing Bundle to the matching save call.
 * contentView is the state these steps share, and getView prefers it.
 */
package com.elvatec;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseAutowireDialogFragment extends DialogFragment {
    protected View contentView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        AndroidAutowire.loadFieldsFromBundle(savedInstanceState, this, BaseAutowireDialogFragment.class);

        contentView = super.onCreateView(inflater, container, savedInstanceState);

        // DialogFragment's own onCreateView decides first, and only a null result leads to the
        // layout lookup.
        if (contentView == null) {
            final int layoutId = AndroidAutowire.getLayoutResourceByAnnotation(this,
                                                                               getActivity(),
                                                                               BaseAutowireDialogFragment.class);
            // A layout id of 0 ends creation with no view, so autowiring and postCreate are both
            // skipped.
            if (layoutId == 0) {
                return null;
            }        
            contentView = inflater.inflate(layoutId, container, false);
        }

        autowireViews(contentView);
        
        // getView() returns contentView here because it was just set. The cast needs the root to
        // be a ViewGroup.
        postCreate(savedInstanceState, (ViewGroup) this.getView());

        return contentView;
    }

    protected void autowireViews(final View base) {
        AndroidAutowire.autowireFragment(this, BaseAutowireDialogFragment.class, base, getActivity());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        AndroidAutowire.saveFieldsToBundle(outState, this, BaseAutowireDialogFragment.class);
    }

    @Nullable
    @Override
    public View getView() {
        // Falls back to the superclass view while contentView is still null, for example before
        // onCreateView has run.
        return contentView == null ? super.getView() : contentView;
    }

    /**
     * Subclass hook, called on every onCreateView that produces a view, after views are autowired.
     */
    protected abstract void postCreate(final Bundle savedInstanceState, final ViewGroup container);

}
