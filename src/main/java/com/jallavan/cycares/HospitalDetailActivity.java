/*
 * Shows one hospital's details together with its related products, doctors and channels. onCreate
 * takes the hospital from the intent, either as a full parcel or as an id only. It then wires the
 * views, hides the scroll content and starts a refresh. onRefresh calls requestHospitalDetail,
 * which replaces the three lists, moves both adapters to page 2 and calls bindHospital to fill the
 * views and reveal the content. The load-more buttons then fetch further pages through
 * requestProducts and requestDoctors; each is guarded by its LoadMoreView status, so only one
 * request per list is in flight. The favorite and share callbacks read the hospital field at call
 * time, and that field is replaced after each successful detail response.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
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
import com.jallavan.cycares.adapter.DoctorAdapter;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.parse.DoctorParser;
import com.jallavan.cycares.parse.HospitalParser;
import com.jallavan.cycares.parse.ProductParser;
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
import com.jallavan.cycares.widget.AutoHeightGridView;
import com.jallavan.cycares.widget.LoadMoreView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalDetailActivity extends DetailBaseActivity
        implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {
    /**
     * If an intent carries both extras, loadHospitalFromIntent uses EXTRA_HOSPITAL and ignores
     * this id.
     */
    public static final String EXTRA_HOSPITAL_ID = "cycares.hospital_id";
    public static final String EXTRA_HOSPITAL = "cycares.hospital";

    private PullToRefreshScrollView refreshLayout;
    /**
     * Starts as the intent's parcel, or as an empty object holding only an id. Each successful
     * detail response replaces it with the parsed hospital, and every later reader sees the new
     * object.
     */
    private Hospital hospital;

    private TextView nameText;
    private TextView countryText;
    private TextView channelsText;
    private WebView introWebView;
    private ImageView picImage;

    private ImageLoader imageLoader;
    private ImageLoadingListener imageDisplayListener;

    private AutoHeightGridView productGrid;
    private ProductCardAdapter productAdapter;
    private LoadMoreView productLoadMore;
    /**
     * The same list instance is given to productAdapter, so it is always changed in place and
     * followed by notifyDataSetChanged rather than reassigned.
     */
    private List<Product> products;
    private View productSection;

    private AutoHeightGridView doctorGrid;
    private DoctorAdapter doctorAdapter;
    private LoadMoreView doctorLoadMore;
    private List<Doctor> doctors;
    private View doctorSection;

    /**
     * Filled only by the detail response and read by bindHospital to build the channel line.
     */
    private List<Channel> channels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_detail);
        setTitle(R.string.activity_title_hospital_detail);

        loadHospitalFromIntent();

        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.sv_hospital_detail_container);

        nameText = (TextView) findViewById(R.id.tv_hospital_detail_title);
        channelsText = (TextView) findViewById(R.id.tv_hospital_detail_channels);
        countryText = (TextView) findViewById(R.id.tv_hospital_detail_country);
        introWebView = (WebView) findViewById(R.id.wv_hospital_detail_intro);
        picImage = (ImageView) findViewById(R.id.iv_hospital_detail_pic);

        // JavaScript and images are enabled for the server-supplied intro HTML. Link taps go
        // through the WebViewClient below.
        introWebView.getSettings().setJavaScriptEnabled(true);
        introWebView.getSettings().setLoadsImagesAutomatically(true);
        introWebView.setHorizontalScrollBarEnabled(false);
        introWebView.setVerticalScrollBarEnabled(false);
        introWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation inside the intro opens WebBrowserActivity. Returning true keeps
                // this WebView on the intro content.
                WebBrowserActivity.start(HospitalDetailActivity.this, url);
                return true;
            }
        });

        imageLoader = ImageLoader.getInstance();
        // While loading, the image view uses CENTER so its current content is shown unscaled. Once
        // a bitmap arrives it switches to CENTER_CROP. On failure or cancel the scale type stays
        // CENTER.
        imageDisplayListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };



        productGrid = (AutoHeightGridView) findViewById(R.id.gv_hospital_detail_product);
        productLoadMore = (LoadMoreView) findViewById(R.id.lmv_hospital_detail_product);
        products = new ArrayList<>();
        // The adapter is built over the products list, so positions in onItemClick index this same
        // list.
        productAdapter = new ProductCardAdapter(this, products);
        productGrid.setAdapter(productAdapter);
        productGrid.setOnItemClickListener(this);
        productSection = findViewById(R.id.segview_hospital_detail_product);

        doctorGrid = (AutoHeightGridView) findViewById(R.id.gv_hospital_detail_doctor);
        doctorLoadMore = (LoadMoreView) findViewById(R.id.lmv_hospital_detail_doctor);
        doctors = new ArrayList<>();
        doctorAdapter = new DoctorAdapter(this, doctors);
        doctorGrid.setAdapter(doctorAdapter);
        doctorGrid.setOnItemClickListener(this);
        doctorSection = findViewById(R.id.segview_hospital_detail_doctor);

        // Registers the favorite and share callbacks. They read hospital only when invoked, so
        // registering them before any data has loaded works.
        buildShareContent();
        channels = new ArrayList<>();


        // Keeps the grids from taking focus inside the scroll view.
        doctorGrid.setFocusable(false);
        productGrid.setFocusable(false);

        refreshLayout.setOnRefreshListener(this);
        // The content stays hidden until the first bindHospital. Nothing else in onCreate calls
        // requestHospitalDetail, so the first load comes through the onRefresh that this
        // refreshing state starts.
        refreshLayout.getRefreshableView().setVisibility(View.INVISIBLE);
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The source grid is told apart by identity; each position maps into the list backing that
        // grid's adapter.
        if (parent == productGrid) {
            ProductDetailActivity.start(this, products.get(position));
        } else if (parent == doctorGrid) {
            DoctorDetailActivity.startWithDoctor(this, doctors.get(position));
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // The pull header's label records when this refresh started, with date and time
        // abbreviated.
        String text = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(text);
        requestHospitalDetail();
    }

    private void buildShareContent() {
        setFavController(new FavController() {
            @Override
            public FavState getFavState() {
                // The request asks for the opposite of the current state. For example, if isFav()
                // is true, isFav is sent as false, and after success onFavUpdated stores 0. The
                // type code 2 matches the one passed to getShareUrl below.
                FavState favState = new FavState();
                favState.outId = hospital.getId();
                favState.type = 2;
                favState.isFav = !hospital.isFav();
                return favState;
            }

            @Override
            public void onFavUpdated() {
                // Flips the stored flag between 1 and 0 only after the server accepts the change.
                hospital.setIsFav(hospital.isFav() ? 0 : 1);
            }

            @Override
            public void onFavFailure(int failure, Object userData) {

            }
        });

        setShareProvider(new ShareProvider() {
            @Override
            public ShareContent getShareContent() {
                ShareContent shareContent = new ShareContent();
                shareContent.title = hospital.getName();
                shareContent.text = hospital.getCaption();
                shareContent.imageUrl = hospital.getPic();
                shareContent.url = HtmlUtil.getShareUrl(2, hospital.getId());
                return shareContent;
            }

            @Override
            public void onShareResult(int what, Object userData) {

            }

            @Override
            public void onShareFinished() {

            }
        });
    }

    private void loadHospitalFromIntent() {
        // The parcel is preferred. Without it, only the id extra is kept; it defaults to 0 when
        // absent, and 0 is then sent as hospital_id.
        hospital = (Hospital) getIntent().getParcelableExtra(EXTRA_HOSPITAL);

        if (hospital == null) {
            hospital = new Hospital();
            int hospitalId = getIntent().getIntExtra(EXTRA_HOSPITAL_ID, 0);
            hospital.setId(hospitalId);
        }
    }

    private void bindHospital() {
        // The channel line is the label followed by each name and a space. For example, channels A
        // and B give the label plus "A B ". The parsed hospital must have a country, because
        // getCountry's result is dereferenced.
        nameText.setText(hospital.getName());

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.common_detail_label_channel));
        for(Channel channel : channels){
            sb.append(channel.getName()).append(" ");
        }
        channelsText.setText(sb.toString());

        Country country = hospital.getCountry();
        countryText.setText(getString(R.string.common_detail_label_country)
                + country.getName());
        // A null base URL loads the wrapped intro as plain HTML data, and its links are handled by
        // the WebViewClient set in onCreate.
        introWebView.loadDataWithBaseURL(null,
                HtmlUtil.wrapHtml(hospital.getIntro()),
                "text/html",
                "utf-8",
                null);
        imageLoader.displayImage(ImageUrlUtils.fullImageUrl(hospital.getPic()),
                picImage,
                imageDisplayListener);

        setFavSelected(hospital.isFav());

        //
        // 第一次加载到数据后显示内容
        //
        if (refreshLayout.getRefreshableView().getVisibility() != View.VISIBLE) {
            refreshLayout.getRefreshableView().setVisibility(View.VISIBLE);
        }

        // A section with no items is removed from the layout entirely (GONE). It comes back on a
        // later refresh that returns items.
        if(products.size() > 0) {
            setProductSectionVisible(View.VISIBLE);
        } else {
            setProductSectionVisible(View.GONE);
        }

        if(doctors.size() > 0) {
            setDoctorSectionVisible(View.VISIBLE);
        } else {
            setDoctorSectionVisible(View.GONE);
        }
    }

    /**
     * The detail request asks for one page of products and doctors, using each adapter's page size
     * as the limit. The response therefore stands for page 1, and the next load-more asks for page
     * 2.
     */
    private void requestHospitalDetail() {
        RequestParams params = new RequestParams();
        params.put("hospital_id", hospital.getId());
        params.put("product_limit", productAdapter.getPageSize());
        params.put("doctor_limit", doctorAdapter.getPageSize());

        ApiClient.get("https://service.medportal.example/Api/Android/Hospital/detail", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        // Ends the pull-to-refresh indicator in onFinish. Doing it there also ends
                        // it after a failure, not only after a success.
                        refreshLayout.onRefreshComplete();
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        //onFailure方法
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        //在这里执行成功后的业务逻辑操作
                        try {
                            int status = response.getInt("code");
                            if (status == 0) {
                                JSONObject result = response.getJSONObject("result");
                                // Replaces the whole hospital object; the favorite, share and
                                // load-more code read the new one from here on.
                                hospital = HospitalParser.parse(result.getJSONObject("hospital"));

                                products.clear();
                                // isNull is true both for a missing key and for a JSON null. In
                                // either case the list is left empty.
                                if(!result.isNull("relaProducts")) {
                                    products.addAll(ProductParser.parseList(result.getJSONArray("relaProducts")));
                                }
                                productAdapter.notifyDataSetChanged();
                                // Fewer items than a full page means there is nothing more to
                                // load. For example, with a page size of 6, four items set NO_MORE
                                // and six items leave load-more enabled.
                                if(products.size() < productAdapter.getPageSize()) {
                                    productLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                                }

                                doctors.clear();
                                if(!result.isNull("relaDoctors")) {
                                    doctors.addAll(DoctorParser.parseList(result.getJSONArray("relaDoctors")));
                                }
                                doctorAdapter.notifyDataSetChanged();
                                if(doctors.size() < doctorAdapter.getPageSize()) {
                                    doctorLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    doctorLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                                }

                                channels.clear();
                                if(!result.isNull("channels")){
                                    channels.addAll(ChannelParser.parseList(result.getJSONArray("channels")));
                                }

                                // The pages are set only after both lists are refilled. A non-zero
                                // code or a parse error leaves the old lists, pages and views
                                // untouched.
                                productAdapter.setPage(2);
                                doctorAdapter.setPage(2);
                                bindHospital();
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(HospitalDetailActivity.this).showText(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
        );
    }

    public void onLoadMoreProductClick(View view){
        // Only the NORMAL state starts a request. LOADING blocks repeat clicks until the response
        // handler sets NORMAL or NO_MORE.
        if(productLoadMore.getStatus() == LoadMoreView.STATUS_NORMAL) {
            productLoadMore.setStatus(LoadMoreView.STATUS_LOADING);
            requestProducts();
        }
    }

    public void onLoadMoreDoctorClick(View view) {
        if(doctorLoadMore.getStatus() == LoadMoreView.STATUS_NORMAL) {
            doctorLoadMore.setStatus(LoadMoreView.STATUS_LOADING);
            requestDoctors();
        }
    }

    /**
     * Starts the detail screen with only an id; every field shown comes from the detail request.
     */
    public static void start(Context context, int hospitalId) {
        Intent intent = new Intent(context, HospitalDetailActivity.class);
        intent.putExtra(EXTRA_HOSPITAL_ID, hospitalId);
        context.startActivity(intent);
    }

    /**
     * Starts the detail screen with a full parcel, whose id is then used for the detail request.
     */
    public static void start(Context context, Hospital hospital) {
        Intent intent = new Intent(context, HospitalDetailActivity.class);
        intent.putExtra(EXTRA_HOSPITAL, hospital);
        context.startActivity(intent);
    }

    private void requestProducts() {
        RequestParams params = new RequestParams();
        params.put("hospital_id", hospital.getId());
        // The page number comes from the adapter, which setPage(2) in the detail response and
        // nextPage after each load keep ahead of what is shown.
        params.put("p", productAdapter.getPage());
        params.put("list_rows", productAdapter.getPageSize());

        ApiClient.get("https://service.medportal.example/Api/Android/Hospital/products", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        //onFailure方法
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // On failure the page is not advanced, so the next click retries the same
                        // page.
                        productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        //在这里执行成功后的业务逻辑操作
                        try {
                            int status = response.getInt("code");
                            if (status == 0) {
                                JSONArray result = response.getJSONArray("result");
                                ArrayList<Product> products = ProductParser.parseList(result);

                                // The list is cleared only when page 1 is requested. After a
                                // detail load the page is 2, so results are appended.
                                if(productAdapter.getPage() == 1) {
                                    HospitalDetailActivity.this.products.clear();
                                }

                                HospitalDetailActivity.this.products.addAll(products);
                                productAdapter.notifyDataSetChanged();
                                // The page is advanced only after the items are appended, so a
                                // failed or rejected request asks for the same page again.
                                productAdapter.nextPage();

                                // The local products, holding this page only, shadows the field
                                // here. The check therefore compares one page's count, not the
                                // total, against the page size.
                                if(products.size() < productAdapter.getPageSize()){
                                    productLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                                }
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(HospitalDetailActivity.this).showText(message);
                                productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            productLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    }
                })
        );
    }

    private void requestDoctors() {
        RequestParams params = new RequestParams();
        params.put("hospital_id", hospital.getId());
        // Paging for doctors works the same way as for products, using doctorAdapter's page and
        // page size.
        params.put("p", doctorAdapter.getPage());
        params.put("list_rows", doctorAdapter.getPageSize());

        ApiClient.get("https://service.medportal.example/Api/Android/Hospital/doctors", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        //onFailure方法
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        doctorLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        //在这里执行成功后的业务逻辑操作
                        try {
                            int status = response.getInt("code");
                            if (status == 0) {
                                JSONArray result = response.getJSONArray("result");
                                ArrayList<Doctor> doctors = DoctorParser.parseList(result);

                                // The list is cleared only for page 1, which does not happen after
                                // a detail load, because that sets the page to 2.
                                if(doctorAdapter.getPage() == 1) {
                                    HospitalDetailActivity.this.doctors.clear();
                                }

                                HospitalDetailActivity.this.doctors.addAll(doctors);
                                doctorAdapter.notifyDataSetChanged();
                                doctorAdapter.nextPage();

                                // The local doctors shadows the field, so only this page's count
                                // decides whether more pages remain.
                                if(doctors.size() < doctorAdapter.getPageSize()){
                                    doctorLoadMore.setStatus(LoadMoreView.STATUS_NO_MORE);
                                } else {
                                    doctorLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                                }
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(HospitalDetailActivity.this).showText(message);
                                doctorLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            doctorLoadMore.setStatus(LoadMoreView.STATUS_NORMAL);
                        }
                    }
                })
        );
    }

    private void setProductSectionVisible(int visibility) {
        // Does nothing when the section already has the requested visibility. Otherwise the
        // header, grid and load-more view change together, so they never disagree.
        if (visibility != productSection.getVisibility()) {
            productSection.setVisibility(visibility);
            productGrid.setVisibility(visibility);
            productLoadMore.setVisibility(visibility);
        }
    }

    private void setDoctorSectionVisible(int visibility) {
        // The same rule as for products: the header, grid and load-more view are toggled as one
        // unit, and only when the visibility changes.
        if (visibility != doctorSection.getVisibility()) {
            doctorSection.setVisibility(visibility);
            doctorGrid.setVisibility(visibility);
            doctorLoadMore.setVisibility(visibility);

        }
    }
}
