/*
 * Shows one health product's detail screen: banner photos, price and deposit, an HTML
 * introduction, the owning hospital and a paged grid of related products. It starts from a Product
 * parcelled in the intent, or from only an ID. A pull-to-refresh fetch then replaces that product
 * with the server copy and fills the first page of related items. Later pages come from the
 * load-more control, which shares its page counter with the adapter. The favourite and share
 * callbacks read whatever the product field holds at that moment. Ordering requires a login; it
 * then posts an order and opens the pay screen with the parsed result.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallavan.cycares.adapter.ProductCardAdapter;
import com.jallavan.cycares.adapter.PhotoBannerAdapter;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.model.Hospital;
import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.HospitalParser;
import com.jallavan.cycares.parse.OrderParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.jallavan.cycares.widget.AutoHeightGridView;
import com.jallavan.cycares.widget.LoadMoreView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保健品详情界面
 * 
 */
public class ProductDetailActivity extends DetailBaseActivity implements
        OnItemClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {

    /**
     * Extra keys read by loadProductFromIntent: start(Context, int) sets the ID key and
     * start(Context, Product) sets the parcel key.
     */
    public static final String EXTRA_PRODUCT_ID = "cycares.product_id";
    public static final String EXTRA_PRODUCT = "cycares.product";

    /**
     * Starts as the intent's copy or an ID-only shell, and each successful detail load replaces it
     * wholesale. The fav, share, hospital and order handlers therefore always act on the latest
     * parsed object.
     */
    private Product product;
    /**
     * The last order parsed from the order response, which is handed to the pay screen.
     */
    private Order order;

    private PullToRefreshScrollView refreshLayout;
    private ImageLoader imageLoader;

    private AutoScrollViewPager bannerPager;
    private PhotoBannerAdapter bannerAdapter;
    private CirclePageIndicator bannerIndicator;

    private TextView titleText;
    private TextView amountText;
    private TextView depositText;
    private TextView captionText;
    private WebView introWebView;

    private TextView hospitalTitleText;
    private TextView hospitalCaptionText;
    private ImageView hospitalImage;
    private View hospitalDivider;
    private View hospitalContainer;

    private View relaProductDivider;
    private AutoHeightGridView relaProductGrid;
    private LoadMoreView loadMoreView;

    /**
     * Backing list shared with relaProductAdapter. The detail and load-more responses both change
     * it in place and then notify the adapter, so onItemClick positions index straight into it.
     */
    private List<Product> relaProducts;
    private ProductCardAdapter relaProductAdapter;

    private View orderContainer;
    private View orderProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        setTitle(R.string.activity_title_product_detail);

        // Must run before setupCallbacks and the first load, both of which read the product field.
        loadProductFromIntent();

        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.sv_product_detail_container);
        titleText = (TextView) findViewById(R.id.tv_product_detail_title);
        captionText = (TextView) findViewById(R.id.tv_product_detail_caption);
        amountText = (TextView) findViewById(R.id.tv_product_detail_amount);
        depositText = (TextView) findViewById(R.id.tv_product_detail_deposit);
        introWebView = (WebView) findViewById(R.id.wv_product_detail_intro);

        bannerPager = (AutoScrollViewPager) findViewById(R.id.vp_product_detail_banner);
        bannerIndicator = (CirclePageIndicator) findViewById(R.id.cpi_product_detail_banner);

        hospitalTitleText = (TextView) findViewById(R.id.tv_product_detail_hospital_title);
        hospitalCaptionText = (TextView) findViewById(R.id.tv_product_detail_hospital_caption);
        hospitalImage = (ImageView) findViewById(R.id.iv_product_detail_hospital_pic);
        hospitalContainer = findViewById(R.id.ll_product_detail_hospital_container);
        hospitalDivider = findViewById(R.id.segview_product_detail_hospital);

        relaProductDivider = findViewById(R.id.segview_product_detail_relaproduct);
        relaProductGrid = (AutoHeightGridView) findViewById(R.id.gv_product_detail_relaproduct);
        loadMoreView = (LoadMoreView) findViewById(R.id.lmv_product_detail_relaproduct);

        orderProgress = findViewById(R.id.pb_product_detail_make_order);
        orderContainer = findViewById(R.id.ll_product_detail_order);

        imageLoader = ImageLoader.getInstance();

        relaProducts = new ArrayList<Product>();
        relaProductAdapter = new ProductCardAdapter(this, relaProducts);
        relaProductGrid.setAdapter(relaProductAdapter);

        relaProductGrid.setFocusable(false);
        relaProductGrid.setOnItemClickListener(this);

        introWebView.getSettings().setJavaScriptEnabled(true);
        introWebView.getSettings().setLoadsImagesAutomatically(true);
        introWebView.setHorizontalScrollBarEnabled(false);
        introWebView.setVerticalScrollBarEnabled(false);
        // Every link tapped inside the intro goes to WebBrowserActivity. Returning true stops the
        // web view from navigating away from the intro HTML itself.
        introWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebBrowserActivity.start(ProductDetailActivity.this, url);
                return true;
            }

        });

        refreshLayout.setOnRefreshListener(this);

        // Starts with no items; bindProductView supplies the photo URLs once the detail arrives.
        bannerAdapter = new PhotoBannerAdapter(this, null);
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager, 0);

        setupCallbacks();

        // The content stays hidden until bindProductView has filled it, so empty labels are never
        // shown. If the first load fails or returns a non-zero code, it stays hidden.
        refreshLayout.getRefreshableView().setVisibility(View.INVISIBLE);
        // Keeps the web view, grid and caption from taking focus, so the scroll view is not pulled
        // down to them as they receive content. The banner at the top is left as the focusable
        // item.
        introWebView.setFocusable(false);
        relaProductGrid.setFocusable(false);
        bannerPager.setFocusable(true);
        captionText.setFocusable(false);

        // Related products stay hidden until a load returns at least one.
        setRelaProductsVisibility(View.GONE);
        // Shows the refresh indicator. Nothing else here calls loadProductDetail, so the first
        // fetch has to come through onRefresh.
        refreshLayout.setRefreshing(true);
        orderProgress.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {

        // Update the LastUpdatedLabel
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Sets the current date and time as the last-updated label before fetching.
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        loadProductDetail();
    }

    private void loadProductFromIntent() {
        // A parcelled Product takes precedence. Only without it is an ID-only shell built, and
        // that shell gets ID 0 when neither extra is present.
        product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
        if (product == null) {
            product = new Product();
            int id = getIntent().getIntExtra(EXTRA_PRODUCT_ID, 0);
            product.setId(id);
        }
    }

    /**
     * The divider's visibility stands for the whole group, so the three views are touched only
     * when the state actually changes.
     */
    private void setRelaProductsVisibility(int visibility) {
        if (visibility != relaProductDivider.getVisibility()) {
            relaProductDivider.setVisibility(visibility);
            relaProductGrid.setVisibility(visibility);
            loadMoreView.setVisibility(visibility);
        }
    }

    /**
     * Same pattern as setRelaProductsVisibility, with the divider standing for the hospital block.
     */
    private void setHospitalVisibility(int visibility) {
        if (visibility != hospitalDivider.getVisibility()) {
            hospitalDivider.setVisibility(visibility);
            hospitalContainer.setVisibility(visibility);
        }
    }

    private void setupCallbacks() {
        setFavController(new FavController() {

            @Override
            public FavState getFavState() {
                FavState state = new FavState();
                // Asks for the opposite of the current flag, so the state describes the change to
                // make. It uses the fixed type code 5, which getShareContent also passes when
                // building the share URL.
                state.outId = product.getId();
                state.type = 5;
                state.isFav = !product.isFav();
                return state;
            }

            @Override
            public void onFavUpdated() {
                // Flips the stored flag between 1 and 0 only after the change succeeded. This
                // keeps the next getFavState request the reverse of the new value.
                product.setIsFav(product.isFav() ? 0 : 1);
            }

            @Override
            public void onFavFailure(int code, Object result) {
            }

        });

        setShareProvider(new ShareProvider() {

            @Override
            public ShareContent getShareContent() {
                ShareContent content = new ShareContent();
                content.title = product.getTitle();
                content.text = product.getSlogan();
                content.imageUrl = product.getPic();
                content.url = HtmlUtil.getShareUrl(5,
                        product.getId());
                return content;
            }

            @Override
            public void onShareResult(int code, Object result) {
            }

            @Override
            public void onShareFinished() {
            }

        });
    }

    private void bindProductView() {
        titleText.setText(product.getTitle());
        // The same span objects enlarge the amount and deposit numbers by 1.2 times and tint them,
        // leaving the prefix and suffix strings in the default style.
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                Color.rgb(0xfe, 0x60, 0));
        // Clearing first matters because the text is built with append; without it, every refresh
        // would add another copy of the line.
        amountText.setText("");
        // The cast drops any fraction, so an amount of 199.9 is shown as 199; the deposit below is
        // treated the same way.
        String amount = String.valueOf((int) product.getAmount());
        SpannableString amountString = new SpannableString(amount);
        amountString.setSpan(relativeSizeSpan, 0, amount.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        amountString.setSpan(foregroundColorSpan, 0, amount.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Resources res = getResources();
        amountText.append(res.getString(R.string.product_detail_amount_prefix));
        amountText.append(amountString);
        amountText.append(res.getString(R.string.product_detail_amount_suffix));
        // A trailing full-width space pads the end of the amount line.
        amountText.append("　");
        depositText.setText("");
        String deposit = String.valueOf((int) product.getDeposit());
        SpannableString depositString = new SpannableString(deposit);
        depositString.setSpan(relativeSizeSpan, 0, deposit.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        depositString.setSpan(foregroundColorSpan, 0, deposit.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        depositText.append(res.getString(R.string.product_detail_deposit_prefix));
        depositText.append(depositString);
        depositText.append(res.getString(R.string.product_detail_deposit_suffix));
        captionText.setText(product.getSlogan());

        // The intro HTML is wrapped by HtmlUtil and loaded with no base URL as UTF-8. Links in it
        // are caught by the client set in onCreate.
        introWebView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(product.getIntro()),
                "text/html", "utf-8", null);

        List<String> imgUrls = product.getPicExtra();
        // When there are no extra pictures, the banner keeps whatever items it had before.
        if (imgUrls != null) {
            bannerAdapter.setItems(imgUrls);
            // Keeps the indicator's dot count equal to the number of banner photos.
            bannerIndicator.setRecyclePageCount(imgUrls.size());
        }

        Hospital hospital = product.getHospital();
        if (hospital != null) {
            hospitalTitleText.setText(hospital.getName());
            hospitalCaptionText.setText(hospital.getCaption());
            imageLoader.displayImage(ImageUrlUtils.fullImageUrl(hospital.getPic()), hospitalImage);
            setHospitalVisibility(View.VISIBLE);
        } else {
            setHospitalVisibility(View.GONE);
        }

        // The fav icon follows the freshly parsed flag. The first bind also reveals the content
        // that onCreate hid.
        setFavSelected(product.isFav());
        if (refreshLayout.getRefreshableView().getVisibility() != View.VISIBLE) {
            refreshLayout.getRefreshableView().setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens a new detail screen with the tapped related Product as a parcel; that screen then
        // reloads the product by its ID.
        start(this, relaProducts.get(position));
    }

    /**
     * 加载保健品详情
     */
    private void loadProductDetail() {
        int productId = product.getId();
        RequestParams params = new RequestParams();
        params.put("product_id", productId);
        // Requests the first page of related items together with the detail, sized by the
        // adapter's page size.
        params.put("limit", relaProductAdapter.getPageSize());
        ApiClient.get("https://api2.healthapp.example/Api/Android/Product/productDetail", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        // Ends the pull-to-refresh spinner after any outcome: success, failure, a
                        // non-zero code or a parse error.
                        refreshLayout.onRefreshComplete();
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
                            if (response.getInt("code") == 0) {
                                JSONObject result = response
                                        .getJSONObject("result");
                                // Replaces the whole product, so values that came only from the
                                // intent are dropped. The hospital comes from a separate key and
                                // is set to null when that key is null, so a stale hospital is not
                                // kept.
                                product = ProductParser
                                        .parse(result.getJSONObject("product"));
                                if (!result.isNull("belongHospitals")) {
                                    Hospital hospital = HospitalParser
                                            .parse(result
                                                    .getJSONObject("belongHospitals"));
                                    product.setHospital(hospital);
                                } else {
                                    product.setHospital(null);
                                }
                                // Cleared on every successful refresh, even when the key is
                                // missing, so a refresh always restarts the related list from its
                                // first page.
                                relaProducts.clear();
                                if (!result.isNull("relaProducts")) {
                                    relaProducts.addAll(ProductParser
                                            .parseList(result
                                                    .getJSONArray("relaProducts")));
                                }
                                relaProductAdapter.notifyDataSetChanged();
                                // A short first page means there is nothing more to fetch. With a
                                // page size of 6, receiving 4 items sets NO_MORE, while receiving
                                // 6 leaves load-more available.
                                if (relaProducts.size() < relaProductAdapter
                                        .getPageSize()) {
                                    loadMoreView
                                            .setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    loadMoreView
                                            .setStatus(LoadMoreView.STATUS_NORMAL);
                                }
                                // The first page arrived with the detail, so the next load-more
                                // asks for page 2.
                                relaProductAdapter.setPage(2);
                                if (relaProducts.size() > 0) {
                                    setRelaProductsVisibility(View.VISIBLE);
                                } else {
                                    setRelaProductsVisibility(View.GONE);
                                }
                                bindProductView();

                            } else {
                                // A non-zero code only shows the server message; the views keep
                                // their previous state.
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(ProductDetailActivity.this)
                                        .showText(msg);
                            }

                        } catch (JSONException e) {
                            // Malformed JSON is only logged; the spinner still stops in onFinish.
                            e.printStackTrace();
                        }

                    }

                }));
    }

    private void loadRelaProducts() {
        int productId = product.getId();
        RequestParams params = new RequestParams();
        params.put("product_id", productId);
        // Requests the adapter's current page. It is set to 2 after a detail load and advanced
        // only on success, so a failed request retries the same page.
        params.put("p", relaProductAdapter.getPage());
        params.put("list_rows", relaProductAdapter.getPageSize());

        ApiClient.get("https://api2.healthapp.example/Api/Android/Product/relaProducts", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                   Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Returning to NORMAL lets the user tap load-more again after a network
                        // failure.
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
                            if (response.getInt("code") == 0) {
                                ArrayList<Product> products = ProductParser
                                        .parseList(response
                                                .getJSONArray("result"));
                                // When the counter is still 1, the list is replaced instead of
                                // extended.
                                if (relaProductAdapter.getPage() == 1) {
                                    relaProducts.clear();
                                }
                                relaProducts.addAll(products);
                                relaProductAdapter.notifyDataSetChanged();
                                // Advances the page only after its items were added.
                                relaProductAdapter.nextPage();
                                // Applies the same short-page rule as the detail load, judged on
                                // this batch alone.
                                if (products.size() < relaProductAdapter.getPageSize()) {
                                    loadMoreView
                                            .setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    loadMoreView
                                            .setStatus(LoadMoreView.STATUS_NORMAL);
                                }
                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(ProductDetailActivity.this)
                                        .showText(msg);
                                // Resetting to NORMAL after a server error, and likewise after a
                                // parse error below, keeps the control retryable.
                                loadMoreView
                                        .setStatus(LoadMoreView.STATUS_NORMAL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    }

                }));
    }

    public void onHospitalClick(View v) {
        // Opens the hospital attached by the latest detail load.
        HospitalDetailActivity.start(this, product.getHospital());
    }

    public void onOrderClick(View v) {
        // Guests are sent to the login screen, and nothing is ordered until they tap again after
        // signing in.
        if (!AppSession.isLoggedIn()) {
            LoginHelper.showLogin(this);
        } else {
            requestOrder();
        }
    }

    public void onLoadMoreRelaProductClick(View v) {
        // Only NORMAL starts a request. LOADING blocks repeat taps while a request is in flight,
        // and NO_MORE ends paging.
        if (loadMoreView.getStatus() == LoadMoreView.STATUS_NORMAL) {
            loadMoreView.setStatus(LoadMoreView.STATUS_LOADING);
            loadRelaProducts();
        }
    }

    /**
     * 跳转至保健品详情界面
     * 
     * @param context
     *            调用环境
     * @param productId
     *            保健品ID
     */
    public static void start(Context context, int productId) {
        // The ID-only entry point; the screen builds a shell product from the ID and fills it on
        // the first load.
        Intent starter = new Intent(context, ProductDetailActivity.class);
        starter.putExtra(EXTRA_PRODUCT_ID, productId);
        context.startActivity(starter);
    }

    public static void start(Context context, Product product) {
        Intent starter = new Intent(context, ProductDetailActivity.class);
        starter.putExtra(EXTRA_PRODUCT, product);
        context.startActivity(starter);
    }

    private void requestOrder() {
        // Disabling the order area and showing progress stops a second order post while one is
        // pending. onFinish undoes both, whatever the outcome.
        orderContainer.setEnabled(false);
        orderProgress.setVisibility(View.VISIBLE);
        int productId = product.getId();
        RequestParams params = new RequestParams();
        params.put("product_id", productId);
        ApiClient.post("https://api2.healthapp.example/Api/Android/Beecloud/order", params, new ApiResponseHandler(this,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        orderProgress.setVisibility(View.GONE);
                        orderContainer.setEnabled(true);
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
                            if (response.getInt("code") == 0) {
                                // On success the parsed order is kept and the pay screen opens
                                // with it; a non-zero code only shows the server message.
                                order = OrderParser.parse(response.getJSONObject("result"));
                                PayActivity.start(ProductDetailActivity.this, order);
                            } else {
                                ToastHelper.getInstance(ProductDetailActivity.this)
                                        .showText(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }));
    }

}
