/*
 * Shows the join-us page inside a pull-to-refresh WebView. Content is fetched only through
 * onRefresh, so the first load depends on onCreate calling setRefreshing(true), which makes the
 * view call its refresh listener. A successful response is either loaded as a URL or rendered as
 * wrapped HTML in the same WebView. The refresh indicator is cleared both by the request's
 * onFinish and by the WebClient's onPageFinished, so it stops whether or not a page actually
 * loads.
 */
package com.jallavan.cycares;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.StringUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinUsActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<WebView> {


    private PullToRefreshWebView refreshView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_us);

        refreshView = (PullToRefreshWebView) findViewById(R.id.wv_join_us);
        refreshView.setOnRefreshListener(this);

        webView = refreshView.getRefreshableView();
        WebSettings webSettings = webView.getSettings();
        // JavaScript is turned on so pages loaded by URL can run their scripts, and zoom support
        // lets the user scale the content.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webView.setWebViewClient(new WebClient());

        // Starts the first fetch: this puts the view into its refreshing state and leads to
        // onRefresh, the only caller of loadJoinUs.
        refreshView.setRefreshing(true);
    }

    private void loadJoinUs() {

        RequestParams requestParams = new RequestParams();

        String url = "https://api2.example/Api/Android/Service/join_us";
        ApiClient.get(url, requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // A code of 0 means success and carries result.content; any other code carries
                    // a msg that is shown as a toast.
                    int code = response.getInt("code");

                    if (code == 0) {
                        String content = response.getJSONObject("result").getString("content");
                        // 内容是链接时直接加载，否则作为HTML显示
                        if (StringUtils.isUrl(content)) {
                            webView.loadUrl(content);
                        } else {
                            // Content that StringUtils.isUrl does not accept is treated as an HTML
                            // fragment, wrapped by HtmlUtil and rendered as UTF-8 text/html with a
                            // null base URL.
                            webView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(content), "text/html", "utf-8", null);
                        }

                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(JoinUsActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, and onFinish still runs and clears the
                    // indicator.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                // Runs after success and failure alike, so the spinner always stops when the
                // request ends.
                refreshView.onRefreshComplete();
                super.onFinish();
            }
        }));
    }


    @Override
    public void onRefresh(PullToRefreshBase<WebView> refreshView) {
        loadJoinUs();
    }


    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded into this same WebView, and returning true tells the WebView
            // that the navigation was handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also stops the indicator when a page finishes, which covers navigation started by
            // tapping links rather than by a refresh.
            refreshView.onRefreshComplete();
            super.onPageFinished(view, url);
        }

    }
}
