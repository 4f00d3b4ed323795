/*
 * Builds a scrollable service page with an auto-scrolling banner carousel, an HTML introduction, a
 * paged grid of hot products and a grid of followed channels. Every pull-to-refresh resets both
 * grids to page 1 and fires four independent GET requests whose callbacks each refill their own
 * list and notify its adapter. The adapters hold references to the activity's list fields, so
 * those lists are cleared and refilled in place and never replaced. The content starts hidden and
 * is first shown when the banner request finishes, and only that request ends the refresh spinner.
 * Clicks on either grid route to detail, topic, follow or login screens, depending on the item and
 * on the login state.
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
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.model.ServiceDetail;
import com.jallavan.cycares.model.dao.ChannelDao;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.BannerParser;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.parse.ServiceDetailParser;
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

public class ServiceCjylActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {
    /**
     * Request code used to recognise the return from FollowChannelActivity in onActivityResult.
     */
    private static final int REQUEST_FOLLOW_CHANNEL = 1;

    private TextView bannerTitle;
    private WebView introWebView;
    private AutoScrollViewPager bannerPager;
    private AutoHeightGridView productGrid;
    private AutoHeightGridView topicGrid;
    private LoadMoreView loadMoreView;
    private CirclePageIndicator bannerIndicator;

    private PullToRefreshScrollView refreshLayout;
    /**
     * Banner, channel and product lists are shared by reference with their adapters and must be
     * mutated in place followed by a notify call.
     */
    private List<Banner> banners;
    private List<Channel> channels;
    private List<Product> products;

    private ProductCardAdapter productAdapter;
    private TopicAdapter topicAdapter;

    /**
     * Null until the service detail request succeeds; loadIntroHtml reads it and must run only
     * after it is set.
     */
    private ServiceDetail serviceDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_cjyl);

        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.sv_service_cjyl_container);
        introWebView = (WebView) findViewById(R.id.wv_service_cjyl_intro);
        bannerPager = (AutoScrollViewPager) findViewById(R.id.vp_service_cjyl_banner);
        bannerIndicator = (CirclePageIndicator) findViewById(R.id.cpi_service_cjyl_banner);
        bannerTitle = (TextView) findViewById(R.id.tv_service_cjyl_banner_title);
        loadMoreView = (LoadMoreView) findViewById(R.id.lmv_service_cjyl_product);
        productGrid = (AutoHeightGridView) findViewById(R.id.gv_service_cjyl_product);
        topicGrid = (AutoHeightGridView) findViewById(R.id.gv_service_cjyl_topic);

        introWebView.getSettings().setJavaScriptEnabled(true);
        introWebView.getSettings().setLoadsImagesAutomatically(true);
        introWebView.setHorizontalScrollBarEnabled(false);
        introWebView.setVerticalScrollBarEnabled(false);
        // Every link the intro page tries to follow is opened in WebBrowserActivity, and returning
        // true stops the WebView from navigating away from the intro itself.
        introWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebBrowserActivity.start(ServiceCjylActivity.this, url);
                return true;
            }
        });

        // Created before the adapter and the page listener so both see the same list instance that
        // loadBanners later refills.
        banners = new ArrayList<>();

        refreshLayout.setOnRefreshListener(this);
        bannerPager.setAdapter(new BannerAdapter(this, banners));
        // The listener is set on the indicator, not the pager, so page selections reach
        // setBannerTitle through the indicator.
        bannerIndicator.setViewPager(bannerPager, 0);
        bannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Pager positions can run past the banner count, so the modulo maps them back to a
                // list index; for example position 7 with 3 banners gives index 1.
                int index = position % banners.size();
                setBannerTitle(index);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        products = new ArrayList<>();
        productAdapter = new ProductCardAdapter(this, products);
        productGrid.setAdapter(productAdapter);
        productGrid.setOnItemClickListener(this);

        channels = new ArrayList<>();
        topicAdapter = new TopicAdapter(this, channels);
        topicGrid.setAdapter(topicAdapter);
        topicGrid.setOnItemClickListener(this);
        // With 100 rows per page, a single request normally returns every followed channel.
        topicAdapter.setPageSize(100);

        // The content stays invisible until the banner request finishes, so a half-filled page is
        // never shown.
        refreshLayout.getRefreshableView().setVisibility(View.INVISIBLE);

        // The first load is not started directly here; it runs through onRefresh once the layout
        // enters its refreshing state.
        refreshLayout.setRefreshing(true);

        // Only the banner pager may take focus, which keeps the web view and the grids from
        // drawing focus away from the banner when their content arrives.
        refreshLayout.getRefreshableView().setFocusable(false);
        introWebView.setFocusable(false);
        productGrid.setFocusable(false);
        topicGrid.setFocusable(false);
        bannerPager.setFocusable(true);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Stamps the current date and time on the pull header as the last-updated label.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Resetting both adapters to page 1 makes the next success callbacks replace their lists
        // rather than append to them.
        productAdapter.setPage(1);
        topicAdapter.setPage(1);

        // The four requests are independent and may complete in any order; only loadBanners hides
        // the spinner and reveals the content.
        loadBanners();
        loadServiceDetail();
        loadHotProducts();
        loadFollowedChannels();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == productGrid) {
            ProductDetailActivity.start(this, products.get(position));
        } else if (parent == topicGrid) {
            Channel channel = channels.get(position);
            // A channel with id 0 marks the placeholder entry that addEmptyChannel appends, which
            // opens channel following instead of a topic.
            if (channel.getId() != 0) {
                TopicActivity.openTopic(this, channel);
            } else {
                // Following requires a session, so a logged-out user is sent to login instead.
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
        // Auto-scroll runs only while the activity is in the foreground; onPause stops it again.
        bannerPager.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerPager.stopAutoScroll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The channel list is rebuilt from local storage whatever the result code, and the
        // placeholder is appended again so it stays the last grid item.
        if (requestCode == REQUEST_FOLLOW_CHANNEL) {
            channels.clear();
            channels.addAll(ChannelDao.queryChannels(true));
            addEmptyChannel();
            topicAdapter.notifyDataSetChanged();
        }
    }

    public void onSearchViewClick(View view) {
        Intent intent = new Intent(this, SearchProductActivity.class);
        startActivity(intent);
    }

    /**
     * Appends a default Channel as the final grid item; the click handler treats an id of 0 as the
     * follow-more entry.
     */
    private void addEmptyChannel() {
        channels.add(new Channel());
    }

    public void onLoadMoreProductClick(View view) {
        // Only the normal state starts a request, so clicks while loading, or after the last page,
        // do nothing.
        if (loadMoreView.getStatus() == LoadMoreView.STATUS_NORMAL) {
            loadHotProducts();
        }
    }

    public void onOnlineClick(View view) {
        ChatHelper.initChat();
    }

    private void loadIntroHtml() {
        // Wraps the service description in page markup and loads it as UTF-8 HTML with no base
        // URL.
        introWebView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(serviceDetail.getDesc()), "text/html", "utf-8",
                null);
    }

    private void setBannerTitle(int position) {
        Banner banner = banners.get(position);
        bannerTitle.setText(banner.getTitle());
    }

    private void loadBanners() {
        RequestParams params = new RequestParams();
        params.put("type", 11);

        ApiClient.get("https://api.appserver.example/Api/Android/Banner/banners", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs on both success and failure, so the spinner always stops and the
                        // hidden content becomes visible even if banners fail to load.
                        refreshLayout.onRefreshComplete();

                        if (refreshLayout.getRefreshableView().getVisibility() != View.VISIBLE) {
                            refreshLayout.getRefreshableView().setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        try {
                            // A code of 0 means success; any other code shows the server's msg
                            // text as a toast and leaves the current banners untouched.
                            if (jsonObject.getInt("code") == 0) {
                                banners.clear();
                                banners.addAll(BannerParser.parseList(jsonObject.getJSONArray("result")));
                                int count = banners.size();
                                // The title is set only when there is at least one banner, since
                                // setBannerTitle indexes into the list.
                                if (count > 0) {
                                    setBannerTitle(0);
                                }
                                // The indicator is told the real banner count so its dots match
                                // the banners rather than the pager's recycled positions.
                                bannerIndicator.setRecyclePageCount(count);
                                bannerPager.getAdapter().notifyDataSetChanged();
                            } else {
                                String msg = jsonObject.getString("msg");
                                ToastHelper.getInstance(ServiceCjylActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                }));
    }

    private void loadServiceDetail() {
        RequestParams params = new RequestParams();
        params.put("service_id", 1);

        ApiClient.get("https://api.appserver.example/Api/Android/Service/detail", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 0) {
                        // The parsed detail replaces the previous one before the intro HTML is
                        // reloaded from it.
                        serviceDetail = ServiceDetailParser.parse(jsonObject.getJSONObject("result"));
                        loadIntroHtml();
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance(ServiceCjylActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        }));
    }

    private void loadHotProducts() {
        // Loading is set before the request so the load-more click handler ignores repeat clicks
        // until a callback restores a state.
        loadMoreView.setStatus(LoadMoreView.STATUS_LOADING);

        RequestParams params = new RequestParams();
        // The page size and the current page come from the adapter, and nextPage advances the page
        // after each successful response.
        params.put("list_rows", productAdapter.getPageSize());
        params.put("p", productAdapter.getPage());
        params.put("service_id", 1);

        ApiClient.get("https://api.appserver.example/Api/Android/Product/hotProducts", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("code") == 0) {
                                ArrayList<Product> list = ProductParser.parseList(jsonObject.getJSONArray("result"));

                                // A return of 2 is treated as the first page having just loaded,
                                // so the list is replaced; later pages append.
                                if (productAdapter.nextPage() == 2) {
                                    products.clear();
                                }

                                products.addAll(list);
                                productAdapter.notifyDataSetChanged();

                                // A short page ends paging; for example, with a page size of 10, a
                                // response of 7 items sets no-more, while 10 items keep load-more
                                // available.
                                if (list.size() < productAdapter.getPageSize()) {
                                    loadMoreView.setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                                }

                            } else {
                                String msg = jsonObject.getString("msg");
                                ToastHelper.getInstance(ServiceCjylActivity.this).showText(msg);
                                // Server errors, parse errors and transport failures all return
                                // the view to normal so the user can retry.
                                loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                    }
                }));
    }

    private void loadFollowedChannels() {
        // 未登录的话，用户没有关注的频道，显示默认的频道
        if (!AppSession.isLoggedIn()) {
            // Without a session there are no followed channels, so the grid shows only the
            // placeholder entry.
            channels.clear();
            addEmptyChannel();
            topicAdapter.notifyDataSetChanged();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("list_rows", topicAdapter.getPageSize());
        params.put("p", topicAdapter.getPage());

        ApiClient.get("https://api.appserver.example/Api/Android/Channel/userFollowChannels", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("code") == 0) {
                                ArrayList<Channel> list =  ChannelParser.parseList(jsonObject.getJSONArray("result"));

                                // Same first-page rule as the products: after a refresh the list
                                // is replaced, otherwise the new page is appended.
                                if (topicAdapter.nextPage() == 2) {
                                    channels.clear();
                                }

                                channels.addAll(list);
                                // The placeholder is appended after each successful load so the
                                // follow-more entry stays last.
                                addEmptyChannel();
                                topicAdapter.notifyDataSetChanged();
                            } else {
                                String msg = jsonObject.getString("msg");
                                ToastHelper.getInstance(ServiceCjylActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                }));
    }
}
