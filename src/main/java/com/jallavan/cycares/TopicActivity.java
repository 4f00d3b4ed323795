/*
 * Shows one channel's topic page with four sections: news, cases, hospitals and products. Each
 * section is a list or grid backed by an ArrayList shared with its adapter. The channel comes from
 * the launching intent, either as a full Channel or as an id only. The first load, run through
 * onRefresh, fills all four lists from one topics request and swaps in the channel parsed from the
 * reply. After that, each section's load-more view pages through its own endpoint and appends to
 * the same list, sending the adapter's page and page size as p and list_rows; a pull resets every
 * adapter to page 1 and repeats the combined fetch.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.adapter.HospitalCardAdapter;
import com.jallavan.cycares.adapter.ProductCardAdapter;
import com.jallavan.cycares.adapter.NewsAdapter;
import com.jallavan.cycares.adapter.PostAdapter;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Hospital;
import com.jallavan.cycares.model.News;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.parse.ArticleParser;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.parse.HospitalParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.parse.TopicParser;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.widget.AutoHeightGridView;
import com.jallavan.cycares.widget.AutoHeightListView;
import com.jallavan.cycares.widget.LoadMoreView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for load-more clicks, for item taps in all four lists and for
 * pull-to-refresh, and each handler branches on which view fired.
 */
public class TopicActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {
    /**
     * Intent keys written by openTopic and openTopicById and read by loadTopic; a Channel under
     * EXTRA_TOPIC takes precedence over a bare id under EXTRA_TOPIC_ID.
     */
    public static final String EXTRA_TOPIC_ID = "cycares.topic_id";
    public static final String EXTRA_TOPIC = "cycares.topic";
    private PullToRefreshScrollView scrollContainer;
    /**
     * Section headers. Their visibility is the value each set*Visibility method compares against
     * before changing the section.
     */
    private View newsSegment;
    private View caseSegment;
    private View hospitalSegment;
    private View productSegment;
    private LoadMoreView newsLoadMore;
    private LoadMoreView caseLoadMore;
    private LoadMoreView hospitalLoadMore;
    private LoadMoreView productLoadMore;
    /**
     * The four backing lists are handed to their adapters once in onCreate and afterwards only
     * changed in place with clear and addAll, never reassigned, so adapter positions and
     * onItemClick indexes always refer to the same list.
     */
    private List<News> news;
    private AutoHeightListView newsList;
    private NewsAdapter newsAdapter;
    private List<Post> posts;
    private AutoHeightListView caseList;
    private PostAdapter postAdapter;
    private List<Hospital> hospitals;
    private AutoHeightGridView hospitalGrid;
    private HospitalCardAdapter hospitalAdapter;
    private List<Product> products;
    private AutoHeightGridView productGrid;
    private ProductCardAdapter productAdapter;

    private TextView titleView;

    /**
     * Starts as the intent's Channel or an id-only Channel, and is replaced by the channel parsed
     * from each successful topics reply; every request reads its id.
     */
    private Channel topic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        // Must run before updateTitle and before any request, since both dereference topic.
        loadTopic();

        scrollContainer = (PullToRefreshScrollView) findViewById(R.id.sv_topic_container);
        titleView = (TextView) findViewById(R.id.tv_activity_title);
        newsSegment = findViewById(R.id.segview_topic_news);
        caseSegment = findViewById(R.id.segview_topic_case);
        hospitalSegment = findViewById(R.id.segview_topic_hospital);
        productSegment = findViewById(R.id.segview_topic_product);
        newsLoadMore = (LoadMoreView) findViewById(R.id.lmv_topic_news);
        productLoadMore = (LoadMoreView) findViewById(R.id.lmv_topic_product);
        hospitalLoadMore = (LoadMoreView) findViewById(R.id.lmv_topic_hospital);
        caseLoadMore = (LoadMoreView) findViewById(R.id.lmv_topic_case);
        newsList = (AutoHeightListView) findViewById(R.id.lv_topic_news);
        caseList = (AutoHeightListView) findViewById(R.id.lv_topic_case);
        productGrid = (AutoHeightGridView) findViewById(R.id.gv_topic_product);
        hospitalGrid = (AutoHeightGridView) findViewById(R.id.gv_topic_hospital);

