/*
 * Lists the user's favorite forum posts in a pull-to-refresh list, twenty per page, and opens a
 * post's detail screen on tap. The adapter owns its item list, so taps, removals and reloads all
 * go through the adapter. loadFavoritePosts requests one page of type 3 favorites using the
 * adapter's page and page size. Pull-down resets the page to 1 beforehand, and pull-up does not. A
 * returned unfavorite removes the tapped post locally.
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
import com.jallavan.cycares.DetailBaseActivity;
import com.jallavan.cycares.PostsDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.PostAdapter;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.parse.TopicParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionPostActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Intent extra key that carries the tapped post's id to the detail screen.
     */
    public static final String EXTRA_POSTS_ID = "cycares.posts_id";

    private static final int REQUEST_CODE_DETAIL = 1;

    private PullToRefreshListView listView;
    private PostAdapter adapter;
    /**
     * Adapter index of the last tapped row, kept until the detail screen reports back.
     */
    private int selectedPosition;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_post);

        listView = (PullToRefreshListView) findViewById(R.id.lv_collection_post);
        emptyView = getLayoutInflater().inflate(R.layout.no_data_view, null);
        // Shown in place of rows while the adapter has no posts.
        listView.setEmptyView(emptyView);
        // The list passed here is reached later only through the adapter's own accessors.
        adapter = new PostAdapter(this, new ArrayList<Post>());
        adapter.setPageSize(20);
        listView.setAdapter(adapter);
        // Pull-down reloads the first page, and pull-up requests more.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting one turns the row position into an adapter index. For example, the
                // first post arrives as 1 and becomes 0.
                selectedPosition = position-1;
                Intent intent = new Intent(CollectionPostActivity.this, PostsDetailActivity.class);
                intent.putExtra(EXTRA_POSTS_ID, adapter.getPostItem(selectedPosition).getId());
                startActivityForResult(intent, REQUEST_CODE_DETAIL);
            }
        });
        // Runs after the listener is set, so the refreshing state starts the first load.
        listView.setRefreshing(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_UNFAVORITED removes the post at the index saved when it was tapped.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == DetailBaseActivity.RESULT_UNFAVORITED) {
            adapter.getItems().remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackClick(View view) {
        // Either back path returns RESULT_OK, so the summary screen reloads its counts.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    private void loadFavoritePosts(){

        RequestParams params = new RequestParams();
        // Type 3 selects posts in the shared favorites request.
        params.put("type", 3);
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        ApiClient.get("https://api.example/Api/Android/User/myFavorite", params, new ApiResponseHandler(CollectionPostActivity.this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // Stops the refresh indicator after success and after failure.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response.getInt("code") == 0) {
                        ArrayList<Post> posts = TopicParser.parseList(response.getJSONArray("result"));
                        // 重置
                        if (adapter.nextPage() == 2) {
                            adapter.getItems().clear();
                            // 分页，加载更多
                        } else {
                            if (posts.size() < adapter.getPageSize()) {
                            }
                        }
                        adapter.addItems(posts);
                    } else {

                        // A non-zero code comes with a "msg" text shown as a toast, and the posts
                        // stay as they were.
                        String message = response.getString("msg");
                        ToastHelper.getInstance(CollectionPostActivity.this).showText(message);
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
    public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewRef) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resetting to page 1 makes pull-down start again from the first page.
        adapter.setPage(1);
        loadFavoritePosts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewRef) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // The page is not reset, so the request uses the adapter's current page.
        loadFavoritePosts();
    }
}
