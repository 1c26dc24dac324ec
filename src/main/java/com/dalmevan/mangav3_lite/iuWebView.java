/*
 * Builds a dialog fragment around a WebView. newInstance puts the url in the fragment arguments,
 * showDialog shows the dialog in a transaction on the back stack, and onCreateView inflates the
 * layout, turns on JavaScript and zoom, and loads that url.
 */
package com.dalmevan.mangav3_lite;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnenor.BaseDialogFragment;

/**
 * Dialog showing a web page (the FAQ) in a WebView.
 */
public class iuWebView extends BaseDialogFragment {
    /**
     * The url is kept in the arguments, not a field, so onCreateView can read it again after the
     * fragment is re-created.
     */
    static final String URL = "url";

    public static iuWebView newInstance(String url) {
        iuWebView f = new iuWebView();
        Bundle args = new Bundle();
        args.putString(URL, url);
        f.setArguments(args);

        return f;
    }

    public void showDialog(FragmentActivity c) {
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        // Uses the same empty tag as show below, so an earlier dialog shown this way is removed
        // before the new one is added.
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        show(ft, "");
    }

    WebView wb;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.iu_web_view, container, false);

        wb = (WebView) v.findViewById(R.id.iu_web_view_web);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setSupportZoom(true);
        wb.getSettings().setBuiltInZoomControls(true);
        // Links open inside the same WebView.
        wb.setWebViewClient(new WebViewClient());
        // Requires an instance made by newInstance, since only it sets the arguments read here.
        wb.loadUrl(getArguments().getString(URL));

        return v;
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }
}
