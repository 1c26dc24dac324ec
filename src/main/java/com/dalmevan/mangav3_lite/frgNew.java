/*
 * Dialog-themed activity that shows the HTML from the "web" intent extra in two ways: rendered in
 * a WebView, and as raw text in a label. Tapping the label opens the web_version URL in an
 * external viewer.
 */
package com.dalmevan.mangav3_lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnenor.MTextView;
import com.dalmevan.mangav3_lite.masters.Sistema;

public class frgNew extends FragmentActivity {


    WebView wb;
    String web = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Sistema.getScreenSize();

        // The theme and the no-title request must come before super.onCreate and setContentView.
        // Android rejects requestWindowFeature once content has been set.
        this.setTheme(android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frg_new);

        web = getIntent().getStringExtra("web");
        wb = (WebView) findViewById(R.id.webView);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setSupportZoom(true);
        wb.getSettings().setBuiltInZoomControls(true);
        wb.setWebViewClient(new WebViewClient());
        // The same string is loaded into the WebView here and set as plain text on the label
        // below.
        wb.loadData(web, "text/html", null);
        ((MTextView) findViewById(R.id.lbl_frg_new_text)).setText(web);

        findViewById(R.id.lbl_frg_new_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure, such as no app able to open the URL, is swallowed, so the tap then
                // does nothing.
                try {
                    String url = Application.getContext().getString(R.string.web_version);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(url));
                    // The intent is started from the application context, so
                    // FLAG_ACTIVITY_NEW_TASK is required.
                    Application.getContext().startActivity(i);
                } catch (Exception ex) {
                }
            }
        });
    }
}
