/*
 * Shows five fixed favorite categories, each with the number of items the user has saved there,
 * and opens the matching category screen on tap. The counts come from one request in
 * loadFavoriteCounts, which runs only from the refresh callbacks. onCreate and onActivityResult
 * both start that request by putting the list into its refreshing state. Each response rebuilds
 * every row from categoryNames and categoryCounts, which are index-aligned. Returning from any
 * category screen triggers a reload, so the counts reflect removals made there.
 */
package com.jallavan.cycares.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.CollectionAdapter;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.CategoryItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView listView;
    private CollectionAdapter adapter;
    /**
     * Row labels in display order. Index i here pairs with index i in categoryCounts and with case
     * i of the click switch, so reordering one means reordering all three.
     */
    private String[] categoryNames = {"项目", "医生", "医院", "帖子", "新闻"};
    /**
     * Last known counts, kept as strings. They start at "0" and only a successful response
     * overwrites them, so a failed request shows the previous values.
     */
    private String[] categoryCounts = {"0", "0", "0", "0", "0" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        listView = (PullToRefreshListView)findViewById(R.id.lv_collection);
        // Created with no items and attached to the list only when a request finishes, so the list
        // has no rows until then.
        adapter = new CollectionAdapter(this, null);
        // Only pulling from the top is enabled.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(this);
        // Called after the listener is set, so this refreshing state reaches onPullDownToRefresh
        // and starts the first load.
        listView.setRefreshing(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Positions are shifted down by one so the first category row lands on case 0. Any
                // value outside 0 to 4 matches no case and nothing opens.
                switch (position-1) {
                    case 0: //项目
                        intent = new Intent(CollectionActivity.this, CollectionProjectActivity.class);
                        // Each category gets its own request code, 1000 to 1004, but
                        // onActivityResult never reads it.
                        startActivityForResult(intent, 1000);
                        break;
                    case 1: //医生
                        intent = new Intent(CollectionActivity.this, CollectionDoctorActivity.class);
                        startActivityForResult(intent, 1001);
                        break;
                    case 2 : //医院
                        intent = new Intent(CollectionActivity.this, CollectionHospitalActivity.class);
                        startActivityForResult(intent, 1002);
                        break;
                    case 3: //帖子
                        intent = new Intent(CollectionActivity.this, CollectionPostActivity.class);
                        startActivityForResult(intent, 1003);
                        break;
                    case 4 : //新闻
                        intent = new Intent(CollectionActivity.this, CollectionNewsActivity.class);
                        startActivityForResult(intent, 1004);
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from a category screen reloads the counts, whatever its request or result
        // code.
        listView.setRefreshing(true);
    }

    private void loadFavoriteCounts(){
        RequestParams params = new RequestParams();

        // One request with no parameters returns all five counts together.
        ApiClient.get("https://api.example/Api/Android/User/favorite_list", params, new ApiResponseHandler(CollectionActivity.this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // Runs after success and after failure, so the refresh spinner stops either way.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A code of 0 means success. Any other code carries a "msg" text that is shown
                    // as a toast, and the rows stay unchanged.
                    if (response.getInt("code") == 0) {

                        JSONObject result = response.getJSONObject("result");
                        // optString falls back to "0" when a key is missing, so an absent count
                        // reads as zero instead of throwing.
                        categoryCounts[0] = result.optString("product_count", "0");
                        categoryCounts[1] = result.optString("doctor_count", "0");
                        categoryCounts[2] = result.optString("hospital_count", "0");
                        categoryCounts[3] = result.optString("bbs_count", "0");
                        categoryCounts[4] = result.optString("news_count", "0");

                        ArrayList<CategoryItem> categoryItems = new ArrayList<>();
                        // Builds one CategoryItem per name, pairing name i with count i. For
                        // example, a product_count of "3" makes the first row show its label with
                        // 3.
                        for (int i=0; i<categoryNames.length; i++) {
                            CategoryItem categoryItem = new CategoryItem();
                            categoryItem.setName(categoryNames[i]);
                            categoryItem.setCount(categoryCounts[i]);
                            categoryItems.add(categoryItem);
                            adapter.setItems(categoryItems);
                            listView.setAdapter(adapter);
                        }
                    } else {
                        String message = response.getString("msg");
                        ToastHelper.getInstance(CollectionActivity.this).showText(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                // On failure the rows are still built from the stored counts, so the list shows
                // zeros on a first load or the last good values after that.
                ArrayList<CategoryItem> categoryItems = new ArrayList<>();
                for (int i=0; i<categoryNames.length; i++) {
                    CategoryItem categoryItem = new CategoryItem();
                    categoryItem.setName(categoryNames[i]);
                    categoryItem.setCount(categoryCounts[i]);
                    categoryItems.add(categoryItem);
                    adapter.setItems(categoryItems);
                    listView.setAdapter(adapter);
                }
                super.onFailure(statusCode, headers, error, errorResponse);
            }
        }));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewRef) {
        // Stamps the current date and time, in abbreviated form, as the last-updated label before
        // fetching.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        loadFavoriteCounts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewRef) {
        // Does the same label update and fetch as pull-down, but the mode set in onCreate does not
        // enable this gesture.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        loadFavoriteCounts();
    }
}
