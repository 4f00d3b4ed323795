/*
 * Shows the cached channels in a popup whose content is a pull-to-refresh list, and fetches fresh
 * ones from the server. The constructor loads rows from ChannelDao and puts a default entry with
 * id 0 in front. It then either starts a pull-to-refresh or requests page 1 directly. Both paths
 * reach requestChannels. Its success handler replaces rows on a page 1 answer, restores the
 * default entry, caches the fetched rows and advances the adapter's page. A tap records the
 * choice, redraws the checkmarks and tells the listener.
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
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.dao.ChannelDao;
import com.jallavan.cycares.model.dao.CountryDao;
import com.jallavan.cycares.parse.ChannelParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelPopup extends PopupWindow implements
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView> {
	
	private OnChannelSelectedListener listener;
	
	private Context context;
	private LayoutInflater inflater;
	private PullToRefreshListView listView;
	private List<Channel> channels;
	private ChannelAdapter adapter;
	
	private Channel selectedChannel;
	
	public ChannelPopup(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.layout_popup_channel, null),
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		
		this.context = context;
		
		setOutsideTouchable(true);
		// An empty bitmap drawable still counts as a window background, which PopupWindow relies
		// on to handle outside touches and dismiss itself.
		setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
		
		inflater = LayoutInflater.from(context);
		
		View content = getContentView();
		content.setFocusable(true);
		content.setFocusableInTouchMode(true);
		// The inflated root is cast directly, so layout_popup_channel must have a
		// PullToRefreshListView as its root view.
		listView = (PullToRefreshListView) content;
		
		CountryDao.clearCountries();
		loadChannels();
		
		adapter = new ChannelAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		
		// The refresh listener is already registered, so starting the refresh state here shows the
		// indicator and the library calls onRefresh, which loads page 1. With cached rows the
		// request goes out directly, and its page 1 answer replaces them.
		if (channels.size() == 1) { // only the default entry: nothing cached yet
			listView.setRefreshing(true);
		} else {
			requestChannels();
		}
	}
	
	private void loadChannels() {
		channels = ChannelDao.queryChannels(false);
		addDefaultChannel();
	}
	
	private void addDefaultChannel() {
		Channel channel = new Channel();
		channel.setId(0);
		channel.setName(context.getString(R.string.search_filter_default_channel));
		channels.add(0, channel);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the pull-to-refresh header, so rows are shifted by one. Tapping the first
		// row gives position 1 and selects channels[0], the default entry with id 0.
		selectedChannel = channels.get(position - 1);
		adapter.notifyDataSetChanged();
		
		if (listener != null) {
			listener.onChannelSelected(ChannelPopup.this, selectedChannel);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		
		// A pull always restarts from page 1, so its answer clears the current rows instead of
		// appending to them.
		adapter.setPage(1);
		
		requestChannels();
	}

	public Channel getSelectedChannel() {
		return selectedChannel;
	}
	
	private void requestChannels() {
		// The page is captured when the request is built, so the handler acts on the page it asked
		// for even if onRefresh resets the adapter's page in the meantime.
		final int requestedPage = adapter.getPage();
		RequestParams params = new RequestParams();
		params.put("list_rows", adapter.getPageSize());
		params.put("p", requestedPage);
		ApiClient.get("https://api2.example/Api/Android/Channel/channels", params, new ApiResponseHandler(context, new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
				
				// The indicator is ended in onFinish rather than onSuccess, so stopping it is not
				// tied to a successful answer.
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
					// Code 0 marks success. Any other code comes with a msg that is shown as a
					// toast, and the rows stay as they were.
					if (code == 0) {
						ArrayList<Channel> list = ChannelParser.parseList(responseBody.getJSONArray("result"));
						
						// An answer to page 1, even a second one after a pull, drops the cached rows
						// before the new rows are added.
						adapter.setPage(requestedPage + 1);
						if (requestedPage == 1) {
							channels.clear();
						}
						
						channels.addAll(list);
						// The default entry goes back to index 0 after the new rows, so a page 1
						// answer reads default first, then server rows.
						addDefaultChannel();
						
						adapter.notifyDataSetChanged();
						
						// Asks the showing popup to update from its current settings now that the
						// row count has changed. The height here is WRAP_CONTENT.
						ChannelPopup.this.update();
						
						// Only the parsed rows are cached, never the default entry, so the next
						// loadChannels adds exactly one default again.
						ChannelDao.saveChannels(context.getApplicationContext(), list);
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
	
	public void setOnChannelSelectedListener(OnChannelSelectedListener listener) {
		this.listener = listener;
	}
	
	public static interface OnChannelSelectedListener {
		public void onChannelSelected(ChannelPopup popup, Channel channel);
	}
	
	/**
	 * Serves the channels list, default entry included, and holds the page counter that
	 * requestChannels reads and advances.
	 */
	private class ChannelAdapter extends BaseAdapter {
		
		private int page;
		private int pageSize;
		
		public ChannelAdapter() {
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
			return channels.size();
		}

		@Override
		public Object getItem(int position) {
			return channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChannelViewHolder holder = null;
			
			if (convertView == null) {
				holder = new ChannelViewHolder();
				
				convertView = inflater.inflate(R.layout.listitem_search_filter, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_listitem_title);
				holder.iconView = (TextView) convertView.findViewById(R.id.tv_listitem_icon);
				convertView.setTag(holder);
			} else {
				holder = (ChannelViewHolder) convertView.getTag();
			}
			
			Channel channel = channels.get(position);
			holder.titleView.setText(channel.getName());
			
			// Selection is matched by id rather than by object, so the checkmark survives a
			// refresh that replaces every Channel instance.
			if (selectedChannel != null && selectedChannel.getId() == channel.getId()) {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.titleView.setSelected(true);
			} else {
				holder.iconView.setVisibility(View.GONE);
				holder.titleView.setSelected(false);
			}
			return convertView;
		}
		
		private final class ChannelViewHolder {
			TextView titleView;
			TextView iconView;
		}
	}
}
