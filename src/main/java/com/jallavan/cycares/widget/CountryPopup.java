/*
 * Lets the user pick a country from a full-screen popup holding a pull-to-refresh list. The list
 * starts from the countries CountryDao returns, with a default entry of id 0 inserted at the
 * front. It is refreshed from the server either by a started pull or by a direct page 1 request. A
 * successful answer swaps in the server rows when it answers page 1, restores the default entry,
 * caches the rows and moves the adapter to the next page. Taps set selectedCountry and are
 * forwarded to the listener.
 */
package com.jallavan.cycares.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Country;
import com.jallavan.cycares.model.dao.CountryDao;
import com.jallavan.cycares.parse.CountryParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryPopup extends PopupWindow implements
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView> {
	
	private OnCountrySelectedListener listener;
	
	private Context context;
	private LayoutInflater inflater;
	private PullToRefreshListView listView;
	private List<Country> countries;
	private CountryAdapter adapter;
	
	private Country selectedCountry;
	
	public CountryPopup(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.layout_popup_country, null),
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				true);
		
		this.context = context;
		
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
		
		inflater = LayoutInflater.from(context);
		
		View content = getContentView();
		content.setFocusable(true);
		content.setFocusableInTouchMode(true);
		// The popup's root view must itself be a PullToRefreshListView, or this cast fails at
		// construction.
		listView = (PullToRefreshListView) content;
		
		loadCountries();
		
		adapter = new CountryAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		
		// One entry means the cache held nothing beyond the default. Setting the refreshing state
		// shows the indicator and, via the listener set above, runs onRefresh to fetch page 1.
		// Otherwise cached rows show at once while page 1 loads to replace them.
		if (countries.size() == 1) { // only the default entry: nothing cached yet
			listView.setRefreshing(true);
		} else {
			requestCountries();
		}
	}
	
	private void loadCountries() {
		countries = CountryDao.queryCountries();
		addDefaultCountry();
	}
	
	private void addDefaultCountry() {
		Country country = new Country();
		country.setId(0);
		country.setName(context.getString(R.string.search_filter_default_country));
		countries.add(0, country);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's refresh header takes position 0, so position 3 maps to countries[2]; position
		// 1 is the default entry.
		selectedCountry = countries.get(position - 1);
		adapter.notifyDataSetChanged();
		
		if (listener != null) {
			listener.onCountrySelected(CountryPopup.this, selectedCountry);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		
		// Resetting to page 1 makes the answer clear the current rows rather than add to them.
		adapter.setPage(1);
		
		requestCountries();
	}

	public Country getSelectedCountry() {
		return selectedCountry;
	}
	
	private void requestCountries() {
		// Holding the requested page in a local lets onSuccess compare against it, independent of
		// later changes to the adapter's page.
		final int requestedPage = adapter.getPage();
		RequestParams params = new RequestParams();
		params.put("list_rows", adapter.getPageSize());
		params.put("p", requestedPage);
		ApiClient.get("https://api2.example/Api/Android/Service/country", params, new ApiResponseHandler(context, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				
				// The refresh indicator is cleared in onFinish instead of the success path, so
				// clearing it does not depend on the answer being usable.
				listView.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
				try {
					int code = responseBody.getInt("code");
					// A non-zero code carries a msg shown as a toast, and the current rows are
					// left untouched.
					if (code == 0) {
						ArrayList<Country> list = CountryParser.parseList(responseBody.getJSONArray("result"));
						
						// An answer to page 1, even a second one after a pull, discards the cached
						// rows before the fresh ones are added.
						adapter.setPage(requestedPage + 1);
						if (requestedPage == 1) {
							countries.clear();
						}
						
						countries.addAll(list);
						// Re-inserting the default entry at index 0 after the new rows keeps it
						// first once page 1 has cleared the list.
						addDefaultCountry();
						// Unlike ChannelPopup, no window update follows. This popup already fills
						// its parent in both directions.
						adapter.notifyDataSetChanged();
						
						// Only the parsed rows are stored, so the cache never holds the default
						// entry that loadCountries adds.
						CountryDao.saveCountries(context.getApplicationContext(), list);
					} else {
						String msg = responseBody.getString("msg");
						ToastHelper.getInstance(context).showText(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}));
	}
	
	public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
		this.listener = listener;
	}
	
	public static interface OnCountrySelectedListener {
		public void onCountrySelected(CountryPopup popup, Country country);
	}
	
	/**
	 * Backs the list with the countries field, default entry included. It also keeps the page
	 * counter that requestCountries reads and advances on success.
	 */
	private class CountryAdapter extends BaseAdapter {
		
		private int page;
		private int pageSize;
		
		public CountryAdapter() {
			page = 1;
			pageSize = 100;
		}
		
		public int getPage() {
			return page;
		}
		
		public void setPage(int page) {
			this.page = page;
		}

		public int getPageSize() {
			return pageSize;
		}
		
		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}
		
		public synchronized int nextPage() {
			return ++page;
		}
		
		@Override
		public int getCount() {
			return countries.size();
		}

		@Override
		public Object getItem(int position) {
			return countries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CountryViewHolder holder = null;
			
			if (convertView == null) {
				holder = new CountryViewHolder();
				
				convertView = inflater.inflate(R.layout.listitem_search_filter, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_listitem_title);
				holder.iconView = (TextView) convertView.findViewById(R.id.tv_listitem_icon);
				convertView.setTag(holder);
			} else {
				holder = (CountryViewHolder) convertView.getTag();
			}
			
			Country country = countries.get(position);
			holder.titleView.setText(country.getName());
			
			// Rows are marked by id, so a selection made before a refresh still shows its
			// checkmark on the new Country objects with the same id.
			if (selectedCountry != null && selectedCountry.getId() == country.getId()) {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.titleView.setSelected(true);
			} else {
				holder.iconView.setVisibility(View.GONE);
				holder.titleView.setSelected(false);
			}
			
			return convertView;
		}
		
		private final class CountryViewHolder {
			TextView titleView;
			TextView iconView;
		}
	}
}
