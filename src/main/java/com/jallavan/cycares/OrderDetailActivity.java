/*
 * Shows one order passed in the launching Intent and lets the user pay, cancel or request a refund
 * for it. onCreate reads the Order extra and bindOrder renders it; bindOrder is also re-run
 * whenever the order's status changes locally, and for paid orders it starts loadRefundStatus to
 * decide whether the refund button or a progress view is shown. Each successful change, whether a
 * payment result from PayActivity, a cancel or a refund request, first updates the shared order
 * field. It then stores that order as this activity's result so a caller that used startForResult
 * receives it, and finally re-renders.
 */
package com.jallavan.cycares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.widget.ConfirmDialog;
import com.jallavan.cycares.widget.RefundReasonDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the Parcelable Order, used both for the incoming order and for the one
     * returned in the result and passed to PayActivity.
     */
    public static final String EXTRA_ORDER = "order";
    /**
     * Request code for PayActivity; onActivityResult only acts on this code.
     */
    private static final int REQUEST_PAY = 1;

    /**
     * Single source of truth for the screen: every handler mutates this object and then calls
     * bindOrder to redraw from it.
     */
    private Order order;
    private View payContainer;//支付信息容器
    private View payTimeContainer;//支付时间容器
    private TextView statusText;
    private TextView moneyText;
    private TextView productDeposit;
    private TextView productPrice;
    private TextView productTitle;
    private ImageView statusImage;
    private ImageView productPic;
    private Button refundButton;
    private TextView orderNum;
    private TextView payTime;
    private TextView title;
    private Button cancelButton;
    private Button payButton;
    private View refundStatus;//退款进度
    private View refundLoading;//加载退款进度的loading

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Without an order there is nothing to render; the early return skips view lookup so
        // bindOrder never runs with a null order.
        order = getIntent().getParcelableExtra(EXTRA_ORDER);
        if (order == null) {
            ToastHelper.getInstance(this).showText("订单异常，请重新下单~~");
            finish();
            return;
        }
        payContainer = findViewById(R.id.ll_order_detail_pay_container);
        payTimeContainer = findViewById(R.id.ll_order_detail_pay_time_container);
        statusText = (TextView) findViewById(R.id.tv_order_detail_status);
        moneyText = (TextView) findViewById(R.id.tv_order_detail_money);
        productDeposit = (TextView) findViewById(R.id.tv_order_detail_product_deposit);
        productPrice = (TextView) findViewById(R.id.tv_order_detail_product_price);
        productTitle = (TextView) findViewById(R.id.tv_order_detail_product_title);
        statusImage = (ImageView) findViewById(R.id.iv_order_detail_status);
        productPic = (ImageView) findViewById(R.id.iv_order_detail_product_pic);
        refundButton = (Button) findViewById(R.id.btn_order_detail_req_refund);
        orderNum = (TextView) findViewById(R.id.tv_order_detail_order_num);
        payTime = (TextView) findViewById(R.id.tv_order_detail_pay_time);
        title = (TextView) findViewById(R.id.tv_order_detail_title);
        cancelButton = (Button) findViewById(R.id.btn_order_detail_cancel_order);
        payButton = (Button) findViewById(R.id.btn_order_detail_pay);
        refundStatus = findViewById(R.id.tv_order_detail_refund_status);
        refundLoading = findViewById(R.id.pb_order_detail_refund_status_loading);
        bindOrder();
    }

    /**
     * Redraws every view from the order, so it can be called repeatedly; text views are cleared
     * before appending spans to avoid duplicating text on a rebind.
     */
    private void bindOrder() {
        orderNum.setText(order.getOrderNum());
        Product product = order.getProduct();
        ImageLoader.getInstance().displayImage(ImageUrlUtils.squareImageUrl(product.getPic()), productPic);
        productTitle.setText(product.getTitle());
        // The same size and color span objects are attached to all three amount strings, so each
        // number is drawn 1.2 times larger in orange between its plain prefix and suffix.
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(254, 96, 0));
        // The order amount line is built from the product deposit, cast to int so fractions are
        // dropped, e.g. 99.9 shows as 99.
        moneyText.setText("");
        String orderMoney = String.valueOf(((int) product.getDeposit()));

        SpannableString orderMoneyText = new SpannableString(orderMoney);
        orderMoneyText.setSpan(sizeSpan, 0, orderMoney.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        orderMoneyText.setSpan(colorSpan, 0, orderMoney.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        moneyText.append("订单金额：");
        moneyText.append(orderMoneyText);
        moneyText.append("元");

        productPrice.setText("");
        String amount = String.valueOf(((int) product.getAmount()));
        SpannableString amountText = new SpannableString(amount);
        amountText.setSpan(sizeSpan, 0, amount.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        amountText.setSpan(colorSpan, 0, amount.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        productPrice.append(getString(R.string.product_detail_amount_prefix));
        productPrice.append(amountText);
        productPrice.append(getString(R.string.product_detail_amount_suffix));

        productDeposit.setText("");
        String deposit = String.valueOf(((int) product.getDeposit()));
        SpannableString depositText = new SpannableString(deposit);
        depositText.setSpan(sizeSpan, 0, deposit.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        depositText.setSpan(colorSpan, 0, deposit.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        productDeposit.append(getString(R.string.product_detail_deposit_prefix));
        productDeposit.append(depositText);
        productDeposit.append(getString(R.string.product_detail_deposit_suffix));

        // Status selects which views are visible and the labels: 0 unpaid, 1 paid, 2 refunded, 4
        // and 6 refund in progress, 5 refund rejected; any other value, including the 3 set by
        // cancelOrder, falls to the cancelled branch.
        switch (order.getStatus()) {
            case 0:
                refundButton.setVisibility(View.GONE);
                // Only an unpaid order shows the pay container, which holds the cancel and pay
                // buttons.
                payContainer.setVisibility(View.VISIBLE);
                payTimeContainer.setVisibility(View.GONE);
                statusText.setText("未支付");
                statusImage.setImageResource(R.mipmap.ic_unpay);
                title.setText("未支付");
                refundStatus.setVisibility(View.GONE);
                break;
            case 1:
                // The refund button is shown optimistically here; loadRefundStatus may hide it
                // again once the server answers.
                refundButton.setVisibility(View.VISIBLE);
                refundStatus.setVisibility(View.GONE);
                refundLoading.setVisibility(View.GONE);
                payContainer.setVisibility(View.GONE);
                payTimeContainer.setVisibility(View.VISIBLE);
                // Pay time is treated as epoch milliseconds, the same unit onActivityResult stores
                // from System.currentTimeMillis().
                payTime.setText(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(order.getPayTime())));
                statusText.setText("已支付");
                statusImage.setImageResource(R.mipmap.ic_payed);
                title.setText("已支付");
                loadRefundStatus();
                break;
            case 2:
                refundStatus.setVisibility(View.GONE);
                refundButton.setVisibility(View.GONE);
                payContainer.setVisibility(View.GONE);
                payTimeContainer.setVisibility(View.GONE);
                statusText.setText("已退款");
                statusImage.setImageResource(R.mipmap.ic_payed);
                title.setText("已退款");
                break;
            case 4:
            case 6:
                refundStatus.setVisibility(View.GONE);
                refundButton.setVisibility(View.GONE);
                payContainer.setVisibility(View.GONE);
                payTimeContainer.setVisibility(View.GONE);
                statusText.setText("退款处理中");
                statusImage.setImageResource(R.mipmap.ic_payed);
                title.setText("退款处理中");
                break;
            case 5:
                refundStatus.setVisibility(View.GONE);
                refundButton.setVisibility(View.GONE);
                payContainer.setVisibility(View.GONE);
                payTimeContainer.setVisibility(View.GONE);
                statusText.setText("退款不通过");
                statusImage.setImageResource(R.mipmap.ic_payed);
                title.setText("退款不通过");
                break;
            default:
                refundButton.setVisibility(View.GONE);
                payContainer.setVisibility(View.GONE);
                payTimeContainer.setVisibility(View.GONE);
                statusText.setText("已取消");
                statusImage.setImageResource(R.mipmap.ic_unpay);
                title.setText("已取消");
                refundStatus.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Plain launch when the caller does not need the updated order back.
     */
    public static void start(Context context, Order order) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        context.startActivity(intent);
    }

    /**
     * Launch used when the caller wants the modified order returned through returnOrderResult.
     */
    public static void startForResult(Activity activity, Order order, int requestCode) {
        Intent intent = new Intent(activity, OrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment is applied locally without re-fetching: status becomes paid with
        // the current time, the caller is told, and the rebind also triggers loadRefundStatus.
        if (requestCode == REQUEST_PAY && resultCode == Activity.RESULT_OK) {
            order.setStatus(1);//已支付
            order.setPayTime(System.currentTimeMillis());
            returnOrderResult();
            bindOrder();
        }
    }

    /**
     * Sets, and on later calls overwrites, the activity result so the caller always receives the
     * latest state of the order when this screen closes.
     */
    private void returnOrderResult() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ORDER, order);
        setResult(Activity.RESULT_OK, intent);
    }

    /******************************
     * 点击事件处理
     ***********************************************/
    public void onReqRefundClick(View view) {
        // The refund request is only sent after the user confirms a reason in the dialog;
        // cancelling just dismisses it.
        RefundReasonDialog refundReasonDialog = new RefundReasonDialog(this);
        refundReasonDialog.setListener(new RefundReasonDialog.RefundReasonListener() {
            @Override
            public void onConfirm(RefundReasonDialog dialog, String reason) {
                dialog.dismiss();
                requestRefund(reason);
            }

            @Override
            public void onCancel(RefundReasonDialog dialog, String reason) {
                dialog.dismiss();
            }
        });
        refundReasonDialog.show();
    }

    public void onCancelPayClick(View view) {
        // Asks for confirmation before cancelling, since cancelOrder is sent to the server
        // immediately.
        ConfirmDialog confirmDialog = ConfirmDialog.create(this, R.string.cancel_order_tips_message, R.string.common_label_ok, R.string.common_label_cancel, new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                cancelOrder();
            }

            @Override
            public void onCancel(ConfirmDialog dialog) {
                dialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Payment is delegated to PayActivity with the current order; the outcome arrives in
     * onActivityResult under REQUEST_PAY.
     */
    public void onPayClick(View view) {
        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        startActivityForResult(intent, REQUEST_PAY);
    }

    public void onProductClick(View view) {
        ProductDetailActivity.start(this, order.getProduct());
    }

    /********************************************
     * 消息请求
     ***********************************************************/
    private void cancelOrder() {
        // Cancel and pay are disabled while the request is in flight to prevent a second
        // submission; onFinish re-enables them whether the call succeeded or failed.
        cancelButton.setEnabled(false);
        payButton.setEnabled(false);
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", order.getId());
        ApiClient.post("https://api2.shop-service.example/Api/Android/Order/cancel", requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                try {
                    int code = body.getInt("code");
                    // A code of 0 means success; any other code shows the server's msg text and
                    // leaves the order unchanged.
                    if (code == 0) {
                        order.setStatus(3);//已取消
                        returnOrderResult();
                        bindOrder();
                    } else {
                        ToastHelper.getInstance(OrderDetailActivity.this).showText(body.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                super.onFailure(statusCode, headers, error, body);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                cancelButton.setEnabled(true);
                payButton.setEnabled(true);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        }));
    }

    private void requestRefund(String reason) {
        // All three action buttons are locked for the duration of the refund call and unlocked in
        // onFinish.
        cancelButton.setEnabled(false);
        payButton.setEnabled(false);
        refundButton.setEnabled(false);
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", order.getId());
        requestParams.put("reason", reason);
        ApiClient.post("https://api2.shop-service.example/Api/Android/Order/refund", requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                try {
                    int code = body.getInt("code");
                    if (code == 0) {
                        // Status 6 renders as refund in progress, which hides both the refund
                        // button and the pay container.
                        order.setStatus(6);//退款处理中
                        returnOrderResult();
                        bindOrder();
                    } else {
                        ToastHelper.getInstance(OrderDetailActivity.this).showText(body.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                super.onFailure(statusCode, headers, error, body);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                cancelButton.setEnabled(true);
                payButton.setEnabled(true);
                refundButton.setEnabled(true);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        }));
    }

    /**
     * Called only from the paid branch of bindOrder; decides whether this paid order may still be
     * refunded, leaving the optimistic refund button in place if the request fails.
     */
    private void loadRefundStatus() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", order.getId());
        ApiClient.get("https://api2.shop-service.example/Api/Android/Order/refund_status", requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                try {
                    int code = body.getInt("code");
                    // Code 0 hides the refund button and shows the refund progress view; code 1
                    // shows the button instead; any other code only shows the server message.
                    if (code == 0) {
                        refundButton.setVisibility(View.GONE);
                        refundStatus.setVisibility(View.VISIBLE);
                        refundLoading.setVisibility(View.GONE);
                    } else if (code == 1) {
                        refundButton.setVisibility(View.VISIBLE);
                        refundStatus.setVisibility(View.GONE);
                        refundLoading.setVisibility(View.GONE);
                    } else {
                        ToastHelper.getInstance(OrderDetailActivity.this).showText(body.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject body) {
                super.onFailure(statusCode, headers, error, body);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        }));
    }
}
