/*
 * Lists the user's favorite news articles in a pull-to-refresh list, twenty per page, and opens an
 * article's detail screen on tap. loadFavoriteNews requests one page of type 4 favorites with the
 * adapter's page and page size. Pull-down resets the page to 1 first, and pull-up keeps the
 * current page. Depending on adapter.nextPage(), a successful batch either replaces the listed
 * articles or is appended. An unfavorite reported back from the detail screen removes the tapped
 * article without another request.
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
import com.jallavan.cycares.NewsDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.NewsAdapter;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.News;
import com.jallavan.cycares.parse.ArticleParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionNewsActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Intent extra key that carries the tapped article's id to the detail screen.
     */
    public static final String EXTRA_NEWS_ID = "cycares.news_id";

    private static final int REQUEST_CODE_DETAIL = 1;

    private PullToRefreshListView listView;
    private NewsAdapter adapter;
    /**
     * Backing list for the adapter. Taps and unfavorite results both index into it.
     */
    private List<News> newsList;
    /**
     * Index into newsList of the last tapped row, held until the detail screen returns.
     */
    private int selectedPosition;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_news);

        listView = (PullToRefreshListView) findViewById(R.id.gv_collection_news);
        emptyView = getLayoutInflater().inflate(R.layout.no_data_view, null);
        // The list shows this view while the adapter holds no articles.
        listView.setEmptyView(emptyView);
        newsList = new ArrayList<>();
        adapter = new NewsAdapter(this, newsList);
        adapter.setPageSize(20);
        listView.setAdapter(adapter);
        // Pull-down reloads page 1, and pull-up loads further pages.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are shifted down by one so the first article row maps to index 0.
                // For example, the third row arrives as 3 and becomes newsList[2].
                selectedPosition = position-1;
                Intent intent = new Intent(CollectionNewsActivity.this, NewsDetailActivity.class);
                intent.putExtra(EXTRA_NEWS_ID, newsList.get(selectedPosition).getId());
                startActivityForResult(intent, REQUEST_CODE_DETAIL);
            }
        });
        // The refresh listener is already attached, so entering the refreshing state here starts
        // the first load.
        listView.setRefreshing(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removal happens only for RESULT_UNFAVORITED, using the index stored at tap time.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == DetailBaseActivity.RESULT_UNFAVORITED) {
            newsList.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadFavoriteNews(){

        RequestParams params = new RequestParams();
        // Type 4 selects news in the shared favorites request.
        params.put("type", 4);
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        ApiClient.get("https://api.example/Api/Android/User/myFavorite", params, new ApiResponseHandler(CollectionNewsActivity.this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // Ends the refresh animation after both success and failure.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getInt("code") == 0) {
                        // The parsed batch goes only to the adapter, and newsList is not touched
                        // here.
                        ArrayList<News> news = ArticleParser.parseList(response.getJSONArray("result"));
                        // 重置
                        if (adapter.nextPage() == 2) {
                            adapter.getItems().clear();
                            // 分页，加载更多
                        } else {
                            if (news.size() < adapter.getPageSize()) {
                            }
                        }
                        adapter.addItems(news);
                    } else {

                        // A non-zero code carries a "msg" text shown as a toast, and the list
                        // stays unchanged.
                        String message = response.getString("msg");
                        ToastHelper.getInstance(CollectionNewsActivity.this).showText(message);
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
        // Going back to page 1 makes pull-down fetch from the start.
        adapter.setPage(1);
        loadFavoriteNews();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewRef) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // No page reset here, so the adapter's current page is requested.
        loadFavoriteNews();
    }

    @Override
    public void onBackClick(View view) {
        // Both back paths return RESULT_OK, which makes the summary screen reload its counts.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
