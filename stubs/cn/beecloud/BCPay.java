/*
 * Stand-in for the BeeCloud payment SDK (billing, not served): every payment answers unpaid, as
 * a failed payment with no bill. Only a test's own call to answerPaidForTest makes it answer
 * paid. No WeChat app is installed here.
 */
package cn.beecloud;

import android.content.Context;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;

import java.util.Map;

public class BCPay {

    private static boolean answerPaid;

    private BCPay() {
    }

    /**
     * For tests only: whether later payments answer paid.
     */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /**
     * The reason WeChat pay can't be set up, or null when it can.
     */
    public static String initWechatPay(Context context, String wechatAppId) {
        return "WeChat is not installed";
    }

    /**
     * Always false in this stub, whereas the BeeCloud SDK checks for an installed WeChat app that
     * supports payment.
     */
    public static boolean isWXAppInstalledAndSupported() {
        return false;
    }

    public static boolean isWXPaySupported() {
        return false;
    }

    public static BCPay getInstance(Context context) {
        return new BCPay();
    }

    public void reqWXPaymentAsync(String billTitle, Integer billTotalFee, String billNum,
                                  Map<String, String> optional, BCCallback callback) {
        pay(billNum, callback);
    }

    public void reqAliPaymentAsync(String billTitle, Integer billTotalFee, String billNum,
                                   Map<String, String> optional, BCCallback callback) {
        pay(billNum, callback);
    }

    public void reqUnionPaymentAsync(String billTitle, Integer billTotalFee, String billNum,
                                     Map<String, String> optional, BCCallback callback) {
        pay(billNum, callback);
    }

    /**
     * Answers on a worker thread, as the SDK does.
     */
    private void pay(final String billNum, final BCCallback callback) {
        final boolean paid = answerPaid;
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.done(paid
                        ? new BCPayResult(BCPayResult.RESULT_SUCCESS, null, billNum)
                        : new BCPayResult(BCPayResult.RESULT_FAIL, "FAIL_NOT_PAID", null));
            }
        }).start();
    }
}