        scrollContainer.setOnRefreshListener(this);
        newsLoadMore.setOnClickListener(this);
        productLoadMore.setOnClickListener(this);
        hospitalLoadMore.setOnClickListener(this);
        caseLoadMore.setOnClickListener(this);

        news = new ArrayList<News>();
        hospitals = new ArrayList<Hospital>();
        products = new ArrayList<Product>();
        posts = new ArrayList<Post>();
        newsAdapter = new NewsAdapter(this, news);
        productAdapter = new ProductCardAdapter(this, products);
        hospitalAdapter = new HospitalCardAdapter(this, hospitals);
        postAdapter = new PostAdapter(this, posts);

        newsList.setOnItemClickListener(this);
        caseList.setOnItemClickListener(this);
        productGrid.setOnItemClickListener(this);
        hospitalGrid.setOnItemClickListener(this);
        hospitalGrid.setAdapter(hospitalAdapter);
        productGrid.setAdapter(productAdapter);
        caseList.setAdapter(postAdapter);
        newsList.setAdapter(newsAdapter);

        updateTitle();

        // Content stays hidden until the first successful topics reply makes it visible, so
        // sections are not shown before their data is known.
        scrollContainer.getRefreshableView().setVisibility(View.INVISIBLE);

        // Keeps the embedded lists and grids from taking focus inside the scroll container.
        productGrid.setFocusable(false);
        hospitalGrid.setFocusable(false);
        newsList.setFocusable(false);
        caseList.setFocusable(false);

        // Cases use a page size of 4. It is set before the first fetch so that bbs_limit and later
        // case paging both use it; for example, 3 returned posts is below 4 and marks cases as
        // having no more.
        postAdapter.setPageSize(4);

