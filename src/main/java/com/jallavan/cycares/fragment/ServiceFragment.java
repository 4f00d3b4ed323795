/*
 * Builds a scrolling service page as one pull-to-refresh list. Its first row is a banner carousel
 * with shortcut buttons, followed by hot products shown two per row with a load-more row, then
 * topics shown three per row. A refresh fetches banners and the combined service data in two
 * separate requests. The load-more row fetches further product pages and appends them. The three
 * data lists are created once in onAttach and afterwards only cleared and refilled. The adapter
 * works out every row's type and data indexes from the current list sizes, while its pageIndex and
 * the load-more view's status track paging across refreshes and load-more requests.
 */
package com.jallavan.cycares.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallavan.cycares.ProductDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.ServiceCjylActivity;
import com.jallavan.cycares.ServiceHwtjActivity;
import com.jallavan.cycares.ServiceMylhActivity;
import com.jallavan.cycares.ServiceYcwzActivity;
import com.jallavan.cycares.TopicActivity;
import com.jallavan.cycares.adapter.BannerAdapter;
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.parse.BannerParser;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.jallavan.cycares.widget.LoadMoreView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click handler for the five header shortcuts and the load-more view, and as the
 * list's refresh listener, so a single onClick and onRefresh handle all of these events.
 */
public class ServiceFragment extends BaseFragment implements OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView> {

    private static final String TAG = ServiceFragment.class.getSimpleName();

    /**
     * Saved in onCreateView so that initHeader and the adapter's getView can inflate rows later
     * with the same inflater.
     */
    private LayoutInflater inflater;

    /**
     * Holds the inner ListView that the ServiceAdapter fills and that onRefresh is notified for.
     */
    private PullToRefreshListView listView;
    /**
     * Holds the status widget inside loadMoreItemView; its status decides whether a click starts a
     * request and is reset by both loading paths.
     */
    private LoadMoreView loadMoreView;
    /**
     * The whole load-more row; getView returns this single instance for the one TYPE_LOAD_MORE
     * position.
     */
    private View loadMoreItemView;

    /**
     * Auto-scrolling carousel in the header; scrolling is started in onResume and stopped in
     * onPause.
     */
    private AutoScrollViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    /**
     * Shows the title of the banner currently selected, set through showBannerTitle.
     */
    private TextView bannerTitle;

    /**
     * The header, product segment and topic segment views are each inflated once and handed out
     * unchanged by getView, because each of these types occupies exactly one list position.
     */
    private View headerView;
    private View productSegmentView;
    private View topicSegmentView;

    // 顶部Banner数据
    private List<Banner> banners;
    // 热销产品数据
    private List<Product> hotProducts;
    // 部落主题数据
    private List<Channel> hotChannels;

    /**
     * Builds the list rows from hotProducts and hotChannels and keeps the paging counters used by
     * the two product requests.
     */
    private ServiceAdapter adapter;

    private ImageLoader imageLoader;
    /**
     * Shared by every image request in the adapter so that each ImageView switches its scale type
     * as its image loads.
     */
    private ImageLoadingListener displayListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The lists exist before onCreateView, so initHeader can pass banners to BannerAdapter.
        // Every later load clears and refills these same objects rather than assigning new lists.
        banners = new ArrayList<Banner>();
        hotProducts = new ArrayList<Product>();
        hotChannels = new ArrayList<Channel>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Must be stored before initHeader runs, since that method inflates the header through
        // this field.
        this.inflater = inflater;

        // 容器
        View layout = inflater.inflate(R.layout.fragment_service, container,
                false);
        // The refresh listener set below makes a pull-down call onRefresh on this fragment.
        listView = (PullToRefreshListView) layout
                .findViewById(R.id.gv_service_container);
        // 下拉刷新
        listView.setOnRefreshListener(this);

        // 顶部
        initHeader();

        // 加载更多
        loadMoreItemView = inflater.inflate(
                R.layout.listitem_service_product_loadmore, null);
        // The click listener is set on the inner widget, so onClick receives the lmv_main_product
        // id and routes it to onLoadMoreClick.
        loadMoreView = (LoadMoreView) loadMoreItemView
                .findViewById(R.id.lmv_main_product);
        loadMoreView.setOnClickListener(this);

        // 热销产品title
        productSegmentView = inflater.inflate(
                R.layout.listitem_service_product_segment, null);

        // 部落主题title
        topicSegmentView = inflater.inflate(
                R.layout.listitem_service_topic_segment, null);

