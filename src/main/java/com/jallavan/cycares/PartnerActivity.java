/*
 * Shows a partner page inside a pull-to-refresh WebView whose content comes from a server request.
 * onCreate sets this activity as the refresh listener and then starts refreshing, which is the
 * only path into onRefresh and so into loadPartnerPage. The response holds either a URL, which is
 * loaded directly, or an HTML fragment, which is wrapped and loaded as a document. The refresh
 * indicator is ended both when the request finishes and when the WebView finishes a page.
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

public class PartnerActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<WebView> {
    private PullToRefreshWebView pullToRefresh;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner);
        pullToRefresh = (PullToRefreshWebView) findViewById(R.id.wv_partner);
        // The listener must be set before setRefreshing(true) below, since that initial refresh is
        // what calls onRefresh and performs the first load.
        pullToRefresh.setOnRefreshListener(this);
        webView = pullToRefresh.getRefreshableView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webView.setWebViewClient(new PartnerWebViewClient());
        pullToRefresh.setRefreshing(true);
    }


    private void loadPartnerPage() {
        ApiClient.get("https://api2.shop-service.example/Api/Android/Service/partner", new RequestParams(), new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                try {
                    int code = body.getInt("code");
                    if (code == 0) {
                        JSONObject data = body.getJSONObject("result");
                        String contentUrl = data.getString("content");
                        // 内容可能是网址，也可能是 HTML 片段
                        if (StringUtils.isUrl(contentUrl)) {
                            webView.loadUrl(contentUrl);
                        } else {
                            webView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(contentUrl), "text/html", "utf-8", null);
                        }
                    } else {
                        String msg = body.getString("msg");
                        ToastHelper.getInstance(PartnerActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                super.onFailure(statusCode, headers, error, body);
            }


            @Override
            public void onFinish() {
                // Ends the spinner on every outcome, including failures and non-zero codes, so the
                // user can pull again.
                pullToRefresh.onRefreshComplete();
                super.onFinish();
            }
        }));
    }

    @Override
    public void onRefresh(PullToRefreshBase<WebView> refreshView) {
        loadPartnerPage();
    }

    private class PartnerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also ends the refresh indicator when a page finishes loading.
            pullToRefresh.onRefreshComplete();
            super.onPageFinished(view, url);
        }
    }
}
