/*
 * Shows a paged grid of products found by a keyword and three filters (channel, country and a sort
 * order) and loads them from a search API. A keyword or filter change calls refresh(), which sets
 * the pull-to-refresh grid refreshing. The grid's callbacks then call loadProducts(): pull-down
 * resets the adapter to page 1 first, and pull-up keeps the adapter's current page. loadProducts()
 * sends the filter ids, a sort key, the page size, the page and the keyword. A successful response
 * either replaces or extends the products list shared with the adapter.
 */
package com.jallavan.cycares;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.adapter.ProductCardAdapter;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Country;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.widget.ChannelPopup;
import com.jallavan.cycares.widget.CountryPopup;
import com.jallavan.cycares.widget.ProductOrderPopup;
import com.jallavan.cycares.widget.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for item clicks, search box events and both pull directions, all of
 * which onCreate registers on this instance.
 */
public class SearchProductActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        SearchView.OnSearchListener, PullToRefreshBase.OnRefreshListener2<GridView> {


    private SearchView searchView;
    private String keyword = ""; // the keyword of the list shown
    private TextView channelFilterView;
    private TextView countryFilterView;
    private TextView orderFilterView;
    private ChannelPopup channelPopup;
    /**
     * Null until a channel is chosen. loadProducts sends 0 for null, and the label code treats id
     * 0 like null.
     */
    private Channel selectedChannel;
    private CountryPopup countryPopup;
    private Country selectedCountry;
    private ProductOrderPopup orderPopup;
    /**
     * The chosen sort option. loadProducts falls back to the sort key "order_num" while this is
     * null.
     */
    private ProductOrderPopup.OrderOption selectedOrder;


