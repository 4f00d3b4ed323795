/*
 * Lists orders fetched with status filter 1 from the userOrders endpoint in a pull-to-refresh
 * list, restarting at page 1 on pull-down and requesting the adapter's current page on pull-up.
 * onActivityCreated wires the list, adapter and listeners, and both refresh callbacks lead into
 * loadOrders, whose response either replaces or extends the adapter's items. Row actions and taps
 * store the adapter index in selectedPosition before opening the pay screen, the detail screen or
 * a cancel dialog. onActivityResult and cancelOrder later read that same index to change the
 * order's status in place and redraw, without reloading the list.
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

/**已付款
 */
public class PaidOrderFragment extends SupportBaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private PullToRefreshListView listView;
    private View emptyView;
    private OrderAdapter adapter;
    /**
     * Adapter index of the order last acted on. It is written before another activity or the
     * cancel dialog starts and read when the result or confirmation comes back, so it must not
     * change in between.
     */
    private int selectedPosition;
    /**
     * Request codes that let onActivityResult tell a result from the pay screen apart from one
     * from the detail screen.
     */
    private static final int REQUEST_PAY = 1;
    private static final int REQUEST_DETAIL = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_paid, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is looked up among the host activity's views, so this must run after the layout
        // from onCreateView is attached.
        listView = (PullToRefreshListView) activity.findViewById(R.id.lv_product_paid);
        emptyView = activity.getLayoutInflater().inflate(R.layout.no_data_view,null);
        listView.setEmptyView(emptyView);
        listView.setEmptyView(emptyView);
        listView.setEmptyView(emptyView);
        // BOTH enables pull-down, which restarts at page 1, and pull-up, which loads with the
        // current page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        // The adapter starts with no items; its item list, page and page size are what loadOrders
        // reads and fills.
        adapter = new OrderAdapter(activity, new ArrayList<Order>());
        listView.setAdapter(adapter);
        // Shows the refresh indicator; loadOrders is only ever called from the two refresh
        // callbacks below.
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
                // The index is stored before the dialog is shown because cancelOrder reads it only
                // after the user confirms.
                selectedPosition = pos;
                ConfirmDialog.create(activity, R.string.cancel_order_tips_message, R.string.common_label_ok, R.string.common_label_cancel, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        cancelOrder();
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        // Cancelling only closes the dialog; no request is sent and the order is
                        // left as it is.
                        dialog.dismiss();
                    }
                }).show();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment sets the selected order's status to 1 locally; nothing is fetched
        // again from the server.
        if(requestCode==REQUEST_PAY&&resultCode==Activity.RESULT_OK){
            adapter.getItems().get(selectedPosition).setStatus(1);
            adapter.notifyDataSetChanged();
        }else if(requestCode==REQUEST_DETAIL&&resultCode==Activity.RESULT_OK&&data!=null){
            // The detail screen may return an updated order; only its status is copied onto the
            // list's own Order object, and a missing extra changes nothing.
            Order order = (Order) data.getParcelableExtra(OrderDetailActivity.EXTRA_ORDER);
            if(order!=null){
                adapter.getItems().get(selectedPosition).setStatus(order.getStatus());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of adapter indexes, so tapping the first order (position 1)
        // selects index 0.
        selectedPosition = position-1;
        final Order order = adapter.getItems().get(selectedPosition);
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra(OrderDetailActivity.EXTRA_ORDER, order);
        startActivityForResult(intent,REQUEST_DETAIL);
    }

    // 取消订单
    private void cancelOrder() {
        // The Order is captured before the request is sent, so the success callback updates this
        // same object even if selectedPosition changes in the meantime.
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
                    // Only code 0 sets the order's status to 3 and redraws it; any other code
                    // shows the server's msg text as a toast, and a missing key just prints the
                    // JSON exception.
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
        // Sends the adapter's current page and page size along with the status filter 1 used by
        // this list.
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        params.put("status", 1);
        ApiClient.get("https://api.example/Api/Android/Order/userOrders", params, new ApiResponseHandler(activity, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // Stops the refresh animation on both success and failure, before the base handler
                // finishes.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        List<Order> list = OrderDetailParser.parseList(response.getJSONArray("result"));
                        // After a pull-down the page was set to 1, and a nextPage result of 2 then
                        // clears the old items so the first page replaces them; any other result
                        // appends the new orders after those already shown, and an empty list adds
                        // nothing.
                        if (adapter.nextPage() == 2) {
                            adapter.getItems().clear();
                        } else if (list.size() == 0) {
                        }

                        adapter.addItems(list);
                    } else {
                        // A nonzero code leaves the list unchanged and shows the server's msg
                        // text.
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
        // Builds an abbreviated date-and-time label for the current moment and shows it as the
        // last-updated text in the pull header.
        String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        // 显示最后更新的时间
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resetting to page 1 before loading makes the request ask for the first page, and the
        // response handler then clears the old items.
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
        // Pull-up does not touch the page, so the request uses whatever page number the adapter
        // holds after the previous load.
        loadOrders();
    }
}