        // Only the container layout is returned; the header, segment and load-more views reach the
        // screen as list rows through the adapter.
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Image loading is set up here rather than in onCreateView, before the adapter that uses
        // it is created.
        imageLoader = ImageLoader.getInstance();
        displayListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {// 开始
                ImageView imageView = (ImageView) view;
                // While the image is loading it is centered without scaling.
                imageView.setScaleType(ScaleType.CENTER);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                    Bitmap loadedImage) {// 完成
                ImageView imageView = (ImageView) view;
                // Once the bitmap arrives it is cropped to fill the view. onLoadingFailed changes
                // nothing, so a failed image stays CENTER.
                imageView.setScaleType(ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };

        // Both product requests read adapter.pageSize and adapter.pageIndex, so the adapter has to
        // exist before the refresh below can start a request.
        adapter = new ServiceAdapter();
        listView.setAdapter(adapter);

        // 触发刷新
        listView.setRefreshing(true);
    }

    @Override
    public void onResume() {
        // bannerPager was created in onCreateView, which runs before onResume, so it is non-null
        // here.
        super.onResume();
        // 继续自动播放
        bannerPager.startAutoScroll();
    }

    /**
     * Auto-scroll is stopped before the superclass call so the carousel does not keep paging while
     * the fragment is paused.
     */
    @Override
    public void onPause() {
        // 停止自动播放
        bannerPager.stopAutoScroll();
        super.onPause();
    }

