/*
 * Lists the user's favorite doctors in a pull-to-refresh grid, twenty per page, and opens a
 * doctor's detail screen on tap. loadFavoriteDoctors requests one page of type 1 favorites using
 * the adapter's page and page size. Pull-down first resets the page to 1, while pull-up keeps it.
 * On success the batch either replaces the items or is appended, depending on what
 * adapter.nextPage() returns. When the detail screen reports that the doctor was unfavorited, the
 * tapped entry is removed locally without a new request.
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
import com.jallavan.cycares.DoctorDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.DoctorAdapter;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Doctor;
import com.jallavan.cycares.parse.DoctorParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionDoctorActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<GridView> {

    /**
     * Intent extra key that carries the tapped doctor's id to the detail screen.
     */
    public static final String EXTRA_DOCTOR_ID = "cycares.doctor_id";

    private static final int REQUEST_CODE_DETAIL = 1;

    private PullToRefreshGridView gridView;
    private DoctorAdapter adapter;
    /**
     * The list handed to the adapter. Clicks read ids from it, and unfavorite results remove
     * entries from it.
     */
    private List<Doctor> doctors;
    /**
     * Index of the last tapped cell. It is set before the detail screen opens and used when that
     * screen's result comes back.
     */
    private int selectedPosition;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_doctor);

        gridView = (PullToRefreshGridView) findViewById(R.id.gv_collection_doctor);
        // The grid shows this view in place of cells while the adapter has no items.
        emptyView = getLayoutInflater().inflate(R.layout.no_data_view, null);
        gridView.setEmptyView(emptyView);
        doctors = new ArrayList<>();
        adapter = new DoctorAdapter(this, doctors);
        adapter.setPageSize(20);
        // Both pull directions are enabled: pull-down reloads from page 1 and pull-up fetches
        // further pages.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                Intent intent = new Intent(CollectionDoctorActivity.this, DoctorDetailActivity.class);
                // Grid positions index the list directly, with no header offset to subtract.
                intent.putExtra(EXTRA_DOCTOR_ID, doctors.get(selectedPosition).getId());
                startActivityForResult(intent, REQUEST_CODE_DETAIL);
            }
        });
        gridView.setAdapter(adapter);
        // The listener and adapter are set first, so this refreshing state reaches
        // onPullDownToRefresh and starts the first load.
        gridView.setRefreshing(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_UNFAVORITED result changes anything. For example, tapping the third cell
        // stores 2, and unfavoriting that doctor removes doctors[2].
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == DetailBaseActivity.RESULT_UNFAVORITED) {
            doctors.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadFavoriteDoctors(){

        RequestParams params = new RequestParams();
        // Type 1 selects doctors. The sibling screens use 2 for hospitals, 3 for posts and 4 for
        // news.
        params.put("type", 1);
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        ApiClient.get("https://api.example/Api/Android/User/myFavorite", params, new ApiResponseHandler(CollectionDoctorActivity.this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // Runs after success and after failure, so the spinner stops either way.
                gridView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getInt("code") == 0) {
                        // This local list shadows the field of the same name. Only the adapter
                        // receives it.
                        ArrayList<Doctor> doctors = DoctorParser.parseList(response.getJSONArray("result"));
                        // 重置
                        if (adapter.nextPage() == 2) {
                            adapter.getItems().clear();
                            // 分页，加载更多
                        } else {
                            if (doctors.size() < adapter.getPageSize()) {
                            }
                        }
                        adapter.addItems(doctors);
                    } else {

                        // A non-zero code carries a "msg" text shown as a toast, and the grid is
                        // left as it was.
                        String message = response.getString("msg");
                        ToastHelper.getInstance(CollectionDoctorActivity.this).showText(message);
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
        // Resetting to page 1 before loading makes the request fetch the first page again.
        adapter.setPage(1);
        loadFavoriteDoctors();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> listViewRef) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        gridView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Unlike pull-down, this does not reset the page, so the request uses whatever page the
        // adapter holds now.
        loadFavoriteDoctors();
    }

    @Override
    public void onBackClick(View view) {
        // Both back paths return RESULT_OK and finish. The collection summary reloads its counts
        // on any result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
