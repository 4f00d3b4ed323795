/*
 * Shows another service's page: a pull-to-refresh scroll view holding an HTML introduction in a
 * WebView and an auto-scrolling banner carousel with indicator and title, plus buttons to search
 * for a doctor and to start an online chat. onCreate wires the views, hides the content and starts
 * the refresh indicator. onRefresh then issues the banner and service-detail requests
 * independently. Only the banner request's onFinish stops the spinner and reveals the content,
 * while the detail request's success stores the service and renders its description.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.adapter.BannerAdapter;
import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.model.ServiceDetail;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.BannerParser;
import com.jallavan.cycares.parse.ServiceDetailParser;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMylhActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ScrollView> {

    private PullToRefreshScrollView refreshLayout;

    private WebView introWebView;

    private AutoScrollViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    private TextView bannerTitle;

    /**
     * The list is shared with the BannerAdapter and the page listener. It is only changed in
     * place, then the adapter is notified.
     */
    private List<Banner> banners;

    // service
    private ServiceDetail service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_mylh);

        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.sv_service_mylh_container);
        introWebView = (WebView) findViewById(R.id.wv_service_mylh_intro);
        bannerPager = (AutoScrollViewPager) findViewById(R.id.vp_service_mylh_banner);
        bannerIndicator = (CirclePageIndicator) findViewById(R.id.cpi_service_mylh_banner);
        bannerTitle = (TextView) findViewById(R.id.tv_service_mylh_banner_title);

        introWebView.getSettings().setJavaScriptEnabled(true);
        introWebView.getSettings().setLoadsImagesAutomatically(true);
        introWebView.setHorizontalScrollBarEnabled(false);// 水平不显示
        introWebView.setVerticalScrollBarEnabled(false); // 垂直不显示
        // Links inside the intro HTML open in WebBrowserActivity; returning true stops the WebView
        // from navigating itself.
        introWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebBrowserActivity.start(ServiceMylhActivity.this, url);
                return true;
            }
        });

        banners = new ArrayList<Banner>();
        refreshLayout.setOnRefreshListener(this);
        bannerPager.setAdapter(new BannerAdapter(this, banners));
        bannerIndicator.setViewPager(bannerPager, 0);
        bannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Pager positions can exceed the banner count, so they are folded into range: with
                // 4 banners, position 9 maps to index 1.
                int pageIndex = position % banners.size();
                showBannerTitle(pageIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The content is hidden until the banner request's onFinish makes it visible, and the
        // spinner shows for the first load.
        refreshLayout.getRefreshableView().setVisibility(View.INVISIBLE);
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // The last-updated label shows when this refresh started, with abbreviated date and time.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // The two requests complete in any order. The spinner ends with the banner request, not
        // with the service detail.
        loadBanners();
        loadServiceDetail();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-scrolling runs only while the screen is in the foreground and is stopped again in
        // onPause.
        bannerPager.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerPager.stopAutoScroll();
    }

    //
    // event
    //

    public void onFindDoctorClick(View v) {// 找医生看病
        Intent intent = new Intent(this, SearchDoctorActivity.class);
        startActivity(intent);
    }

    public void onOnlineClick(View v) {// 在线咨询
        ChatHelper.initChat();
    }

    //
    // UI
    //

    private void loadServiceIntro() {
        // The service field must already be set by a successful detail response. The wrapped
        // description is loaded with no base URL.
        introWebView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(service.getDesc()), "text/html", "utf-8", null);
    }

    /**
     * 显示指定索引的广告标题
     */
    private void showBannerTitle(int index) {
        // Callers pass 0 only for a non-empty list, or else an index folded by the page listener.
        Banner banner = banners.get(index);
        bannerTitle.setText(banner.getTitle());
    }

    //
    // api
    //

    /**
     * 加载广告
     */
    private void loadBanners() {
        RequestParams params = new RequestParams();
        params.put("type", 14);
        ApiClient.get("https://api2.app.example/Api/Android/Banner/banners", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {// onFinish
                        // onFinish runs after success or failure, so the spinner always stops and
                        // the hidden content is shown either way.
                        super.onFinish();
                        refreshLayout.onRefreshComplete();
                        if (refreshLayout.getRefreshableView().getVisibility() != View.VISIBLE) {
                            refreshLayout.getRefreshableView().setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {// onFailure
                        super.onFailure(statusCode, headers, throwable, response);
                    }

                    @Override
                    public void onStart() {// onStart
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {// onSuccess
                        try {
                            int errorCode = response.getInt("code");
                            // A code of 0 replaces the banners, shows the first title when there
                            // is one, and updates the indicator count before notifying the pager
                            // adapter. Any other code shows the server's msg as a toast.
                            if (errorCode == 0) {
                                banners.clear();
                                banners.addAll(BannerParser.parseList(response.getJSONArray("result")));
                                int count = banners.size();
                                if (count > 0) {
                                    showBannerTitle(0);
                                }
                                bannerIndicator.setRecyclePageCount(count);
                                bannerPager.getAdapter().notifyDataSetChanged();
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(ServiceMylhActivity.this).showText(message);
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged, and the banners keep their
                            // previous contents.
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * 加载服务介绍
     */
    private void loadServiceDetail() {
        RequestParams params = new RequestParams();
        params.put("service_id", 4);
        ApiClient.get("https://api2.app.example/Api/Android/Service/detail", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {// onFinish
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {// onFailure
                        super.onFailure(statusCode, headers, throwable, response);
                    }

                    @Override
                    public void onStart() {// onStart
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {// onSuccess
                        try {
                            int errorCode = response.getInt("code");
                            if (errorCode == 0) {
                                // The parsed detail is stored before loadServiceIntro runs, since
                                // that method reads the service field. An error code only shows
                                // the msg toast.
                                service = ServiceDetailParser.parse(response.getJSONObject("result"));
                                loadServiceIntro();
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(ServiceMylhActivity.this).showText(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