        // Nothing else in onCreate issues a request; the first load goes through the container's
        // refreshing state into onRefresh, the same path a manual pull takes.
        scrollContainer.setRefreshing(true);
    }

    /**
     * Prefers the parcelled Channel. Otherwise it builds one holding only the id extra, which
     * falls back to 0 when that extra is also missing, so topic is non-null either way.
     */
    private void loadTopic() {
        topic = getIntent().getParcelableExtra(EXTRA_TOPIC);
        if (null == topic) {
            topic = new Channel();
            topic.setId(getIntent().getIntExtra(EXTRA_TOPIC_ID, 0));
        }
    }

    /**
     * Formats the channel name into the title string. Any exception is swallowed and leaves the
     * current title text. The method runs again after a successful fetch, once topic holds the
     * parsed channel.
     */
    private void updateTitle() {
        try {
            titleView.setText(String.format(getString(R.string.activity_title_topic_format),topic.getName()));
        } catch (Exception e) {

        }
    }

    /**
     * Stamps the refresh header with the current date and time, rewinds every adapter to page 1
     * and reloads all sections together. The lists are not cleared here; fetchTopics replaces them
     * only on success.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        newsAdapter.setPage(1);
        postAdapter.setPage(1);
        hospitalAdapter.setPage(1);
        productAdapter.setPage(1);
        fetchTopics();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == newsList) {
            NewsDetailActivity.startWithNews(this, news.get(i));
        } else if (adapterView == productGrid) {
            ProductDetailActivity.start(this, products.get(i));
        } else if (adapterView == hospitalGrid) {
            HospitalDetailActivity.start(this, hospitals.get(i));
        } else if (adapterView == caseList) {
            PostsDetailActivity.start(this, posts.get(i));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lmv_topic_news:
                loadMoreNews();
                break;
            case R.id.lmv_topic_hospital:
                loadMoreHospitals();
                break;
            case R.id.lmv_topic_product:
                loadMoreProducts();
                break;
            case R.id.lmv_topic_case:
                loadMoreCases();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the header, the load-more view and the list together, but only when the header's
     * visibility differs from the requested value. The header therefore stands for the state of
     * the whole section.
     */
    private void setNewsVisibility(int visibility) {
        if (visibility != newsSegment.getVisibility()) {
            newsLoadMore.setVisibility(visibility);
            newsSegment.setVisibility(visibility);
            newsList.setVisibility(visibility);
        }
    }

    /**
     * Same rule as setNewsVisibility, applied to the hospital section.
     */
    private void setHospitalVisibility(int visibility) {
        if (visibility != hospitalSegment.getVisibility()) {
            hospitalSegment.setVisibility(visibility);
            hospitalLoadMore.setVisibility(visibility);
            hospitalGrid.setVisibility(visibility);
        }
    }

    /**
     * Same rule for the product section.
     */
    private void setProductVisibility(int visibility) {
        if (visibility != productSegment.getVisibility()) {
            productSegment.setVisibility(visibility);
            productLoadMore.setVisibility(visibility);
            productGrid.setVisibility(visibility);
        }
    }

    /**
     * Same rule for the case section.
     */
    private void setCaseVisibility(int visibility) {
        if (visibility != caseSegment.getVisibility()) {
            caseSegment.setVisibility(visibility);
            caseLoadMore.setVisibility(visibility);
            caseList.setVisibility(visibility);
        }
    }

    /**
     * Used by fetchTopics to return every load-more view to normal after a failed, non-zero-code
     * or unparsable topics reply.
     */
    private void setAllLoadStatus(int status) {
        newsLoadMore.setStatus(status);
        productLoadMore.setStatus(status);
        hospitalLoadMore.setStatus(status);
        caseLoadMore.setStatus(status);
    }

    /**
     * One request fills all four sections. Each *_limit is the matching adapter's page size, which
     * is also the threshold this reply and later load-more replies are compared against.
     */
    private void fetchTopics() {
        RequestParams params = new RequestParams();
        params.put("channel_id", topic.getId());
        params.put("news_limit", newsAdapter.getPageSize());
        params.put("bbs_limit", postAdapter.getPageSize());
        params.put("hospital_limit", hospitalAdapter.getPageSize());
        params.put("product_limit", productAdapter.getPageSize());

        ApiClient.get("https://api2.service-portal.example/Api/Android/Topic/topics", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                scrollContainer.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                setAllLoadStatus(LoadMoreView.STATUS_NORMAL);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // A reply counts as a success only when code is 0; result then holds the channel
                // and the four optional arrays. A JSONException, such as a missing channel object,
                // stops at that point: sections already handled keep their new content and the
                // rest stay unchanged.
                try {
                    if (jsonObject.getInt("code") == 0) {
                        JSONObject result = jsonObject.getJSONObject("result");

                        //Parse channel subject
                        JSONObject channelObject = result.getJSONObject("channel");
                        // Replaces topic with the server's channel, whose name updateTitle reads
                        // below and whose id later requests send.
                        topic = ChannelParser.parse(channelObject);

                        //parse news
                        if (!result.isNull("hot_news")) {

                            ArrayList<News> newsArrayList = ArticleParser.parseList(result.getJSONArray("hot_news"));
                            news.clear();
                            news.addAll(newsArrayList);
                        }
                        // nextPage is called even when hot_news was null, so the p sent by the
                        // next loadMoreNews is whatever getPage returns after this call.
                        newsAdapter.nextPage();
                        newsAdapter.notifyDataSetChanged();
                        // Fewer items than the page size means nothing is left to load. For
                        // example, with a page size of 10, 7 news items gives STATUS_NO_MORE,
                        // while exactly 10 keeps NORMAL.
                        if(news.size() < newsAdapter.getPageSize()){
                            newsLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            newsLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                        // An empty section is set to GONE as a whole, header and load-more view
                        // included.
                        if (news.size() > 0) {
                            setNewsVisibility(View.VISIBLE);
                        } else {
                            setNewsVisibility(View.GONE);
                        }

                        //parse product
                        if (!result.isNull("hot_products")) {
                            ArrayList<Product> productArrayList = ProductParser.parseList(result.getJSONArray("hot_products"));
                            products.clear();
                            products.addAll(productArrayList);
                        }
                        productAdapter.nextPage();
                        if (products.size() > 0) {
                            setProductVisibility(View.VISIBLE);
                        } else {
                            setProductVisibility(View.GONE);
                        }
                        productAdapter.notifyDataSetChanged();
                        if(products.size() < productAdapter.getPageSize()){
                            productLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }

                        //parse hospitals
                        if (!result.isNull("hot_hospitals")) {
                            ArrayList<Hospital> hospitalArrayList = HospitalParser.parseList(result.getJSONArray("hot_hospitals"));
                            hospitals.clear();
                            hospitals.addAll(hospitalArrayList);
                        }
                        hospitalAdapter.nextPage();
                        hospitalAdapter.notifyDataSetChanged();
                        if(hospitals.size() < hospitalAdapter.getPageSize()){
                            hospitalLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            hospitalLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                        if(hospitals.size() > 0) {
                            setHospitalVisibility(View.VISIBLE);
                        } else  {
                            setHospitalVisibility(View.GONE);
                        }


                        //parse 明星案例
                        if(!result.isNull("hot_posts")){
                            ArrayList<Post> postArrayList = TopicParser.parseList(result.getJSONArray("hot_posts"));
                            posts.clear();
                            posts.addAll(postArrayList);
                        }
                        postAdapter.nextPage();
                        postAdapter.notifyDataSetChanged();
                        if(posts.size() < postAdapter.getPageSize()){
                            caseLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            caseLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                        if(posts.size() > 0) {
                            setCaseVisibility(View.VISIBLE);
                        } else {
                            setCaseVisibility(View.GONE);
                        }

                        // The title is refreshed only now that topic holds the parsed channel.
                        updateTitle();

                        // The first success reveals the content hidden in onCreate; later
                        // refreshes find it already visible.
                        if(scrollContainer.getRefreshableView().getVisibility() != View.VISIBLE){
                            scrollContainer.getRefreshableView().setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a non-zero code the server's msg is shown as a toast and the
                        // load-more views are reset; the lists keep their previous content.
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance(TopicActivity.this).showText(msg);
                        setAllLoadStatus(LoadMoreView.STATUS_NORMAL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setAllLoadStatus(LoadMoreView.STATUS_NORMAL);
                }
            }
        }));
    }

    /**
     * Marks the product view LOADING, requests the adapter's current page at its page size for
     * this channel, and appends the result. Only the product section is touched, so this runs
     * independently of the other sections and of the refresh indicator.
     */
    private void loadMoreProducts(){
        productLoadMore.setStatus(LoadMoreView.STATUS_LOADING);
        RequestParams requestParams = new RequestParams();
        requestParams.put("list_rows", productAdapter.getPageSize());
        requestParams.put("p", productAdapter.getPage());
        requestParams.put("channel_id", topic.getId());
        ApiClient.get("https://api2.service-portal.example/Api/Android/Product/hotProducts", requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler(){
            @Override
            public void onFinish() {
                super.onFinish();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if(jsonObject.getInt("code") == 0){
                        // Appended rather than replaced, since the list already holds the earlier
                        // pages.
                        ArrayList<Product> productArrayList = ProductParser.parseList(jsonObject.getJSONArray("result"));
                        products.addAll(productArrayList);
                        productAdapter.notifyDataSetChanged();
                        productAdapter.nextPage();
                        // Compares this batch, not the whole list, with the page size. For
                        // example, with a page size of 10, a batch of 4 gives NO_MORE even if 10
                        // products are already shown.
                        if(productArrayList.size() < productAdapter.getPageSize()){
                            productLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    } else {
                        // On a non-zero code the message is toasted and the view returns to NORMAL
                        // without changing the list.
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance(TopicActivity.this).showText(msg);
                        productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                    }
                } catch (JSONException e) {
                    // A parse failure also returns the view to NORMAL, leaving the list as it was.
                    e.printStackTrace();
                    productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                }
            }
        }));
    }

    /**
     * Same flow as loadMoreProducts for the case section, using the posts endpoint, TopicParser
     * and the page size of 4.
     */
    private void loadMoreCases(){
        caseLoadMore.setStatus(LoadMoreView.STATUS_LOADING);
        RequestParams requestParams = new RequestParams();
        requestParams.put("list_rows", postAdapter.getPageSize());
        requestParams.put("p", postAdapter.getPage());
        requestParams.put("channel_id", topic.getId());
        ApiClient.get("https://api2.service-portal.example/Api/Android/Bbs/hotPosts", requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler(){
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                caseLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if(jsonObject.getInt("code") == 0){
                        ArrayList<Post> postArrayList = TopicParser.parseList(jsonObject.getJSONArray("result"));
                        posts.addAll(postArrayList);
                        postAdapter.notifyDataSetChanged();
                        postAdapter.nextPage();
                        // With the page size of 4, a batch of 0 to 3 posts ends paging for cases.
                        if(postArrayList.size() < postAdapter.getPageSize()){
                            caseLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            caseLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance(TopicActivity.this).showText(msg);
                        caseLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    caseLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                }
            }
        }));
    }

    /**
     * Starts the screen with a full Channel, which loadTopic uses directly as topic.
     */
    public static void openTopic(Context context, Channel topic) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra(EXTRA_TOPIC, topic);
        context.startActivity(intent);
    }

    /**
     * Starts the screen with only a channel id; loadTopic wraps it in an id-only Channel, and the
     * parsed channel replaces it on the first successful reply.
     */
    public static void openTopicById(Context context, int channelId) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, channelId);
        context.startActivity(intent);
    }

    /**
     * News load-more; it mirrors loadMoreProducts with the news endpoint and ArticleParser.
     */
    private void loadMoreNews() {
        newsLoadMore.setStatus(LoadMoreView.STATUS_LOADING);
        RequestParams requestParams = new RequestParams();
        requestParams.put("list_rows", newsAdapter.getPageSize());
        requestParams.put("p", newsAdapter.getPage());
        requestParams.put("channel_id", topic.getId());

        ApiClient.get("https://api2.service-portal.example/Api/Android/News/hotNews", requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                newsLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 0) {
                        ArrayList<News> newsArrayList = ArticleParser.parseList(jsonObject.getJSONArray("result"));
                        // New items are appended after the page loaded by fetchTopics and any
                        // earlier load-more pages.
                        news.addAll(newsArrayList);
                        newsAdapter.notifyDataSetChanged();
                        newsAdapter.nextPage();
                        // Only this batch's size decides NO_MORE, so a short final page stops
                        // further paging.
                        if (newsArrayList.size() < newsAdapter.getPageSize()) {
                            newsLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            newsLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }

                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance(TopicActivity.this).showText(msg);
                        newsLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    newsLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                }
            }
        }));
    }

    /**
     * Hospital load-more; it mirrors loadMoreProducts with the hospital endpoint and
     * HospitalParser.
     */
    private void loadMoreHospitals(){
        hospitalLoadMore.setStatus(LoadMoreView.STATUS_LOADING);
        RequestParams requestParams = new RequestParams();
        requestParams.put("list_rows", hospitalAdapter.getPageSize());
        requestParams.put("p", hospitalAdapter.getPage());
        requestParams.put("channel_id", topic.getId());
        ApiClient.get("https://api2.service-portal.example/Api/Android/Hospital/hotHospitals", requestParams, new ApiResponseHandler(this,new JsonHttpResponseHandler(){
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                hospitalLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 0) {
                        ArrayList<Hospital> hospitalArrayList = HospitalParser.parseList(jsonObject.getJSONArray("result"));
                        hospitals.addAll(hospitalArrayList);
                        hospitalAdapter.notifyDataSetChanged();
                        hospitalAdapter.nextPage();
                        // As for the other sections, a batch smaller than the page size marks
                        // hospitals as having no more.
                        if (hospitalArrayList.size() < hospitalAdapter.getPageSize()) {
                            hospitalLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                        } else {
                            hospitalLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }

                    } else {
                        String msg = jsonObject.getString("msg");
                        ToastHelper.getInstance(TopicActivity.this).showText(msg);
                        hospitalLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hospitalLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                }
            }
        }));
    }
}
