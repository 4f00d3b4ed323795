/*
 * Shows a pull-to-refresh news list for one selected channel, with a row of channel tabs above it
 * and an auto-scrolling banner pager as the list's first row. onActivityCreated builds the banner
 * header and the tabs from locally stored channels, fetches the channel list from the server, and
 * puts the list into the refreshing state. Pull-down resets the adapter's page to 1 and reloads
 * the banners and news for selectedChannel. Pull-up requests the next page and appends it. The
 * network callbacks and the adapters share the fields newsList, banners and channels.
 * selectedChannel decides which endpoint and parameters loadNews and loadBanners send.
 */
package com.jallavan.cycares.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallavan.cycares.NewsChannelActivity;
import com.jallavan.cycares.NewsDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.BannerAdapter;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.News;
import com.jallavan.cycares.model.dao.NewsChannelDao;
import com.jallavan.cycares.parse.ArticleParser;
import com.jallavan.cycares.parse.BannerParser;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News list with channel tabs, the banner is shown as the first list item
 */
public class NewsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = NewsFragment.class.getSimpleName();

    /**
     * View types returned by NewsAdapter.getItemViewType; ListView requires types in the range 0
     * to getViewTypeCount() - 1, so with a count of 2 only these two values are valid.
     */
    private static final int VIEW_TYPE_BANNER = 1;
    private static final int VIEW_TYPE_ITEM = 0;

    /**
     * Request code for NewsChannelActivity; onActivityResult rebuilds the tabs whenever this code
     * comes back, whatever the resultCode is.
     */
    private static final int REQUEST_CHANNEL = 1;

    private PullToRefreshListView pullToRefreshListView;

    /**
     * Taken from the activity in onCreateView and reused by initHeader, buildChannelTabs and
     * NewsAdapter.getView to inflate the banner, tabs and rows.
     */
    private LayoutInflater inflater;
    /**
     * Shared by every row image: CENTER while loading, CENTER_CROP once loaded. Failure and cancel
     * leave the scale type as it was.
     */
    private ImageLoadingListener imageLoadingListener;
    private ImageLoader imageLoader;

    private NewsAdapter newsAdapter;
    /**
     * Backing list of NewsAdapter; adapter row n (n >= 1) shows newsList.get(n - 1) because row 0
     * is the banner.
     */
    private List<News> newsList;

    /* Container of the channel tabs */
    private LinearLayout channelContainer;

    /**
     * Channel whose news and banners are loaded; id 0 selects the hotNews endpoint and banner type
     * 3.
     */
    private Channel selectedChannel; // 新闻频道
    private List<Channel> channels; // 新闻频道集合

    /**
     * Tab view currently marked selected; onClick unmarks the previous one and buildChannelTabs
     * replaces all tab views, so one tab is marked at a time.
     */
    private View selectedView;

    // ui components for Banner
    private AutoScrollViewPager bannerPager; // 轮播容器
    private CirclePageIndicator bannerIndicator;
    private TextView bannerTitle;
    private BannerAdapter bannerAdapter;
    /**
     * Passed to BannerAdapter in initHeader; loadBanners clears and refills this same list object
     * and then sets the pager adapter again.
     */
    private List<Banner> banners;

    // 轮播栏
    private View bannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The activity's inflater is stored in the field because initHeader, buildChannelTabs and
        // the adapter need it after this method returns.
        this.inflater = activity.getLayoutInflater();

        // inflate custom layout and initialize view components
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.lv_news_container);
        channelContainer = (LinearLayout) view.findViewById(R.id.ll_news_channel_container);

        // The plus icon shares onClick with the channel tabs; onClick tells them apart by the view
        // id.
        view.findViewById(R.id.iv_news_channel_add).setOnClickListener(this);

        pullToRefreshListView.setOnItemClickListener(this);
        pullToRefreshListView.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        // The lists must exist before initHeader, because the adapters and buildChannelTabs read
        // them there.
        newsList = new ArrayList<>();
        channels = new ArrayList<>();
        banners = new ArrayList<>();

        // default/initial channel
        selectedChannel = new Channel();

        // setup header
        initHeader();
        // Asynchronous; the tabs already built from NewsChannelDao stay in place until the
        // callback syncs the server list and rebuilds them.
        loadChannels();

        // The list stays hidden until the first loadNews reaches onFinish, which makes it visible
        // again.
        pullToRefreshListView.getRefreshableView().setVisibility(View.INVISIBLE);
        // Puts the list into the refreshing state, which calls onPullDownToRefresh to load the
        // banners and page 1 for the default channel.
        pullToRefreshListView.setRefreshing(true);
    }

    /**
     * Initialize header view, that's Banner view
     */
    private void initHeader() {
        // banner view

        bannerView = inflater.inflate(R.layout.listitem_news_banner, null);

// 轮播图
        bannerPager = (AutoScrollViewPager) bannerView.findViewById(R.id.vp_news_banner);
        bannerIndicator = (CirclePageIndicator) bannerView.findViewById(R.id.cpi_news_banner);
        bannerTitle = (TextView) bannerView.findViewById(R.id.tv_news_banner_title);

        bannerAdapter = new BannerAdapter(activity, banners);
        // The indicator forwards the pager's page changes to this listener, so onPageSelected
        // keeps the banner title in step with the visible page.
        bannerIndicator.setOnPageChangeListener(this);
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager);

        // Builds tabs before the first request, so selectedChannel is replaced by a real tab's
        // channel unless a tab has the same id as the Channel created in onActivityCreated.
        buildChannelTabs();

        // The adapter must exist before any refresh runs, since onPullDownToRefresh and loadNews
        // read its page counter.
        newsAdapter = new NewsAdapter();
        pullToRefreshListView.setAdapter(newsAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 刷新频道
        if (requestCode == REQUEST_CHANNEL) {
            buildChannelTabs();
        }
    }

    /**
     * This callback restarts paging at page 1 and reloads banners as well. onPullUpToRefresh below
     * keeps the page counter and only requests the next news page.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Label for the refresh header, showing the current date and time abbreviated in the
        // device locale.
        String lastUpdated = DateUtils.formatDateTime(
                activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdated);

        newsAdapter.setPage(1); // reset page
        // Both requests read selectedChannel when they are built, so a tab switch just before this
        // uses the new channel.
        loadBanners();
        loadNews();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String lastUpdated = DateUtils.formatDateTime(
                activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdated);

        // The page is only advanced after a successful response, so a failed pull-up asks for the
        // same page again next time.
        loadNews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // position 0 is the refresh header, position 1 the banner
        if (i < 2) {
            return;
        }
        // The two leading positions are skipped, e.g. position 2 opens newsList.get(0) and
        // position 5 opens newsList.get(3).
        NewsDetailActivity.startWithNews(activity, newsList.get(i - 2));
    }

    @Override
    public void onResume() {
        super.onResume();

        // restart auto scroll if the banner pager exists
        if (bannerPager != null) {
            bannerPager.startAutoScroll();
        }
    }

    @Override
    public void onPause() {

        // Stops the timer before super.onPause so the banner does not keep scrolling while the
        // fragment is not in front.
        if (bannerPager != null) {
            bannerPager.stopAutoScroll();
        }

        super.onPause();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int count = banners.size();
        if (count > 0) {
            // The modulo keeps the title index within banners if the pager reports a larger
            // position, e.g. position 7 with 3 banners shows banner 1.
            showBannerTitle(position % count);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Callers must pass 0 <= position < banners.size(); onPageSelected and loadBanners check for
     * an empty list first.
     */
    private void showBannerTitle(int position) {
        Banner banner = banners.get(position); // NO control index out of bounds
        bannerTitle.setText(banner.getTitle());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_news_channel_add) {
            // click plus to add channel
            startActivityForResult(new Intent(activity, NewsChannelActivity.class), REQUEST_CHANNEL);
            return;
        }

        // select another channel
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);

        // Each tab carries its Channel as the view tag, set in buildChannelTabs.
        selectedChannel = (Channel) view.getTag();

        // Ends any refresh in progress, then starts a new one so onPullDownToRefresh reloads page
        // 1 and the banners for the chosen channel, even if the same tab was tapped again.
        pullToRefreshListView.onRefreshComplete();
        pullToRefreshListView.setRefreshing(true);
    }

    /**
     * Rebuilds the tabs from NewsChannelDao. A channel with id 0 always comes first, followed by
     * the user's stored channels, or by queryNewsChannels(false, 8) when there are none. The
     * selected channel stays selected if its id is still present. Otherwise the selection falls
     * back to the first tab and the list calls onRefreshComplete() and setRefreshing(true).
     */
    private void buildChannelTabs() {
        // The list is refilled in place; the recommended channel with id 0 is always element 0, so
        // channels.get(0) below is never out of range.
        channels.clear();

        /* Add default channel to the head */
        Channel channel = new Channel();
        channel.setId(0);
        channel.setName(getString(R.string.news_channel_recommended));
        channels.add(channel);

        // The returned list must accept addAll, because the fallback channels are appended to it
        // when it is empty.
        List<Channel> userChannels = NewsChannelDao.queryNewsChannels(true);
        if (userChannels.size() == 0) {
            // default channels if haven't set user's favorite
            userChannels.addAll(NewsChannelDao.queryNewsChannels(false, 8));
        }

        channels.addAll(userChannels);

        // The old tab views are discarded here; selectedView may still point to one of them until
        // the loop or the fallback below reassigns it.
        channelContainer.removeAllViews();
        boolean found = false;
        for (Channel ch : channels) {
            TextView cView = (TextView) inflater.inflate(R.layout.listitem_news_channel, null);
            cView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cView.setText(ch.getName());
            cView.setTag(ch); // bind channel object
            cView.setClickable(true);
            cView.setOnClickListener(this);
            channelContainer.addView(cView);

            // Matching is by id rather than object identity, because selectedChannel may be a
            // Channel object from an earlier rebuild or from the tab click.
            if (selectedChannel != null && selectedChannel.getId() == ch.getId()) {
                selectedView = cView;
                found = true;
            }
        }

        // Example: if the selected channel's id no longer appears among the tabs, the first tab
        // (the recommended one) becomes selected and the list reloads for it.
        if (selectedView == null || !found) {
            selectedView = channelContainer.getChildAt(0);
            selectedChannel = channels.get(0);

            if (!found) {
                pullToRefreshListView.onRefreshComplete();
                pullToRefreshListView.setRefreshing(true);
            }
        }

        // The new tab views start unselected, so this is the only tab view marked after a rebuild.
        selectedView.setSelected(true);
    }

    private void loadChannels() {

        RequestParams params = new RequestParams();
        // Asks for up to 100 channels in a single page.
        params.put("list_rows", 100);
        params.put("p", 1);

        ApiClient.get("https://api2.app.example/Api/Android/Channel/channels", params,
                new ApiResponseHandler(activity,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                try {
                                    // Only code 0 counts as success; other codes show the server's
                                    // msg as a toast. A JSON error is printed and leaves the tabs
                                    // unchanged.
                                    int code = response.getInt("code");
                                    if (code == 0) {
                                        JSONArray jsonArray = response.getJSONArray("result");
                                        List<Channel> channels = ChannelParser.parseList(jsonArray);
                                        // Syncing must come first, because buildChannelTabs reads
                                        // channels from NewsChannelDao, not from this response.
                                        NewsChannelDao.syncNewsChannels(activity.getApplicationContext(), channels);
                                        buildChannelTabs();
                                    } else {
                                        String msg = response.getString("msg");
                                        ToastHelper.getInstance(activity).showText(msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }));
    }

    private void loadNews() {
        // Read when the request is built; the response is applied to newsList whatever tab is
        // selected when it arrives.
        int channelId = selectedChannel.getId();

        RequestParams params = new RequestParams();
        // Sends the adapter's page size and current page, e.g. list_rows=20 and p=1 right after a
        // pull-down.
        params.put("list_rows", newsAdapter.getPageSize());
        params.put("p", newsAdapter.getPage());

        String requestUrl;
        // Id 0 is the recommended tab from buildChannelTabs and uses hotNews without a channel_id;
        // other ids use searchNews filtered by channel_id.
        if (channelId == 0) {
            requestUrl = "https://api2.app.example/Api/Android/News/hotNews";
        } else {
            requestUrl = "https://api2.app.example/Api/Android/News/searchNews";
            params.put("channel_id", channelId);
        }

        ApiClient.get(requestUrl, params, new ApiResponseHandler(activity, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();

                // Reveals the list hidden in onActivityCreated, then ends the refresh animation
                // started by the pull or setRefreshing.
                if (pullToRefreshListView.getRefreshableView().getVisibility() != View.VISIBLE) {
                    pullToRefreshListView.getRefreshableView().setVisibility(View.VISIBLE);
                }

                pullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 0) {

                        // nextPage() returns the incremented page, so 2 means this response
                        // answered page 1, i.e. a refresh. For example, onPullDownToRefresh sets
                        // page 1, this response clears the list and the page becomes 2; the next
                        // onPullUpToRefresh requests p=2, appends, and the page becomes 3.
                        // Clearing waits for a successful answer, so a failed refresh leaves the
                        // old items on screen.
                        if (newsAdapter.nextPage() == 2) { // a new refreshing
                            newsList.clear();
                        }

                        JSONArray jsonArray = response.getJSONArray("result");
                        List<News> news = ArticleParser.parseList(jsonArray);
                        newsList.addAll(news);
                        // The adapter count becomes newsList.size() + 1, so the banner row stays
                        // first.
                        newsAdapter.notifyDataSetChanged();

                        if (news.size() == 0 && newsAdapter.getPage() > 2) {
                        }

                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(activity).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    private void loadBanners() {

        RequestParams params = new RequestParams();
        int channelId = selectedChannel.getId();
        // Banner type 3 for the recommended tab (id 0) and 31 for any other channel; channel_id is
        // sent in both cases.
        params.put("type", channelId == 0 ? 3 : 31);
        params.put("channel_id", selectedChannel.getId());

        ApiClient.get("https://api2.app.example/Api/Android/Banner/banners", params,
                new ApiResponseHandler(activity,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }

                            @Override
                            public void onStart() {
                                super.onStart();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                try {
                                    int code = response.getInt("code");
                                    if (code == 0) {
                                        // Cleared only on a successful response, so a failed
                                        // request keeps the previous banners and title.
                                        banners.clear();
                                        JSONArray jsonArray = response.getJSONArray("result");
                                        banners.addAll(BannerParser.parseList(jsonArray));

                                        int bannerCount = banners.size();
                                        if (bannerCount > 0) {
                                            showBannerTitle(0); // reset position
                                        } else {
                                            // An empty result clears the title instead of calling
                                            // showBannerTitle, which would index an empty list.
                                            bannerTitle.setText("");
                                        }
                                        // The indicator gets the real banner count, and setting
                                        // the adapter again makes the pager rebuild its pages from
                                        // the refilled list.
                                        bannerIndicator.setRecyclePageCount(bannerCount);
                                        bannerPager.setAdapter(bannerAdapter); // notify view to refresh
                                    } else {
                                        String msg = response.getString("msg");
                                        ToastHelper.getInstance(activity).showText(msg);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }));
    }

    /**
     * Adapter of the news list, the banner view is its first item
     */
    private class NewsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * pageSize is sent as list_rows. page is the next page to request: it starts at 1, is
         * reset by a pull-down and advanced by nextPage after each successful load.
         */
        private int pageSize = 20;
        private int page = 1;

        public NewsAdapter() {

        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /**
         * Increments first and returns the new value, e.g. page 1 becomes 2 and 2 is returned.
         */
        public synchronized int nextPage() {
            return ++page;
        }

        @Override
        public int getItemViewType(int position) {
            // 0 to show normal article
            // 1 to show banner view
            return position == 0 ? VIEW_TYPE_BANNER : VIEW_TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // 首页需要展示俩种view类型的item
            return 2;
        }

        @Override
        public int getCount() {
            // One extra row for the banner at position 0, so an empty newsList still shows the
            // banner.
            return newsList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows are not looked up through getItem; clicks index newsList directly by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            ViewHolder viewHolder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                switch (type) {
                    case VIEW_TYPE_ITEM: {
                        viewHolder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.listitem_news_home, null);
                        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_listitem_news_pic);
                        viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_listitem_news_title);
                        viewHolder.captionView = (TextView) convertView.findViewById(R.id.tv_listitem_news_caption);
                        convertView.setTag(viewHolder);
                        break;
                    }
                    case VIEW_TYPE_BANNER: { // show banner view
                        // The single banner view inflated in initHeader is returned for row 0
                        // every time instead of a fresh inflation.
                        convertView = bannerView;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case VIEW_TYPE_ITEM: {
                        viewHolder = (ViewHolder) convertView.getTag();
                        break;
                    }
                    case VIEW_TYPE_BANNER: { // show banner view
                        break;
                    }
                    default:
                        break;
                }
            }

            switch (type) {
                case VIEW_TYPE_ITEM: {
                    // position - 1 skips the banner row, e.g. adapter row 1 shows newsList.get(0).
                    News news = newsList.get(position - 1);

                    // A recycled row may have had its image hidden, so the else branch must set it
                    // VISIBLE again after starting the load.
                    if (TextUtils.isEmpty(news.getPic())) {
                        viewHolder.imageView.setVisibility(View.GONE);
                    } else {
                        imageLoader.displayImage(ImageUrlUtils.coverImageUrl(news.getPic()), viewHolder.imageView, imageLoadingListener);
                        viewHolder.imageView.setVisibility(View.VISIBLE);
                    }

                    viewHolder.titleView.setText(news.getTitle());
                    viewHolder.captionView.setText(news.getCaption());
                    break;
                }
                case VIEW_TYPE_BANNER: { // show banner view
                    // Auto scroll is restarted each time the banner row is bound, e.g. when it
                    // scrolls back into view.
                    bannerPager.startAutoScroll();
                    return convertView;
                }
                default:
                    break;
            }


            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            NewsDetailActivity.startWithNews(activity, newsList.get(i - 2));
        }

        /**
         * Child views of a news row, stored as the row's tag so a recycled row skips findViewById.
         */
        private class ViewHolder {
            ImageView imageView;
            TextView titleView;
            TextView captionView;
        }
    }

}
