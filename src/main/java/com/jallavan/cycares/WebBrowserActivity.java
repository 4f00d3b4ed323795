/*
 * Opens one address from the intent in a WebView with JavaScript on. The address goes through
 * ApiClient.resolveUrl before loading, and the title bar takes the page's title each time a page
 * finishes.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jallavan.cycares.http.ApiClient;

/**
 * The in-app browser: links keep opening inside it, and the title bar shows the page title.
 */
public class WebBrowserActivity extends BaseActivity {

    public static final String EXTRA_URL = "cycares.url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        final TextView titleView = (TextView) findViewById(R.id.tv_title);
        WebView webView = (WebView) findViewById(R.id.wv_web_browser);
        webView.getSettings().setJavaScriptEnabled(true);
        // With any WebViewClient set, the WebView loads followed links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, so the title follows navigation.
                titleView.setText(view.getTitle());
            }
        });
        webView.loadUrl(ApiClient.resolveUrl(getIntent().getStringExtra(EXTRA_URL)));
    }
}
