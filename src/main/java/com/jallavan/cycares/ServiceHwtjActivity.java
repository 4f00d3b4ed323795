/*
 * Shows one service's page inside a pull-to-refresh scroll view. The page holds an HTML
 * introduction in a WebView, an auto-scrolling banner carousel with a page indicator and title, a
 * paged grid of hot products with a load-more control, and a grid of the user's followed topics
 * that always ends in a placeholder entry. Every refresh goes through onRefresh, which resets both
 * adapters to page 1 and fires four independent requests. Their callbacks fill the shared lists
 * and notify the matching adapters. Only the banner request's onFinish stops the spinner and
 * reveals the content that onCreate hides. Item clicks, the follow-channel result and the
 * load-more button feed back into the same lists.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.adapter.BannerAdapter;
import com.jallavan.cycares.adapter.ProductCardAdapter;
import com.jallavan.cycares.adapter.TopicAdapter;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.model.ServiceDetail;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.model.dao.ChannelDao;
import com.jallavan.cycares.parse.BannerParser;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.parse.ServiceDetailParser;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.jallavan.cycares.widget.AutoHeightGridView;
import com.jallavan.cycares.widget.LoadMoreView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the item-click listener for both grids and the refresh listener for the scroll
 * view, so onItemClick tells the grids apart by comparing the parent view.
 */
public class ServiceHwtjActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {

    /**
     * Request code for the follow-channel screen; onActivityResult rebuilds the topic list only
     * when this code comes back.
     */
    private final static int REQUEST_FOLLOW_CHANNEL = 1;

    private PullToRefreshScrollView refreshLayout;

    private WebView introWebView;

    private AutoScrollViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    private TextView bannerTitle;

    private LoadMoreView loadMoreView;
    private AutoHeightGridView productGrid;
    private AutoHeightGridView topicGrid;

    /**
     * These backing lists are handed to the adapters in onCreate and only changed in place with
     * clear and addAll, followed by notifyDataSetChanged. They are never reassigned, so the
     * adapters always see the current contents.
     */
    private List<Banner> banners;
    private List<Product> products;
    private List<Channel> topics;

    private ProductCardAdapter productAdapter;
    private TopicAdapter topicAdapter;

