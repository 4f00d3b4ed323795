/*
 * Shows the user's favourited products in a pull-to-refresh grid, loaded one page at a time.
 * Pulling down resets the adapter to page 1 and reloads, and pulling up asks for the following
 * page. Both paths go through loadFavorites, whose handler either clears or extends the items and
 * then ends the refresh animation. Tapping a card opens the product detail for a result, and when
 * that screen reports the product was unfavourited the card is removed locally without a reload.
 */
package com.jallavan.cycares.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.DetailBaseActivity;
import com.jallavan.cycares.ProductDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.ProductCardAdapter;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.parse.ProductParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionProjectActivity extends BaseActivity 
implements OnRefreshListener2<GridView> {

	private static final int REQUEST_PRODUCT_DETAIL = 0x01;
	
	private PullToRefreshGridView gridView;
	
	/**
	 * Backing list handed to the adapter when it is built; onActivityResult removes entries from
	 * it directly and then notifies the adapter.
	 */
	private List<Product> products;
	
	private ProductCardAdapter adapter;
	/**
	 * Grid position of the last tapped card, kept so onActivityResult knows which entry to drop
	 * when the detail screen returns.
	 */
	private int selectedPosition;
	
	private View emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_collection_project);
		
		gridView = (PullToRefreshGridView) this.findViewById(R.id.gv_collection_project);
		
		//set empty view
		emptyView=this.getLayoutInflater().inflate(R.layout.no_data_view, null);
		gridView.setEmptyView(emptyView);
		
		// BOTH turns on pull down, which reloads from page 1, and pull up, which loads the next
		// page; each maps to one of the OnRefreshListener2 callbacks below.
		gridView.setMode(Mode.BOTH);
		products = new ArrayList<Product>();
		adapter = new ProductCardAdapter(this, products);
		// Sent as list_rows on every request, so each page asks for up to 20 products.
		adapter.setPageSize(20); 
		gridView.setAdapter(adapter);
		gridView.setOnRefreshListener(this);
		
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition =position;
				Intent intent = new Intent(CollectionProjectActivity.this, ProductDetailActivity.class);
				intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, products.get(selectedPosition).getId());
				startActivityForResult(intent, REQUEST_PRODUCT_DETAIL);
			}
		});
		
		// Starts in the refreshing state, so the first page is fetched through the refresh
		// listener without the user pulling.
		gridView.setRefreshing(true);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a detail screen started with REQUEST_PRODUCT_DETAIL that answers RESULT_UNFAVORITED
		// removes a card; any other result leaves the grid unchanged.
		if( requestCode == REQUEST_PRODUCT_DETAIL && resultCode == DetailBaseActivity.RESULT_UNFAVORITED){
			products.remove(selectedPosition);
			adapter.notifyDataSetChanged();
		}
	}

	private void loadFavorites() {
		RequestParams params=new RequestParams();
		
		params.put("type", 5);
		params.put("p", adapter.getPage());
		params.put("list_rows", adapter.getPageSize());
		
		ApiClient.get("https://api2.medportal.example/Api/Android/User/myFavorite", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the pull indicator is always
				// released here.
				gridView.onRefreshComplete();
				super.onFinish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					int code = response.getInt("code");
					
					if( code == 0 ){
						ArrayList<Product> productList = ProductParser.parseList(response.getJSONArray("result"));
						// A nextPage() result of 2 is treated as a fresh first page, so existing
						// items are cleared before the batch is added; any other value appends the
						// batch after the items already shown.
						if( adapter.nextPage() == 2 ){
							adapter.getItems().clear();
						} else if( productList.size() < adapter.getPageSize() ){
							
						}
						
						adapter.addItems(productList);
						
					} else {
						// A non-zero code carries a server message in msg, which is shown as a
						// toast while the grid stays as it was.
						String msg = response.getString("msg");
						ToastHelper.getInstance(CollectionProjectActivity.this).showText(msg);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		}));
	}


	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        gridView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resetting to page 1 makes the next response replace the grid rather than extend it.
        adapter.setPage(1);
			
		loadFavorites();
	}


	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        gridView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			
		// No page reset happens here, so the request uses whatever page the adapter reached after
		// the previous successful load.
		loadFavorites();
	}
	
	@Override
	public void onBackClick(View v){
		// The toolbar back handler and the system back key both finish with RESULT_OK, so the
		// caller gets the same result code either way.
		setResult( RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		setResult(RESULT_OK);
		finish();
	}
}
