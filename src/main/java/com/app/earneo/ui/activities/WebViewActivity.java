/*
 * Opens a screen that shows one web page beneath a heading: start packs the title and URL into
 * intent extras, and onCreate reads both back to fill the title view and load the page.
 */
package com.app.earneo.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.app.earneo.R;

/**
 *  Shows a page (terms, privacy policy, FAQ) under its title.
 */
public class WebViewActivity extends BaseActivity {

    /**
     * The extra keys "title" and "url" must match the ones onCreate reads; an absent extra arrives
     * there as null.
     */
    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webView);
        // With a plain WebViewClient set, links the page follows load inside this WebView instead
        // of being handed to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