    // service
    private ServiceDetail service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_hwtj);

        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.sv_service_hwtj_container);
        introWebView = (WebView) findViewById(R.id.wv_service_hwtj_intro);
        bannerPager = (AutoScrollViewPager) findViewById(R.id.vp_service_hwtj_banner);
        bannerIndicator = (CirclePageIndicator) findViewById(R.id.cpi_service_hwtj_banner);
        bannerTitle = (TextView) findViewById(R.id.tv_service_hwtj_banner_title);
        loadMoreView = (LoadMoreView) findViewById(R.id.lmv_service_hwtj_product);
        productGrid = (AutoHeightGridView) findViewById(R.id.gv_service_hwtj_product);
        topicGrid = (AutoHeightGridView) findViewById(R.id.gv_service_hwtj_topic);

        // JavaScript is enabled for the intro HTML. Any link the page tries to follow is opened in
        // WebBrowserActivity instead, and returning true keeps the WebView itself from navigating
        // away.
        introWebView.getSettings().setJavaScriptEnabled(true);
        introWebView.getSettings().setLoadsImagesAutomatically(true);
        introWebView.setHorizontalScrollBarEnabled(false);// 水平不显示
        introWebView.setVerticalScrollBarEnabled(false); // 垂直不显示
        introWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebBrowserActivity.start(ServiceHwtjActivity.this, url);
                return true;
            }
        });

        // The banner list must exist before the BannerAdapter and the page listener are set up,
        // because both read this same list.
        banners = new ArrayList<Banner>();
        refreshLayout.setOnRefreshListener(this);
        bannerPager.setAdapter(new BannerAdapter(this, banners));
        bannerIndicator.setViewPager(bannerPager, 0);
        bannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The pager can report positions past the banner count, so the position is folded
                // back into range before the title lookup: with 3 banners, position 7 maps to
                // index 1.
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

        products = new ArrayList<Product>();
        productAdapter = new ProductCardAdapter(this, products);
        productGrid.setAdapter(productAdapter);
        productGrid.setOnItemClickListener(this);

        topics = new ArrayList<Channel>();
        topicAdapter = new TopicAdapter(this, topics);
        topicGrid.setAdapter(topicAdapter);
        topicGrid.setOnItemClickListener(this);
        // A page size of 100 lets one request return all followed topics. onRefresh resets the
        // page to 1 before each topic load, so only the first page is ever requested.
        topicAdapter.setPageSize(100);// 获取最大数量

        // The content stays invisible until the banner request's onFinish shows it;
        // setRefreshing(true) displays the spinner for the first load.
        refreshLayout.getRefreshableView().setVisibility(View.INVISIBLE);
        refreshLayout.setRefreshing(true);
        // The WebView and both grids are kept from taking focus, since a focused child makes the
        // enclosing ScrollView scroll to it when its content arrives.
        introWebView.setFocusable(false);
        productGrid.setFocusable(false);
        topicGrid.setFocusable(false);
        bannerPager.setFocusable(true);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // The pull header's last-updated label shows when this refresh started, with abbreviated
        // date and time.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Both adapters go back to page 1 so their success handlers see nextPage() return 2 and
        // replace the old lists instead of appending to them.
        productAdapter.setPage(1);
        topicAdapter.setPage(1);
        // The four loads run independently and may finish in any order. Each writes only its own
        // list or field, and only the banner load ends the refresh.
        loadBanners();
        loadServiceDetail();
        loadHotProducts();
        loadFollowedTopics();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A product opens its detail screen. A topic either opens directly or, for the
        // placeholder, leads to following more channels.
        if (parent == productGrid) {
            Product product = products.get(position);
            ProductDetailActivity.start(this, product);
        } else if (parent == topicGrid) {
            Channel topic = topics.get(position);
            // An id of 0 marks the placeholder added by addPlaceholderTopic. Logged-in users go to
            // the follow screen with a request code so the grid can be rebuilt on return;
            // anonymous users are sent to login first.
            if (topic.getId() != 0) {
                TopicActivity.openTopic(this, topic);
            } else {
                if (AppSession.isLoggedIn()) {
                    Intent intent = new Intent(this, FollowChannelActivity.class);
                    startActivityForResult(intent, REQUEST_FOLLOW_CHANNEL);
                } else {
                    LoginHelper.showLogin(this);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-scrolling runs only while the screen is in the foreground; onPause stops it again.
        bannerPager.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerPager.stopAutoScroll();
    }

    // activity

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The topic grid is rebuilt from the local ChannelDao query for any result code, including
        // a cancelled screen. The placeholder is re-added afterwards so it stays the last cell.
        if (requestCode == REQUEST_FOLLOW_CHANNEL) {
            // 刷新关注的话题列表
            topics.clear();
            topics.addAll(ChannelDao.queryChannels(true));
            addPlaceholderTopic();
            topicAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 添加占位 topic 对象，占位对象显示所有关注话题的入口
     */
    private void addPlaceholderTopic() {
        // A Channel built with the no-argument constructor serves as the placeholder; onItemClick
        // recognises it by an id of 0.
        Channel topic = new Channel();
        topics.add(topic);
    }

    //
    // event
    //

    public void onSearchViewClick(View v) {// 搜索产品
        Intent intent = new Intent(ServiceHwtjActivity.this, SearchProductActivity.class);
        startActivity(intent);
    }

    public void onLoadMoreProductClick(View v) {
        // The next page loads only when the view is idle. While a request is LOADING, or after
        // NO_MORE, the click is ignored, which prevents duplicate or useless requests.
        if (loadMoreView.getStatus() == LoadMoreView.STATUS_NORMAL) {
            loadHotProducts();
        }
    }

    public void onOnlineClick(View v) {// 在线咨询
        ChatHelper.initChat();
    }

    //
    // UI
    //

    private void loadServiceIntro() {
        // The service description is wrapped by HtmlUtil and loaded with no base URL. The service
        // field must already be set, which only the success path of loadServiceDetail does.
        introWebView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(service.getDesc()), "text/html", "utf-8", null);
    }

    /**
     * 显示指定索引的广告标题
     */
    private void showBannerTitle(int index) {
        // The index must be within banners. Callers pass 0 only when the list is non-empty, or
        // else an index already folded by the page listener.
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
        params.put("type", 12);
        ApiClient.get("https://api2.app.example/Api/Android/Banner/banners", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {// onFinish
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
                            // A code of 0 means success. Any other code shows the server's msg as
                            // a toast and leaves the current banners untouched.
                            if (errorCode == 0) {
                                // The list is replaced, the first banner's title is shown, and the
                                // indicator receives the real count before the pager adapter is
                                // notified.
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
                                ToastHelper.getInstance(ServiceHwtjActivity.this).showText(message);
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
        params.put("service_id", 2);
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
                            // On success the parsed detail is stored in service before the intro
                            // is rendered, because loadServiceIntro reads that field.
                            if (errorCode == 0) {
                                service = ServiceDetailParser.parse(response.getJSONObject("result"));
                                loadServiceIntro();
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(ServiceHwtjActivity.this).showText(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * 加载热门产品
     */
    private void loadHotProducts() {
        // The status is set before the request goes out, so the load-more click handler ignores
        // further clicks. Every failure path below returns it to NORMAL.
        loadMoreView.setStatus(LoadMoreView.STATUS_LOADING);
        RequestParams params = new RequestParams();
        // The page size and page number come from the adapter's paging state; p is 1 right after a
        // refresh.
        params.put("list_rows", productAdapter.getPageSize());
        params.put("p", productAdapter.getPage());
        params.put("service_id", 2);
        ApiClient.get("https://api2.app.example/Api/Android/Product/hotProducts", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {// onFinish
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {// onFailure
                        super.onFailure(statusCode, headers, throwable, response);
                        loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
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
                                List<Product> list = ProductParser.parseList(response.getJSONArray("result"));
                                // nextPage() is called once per successful response to advance the
                                // page. When it returns 2, this response was page 1, so the old
                                // products are cleared first and a refresh replaces the grid.
                                if (productAdapter.nextPage() == 2) {
                                    products.clear();
                                }
                                products.addAll(list);
                                productAdapter.notifyDataSetChanged();
                                // A short page marks the end. With a page size of 10, a response
                                // of 7 products sets NO_MORE, while exactly 10 keeps NORMAL and
                                // allows another load.
                                if (list.size() < productAdapter.getPageSize()) {
                                    loadMoreView.setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                                }
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(ServiceHwtjActivity.this).showText(message);
                                loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    }
                }));
    }

    /**
     * 加载当前用户关注的话题列表，匿名用户只显示占位话题
     */
    private void loadFollowedTopics() {
        // Anonymous users make no request. Their grid holds only the placeholder, whose click
        // leads to login.
        if (!AppSession.isLoggedIn()) {
            topics.clear();
            // 匿名用户的 topic 只包含占位话题对象
            addPlaceholderTopic();
            topicAdapter.notifyDataSetChanged();
        } else {
            RequestParams params = new RequestParams();
            params.put("list_rows", topicAdapter.getPageSize());
            params.put("p", topicAdapter.getPage());
            ApiClient.get("https://api2.app.example/Api/Android/Channel/userFollowChannels", params, new ApiResponseHandler(this,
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
                                    List<Channel> list = ChannelParser.parseList(response.getJSONArray("result"));
                                    // Because onRefresh resets the page to 1, this check clears
                                    // the old topics on every refresh before the new ones are
                                    // added.
                                    if (topicAdapter.nextPage() == 2) {
                                        topics.clear();
                                    }
                                    topics.addAll(list);
                                    // The placeholder is appended after the server's topics so it
                                    // always forms the last grid cell.
                                    addPlaceholderTopic();
                                    topicAdapter.notifyDataSetChanged();
                                } else {
                                    String message = response.getString("msg");
                                    ToastHelper.getInstance(ServiceHwtjActivity.this).showText(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        }
    }
}