    private PullToRefreshGridView gridView;
    private ProductCardAdapter adapter;
    /**
     * The same list instance handed to the adapter. loadProducts clears or appends to it in place,
     * and onItemClick reads it by grid position.
     */
    private List<Product> products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);
        searchView = (SearchView) findViewById(R.id.sv_search_product);
        channelFilterView = (TextView) findViewById(R.id.tv_search_product_filter_channel);
        countryFilterView = (TextView) findViewById(R.id.tv_search_product_filter_country);
        orderFilterView = (TextView) findViewById(R.id.tv_search_product_filter_order);
        gridView = (PullToRefreshGridView) findViewById(R.id.gv_search_product);
        /*默认启用上拉下拉功能*/
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        /*设置上拉下拉监听器*/
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(this);
        searchView.setOnSearchListener(this);

        products = new ArrayList<Product>();
        adapter = new ProductCardAdapter(this, products);
        // Set before the first load, because loadProducts sends the page size as list_rows.
        adapter.setPageSize(20);
        gridView.setAdapter(adapter);
        // The first load goes through refresh() like any filter change, not through a direct
        // loadProducts call.
        refresh();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Grid position is used directly as an index into products, so it relies on the items
        // matching that list one-to-one.
        ProductDetailActivity.start(this, products.get(position));
    }


    @Override
    protected void onDestroy() {
        // A popup still showing when the activity goes away would leak its window, so each
        // popup is dismissed first.
        if (channelPopup != null && channelPopup.isShowing()) {
            channelPopup.dismiss();
        }
        if (countryPopup != null && countryPopup.isShowing()) {
            countryPopup.dismiss();
        }
        if (orderPopup != null && orderPopup.isShowing()) {
            orderPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSearch(SearchView searchView, String keyword) {
        // Every submitted keyword starts a new load. The argument goes unused because loadProducts
        // reads the box on page 1.
        refresh();
    }

    @Override
    public void onKeywordChanged(SearchView searchView, String keyword) {
        // Only an emptied box reloads immediately, restoring results with no keyword. Other edits
        // wait for a search.
        if (TextUtils.isEmpty(keyword)) {
            refresh();
        }
    }

    /**
     * Resets the adapter to page 1 before loading. onPullUpToRefresh loads whatever page the
     * adapter holds now, adding to the current list.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> pullToRefreshLayout) {
        // Puts the current date and time, abbreviated, into the header label before loading.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        pullToRefreshLayout.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        adapter.setPage(1);
        loadProducts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> pullToRefreshLayout) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        pullToRefreshLayout.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Without a page reset, this requests the page the adapter moved to after the last
        // successful response.
        loadProducts();
    }

    public void onChannelClick(View view) {
        // Built once on the first click and reused. The dismiss listener restores the label and
        // clears the selected state whether a channel was picked or the popup was closed another
        // way.
        if (channelPopup == null) {
            channelPopup = new ChannelPopup(this);
            channelPopup.setOnChannelSelectedListener(new ChannelPopup.OnChannelSelectedListener() {
                @Override
                public void onChannelSelected(ChannelPopup popup, Channel channel) {
                    // Saves the channel and dismisses the popup, which updates the label through
                    // the dismiss listener, then reloads through refresh().
                    selectedChannel = channel;
                    popup.dismiss();
                    refresh();
                }
            });
            channelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    updateChannelLabel();
                    channelFilterView.setSelected(false);
                }
            });
        }
        channelFilterView.setSelected(true);
        // Drops the popup below the tapped filter view, offset one pixel down.
        channelPopup.showAsDropDown(view, 0, 1);
    }

    public void onCountryClick(View v) {
        // Mirrors onChannelClick for the country filter.
        if (countryPopup == null) {
            countryPopup = new CountryPopup(this);
            countryPopup.setOnCountrySelectedListener(new CountryPopup.OnCountrySelectedListener() {
                @Override
                public void onCountrySelected(CountryPopup countryPopup, Country country) {
                    selectedCountry = country;
                    countryPopup.dismiss();
                    refresh();
                }
            });
            countryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    updateCountryLabel();
                    countryFilterView.setSelected(false);
                }
            });
        }
        countryFilterView.setSelected(true);
        countryPopup.showAsDropDown(v, 0, 1);
    }

    /**
     * onRefreshComplete ends any refresh still running, so setRefreshing can begin a new one and
     * the library calls the refresh listener again. This lets a change made mid-load still send a
     * fresh request.
     */
    private void refresh() {
        gridView.onRefreshComplete();
        gridView.setRefreshing(true);
    }

    public void onOrderClick(View v) {
        // Mirrors onChannelClick for the sort order popup.
        if (orderPopup == null) {
            orderPopup = new ProductOrderPopup(this);
            orderPopup.setOnOrderSelectedListener(new ProductOrderPopup.OnOrderSelectedListener() {
                @Override
                public void onOrderSelected(ProductOrderPopup productOrderPopup, ProductOrderPopup.OrderOption orderOption) {
                    selectedOrder = orderOption;
                    productOrderPopup.dismiss();
                    refresh();
                }
            });
            orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    updateOrderLabel();
                    orderFilterView.setSelected(false);
                }
            });
        }
        orderFilterView.setSelected(true);
        orderPopup.showAsDropDown(v, 0, 1);
    }

    private void updateChannelLabel() {
        // Id 0 shows the default channel text, exactly as when nothing is chosen.
        if (selectedChannel == null || selectedChannel.getId() == 0) {
            channelFilterView.setText(getString(R.string.search_filter_default_channel));
        } else {
            channelFilterView.setText(selectedChannel.getName());
        }
    }

    private void updateCountryLabel() {
        if (selectedCountry == null || selectedCountry.getId() == 0) {
            countryFilterView.setText(getString(R.string.search_filter_default_country));
        } else {
            countryFilterView.setText(selectedCountry.getName());
        }
    }

    private void updateOrderLabel() {
        // Null or id 0 shows the default order text.
        if (selectedOrder == null || selectedOrder.getId() == 0) {
            orderFilterView.setText(getString(R.string.search_filter_default_order));
        } else {
            orderFilterView.setText(selectedOrder.getName());
        }
    }

    /**
     * Issues one search request for the adapter's current page and merges the result into
     * products. Only the two pull callbacks call it.
     */
    private void loadProducts() {
        int channelId = selectedChannel == null ? 0 : selectedChannel.getId();
        int countryId = selectedCountry == null ? 0 : selectedCountry.getId();
        // The chosen option supplies its own sort key. With none chosen, "order_num" is sent.
        String sort = selectedOrder == null ? "order_num" : selectedOrder.getSortKey();
        RequestParams params = new RequestParams();
        // list_rows and p come from the adapter: the page size of 20 and the page it currently
        // holds.
        params.put("list_rows", adapter.getPageSize());
        params.put("p", adapter.getPage());
        params.put("channel_id", channelId);
        params.put("country_id", countryId);
        params.put("sort", sort);
        // Page 1 reads the box; later pages keep its keyword, so one list holds one search.
        if (adapter.getPage() == 1) {
            keyword = searchView.getKeyword();
        }
        params.put("keyword", keyword);
        ApiClient.get("https://api2.health-app.example/Api/Android/Product/searchProducts", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Stops the refresh indicator after success or failure, since onFinish
                        // runs in both cases.
                        gridView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                        try {
                            // Code 0 means success. Otherwise the server's msg is shown as a
                            // toast, and the list and page stay unchanged.
                            if (result.getInt("code") == 0) {
                                ArrayList<Product> searchResults = ProductParser.parseList(result.getJSONArray("result"));
                                if (searchResults.size() == 0 && adapter.getPage() > 1) {

                                }
                                // The page advances on every successful response, empty ones
                                // included. When nextPage() returns 2, the response is treated as
                                // page 1 and replaces the list, and other values append. Example:
                                // after a pull-down, page 1 results replace the list, and the next
                                // pull-up adds page 2.
                                if (adapter.nextPage() == 2) {
                                    products.clear();
                                }
                                products.addAll(searchResults);
                                // Attached only once, after the first successful response, so the
                                // empty layout stays hidden while the first load is pending.
                                if (gridView.getRefreshableView().getEmptyView() == null) {
                                    gridView.setEmptyView(getLayoutInflater().inflate(R.layout.listitem_search_empty, null));
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                String msg = result.getString("msg");
                                ToastHelper.getInstance(SearchProductActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            // A JSON error only prints the stack trace. Products stay as they
                            // were, and onFinish still stops the indicator.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, error, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }
                }));
    }
}