    /**
     * 初始化顶部
     */
    private void initHeader() {
        // Inflated with no parent, because the list attaches it later as row 0 through getView.
        headerView = inflater.inflate(R.layout.listitem_service_header, null);

        // banner
        bannerPager = (AutoScrollViewPager) headerView
                .findViewById(R.id.vp_service_banner);
        bannerIndicator = (CirclePageIndicator) headerView
                .findViewById(R.id.cpi_service_banner);
        bannerTitle = (TextView) headerView
                .findViewById(R.id.tv_service_banner_title);

        // 顶部按钮监听
        headerView.findViewById(R.id.iv_main_service_cjyl).setOnClickListener(
                this);
        headerView.findViewById(R.id.iv_main_service_hwtj).setOnClickListener(
                this);
        headerView.findViewById(R.id.iv_main_service_ycwj).setOnClickListener(
                this);
        headerView.findViewById(R.id.iv_main_service_mylh).setOnClickListener(
                this);
        headerView.findViewById(R.id.iv_main_service_mfzl).setOnClickListener(
                this);

        // Banner
        BannerAdapter bannerAdapter = new BannerAdapter(activity, banners);
        // Updates the title as pages are selected. The pager and the indicator are connected only
        // in the last two lines of this method.
        bannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                int size = banners.size();
                if (size > 0) {
                    // The selected index can exceed the number of banners, so it is folded back
                    // into range; for example, with 3 banners, page 7 shows banner 1. When there
                    // are no banners the title is left unchanged.
                    index = index % size;
                    showBannerTitle(index);
                }
            }
        });
        // The pager gets its adapter before setViewPager, because CirclePageIndicator requires the
        // ViewPager to already have an adapter.
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager);
    }

    // -----------------------------------------------------------------------------
    // 事件
    // -----------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        Intent intent;
        // Dispatches on the view id. The four header shortcuts open their activities, the mfzl
        // button starts a chat, and the load-more widget requests the next page.
        switch (view.getId()) {
        case R.id.iv_main_service_cjyl:
            intent = new Intent(activity, ServiceCjylActivity.class);
            startActivity(intent);
            break;
        case R.id.iv_main_service_hwtj:
            intent = new Intent(activity, ServiceHwtjActivity.class);
            startActivity(intent);
            break;
        case R.id.iv_main_service_ycwj:
            intent = new Intent(activity, ServiceYcwzActivity.class);
            startActivity(intent);
            break;
        case R.id.iv_main_service_mylh:
            intent = new Intent(activity, ServiceMylhActivity.class);
            startActivity(intent);
            break;
        case R.id.iv_main_service_mfzl:
            // Opens a chat through ChatHelper rather than through an Intent.
            ChatHelper.initChat();
            break;
        // 加载更多
        case R.id.lmv_main_product:
            onLoadMoreClick();
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Builds an abbreviated date-and-time string for the current moment and shows it as the
        // pull-down header's last-updated label.
        String label = DateUtils.formatDateTime(activity,
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // loadServices' success replaces the product list and moves the index back to 2; a failed
        // refresh keeps the shown pages and the index that follows them.
        loadBanners();
        // The two requests run independently. Only loadServices ends the refresh spinner, in its
        // onFinish, so the banner request does not hold the spinner open.
        loadServices();
    }

    private void onLoadMoreClick() {
        int status = loadMoreView.getStatus();
        // Only STATUS_NORMAL starts a request. Setting STATUS_LOADING first makes a second click
        // ignored while the request is in flight, so no duplicate page is added.
        if (status == LoadMoreView.STATUS_NORMAL) {
            loadMoreView.setStatus(LoadMoreView.STATUS_LOADING);
            loadMoreProducts();
        }
    }

    /**
     * The position must be a valid index into banners; both callers check that the list is
     * non-empty, and onPageSelected folds the index with a modulo first.
     */
    private void showBannerTitle(int position) {
        Banner banner = banners.get(position);
        bannerTitle.setText(banner.getTitle());
    }

    // -----------------------------------------------------------------------------
    // 数据加载
    // -----------------------------------------------------------------------------

    /**
     * 加载banner图片列表
     */
    private void loadBanners() {
        String url = "https://api.example/Api/Android/Banner/banners";

        RequestParams params = new RequestParams();
        // Sends type 1 and channel_id "0" to select which banners the server returns.
        params.put("type", 1);
        params.put("channel_id", "0");

        // The library handler is wrapped in ApiResponseHandler, which is built with the activity;
        // the success callback receives the parsed JSON object.
        ApiClient.get(url, params, new ApiResponseHandler(activity,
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
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        try {
                            // A code of 0 means the result array is usable. Any other code shows
                            // the server's msg text as a toast and leaves the current banners as
                            // they are.
                            int code = response.getInt("code");
                            if (code == 0) {
                                // success
                                banners.clear();
                                banners.addAll(BannerParser.parseList(response
                                        .getJSONArray("result")));

                                int size = banners.size();
                                // The indicator is told the banner count and the pager adapter is
                                // notified, so both reflect the refilled list.
                                bannerIndicator.setRecyclePageCount(size);
                                bannerPager.getAdapter().notifyDataSetChanged();

                                if (size > 0) {
                                    // The page-change listener only sets the title when a page is
                                    // selected, so the first banner's title is set here after each
                                    // load.
                                    showBannerTitle(0);
                                }
                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(activity).showText(msg);
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged; no toast is shown.
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * 加载热销产品
     */
    private void loadServices() {
        String url = "https://api.example/Api/Android/Service/services";
        RequestParams params = new RequestParams();
        // Asks for pageSize products, which is page 1 of the same paging that loadMoreProducts
        // continues. It also asks for 4 bbs entries and 6 channels, which fill two topic rows of
        // three.
        params.put("product_limit", adapter.pageSize);
        params.put("bbs_limit", 4);
        params.put("channel_limit", 6);
        ApiClient.get(url, params, new ApiResponseHandler(activity,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        // onFinish follows both success and failure. It ends the spinner and
                        // resets load-more to NORMAL, so a list that had reached NO_MORE can load
                        // more again after a refresh.
                        super.onFinish();
                        // 加载完成
                        loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    // Marking load-more as LOADING at the start means onLoadMoreClick ignores
                    // clicks while a refresh is in flight, so no page is appended to a list that
                    // is about to be replaced.
                    @Override
                    public void onStart() {
                        super.onStart();
                        // 加载中
                        loadMoreView.setStatus(LoadMoreView.STATUS_LOADING);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 0) {
                                // 成功
                                JSONObject resultJSONObject = response
                                        .getJSONObject("result");
                                
                                // 热销产品
                                ArrayList<Product> products = ProductParser
                                        .parseList(resultJSONObject
                                                .getJSONArray("hot_products"));
                                // Products are replaced rather than appended, because a refresh
                                // starts paging over.
                                hotProducts.clear();
                                hotProducts.addAll(products);
                                // Refresh fetched pageSize products as page 1, so the counter
                                // moves to 2. The next load-more then asks for p=2, which is items
                                // 4–7 with pageSize 4. Only a code 0 response sets it.
                                adapter.pageIndex = 2;

                                // 部落主题
                                ArrayList<Channel> channels = ChannelParser
                                        .parseList(resultJSONObject
                                                .getJSONArray("hot_channels"));
                                // Channels are replaced the same way, in place, so the adapter
                                // keeps reading the same list objects.
                                hotChannels.clear();
                                hotChannels.addAll(channels);

                                // A single notification after both lists are refilled rebuilds
                                // every row, including the row and position counts that depend on
                                // both sizes.
                                adapter.notifyDataSetChanged();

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
     * 加载更多热销产品
     */
    private void loadMoreProducts() {
        String url = "https://api.example/Api/Android/Product/hotProducts";
        RequestParams params = new RequestParams();
        // Requests one page of pageSize rows at page number pageIndex; after a successful refresh
        // this starts at page 2.
        params.put("list_rows", adapter.pageSize);
        params.put("p", adapter.pageIndex);
        ApiClient.get(url, params, new ApiResponseHandler(activity,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Resetting to NORMAL after a failed request lets the user click again to
                        // retry the same page, since pageIndex was not advanced.
                        loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 0) {
                                ArrayList<Product> products = ProductParser
                                        .parseList(response
                                                .getJSONArray("result"));
                                // The new page is appended after the products already shown.
                                hotProducts.addAll(products);
                                // pageIndex is advanced only on a code 0 response, so a failed or
                                // rejected page is requested again on the next click.
                                adapter.pageIndex++;
                                adapter.notifyDataSetChanged();

                                // A short page means the server has no more products. With
                                // pageSize 4, a page of 3 sets NO_MORE; a full page of 4 sets
                                // NORMAL and the next request asks for the following page.
                                if (products.size() < adapter.pageSize) {// 加载完毕
                                    loadMoreView
                                            .setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    loadMoreView
                                            .setStatus(LoadMoreView.STATUS_NORMAL);
                                }
                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(activity).showText(msg);
                                // A non-zero code shows the server's message and re-enables the
                                // load-more row for a retry.
                                loadMoreView
                                        .setStatus(LoadMoreView.STATUS_NORMAL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse error also re-enables the row. Products are only appended
                            // after parsing has succeeded, so the list is unchanged in this case.
                            loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    }
                }));
    }

    // -----------------------------------------------------------------------------
    // 其它类型
    // -----------------------------------------------------------------------------
    private class ServiceAdapter extends BaseAdapter {
        /**
         * Holds the next page number for loadMoreProducts. A successful refresh sets it to 2, and
         * each successful load-more page adds one.
         */
        int pageIndex = 1;
        /**
         * Used both as the refresh's product_limit and as the load-more page size, which keeps the
         * pages aligned.
         */
        int pageSize = 4;

        /**
         * The row type ids returned by getItemViewType, and the values that getView switches on.
         */
        public final static int TYPE_HEADER = 0;
        public final static int TYPE_PRODUCT_SEGMENT = 1;
        public final static int TYPE_LOAD_MORE = 2;
        public final static int TYPE_PRODUCT_ITEM = 3;
        public final static int TYPE_TOPIC_SEGMENT = 4;
        public final static int TYPE_TOPIC_ITEM = 5;
        public final static int TYPE_EMPTY = 6;

        /**
         * Each product card carries its list index as a string tag, which getView rewrites on
         * every bind; the click parses it back to find the product.
         */
        private OnClickListener productClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                int index = Integer.valueOf(view.getTag().toString());
                // The index is taken from the tag set in the most recent getView call for this
                // card.
                Product product = hotProducts.get(index);
                ProductDetailActivity.start(activity, product);
            }
        };

        private OnClickListener topicClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                int index = Integer.valueOf(view.getTag().toString());
                // Topic cards use the same tag scheme, with their index into hotChannels.
                Channel channel = hotChannels.get(index);
                TopicActivity.openTopic(activity, channel);
            }
        };

        public ServiceAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // Product rows hold two items each, so the count is rounded up; for example, 5
            // products need 3 rows.
            int productRow = (int) Math.ceil(hotProducts.size() / 2.0);

            if (position == 0) {// 顶部
                type = TYPE_HEADER;
            } else if (position == 1) {// 热销产品title
                type = TYPE_PRODUCT_SEGMENT;
            } else if (productRow != 0 && position < productRow + 2) {// 热销产品显示行
                type = TYPE_PRODUCT_ITEM;
            } else if ((productRow == 0 && position == 2)
                    || (productRow != 0 && position == productRow + 2)) {// 热销更多
                // With no products the load-more row sits at position 2; otherwise it comes
                // directly after the last product row.
                type = TYPE_LOAD_MORE;
            } else if (position == productRow + 3) {// 部落功能描述
                // With productRow of 0 this is position 3, which also follows the load-more row.
                type = TYPE_TOPIC_SEGMENT;
            } else {
                // Positions after the topic segment are topic rows whenever any channels exist.
                if (hotChannels.size() > 0) {
                    type = TYPE_TOPIC_ITEM;
                } else {
                    type = TYPE_EMPTY;
                }
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public int getCount() {
            // 热销：顶部+热销title+热销更多+热销产品行数
            int count = 3 + (int) Math.ceil(hotProducts.size() / 2.0);
            // 部落：部落title+部落主题行数
            count += 1 + (int) Math.ceil(hotChannels.size() / 3.0);
            // For example, with 5 products and 6 channels: 3 + 3 product rows, then 1 + 2 topic
            // rows, for 9 positions. Position 5 is load-more, 6 is the topic segment, and 7–8 are
            // topic rows.
            return count;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows are not tied to stable data ids.
            return position;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; getView and the click listeners read hotProducts and
            // hotChannels directly.
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductHolder productHolder = null;
            TopicHolder topicHolder = null;

            // The type decides both which view is created or reused and how it is filled in the
            // second switch.
            int type = getItemViewType(position);
            // 创建View
            if (convertView == null) {
                switch (type) {
                case TYPE_HEADER:
                    // The single-instance rows are returned as built. Their content is managed
                    // elsewhere, for example by the banner callbacks and the load-more status.
                    convertView = headerView;
                    break;
                case TYPE_PRODUCT_SEGMENT:
                    convertView = productSegmentView;
                    break;
                case TYPE_LOAD_MORE:
                    convertView = loadMoreItemView;
                    break;
                case TYPE_TOPIC_SEGMENT:
                    convertView = topicSegmentView;
                    break;
                case TYPE_PRODUCT_ITEM:
                    productHolder = new ProductHolder();
                    // Each product row is a fresh two-card layout, and its views are cached in a
                    // holder kept in the row's tag.
                    convertView = inflater.inflate(
                            R.layout.listitem_service_product_item, null);
                    productHolder.container1 = convertView
                            .findViewById(R.id.ll_listitem_card_container_1);
                    productHolder.pic1 = (ImageView) convertView
                            .findViewById(R.id.iv_listitem_card_pic_1);
                    productHolder.title1 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_card_title_1);
                    productHolder.caption1 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_card_caption_1);
                    productHolder.container2 = convertView
                            .findViewById(R.id.ll_listitem_card_container_2);
                    productHolder.pic2 = (ImageView) convertView
                            .findViewById(R.id.iv_listitem_card_pic_2);
                    productHolder.title2 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_card_title_2);
                    productHolder.caption2 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_card_caption_2);
                    productHolder.country1 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_card_country_1);
                    productHolder.country2 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_card_country_2);

                    // Both cards share one listener, which tells them apart by the index tag set
                    // during binding.
                    productHolder.container1
                            .setOnClickListener(productClickListener);
                    productHolder.container2
                            .setOnClickListener(productClickListener);
                    // The tag is stored so that a recycled row skips the findViewById calls in the
                    // else branch.
                    convertView.setTag(productHolder);
                    break;
                case TYPE_TOPIC_ITEM:
                    topicHolder = new TopicHolder();
                    convertView = inflater.inflate(
                            R.layout.listitem_service_topic_item, null);
                    topicHolder.container1 = convertView
                            .findViewById(R.id.ll_listitem_topic_container_1);
                    topicHolder.pic1 = (ImageView) convertView
                            .findViewById(R.id.iv_listitem_topic_pic_1);
                    topicHolder.title1 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_topic_title_1);
                    topicHolder.container2 = convertView
                            .findViewById(R.id.ll_listitem_topic_container_2);
                    topicHolder.pic2 = (ImageView) convertView
                            .findViewById(R.id.iv_listitem_topic_pic_2);
                    topicHolder.title2 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_topic_title_2);
                    topicHolder.container3 = convertView
                            .findViewById(R.id.ll_listitem_topic_container_3);
                    topicHolder.pic3 = (ImageView) convertView
                            .findViewById(R.id.iv_listitem_topic_pic_3);
                    topicHolder.title3 = (TextView) convertView
                            .findViewById(R.id.tv_listitem_topic_title_3);

                    topicHolder.container1.setOnClickListener(topicClickListener);
                    topicHolder.container2.setOnClickListener(topicClickListener);
                    topicHolder.container3.setOnClickListener(topicClickListener);
                    convertView.setTag(topicHolder);
                    break;
                }
            } else {
                switch (type) {
                case TYPE_PRODUCT_ITEM:
                    // A recycled view of this type carries the holder that was set when it was
                    // inflated.
                    productHolder = (ProductHolder) convertView.getTag();
                    break;
                case TYPE_TOPIC_ITEM:
                    topicHolder = (TopicHolder) convertView.getTag();
                    break;
                }
            }

            // 填充值
            switch (type) {
            case TYPE_PRODUCT_ITEM:
                int size = hotProducts.size();
                // Product rows start at position 2, so each row maps to two list indexes; for
                // example, position 3 shows products 2 and 3.
                int index1 = (position - 2) * 2;
                int index2 = index1 + 1;

                Product product = hotProducts.get(index1);
                imageLoader.displayImage(
                        ImageUrlUtils.squareImageUrl(product.getPic()),
                        productHolder.pic1, displayListener);
                productHolder.title1.setText(product.getTitle());
                productHolder.caption1.setText(product.getSlogan());

                productHolder.country1.setText(product.getCountry().getName());

                // The second card is filled only when a second product exists; with 5 products,
                // the row at position 4 shows product 4 alone.
                if (index2 < size) {
                    product = hotProducts.get(index2);
                    imageLoader.displayImage(
                            ImageUrlUtils
                                    .squareImageUrl(product.getPic()),
                            productHolder.pic2, displayListener);
                    productHolder.title2.setText(product.getTitle());
                    productHolder.caption2.setText(product.getSlogan());

                    productHolder.country2.setText(product.getCountry().getName());

                    productHolder.container2.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the card's space, so a lone card stays in
                    // its half of the row.
                    productHolder.container2.setVisibility(View.INVISIBLE);
                }

                // The tags are rewritten on every bind, because a recycled row may now show
                // different products.
                productHolder.container1.setTag(String.valueOf(index1));
                productHolder.container2.setTag(String.valueOf(index2));
                break;
            case TYPE_TOPIC_ITEM:
                size = hotChannels.size();
                int productRow = (int) Math.ceil(hotProducts.size() / 2.0);
                // Topic rows begin at productRow + 4, so for example, with 3 product rows,
                // position 7 maps to channels 0, 1 and 2.
                index1 = (position - productRow - 4) * 3;
                index2 = index1 + 1;
                int index3 = index2 + 1;
                Channel channel = hotChannels.get(index1);
                imageLoader.displayImage(
                        ImageUrlUtils.mediumImageUrl(channel
                                .getPic()), topicHolder.pic1, displayListener);
                topicHolder.title1.setText(channel.getName());

                // The second and third cards are each shown only if that channel exists; with 4
                // channels, the second topic row shows channel 3 alone.
                if (index2 < size) {
                    channel = hotChannels.get(index2);
                    imageLoader
                            .displayImage(ImageUrlUtils
                                    .mediumImageUrl(channel.getPic()),
                                    topicHolder.pic2, displayListener);
                    topicHolder.title2.setText(channel.getName());
                    topicHolder.container2.setVisibility(View.VISIBLE);
                } else {
                    topicHolder.container2.setVisibility(View.INVISIBLE);
                }

                if (index3 < size) {
                    channel = hotChannels.get(index3);
                    imageLoader
                            .displayImage(ImageUrlUtils
                                    .mediumImageUrl(channel.getPic()),
                                    topicHolder.pic3, displayListener);
                    topicHolder.title3.setText(channel.getName());
                    topicHolder.container3.setVisibility(View.VISIBLE);
                } else {
                    topicHolder.container3.setVisibility(View.INVISIBLE);
                }

                // The index tags are refreshed on each bind, as in the product rows, so topic
                // clicks follow the current data.
                topicHolder.container1.setTag(String.valueOf(index1));
                topicHolder.container2.setTag(String.valueOf(index2));
                topicHolder.container3.setTag(String.valueOf(index3));
                break;
            }

            return convertView;
        }

        /**
         * Caches the views of a two-card product row so that recycled rows can be refilled without
         * new lookups.
         */
        private final class ProductHolder {
            View container1;
            View container2;
            ImageView pic1;
            TextView title1;
            TextView caption1;
            ImageView pic2;
            TextView title2;
            TextView caption2;
            TextView country1;
            TextView country2;
        }

        /**
         * Caches the views of a three-card topic row, used the same way as ProductHolder.
         */
        private final class TopicHolder {
            View container1;
            View container2;
            View container3;
            ImageView pic1;
            TextView title1;
            ImageView pic2;
            TextView title2;
            ImageView pic3;
            TextView title3;
        }
    }
}
