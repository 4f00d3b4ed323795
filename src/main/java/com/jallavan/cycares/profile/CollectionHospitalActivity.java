/*
 * Lists the user's favorite hospitals as cards in a pull-to-refresh grid, twenty per page, and
 * opens a hospital's detail screen on tap. loadFavoriteHospitals asks for one page of type 2
 * favorites, taking the page number and size from the adapter. Pull-down sets the page back to 1
 * before asking, and pull-up leaves it as is. A successful batch either replaces or extends the
 * shown cards, depending on adapter.nextPage(). An unfavorite reported by the detail screen
 * removes the tapped card locally.
 */
package com.jallavan.cycares.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.DetailBaseActivity;
import com.jallavan.cycares.HospitalDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.HospitalCardAdapter;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Hospital;
import com.jallavan.cycares.parse.HospitalParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionHospitalActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<GridView> {

    /**
     * Intent extra key that carries the tapped hospital's id to the detail screen.
     */
    public static final String EXTRA_HOSPITAL_ID = "cycares.hospital_id";

    private static final int REQUEST_CODE_DETAIL = 1;

    private PullToRefreshGridView gridView;
    private HospitalCardAdapter adapter;
    /**
     * Backing list given to the adapter. Taps read ids from it, and unfavorite results remove
     * entries from it.
     */
    private List<Hospital> hospitals;
    /**
     * Set on each tap before the detail screen opens, and read again when its result arrives.
     */
    private int selectedPosition;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_hospital);

        gridView = (PullToRefreshGridView) findViewById(R.id.gv_collection_hospital);
        // Displayed by the grid whenever the adapter is empty.
        emptyView = getLayoutInflater().inflate(R.layout.no_data_view, null);
        gridView.setEmptyView(emptyView);
        hospitals = new ArrayList<>();
        adapter = new HospitalCardAdapter(this, hospitals);
        adapter.setPageSize(20);
        gridView.setAdapter(adapter);
        // Pull-down reloads from the first page, and pull-up asks for more.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                Intent intent = new Intent(CollectionHospitalActivity.this, HospitalDetailActivity.class);
                // Grid positions are used unchanged as list indexes.
                intent.putExtra(EXTRA_HOSPITAL_ID, hospitals.get(selectedPosition).getId());
                startActivityForResult(intent, REQUEST_CODE_DETAIL);
            }
        });
        // Puts the grid into its refreshing state after the listener is attached, which is what
        // triggers the first load.
        gridView.setRefreshing(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_UNFAVORITED result from the detail screen removes anything. For example,
        // tapping the first card stores 0, and unfavoriting that hospital drops hospitals[0].
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == DetailBaseActivity.RESULT_UNFAVORITED) {
            hospitals.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadFavoriteHospitals(){

        RequestParams params = new RequestParams();
        // Type 2 selects hospitals in the shared favorites request.
        params.put("type", 2);
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        ApiClient.get("https://api.example/Api/Android/User/myFavorite", params, new ApiResponseHandler(CollectionHospitalActivity.this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // Stops the refresh indicator whether the request succeeded or failed.
                gridView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getInt("code") == 0) {
                        // This local variable hides the field of the same name. The parsed batch
                        // goes only to the adapter.
                        ArrayList<Hospital> hospitals = HospitalParser.parseList(response.getJSONArray("result"));
                        // 重置
                        if (adapter.nextPage() == 2) {
                            adapter.getItems().clear();
                            // 分页，加载更多
                        } else {
                            if (hospitals.size() < adapter.getPageSize()) {
                            }
                        }
                        adapter.addItems(hospitals);
                    } else {

                        // A non-zero code comes with a "msg" text that is shown as a toast, and no
                        // cards change.
                        String message = response.getString("msg");
                        ToastHelper.getInstance(CollectionHospitalActivity.this).showText(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, error, errorResponse);
            }
        }));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> listViewRef) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        gridView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Page 1 is set before the request so that pull-down fetches the first page.
        adapter.setPage(1);
        loadFavoriteHospitals();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> listViewRef) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        gridView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // The page is left untouched here, so the request uses the adapter's current page.
        loadFavoriteHospitals();
    }

    @Override
    public void onBackClick(View view) {
        // Both back actions return RESULT_OK, and the summary screen refreshes its counts on any
        // returned result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
