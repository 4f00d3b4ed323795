/*
 * Lets the user pay for an order passed in the intent through WeChat, Alipay or UnionPay via
 * BCPay, then polls the server until the order is settled. onCreate reads the order, shows its
 * amount and number, and picks a default channel. A pay tap shows a loading dialog and calls
 * startPayment, which sends the bill to BCPay with payCallback. When BCPay returns a bill id, the
 * callback starts queryStatusTask on messageHandler; the task posts the order id and re-posts
 * itself every second while the status is pending. messageHandler, loadingDialog and order are
 * shared by the callback, the polling task and onDestroy, which removes any queued poll.
 */
package com.jallavan.cycares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import cn.beecloud.BCPay;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.model.Order;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.widget.ConfirmDialog;
import com.jallavan.cycares.widget.LoadingDialog;
import com.unionpay.UPPayAssistEx;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {

    /**
     * Intent extra key under which start and startForResult put the Parcelable order that onCreate
     * reads back.
     */
    public static final String EXTRA_ORDER = "order";

    /**
     * Selection markers, one per channel; setPayChannel leaves at most one of them visible.
     */
    private View weixinChannelView, alipayChannelView, unionPayChannelView;
    private TextView moneyView;
    private TextView orderNumView;
    /**
     * Selected channel: 1 Alipay, 2 UnionPay, 3 WeChat, 0 none; onPayClick does nothing while it
     * is 0.
     */
    private int payChannel = 0;

    private Order order;

    /**
     * Created on the first pay tap and reused afterwards; dismissed when polling ends, on cancel
     * or failure, or in onDestroy.
     */
    private LoadingDialog loadingDialog;

    /**
     * The what code that payCallback sends when the UnionPay plugin is missing or needs an
     * upgrade.
     */
    private static final int MSG_INSTALL_PLUGIN = 1;

    /**
     * Serves both the install prompt message and the queued polling runnable, so
     * removeCallbacks(queryStatusTask) on this handler cancels any pending poll.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages with any other what code are ignored, yet still reported as handled by
            // returning true.
            if (msg.what == MSG_INSTALL_PLUGIN) {
                ConfirmDialog.create(PayActivity.this, "完成支付需要安装或者升级银联支付控件，是否安装？", "确定", "取消", new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        // The UnionPay library starts the plugin install; payment is not retried
                        // here, so the user taps pay again afterwards.
                        UPPayAssistEx.installUPPayPlugin(PayActivity.this);
                    }

                    @Override
                    public void onCancel(ConfirmDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        weixinChannelView = findViewById(R.id.iv_pay_channel_weixin);
        alipayChannelView = findViewById(R.id.iv_pay_channel_alipay);
        unionPayChannelView = findViewById(R.id.iv_pay_channel_unionpay);
        moneyView = (TextView) findViewById(R.id.tv_pay_order_money);
        orderNumView = (TextView) findViewById(R.id.tv_pay_order_num);

        order = getIntent().getParcelableExtra(EXTRA_ORDER);
        if (order == null) {                            //订单为空，关闭此界面，重新下单
            ToastHelper.getInstance(this).showText("订单异常，请重新下单~~");
            finish();
        }else {
            // The amount is formatted into the pay_order_money_val resource and parsed as HTML, so
            // that resource may carry markup.
            moneyView.setText(Html.fromHtml(String.format(getString(R.string.pay_order_money_val), order.getProduct().getAmount())));
            orderNumView.setText(order.getOrderNum());

            // WeChat becomes the default only when initWechatPay returns null and the installed
            // WeChat app supports payment. The checks short-circuit, so the app checks run only
            // after that init. Otherwise the WeChat option is hidden and Alipay becomes the
            // default.
            if (BCPay.initWechatPay(this, "YOUR_WECHAT_APP_ID") == null && BCPay.isWXAppInstalledAndSupported() && BCPay.isWXPaySupported()) {         //默认微信，微信支持
                setPayChannel(3);
            } else {
                findViewById(R.id.fl_pay_weixin_container).setVisibility(View.GONE);
                setPayChannel(1);
            }
        }
    }

    /**
     * Stores the channel and shows only its marker. Any other value resets the channel to 0 and
     * hides all three markers, which disables paying. For example, setPayChannel(5) leaves
     * payChannel at 0.
     */
    private void setPayChannel(int payChannel) {
        this.payChannel = payChannel;
        switch (this.payChannel) {
            case 1:
                weixinChannelView.setVisibility(View.INVISIBLE);
                alipayChannelView.setVisibility(View.VISIBLE);
                unionPayChannelView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                weixinChannelView.setVisibility(View.INVISIBLE);
                alipayChannelView.setVisibility(View.INVISIBLE);
                unionPayChannelView.setVisibility(View.VISIBLE);
                break;
            case 3:
                weixinChannelView.setVisibility(View.VISIBLE);
                alipayChannelView.setVisibility(View.INVISIBLE);
                unionPayChannelView.setVisibility(View.INVISIBLE);
                break;
            default:
                this.payChannel = 0;
                weixinChannelView.setVisibility(View.INVISIBLE);
                alipayChannelView.setVisibility(View.INVISIBLE);
                unionPayChannelView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Launch without a waiting caller; after a successful payment getCallingActivity is null, so
     * the order detail screen opens.
     */
    public static void start(Context context, Order order) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        context.startActivity(intent);
    }

    /**
     * Launch for a result; the caller receives RESULT_OK on a successful payment and no detail
     * screen is opened.
     */
    public static void startForResult(Activity activity, Order order, int requestCode) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Ignored while no channel is selected. The loading dialog stays up until the callback or the
     * polling task dismisses it.
     */
    public void onPayClick(View view) {
        if (payChannel != 0) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
            startPayment();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity's window goes away would be leaked, so it is
        // dismissed first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (messageHandler != null) {
            // Removes a poll queued with postDelayed so it does not run after the activity is
            // destroyed.
            messageHandler.removeCallbacks(queryStatusTask);
        }
        super.onDestroy();
    }

    /**
     * The three channel buttons map to codes 3, 1 and 2 in setPayChannel.
     */
    public void onWeixinPayClick(View view) {
        setPayChannel(3);
    }

    public void onAlipayClick(View view) {
        setPayChannel(1);
    }

    public void onUnionPayClick(View view) {
        setPayChannel(2);
    }

    /**
     * BCPay calls done once a payment attempt returns. The handling is moved to the UI thread
     * because it touches dialogs, toasts and messageHandler.
     */
    BCCallback payCallback = new BCCallback() {
        @Override
        public void done(BCResult bcResult) {
            final BCPayResult payResult = (BCPayResult) bcResult;
            PayActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Whenever BCPay returns a bill id, polling restarts. Removing first keeps a
                    // single chain of queryStatusTask, and post runs it on a later turn of the UI
                    // thread. For CANCEL and FAIL the cases below remove it again within this same
                    // run, before it can execute.
                    if (payResult.getId() != null) {
                        messageHandler.removeCallbacks(queryStatusTask);
                        messageHandler.post(queryStatusTask);
                    }
                    // SUCCESS and UNKNOWN keep the dialog showing; the server status from the poll
                    // decides the outcome.
                    switch (payResult.getResult()) {
                        case "SUCCESS":
                        case "UNKNOWN":
                            break;
                        case "CANCEL":
                            if (messageHandler != null)
                                messageHandler.removeCallbacks(queryStatusTask);
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            break;
                        case "FAIL":
                            if (messageHandler != null)
                                messageHandler.removeCallbacks(queryStatusTask);
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            // These two error messages mean the UnionPay plugin must be installed
                            // or upgraded. They are routed through messageHandler so that its
                            // callback shows the install prompt; any other failure only shows a
                            // toast.
                            if (payResult.getErrMsg().equals("FAIL_PLUGIN_NOT_INSTALLED") || payResult.getErrMsg().equals("FAIL_PLUGIN_NEED_UPGRADE")) { // 银联控件需要安装或者升级
                                Message message = messageHandler.obtainMessage();
                                message.what = MSG_INSTALL_PLUGIN;
                                messageHandler.sendMessage(message);
                            } else {
                                ToastHelper.getInstance(PayActivity.this).showText("支付失败,请核对金额是否正确");
                            }
                            break;
                        // Any other result string shows a toast only; a poll started above, if
                        // any, keeps running.
                        default:
                            ToastHelper.getInstance(PayActivity.this).showText("支付失败，请重试");
                    }
                }
            });

        }
    };

    /**
     * Each run sends one status request for the order's id. The response either ends polling, with
     * success, failure or an error, or schedules the next run 1000 ms later.
     */
    private Runnable queryStatusTask = new Runnable() {

        @Override
        public void run() {
            RequestParams params = new RequestParams();
            params.put("order_id", order.getId());
            ApiClient.post("https://api2.example/Api/Android/Beecloud/order_status", params, new ApiResponseHandler(PayActivity.this, new JsonHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A code of 0 with a non-empty result goes to the status switch. A code of 0
                    // with an empty result shows the failure dialog. Any other code shows the
                    // server's msg. A JSONException only dismisses the loading dialog.
                    try {
                        // getInt throws JSONException when code is missing or not numeric, which
                        // the catch below handles.
                        int code = response.getInt("code");
                        if (code == 0) {
                            String status = response.optString("result");
                            if (!TextUtils.isEmpty(status)) {
                                // Status 1 means paid. Statuses 2 and 3 end polling and clear
                                // the dialog. Any other value is still in progress and is
                                // queried again after 1000 ms.
                                switch (Integer.valueOf(status)) {
                                    case 1:                         //支付成功
                                        if (loadingDialog != null)
                                            loadingDialog.dismiss();
                                        order.setStatus(1);
                                        order.setPayTime(System.currentTimeMillis());
                                        // The result is set before finish so a caller that used
                                        // startForResult receives RESULT_OK. Started without a
                                        // caller waiting, the detail screen then opens with the
                                        // locally updated status and pay time.
                                        PayActivity.this.setResult(RESULT_OK);
                                        finish();
                                        // getCallingActivity is null when the screen was opened
                                        // with start rather than startForResult.
                                        if (getCallingActivity() == null) {
                                            OrderDetailActivity.start(PayActivity.this, order);
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        if (loadingDialog != null)
                                            loadingDialog.dismiss();
                                        break;
                                    default:                        //处理中，1秒后再次查询
                                        // Once the activity is finishing or destroyed the chain
                                        // stops, so no further request is scheduled.
                                        if (!isFinishing() && !isDestroyed()) {
                                            messageHandler.postDelayed(queryStatusTask, 1000);
                                        }
                                        break;
                                }
                            } else {                                //支付失败
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();
                                // Either button closes the payment screen; confirm also calls
                                // ChatHelper.initChat first.
                                ConfirmDialog dialog = ConfirmDialog.create(PayActivity.this, R.string.pay_failed_message, R.string.pay_callcenter, R.string.common_label_cancel, new ConfirmDialog.ConfirmDialogListener() {
                                    @Override
                                    public void onConfirm(ConfirmDialog dialog) {
                                        dialog.dismiss();
                                        ChatHelper.initChat();
                                        finish();
                                    }

                                    @Override
                                    public void onCancel(ConfirmDialog dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                dialog.show();
                                // Made non-cancelable, so only its two buttons dismiss it and
                                // finish the activity.
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                            }
                        } else {        //错误

                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            // getString throws JSONException when msg is missing; the catch then
                            // dismisses the dialog again, which has no further effect here.
                            ToastHelper.getInstance(PayActivity.this).showText(response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject response) {
                    // A failed request ends polling without a retry; only the loading dialog is
                    // dismissed.
                    super.onFailure(statusCode, headers, throwable, response);
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

            }));
        }
    };

    /**
     * Builds one bill from the order, with the same title, amount and order number for every
     * channel. With channel 0 no request is sent.
     */
    private void startPayment() {
        String billNum = order.getOrderNum();
        Product product = order.getProduct();
        String billTitle = product.getTitle();
        // A title longer than 16 characters becomes its first 13 plus "...", so at most 16
        // characters are sent. For example, a 20-character title becomes 13 + 3 = 16.
        if (billTitle.length() > 16) {
            billTitle = billTitle.substring(0, 13) + "...";
        }
        // The price is converted to fen, the unit the payment calls expect, rounded to the nearest
        // fen, so 12.5 becomes 1250.
        int billPrice = Math.round(product.getAmount() * 100);

        // Each of the three channel calls uses the shared payCallback, so their results are
        // handled in the same way.
        if (payChannel == 3) {
            BCPay.getInstance(this).reqWXPaymentAsync(
                    billTitle,                  //订单标题
                    billPrice,                              //订单金额(分)
                    billNum,                    //订单流水号
                    null,                                   //扩展参数(可以null)
                    payCallback                 //支付完成后回调入口
            );
        } else if (payChannel == 1) {
            BCPay.getInstance(this).reqAliPaymentAsync(
                    billTitle,                          //订单标题
                    billPrice,                                      //订单金额(分)
                    billNum,                            //订单流水号
                    null,                                           //扩展参数(可以null)
                    payCallback                         //支付完成后回调入口
            );
        } else if (payChannel == 2) {
            BCPay.getInstance(this).reqUnionPaymentAsync(
                    billTitle,                                  //订单标题
                    billPrice,                                              //订单金额(分)
                    billNum,                                    //订单流水号
                    null,                                                   //扩展参数(可以null)
                    payCallback                                 //支付完成后回调入口
            );
        }
    }

}
