/*
 * Shows one doctor's profile: name, channels, country, an HTML intro, picture, hospital, related
 * products, plus favourite and share actions. onCreate reads the doctor from the intent, wires the
 * views and calls setRefreshing(true); the first load relies on that reaching onRefresh, which
 * calls requestDoctorDetail. A successful response replaces doctor, refills relatedProducts and
 * channels, and only then calls bindDoctor to push everything into the views. Later product pages
 * come from loadRelatedProducts, started by onLoadMoreProductClick and paged by productAdapter's
 * counter, which the detail request leaves at 2. doctor, relatedProducts and channels are shared
 * by every callback, so onCreate must create them before any request runs.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallavan.cycares.adapter.ProductCardAdapter;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Country;
import com.jallavan.cycares.model.Doctor;
import com.jallavan.cycares.model.Hospital;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.parse.DoctorParser;
import com.jallavan.cycares.parse.HospitalParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.widget.AutoHeightGridView;
import com.jallavan.cycares.widget.LoadMoreView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生主页
 */
public class DoctorDetailActivity extends DetailBaseActivity implements
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ScrollView> {
    /**
     * Intent extra holding only the doctor's int id; initDoctor reads it only when EXTRA_DOCTOR is
     * absent, and a missing id becomes 0.
     */
    public static final String EXTRA_DOCTOR_ID = "cycares.doctor_id";

    /**
     * Intent extra holding a whole parcelable Doctor; initDoctor checks this key first.
     */
    public static final String EXTRA_DOCTOR = "cycares.doctor";

    // ui
    private PullToRefreshScrollView refreshLayout;

    private TextView titleView;
    /**
     * Shows the channel label followed by every channel name, each followed by a space.
     */
    private TextView channelsView;
    private TextView countryView;

    /**
     * Renders the doctor's intro as HTML with JavaScript off; taps on links inside it are sent to
     * WebBrowserActivity.
     */
    private WebView introWebView;
    private ImageView pictureView;

    private ImageLoader imageLoader;
    /**
     * Changes the doctor picture's scale type as its load moves from started to complete.
     */
    private ImageLoadingListener imageLoadingListener;

    private View productSection;
    private AutoHeightGridView productGrid;
    /**
     * Adapter over relatedProducts that also keeps the page counter and page size used by both
     * product requests.
     */
    private ProductCardAdapter productAdapter;
    /**
     * Its status gates loading: only STATUS_NORMAL lets a click start another page request.
     */
    private LoadMoreView loadMoreView;

    private View hospitalSection;
    private View hospitalContainer;
    private TextView hospitalTitleView;
    private TextView hospitalCaptionView;
    private ImageView hospitalPicView;

    /**
     * Its enabled state, and that of each direct child, follows doctor.isConsultable().
     */
    private ViewGroup consultContainer;

    // data
    private List<Product> relatedProducts;

    // 主页医生
    private Doctor doctor;

    // 提供的频道
    private List<Channel> channels;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initDoctor runs before any view work, so updateConsultState below and the fav and share
        // callbacks never see a null doctor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail);
        setTitle(R.string.activity_title_doctor_detail);
        initDoctor();

        refreshLayout = findViewById(R.id.sv_doctor_detail_container);
        titleView = findViewById(R.id.tv_doctor_detail_title);
        channelsView = findViewById(R.id.tv_doctor_detail_channels);
        countryView = findViewById(R.id.tv_doctor_detail_country);
        introWebView = findViewById(R.id.wv_doctor_detail_intro);
        pictureView = findViewById(R.id.iv_doctor_detail_pic);
        consultContainer = findViewById(R.id.ll_doctor_detail_yywz);

        introWebView.getSettings().setJavaScriptEnabled(false);
        introWebView.getSettings().setLoadsImagesAutomatically(true);
        introWebView.setHorizontalScrollBarEnabled(false);
        introWebView.setVerticalScrollBarEnabled(false);
        // Returning true stops the WebView from navigating itself; every link in the intro opens
        // in WebBrowserActivity instead.
        introWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebBrowserActivity.start(DoctorDetailActivity.this, url);
                return true;
            }
        });

        hospitalSection = findViewById(R.id.segview_doctor_detail_hospital);
        hospitalContainer = findViewById(R.id.ll_doctor_detail_hospital_container);
        hospitalTitleView = findViewById(R.id.tv_doctor_detail_hospital_title);
        hospitalCaptionView = findViewById(R.id.tv_doctor_detail_hospital_caption);
        hospitalPicView = findViewById(R.id.iv_doctor_detail_hospital_pic);

        imageLoader = ImageLoader.getInstance();
        // While loading, CENTER shows the placeholder unscaled; on success CENTER_CROP fills the
        // frame. On failure or cancel the view stays at CENTER.
        imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        productGrid = findViewById(R.id.gv_doctor_detail_product);
        loadMoreView = findViewById(R.id.lmv_doctor_detail_product);

        // data
        relatedProducts = new ArrayList<Product>();
        // The adapter gets this same list instance, so clear/addAll on relatedProducts plus
        // notifyDataSetChanged is how the grid is refreshed.
        productAdapter = new ProductCardAdapter(this, relatedProducts);

        productGrid.setAdapter(productAdapter);
        productGrid.setOnItemClickListener(this);
        productSection = findViewById(R.id.segview_doctor_detail_product);

        // Stays empty until the first successful detail response; bindDoctor reads it only after
        // that.
        channels = new ArrayList<Channel>();

        // listeners
        refreshLayout.setOnRefreshListener(this);

        // setup
        setupSegments();
        // Sets the first consult state from the intent's doctor; an id-only doctor gives whatever
        // a new Doctor returns for isConsultable.
        updateConsultState();

        // load data
        refreshLayout.getRefreshableView().setVisibility(View.INVISIBLE);
        // Starts the first load; the content hidden on the line above is shown again in the
        // request's onFinish.
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes relatedProducts directly, which works because that list is the one the
        // adapter displays.
        ProductDetailActivity.start(this, relatedProducts.get(position));
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Builds an abbreviated date-and-time label for now, shown as the last-updated text under
        // the pull indicator.
        String label = DateUtils.formatDateTime(this,
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Every pull reloads the whole detail, including the first page of products.
        requestDoctorDetail();
    }

    // the doctor comes from the intent, either whole or only as an id
    private void initDoctor() {
        // Yields null when the intent carries no EXTRA_DOCTOR, which triggers the id-only
        // fallback.
        doctor = (Doctor) getIntent().getParcelableExtra(EXTRA_DOCTOR);

        if (doctor == null) {
            doctor = new Doctor();
            int doctorId = getIntent().getIntExtra(EXTRA_DOCTOR_ID, 0);
            doctor.setId(doctorId);
        }
    }

    private void setupSegments() {
        // Gives the base activity the doctor's id, type 1 and the wanted favourite state, and
        // flips the local flag when it reports an update.
        setFavController(new FavController() {
            @Override
            public FavState getFavState() {
                FavState favState = new FavState();
                favState.outId = doctor.getId();
                favState.type = 1;
                // isFav holds the requested state, the opposite of the current one: a doctor
                // already in favourites asks to be removed.
                favState.isFav = !doctor.isFav();

                return favState;
            }

            @Override
            public void onFavUpdated() {
                // Flips the local flag only in this callback; a failure goes to onFavFailure,
                // which leaves it unchanged.
                doctor.setIsFav(doctor.isFav() ? 0 : 1);
            }

            @Override
            public void onFavFailure(int status, Object object) {

            }
        });
        setShareProvider(new ShareProvider() {
            @Override
            public ShareContent getShareContent() {
                ShareContent shareContent = new ShareContent();
                shareContent.title = doctor.getName();
                shareContent.text = doctor.getCaption();
                shareContent.imageUrl = doctor.getAvatar();
                // Share link is built by HtmlUtil from 1 and the doctor's id.
                shareContent.url = HtmlUtil.getShareUrl(1, doctor.getId());

                return shareContent;
            }

            @Override
            public void onShareResult(int result, Object object) {

            }

            @Override
            public void onShareFinished() {

            }
        });
    }

    private void setHospitalVisibility(int visibility) {
        // Header and container always change together; the check skips calls when the visibility
        // is already the wanted one.
        if (visibility != hospitalSection.getVisibility()) {
            hospitalSection.setVisibility(visibility);
            hospitalContainer.setVisibility(visibility);
        }
    }

    /**
     * Hiding also sets NO_MORE so onLoadMoreProductClick ignores clicks; showing resets to NORMAL.
     * Nothing happens when the visibility is unchanged, which is why onSuccess sets the status
     * again afterwards.
     */
    private void setProductVisibility(int visibility) {
        if (visibility != productSection.getVisibility()) {
            productSection.setVisibility(visibility);
            productGrid.setVisibility(visibility);
            loadMoreView.setStatus(visibility == View.VISIBLE ? LoadMoreView.STATUS_NORMAL : LoadMoreView.STATUS_NO_MORE);
        }
    }

    /**
     * Pushes the current doctor and channels into the views; it runs only from onSuccess, after
     * both have been refilled.
     */
    private void bindDoctor() {
        // title & caption
        titleView.setText(doctor.getName());
        // With channels A and B this gives the label followed by "A B " (trailing space); with no
        // channels only the label remains.
        StringBuilder channelText = new StringBuilder();
        channelText.append(getString(R.string.common_detail_label_channel));
        for (Channel ch : channels) {
            channelText.append(ch.getName()).append(" ");
        }
        channelsView.setText(channelText.toString());

        Country country = doctor.getCountry();
        if (country != null) {
            countryView.setText(getString(R.string.common_detail_label_country)
                    + country.getName());
        } else {
            countryView.setText("");
        }

        // intro
        String content = HtmlUtil.wrapHtml(doctor.getIntro());
        // Renders the wrapped intro as UTF-8 HTML from a string rather than from a URL.
        introWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        // pic
        imageLoader.displayImage(ImageUrlUtils.fullImageUrl(doctor.getAvatar()), pictureView,
                imageLoadingListener);

        // hospital
        Hospital hospital = doctor.getHospital();

        // Without a hospital only the texts are cleared; the old picture stays, and the section
        // itself is hidden separately in onSuccess.
        if (hospital != null) {
            hospitalTitleView.setText(hospital.getName());
            hospitalCaptionView.setText(hospital.getCaption());
            imageLoader.displayImage(ImageUrlUtils.fullImageUrl(hospital.getPic()), hospitalPicView);
        } else {
            hospitalTitleView.setText("");
            hospitalCaptionView.setText("");
        }

        // Re-evaluated because doctor now comes from the server and its consult flag may differ
        // from the intent's copy.
        updateConsultState();

        // fav
        setFavSelected(doctor.isFav());
    }

    private void updateConsultState() {
        // The loop below copies this state to each direct child so they are drawn enabled or
        // disabled too; deeper descendants are left alone.
        consultContainer.setEnabled(doctor.isConsultable());

        // children follow the container's enabled state
        for (int i = consultContainer.getChildCount() - 1; i >= 0; --i) {
            consultContainer.getChildAt(i).setEnabled(consultContainer.isEnabled());
        }
    }

    private void requestDoctorDetail() {
        RequestParams params = new RequestParams();
        // limit is the adapter's page size, so the first page of products arrives together with
        // the detail.
        params.put("doctor_id", doctor.getId());
        params.put("limit", productAdapter.getPageSize());

        ApiClient.get("https://api.example/Api/Android/Doctor/detail", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        // onFinish runs after success and failure alike, so the content is
                        // revealed and the spinner stopped whatever the outcome.
                        if (refreshLayout.getRefreshableView().getVisibility() != View.VISIBLE) {
                            refreshLayout.getRefreshableView().setVisibility(View.VISIBLE);
                        }
                        refreshLayout.onRefreshComplete(); // stop waiting
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                        super.onFailure(statusCode, headers, throwable, jsonObject);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Code 0 means success; any other code shows the response's msg as a
                            // toast and leaves the views unchanged.
                            if (response.getInt("code") == 0) {
                                JSONObject result = response.getJSONObject("result");

                                // doctor
                                DoctorDetailActivity.this.doctor = DoctorParser.parse(result
                                        .getJSONObject("doctor"));

                                // hospital
                                if (!result.isNull("belongHospital")) {
                                    Hospital hospital = HospitalParser.parse(result.getJSONObject(
                                            "belongHospital"));
                                    DoctorDetailActivity.this.doctor.setHospital(hospital);
                                }

                                if (DoctorDetailActivity.this.doctor.getHospital() != null) {
                                    setHospitalVisibility(View.VISIBLE);
                                } else {
                                    setHospitalVisibility(View.GONE);
                                }

                                // products
                                relatedProducts.clear();

                                if (!result.isNull("relaProducts")) {
                                    ArrayList<Product> retProducts = ProductParser
                                            .parseList(result.getJSONArray("relaProducts"));
                                    relatedProducts.addAll(retProducts);
                                }

                                productAdapter.notifyDataSetChanged();
                                int count = relatedProducts.size();

                                if (count == 0) {
                                    setProductVisibility(View.GONE);
                                } else {
                                    setProductVisibility(View.VISIBLE);

                                    // A short page means nothing more to load: with a page size of
                                    // 10, 7 products give NO_MORE and 10 give NORMAL.
                                    if (count < productAdapter.getPageSize()) {
                                        loadMoreView.setStatus(LoadMoreView.STATUS_NO_MORE);
                                    } else {
                                        loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                                    }
                                }

                                // channels
                                channels.clear();

                                if (!result.isNull("channels")) {
                                    ArrayList<Channel> retChannels = ChannelParser
                                            .parseList(result.getJSONArray("channels"));
                                    channels.addAll(retChannels);
                                }

                                // update views
                                productAdapter.setPage(2);
                                // Bound last, after doctor, products and channels are all updated.
                                bindDoctor();
                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(DoctorDetailActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            // A parse error is only logged; views keep their previous content, and
                            // onFinish still reveals the content.
                            e.printStackTrace();
                        }
                    }
                }));
    }

    // relatedProducts

    private void loadRelatedProducts() {
        // Fetches the adapter's current page using the p and list_rows parameters, unlike the
        // detail request's limit.
        RequestParams params = new RequestParams();
        params.put("doctor_id", doctor.getId());
        params.put("p", productAdapter.getPage());
        params.put("list_rows", productAdapter.getPageSize());

        ApiClient.get("https://api.example/Api/Android/Doctor/relaProducts", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                        super.onFailure(statusCode, headers, throwable, jsonObject);
                        // Returns to NORMAL so the user can tap again and retry the same page.
                        loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                ArrayList<Product> retProducts = ProductParser
                                        .parseList(response.getJSONArray("result"));

                                // Page 1 would replace the list; after a detail load the counter
                                // is at 2 or more, so results are appended.
                                if (productAdapter.getPage() == 1) {
                                    relatedProducts.clear();
                                }

                                relatedProducts.addAll(retProducts);
                                productAdapter.notifyDataSetChanged();
                                // The counter advances only after a successful page, so a failed
                                // page is asked for again on the next click.
                                productAdapter.nextPage();

                                // Same short-page rule as the detail response: fewer than a full
                                // page ends loading.
                                if (retProducts.size() < productAdapter.getPageSize()) {
                                    loadMoreView.setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                                }
                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(DoctorDetailActivity.this).showText(msg);
                                // Server error codes also return to NORMAL so loading can be
                                // retried.
                                loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response also returns to NORMAL so the same page can be
                            // retried.
                            loadMoreView.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    }
                }));
    }

    public void onLoadMoreProductClick(View v) {
        // LOADING blocks double taps while a request is in flight; NO_MORE blocks taps once the
        // last page has arrived.
        if (loadMoreView.getStatus() == LoadMoreView.STATUS_NORMAL) {
            loadMoreView.setStatus(LoadMoreView.STATUS_LOADING);
            loadRelatedProducts();
        }
    }

    // hospital

    public void onHospitalClick(View v) {
        // Opens the hospital attached to the doctor by the last successful response.
        HospitalDetailActivity.start(this, doctor.getHospital());
    }

    // consult & order

    public void onOrderClick(View v) {
        // Booking receives only the doctor's id.
        BookingDoctorActivity.start(this, doctor.getId());
    }

    /**
     * Starts the screen with an id only; the profile is filled by the first refresh.
     */
    public static void startWithId(Context context, int doctorId) {
        Intent intent = new Intent(context, DoctorDetailActivity.class);
        intent.putExtra(DoctorDetailActivity.EXTRA_DOCTOR_ID, doctorId);
        context.startActivity(intent);
    }

    /**
     * Starts the screen with a whole parcelable doctor, which initDoctor uses as is until the
     * first response replaces it.
     */
    public static void startWithDoctor(Context context, Doctor doctor) {
        Intent intent = new Intent(context, DoctorDetailActivity.class);
        intent.putExtra(DoctorDetailActivity.EXTRA_DOCTOR, doctor);
        context.startActivity(intent);
    }
}
