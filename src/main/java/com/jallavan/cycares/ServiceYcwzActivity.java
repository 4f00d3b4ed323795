/*
 * Shows a service page built from an auto-scrolling banner carousel and an HTML description, both
 * fetched from the API inside a pull-to-refresh scroll view. onCreate wires the views and shares
 * one banners list with the pager's adapter, then starts a refresh whose onRefresh fires two
 * independent GET requests. The banner response refills the shared list and notifies the adapter.
 * The detail response stores serviceDetail and renders it into the WebView. The content stays
 * invisible until the first banner request ends, and auto-scroll runs only between onResume and
 * onPause.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.adapter.BannerAdapter;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.model.Banner;
import com.jallavan.cycares.model.ServiceDetail;
import com.jallavan.cycares.parse.BannerParser;
import com.jallavan.cycares.parse.ServiceDetailParser;
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceYcwzActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ScrollView>{
	
	private WebView webView;
	
	private PullToRefreshScrollView pullRefresh;
	private AutoScrollViewPager bannerPager;
	private CirclePageIndicator bannerIndicator;
	private TextView titleView;
	private ServiceDetail serviceDetail;
	private List<Banner> banners;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_ycwz);
		
		pullRefresh = (PullToRefreshScrollView) findViewById(R.id.sv_service_ycwz_container);
		webView = (WebView) findViewById(R.id.wv_service_ycwz_intro);
		bannerPager = (AutoScrollViewPager) findViewById(R.id.vp_service_ycwz_banner);
		bannerIndicator = (CirclePageIndicator) findViewById(R.id.cpi_service_ycwz_banner);
		titleView = (TextView) findViewById(R.id.tv_service_ycwz_banner_title);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Returning true keeps every link tapped in the description out of this WebView: the URL
		// goes to WebBrowserActivity instead, so the intro page itself never navigates away.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				WebBrowserActivity.start(ServiceYcwzActivity.this, url);
				return true;
			}

		});
		
		// The adapter below gets this same list instance, so loadBanners can clear and refill it
		// in place and needs only notifyDataSetChanged for the pager to pick up the new banners.
		banners = new ArrayList<Banner>();
		pullRefresh.setOnRefreshListener(this);
		bannerPager.setAdapter(new BannerAdapter(this, banners));
		bannerIndicator.setViewPager(bannerPager, 0);
		bannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Pager positions can run past the number of banners, so the modulo folds them
				// back into the list; with 3 banners, position 7 gives index 1 and shows the
				// second banner's title.
				int index = position % banners.size();
				showBannerTitle(index);
			}
			
		});
		
		// The scroll content stays hidden until the first banner request finishes.
		// setRefreshing(true) shows the refresh header and, once its scroll completes, calls
		// onRefresh, which starts the first load.
		pullRefresh.getRefreshableView().setVisibility(View.INVISIBLE);
		pullRefresh.setRefreshing(true);
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Stamps the refresh header with the current date and time in abbreviated form. The two
		// loads then run in parallel, and neither waits for the other.
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

		loadBanners();
		loadServiceDetail();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		bannerPager.startAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		bannerPager.stopAutoScroll();
	}
	
	public void onFindDoctorClick(View v) {
		startActivity(new Intent(this, SearchDoctorActivity.class));
	}
	
	public void onOnlineClick(View v) {
		ChatHelper.initChat();
	}
	
	/**
	 * Needs serviceDetail to have been set by a successful detail response. The description is
	 * wrapped by HtmlUtil and loaded as UTF-8 HTML with no base URL.
	 */
	private void loadIntro() {
		webView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(serviceDetail.getDesc()), "text/html", "utf-8", null);
	}
	
	private void showBannerTitle(int index) {
		Banner banner = banners.get(index);
		titleView.setText(banner.getTitle());
	}
	
	private void loadBanners() {
		RequestParams params = new RequestParams();
		params.put("type", 13);
		
		ApiClient.get("https://api.clinic.example/Api/Android/Banner/banners", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
				pullRefresh.onRefreshComplete();
				if(pullRefresh.getRefreshableView().getVisibility() != View.VISIBLE) {
					pullRefresh.getRefreshableView().setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t,
					JSONObject o) {
				super.onFailure(statusCode, headers, t, o);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					if(code == 0) {
						// Clearing before addAll makes a refresh replace the banners instead of
						// appending duplicates. The first title is shown only when the list is
						// non-empty, and the indicator gets the real count before the adapter is
						// notified.
						banners.clear();
						banners.addAll(BannerParser.parseList(response.getJSONArray("result"))); 
						int bannerCount = banners.size(); 
						if(bannerCount > 0) {
							showBannerTitle(0);
						}
						bannerIndicator.setRecyclePageCount(bannerCount);
						bannerPager.getAdapter().notifyDataSetChanged();
					} else {
						String msg = response.getString("msg");
						ToastHelper.getInstance(ServiceYcwzActivity.this).showText(msg);
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}

		}));
	}
	
	private void loadServiceDetail() {
		RequestParams params = new RequestParams();
		params.put("service_id", 3);
		
		ApiClient.get("https://api.clinic.example/Api/Android/Service/detail", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t,
					JSONObject o) {
				super.onFailure(statusCode, headers, t, o);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					if(code == 0) {
						// On a non-zero code, serviceDetail and the WebView stay unchanged and
						// only msg is shown.
						serviceDetail = ServiceDetailParser.parse(response.getJSONObject("result"));
						loadIntro();
					} else {
						String msg = response.getString("msg");
						ToastHelper.getInstance(ServiceYcwzActivity.this).showText(msg);
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}

		}));
	}

}
