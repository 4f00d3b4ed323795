/*
 * Lists the user's orders fetched from the userOrders endpoint with status filter 3, with
 * pull-down to reload from page 1 and pull-up to load with the adapter's current page. Tapping a
 * row opens OrderDetailActivity. The adapter's action listener offers cancel, after a confirm
 * dialog, and pay through PayActivity. The chosen row's index is kept in the position field, so
 * the results of those steps can find the row again in onActivityResult or cancelOrder.
 */
package com.jallavan.cycares.exitorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.OrderDetailActivity;
import com.jallavan.cycares.PayActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.OrderAdapter;
import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.fragment.SupportBaseFragment;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.OrderDetailParser;
import com.jallavan.cycares.widget.ConfirmDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelledOrderFragment extends SupportBaseFragment implements OnItemClickListener,
OnRefreshListener2<ListView>{
	
	private PullToRefreshListView listView;
	private OrderAdapter orderAdapter;
	private View emptyView;
	/**
	 * Index of the order last tapped or acted on. It must be set before cancelOrder or
	 * onActivityResult reads it.
	 */
	private int position;
	
	private static final int REQUEST_PAY = 1;
	private static final int REQUEST_DETAIL = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates here; the list is looked up later, in onActivityCreated.
		return inflater.inflate(R.layout.fragment_cancel, container, false);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up through the hosting activity, so the fragment's view must already be attached
		// to the activity's view hierarchy when onActivityCreated runs.
		listView = (PullToRefreshListView)activity.findViewById(R.id.lv_product_cancel);
		emptyView = this.activity.getLayoutInflater().inflate(R.layout.no_data_view, null);
		listView.setEmptyView(emptyView);
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(this);
		orderAdapter = new OrderAdapter(activity, new ArrayList<Order>());
		listView.setAdapter(orderAdapter);
		// The list opens in its refreshing state. loadOrders' onFinish ends it with
		// onRefreshComplete.
		listView.setRefreshing(true);
		listView.setOnItemClickListener(this);
		orderAdapter.setActionListener(new OrderAdapter.OrderActionListener() {
			
			@Override
			public void onCancelOrder(int position) {
				// Saved so the confirm callback's cancelOrder call knows which row to send.
				CancelledOrderFragment.this.position = position;
				ConfirmDialog.create(activity, R.string.cancel_order_tips_message, R.string.common_label_ok, R.string.common_label_cancel, new ConfirmDialog.ConfirmDialogListener() {
					
					@Override
					public void onConfirm(ConfirmDialog dialog) {
						dialog.dismiss();
						cancelOrder();
					}
					
					@Override
					public void onCancel(ConfirmDialog dialog) {
						dialog.dismiss();

					}
				}).show();
			}
			
			@Override
			public void onApplyRefund(int position) {
				CancelledOrderFragment.this.position = position;
				Order order = orderAdapter.getItems().get(position);
				Intent intent = new Intent(activity, PayActivity.class);
				intent.putExtra("order", order);
				// Answered in onActivityResult with REQUEST_PAY; on RESULT_OK the stored row gets
				// status 1.
				startActivityForResult(intent, REQUEST_PAY);
			}
		});

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PAY && resultCode == Activity.RESULT_OK) {
			orderAdapter.getItems().get(position).setStatus(1);
			orderAdapter.notifyDataSetChanged();
		} else if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) {
			// The detail screen may return the order in its extra. Only its status is copied onto
			// the row at the stored position.
			if (data != null) {
				Order order = data.getParcelableExtra(OrderDetailActivity.EXTRA_ORDER);
				if (order != null) {
					orderAdapter.getItems().get(position).setStatus(order.getStatus());
					orderAdapter.notifyDataSetChanged();
				}
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Shifts the listener's position down by one to get the adapter index: position 3 reads
		// item 2.
		this.position = position - 1;
		Order order = orderAdapter.getItems().get(this.position);		
		Intent intent = new Intent(activity, OrderDetailActivity.class);
		intent.putExtra(OrderDetailActivity.EXTRA_ORDER, order);
		startActivityForResult(intent, REQUEST_DETAIL);
	}


	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(activity,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Page 1 makes the next successful load clear the current items instead of appending to
		// them.
		orderAdapter.setPage(1);
		loadOrders();
	}


	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(activity,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Keeps the adapter's current page, so the returned orders are added after the ones
		// already shown.
		loadOrders();
	}
	
	private void loadOrders() {
		RequestParams params = new RequestParams();
		params.put("p", orderAdapter.getPage());
		params.put("list_rows", orderAdapter.getPageSize());
		// Status 3 is this tab's filter. It is the same value cancelOrder writes locally after a
		// successful cancel.
		params.put("status", 3);
		ApiClient.get("https://api2.orderservice.example/Api/Android/Order/userOrders", params, new ApiResponseHandler(activity,  new JsonHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				// Called after both success and failure, so the pull indicator never stays
				// spinning after a response.
				listView.onRefreshComplete();
				super.onFinish();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					if (code == 0) {
						List<Order> orders = OrderDetailParser.parseList(response.getJSONArray("result"));
						// nextPage() runs on every successful load. When it returns 2, which the
						// existing comment marks as the first page, the old rows are cleared.
						// Otherwise the new orders are appended.
						if (orderAdapter.nextPage() == 2) {//第一页
							orderAdapter.getItems().clear();
						} else {//处理最后一页
							if (orders.size() == 0) {
								
							}
						}
						orderAdapter.addItems(orders);
					} else {
						// A non-zero code carries a msg, shown as a toast; the list keeps its
						// rows.
						String msg = response.getString("msg");
						ToastHelper.getInstance(activity).showText(msg);
					}
					
				} catch (JSONException e) {
					// A body missing code, result or msg is only logged; nothing in the list
					// changes.
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				
				super.onFailure(statusCode, headers, e, errorResponse);
			}
		}));
	}
	
	private void cancelOrder() {
		// Read once before the request, so the response updates this same Order object even if
		// position is later overwritten.
		final Order order = orderAdapter.getItems().get(position);
		RequestParams params = new RequestParams();
		params.put("id", order.getId());
		ApiClient.post("https://api2.orderservice.example/Api/Android/Order/cancel", params, new ApiResponseHandler(activity, new JsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
			}
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					if (code == 0) {
						// A successful cancel sets status 3 on the row and redraws, without
						// reloading from the server.
						order.setStatus(3);
						orderAdapter.notifyDataSetChanged();
					} else {
						ToastHelper.getInstance(activity).showText(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
