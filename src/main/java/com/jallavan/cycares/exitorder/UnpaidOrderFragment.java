/*
 * Lists orders fetched with status filter 0 from the userOrders endpoint in a pull-to-refresh
 * list, restarting at page 1 on pull-down and requesting the adapter's current page on pull-up.
 * The list, adapter and listeners are set up in onActivityCreated, and each refresh callback calls
 * loadOrders, which clears or appends adapter items depending on the page. Tapping a row or using
 * a row action records the adapter index in selectedPosition and then starts the pay screen, the
 * detail screen or a cancel dialog. When the screen returns or the cancel succeeds, that stored
 * index or the captured Order gets its new status, and the adapter is told to redraw.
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
import android.widget.ListView;

import com.jallavan.cycares.OrderDetailActivity;
import com.jallavan.cycares.PayActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.OrderAdapter;
import com.jallavan.cycares.fragment.SupportBaseFragment;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.parse.OrderDetailParser;
import com.jallavan.cycares.widget.ConfirmDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待付款
 */
public class UnpaidOrderFragment extends SupportBaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private PullToRefreshListView listView;
    private View emptyView;
    private OrderAdapter adapter;
    /**
     * Index into the adapter's items, shared by the row handlers that set it and by
     * onActivityResult and cancelOrder that read it later.
     */
    private int selectedPosition;
    /**
     * Request codes used to route results in onActivityResult.
     */
    private static final int REQUEST_PAY=1;
    private static final int REQUEST_DETAIL=2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_not_paid,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Found through the activity's views, which requires this fragment's layout to be attached
        // already.
        listView = (PullToRefreshListView) activity.findViewById(R.id.lv_product_notpaid);
        emptyView = activity.getLayoutInflater().inflate(R.layout.no_data_view,null);
        listView.setEmptyView(emptyView);
        // Both pull directions are enabled: down for the first page, up for the next.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        // Starts with an empty list; loadOrders fills it and also reads its page and page size.
        adapter = new OrderAdapter(activity, new ArrayList<Order>());
        listView.setAdapter(adapter);
        // Shows the loading indicator; requests are only made from the refresh callbacks.
        listView.setRefreshing(true);
        listView.setOnItemClickListener(this);
        adapter.setActionListener(new OrderAdapter.OrderActionListener() {
            @Override
            public void onApplyRefund(int pos) {
                selectedPosition = pos;
                final Order order=adapter.getItems().get(pos);
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("order", order);
                startActivityForResult(intent,REQUEST_PAY);
            }
            @Override
            public void onCancelOrder(int pos) {// 取消订单
                // Stored now because cancelOrder runs only once the dialog is confirmed.
                selectedPosition = pos;
                ConfirmDialog.create(activity, R.string.cancel_order_tips_message, R.string.common_label_ok, R.string.common_label_cancel, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        // The dialog is closed before the cancel request is sent.
                        cancelOrder();
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_PAY&&resultCode==Activity.RESULT_OK){
            // On a successful payment, the selected order's status becomes 1 locally and the row
            // is redrawn.
            adapter.getItems().get(selectedPosition).setStatus(1);
            adapter.notifyDataSetChanged();
        }else if(requestCode==REQUEST_DETAIL&&resultCode==Activity.RESULT_OK&&data!=null){
            // If the detail screen returns an order, only its status is copied into the list item;
            // other fields of the list's Order stay as they were.
            Order order = (Order) data.getParcelableExtra(OrderDetailActivity.EXTRA_ORDER);
            if(order!=null){
                adapter.getItems().get(selectedPosition).setStatus(order.getStatus());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions here are one more than adapter indexes: position 1 maps to item 0.
        selectedPosition = position-1;
        final Order order = adapter.getItems().get(selectedPosition);
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra(OrderDetailActivity.EXTRA_ORDER, order);
        startActivityForResult(intent,REQUEST_DETAIL);
    }

    // 取消订单
    private void cancelOrder() {
        // The Order object is captured now, so the callback changes this object rather than
        // whatever sits at selectedPosition when the response arrives.
        final Order order = adapter.getItems().get(selectedPosition);
        RequestParams params = new RequestParams();
        params.put("id", order.getId());
        ApiClient.post("https://api.example/Api/Android/Order/cancel", params, new ApiResponseHandler(this.activity, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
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
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A code of 0 marks the order with status 3 and redraws; otherwise the
                    // server's msg is shown, and a JSON parse error is only printed.
                    if (response.getInt("code") == 0) {
                        order.setStatus(3);
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastHelper.getInstance(activity).showText(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }));

    }


    private void loadOrders() {
        RequestParams params = new RequestParams();
        // Page and page size come from the adapter; status 0 is the filter this list sends.
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        params.put("status", 0);
        ApiClient.get("https://api.example/Api/Android/Order/userOrders", params, new ApiResponseHandler(activity, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // Runs after success or failure, so the pull indicator always stops.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        List<Order> list = OrderDetailParser.parseList(response.getJSONArray("result"));
                        // Pull-down sets the page to 1, and when nextPage then gives 2 the old
                        // items are cleared so the first page replaces them; otherwise the new
                        // orders are appended, and an empty result leaves the list as it is.
                        if (adapter.nextPage() == 2) {
                            adapter.getItems().clear();
                        } else if (list.size() == 0) {
                        }

                        adapter.addItems(list);
                    } else {
                        // Any nonzero code keeps the current items and shows the server's message.
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(activity).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        }));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Formats the current time as an abbreviated date and time for the pull header's
        // last-updated label.
        String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        // 显示最后更新的时间
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // The page goes back to 1 first, so the response handler treats the result as a fresh
        // first page.
        this.adapter.setPage(1);
        loadOrders();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        // 显示最后更新的时间
        refreshView.getLoadingLayoutProxy()
                .setLastUpdatedLabel(label);
        // No page reset here; the adapter's current page number is sent as is.
        loadOrders();
    }
}
