/*
 * Drives the app's order screens under Robolectric against the ApiServer that ServerTest starts
 * for each test. The flows covered are buying a product, paying from an order's detail, paying an
 * order cancelled in the meantime, and cancelling from the unpaid list. Each test steers screens
 * through AppDriver and then checks the server's own record of the order with order(id), which
 * fetches the logged-in user's orders over HTTP. BCPay.answerPaidForTest decides whether a payment
 * attempt is reported as paid, and unpaid() sets it back to false after every test so a paid
 * answer cannot leak into the next one.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jallavan.cycares.exitorder.LeaveOrderActivity;
import com.jallavan.cycares.model.Order;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.beecloud.BCPay;

public class OrderTest extends ServerTest {

    @After
    public void unpaid() {
        BCPay.answerPaidForTest(false);
    }

    /**
     * Scans the array under "result" in the userOrders reply for a matching "id". Throwing an
     * AssertionError instead of returning null makes a missing order fail the test with its id,
     * e.g. "no order 21".
     */
    private JSONObject order(int id) throws Exception {
        JSONArray orders = new JSONObject(get("/Api/Android/Order/userOrders?token=" + token())).getJSONArray("result");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getInt("id") == id) {
                return orders.getJSONObject(i);
            }
        }
        throw new AssertionError("no order " + id);
    }

    /**
     * Read from AppSession on every call, so it reflects the session that logIn() set up rather
     * than a value captured earlier.
     */
    private static String token() {
        return com.jallavan.cycares.common.AppSession.getAccessToken();
    }

    @Test
    public void anOrderStaysUnpaidUntilThePaymentGoesThroughThenARefundIsAsked() throws Exception {
        logIn();
        Activity product = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 2));
        assertTrue(AppDriver.waitForText(product, R.id.tv_product_detail_title, "心血管专项2"));
        AppDriver.click(product, R.id.ll_product_detail_order);
        Activity pay = AppDriver.next(product, 10000);
        assertSame(PayActivity.class, pay.getClass());
        // The WeChat payment option must be hidden on the pay screen.
        assertEquals(View.GONE, pay.findViewById(R.id.fl_pay_weixin_container).getVisibility());
        final Order order = pay.getIntent().getParcelableExtra(PayActivity.EXTRA_ORDER);
        // The pay screen is built from the Order parcelled into its intent, which is also kept so
        // the server can later be told that order's number was paid.
        assertTrue(AppDriver.texts(pay, R.id.tv_pay_order_money).get(0).contains("1350.50"));

        AppDriver.clickText(pay, R.string.pay_confirm);
        // With BCPay answering "not paid", confirming must end with the payment-failure toast and
        // a closed progress dialog. The server must still report status 0 for the order.
        assertTrue(AppDriver.waitFor(() -> "支付失败,请核对金额是否正确".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, order(order.getId()).getInt("status"));

        BCPay.answerPaidForTest(true);
        AppDriver.clickText(pay, R.string.pay_confirm);
        // A condition that is never true just lets the app run for 1.5 s. The pay screen must
        // still be open because the server has not yet recorded the payment, so BCPay's paid
        // answer alone does not finish it.
        AppDriver.waitFor(() -> false, 1500);
        assertFalse(pay.isFinishing());
        // Only once the server marks this order number paid may the pay screen finish. Its next
        // started intent is then taken from the application shadow and started by hand.
        server.markPaid(order.getOrderNum());
        assertTrue(AppDriver.waitFor(pay::isFinishing, 10000));
        Activity detail = AppDriver.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertSame(OrderDetailActivity.class, detail.getClass());
        assertEquals("已支付", AppDriver.texts(detail, R.id.tv_order_detail_status).get(0));

        // Requesting a refund opens a dialog for the reason. Once it is confirmed, the detail must
        // show the refund-in-progress text and the server must hold status 6 with the typed
        // reason.
        AppDriver.click(detail, R.id.btn_order_detail_req_refund);
        ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_refund_reason)).setText("行程变更");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_refund_reason_ok).performClick();
        assertTrue(AppDriver.waitForText(detail, R.id.tv_order_detail_status, "退款处理中"));
        assertEquals(6, order(order.getId()).getInt("status"));
        assertEquals("行程变更", order(order.getId()).getString("reason"));
    }

    /** Logs in and opens my orders on the unpaid page, which shows order 21. */
    private static Activity unpaidOrders() throws Exception {
        logIn();
        Activity orders = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LeaveOrderActivity.class));
        ((android.support.v4.view.ViewPager) orders.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(AppDriver.waitForText(orders, R.id.tv_oreder_product_title, "体检专项21"));
        return orders;
    }

    /** The detail of order 21, opened from the unpaid page. */
    private static Activity unpaidOrderDetail() throws Exception {
        Activity orders = unpaidOrders();
        AppDriver.clickRow(AppDriver.list(orders, R.id.lv_product_notpaid), "体检专项21");
        Activity detail = AppDriver.next(orders, 1000);
        assertSame(OrderDetailActivity.class, detail.getClass());
        return detail;
    }

    @Test
    public void anOrderPaidFromItsDetailShowsWhenItWasPaid() throws Exception {
        Activity detail = unpaidOrderDetail();
        AppDriver.click(detail, R.id.btn_order_detail_pay);
        Activity pay = AppDriver.next(detail, 1000);
        BCPay.answerPaidForTest(true);
        AppDriver.clickText(pay, R.string.pay_confirm);
        server.markPaid(((Order) pay.getIntent().getParcelableExtra(PayActivity.EXTRA_ORDER)).getOrderNum());
        assertTrue(AppDriver.waitFor(pay::isFinishing, 10000));
        // returnTo brings the detail back to the front after the pay screen finishes, so it can
        // show the paid status. The pay time must begin with today's date in the yyyy.MM.dd form
        // the screen uses.
        AppDriver.returnTo(detail, pay);
        assertEquals("已支付", AppDriver.texts(detail, R.id.tv_order_detail_status).get(0));
        String today = new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date());
        assertTrue(AppDriver.texts(detail, R.id.tv_order_detail_pay_time).get(0).startsWith(today));
    }

    @Test
    public void anOrderCancelledWhileBeingPaidEndsTheWait() throws Exception {
        Activity detail = unpaidOrderDetail();
        AppDriver.click(detail, R.id.btn_order_detail_pay);
        Activity pay = AppDriver.next(detail, 1000);
        get("/Api/Android/Order/cancel?id=21&token=" + token());
        BCPay.answerPaidForTest(true);
        AppDriver.clickText(pay, R.string.pay_confirm);
        // The progress dialog appears while the app waits for the server to record the payment.
        // Because the order can no longer be paid, the dialog must still close within 10 s, and
        // the pay screen must stay open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void anUnpaidOrderIsCancelledFromTheList() throws Exception {
        Activity orders = unpaidOrders();
        // Rows may carry a cancel view that is not shown, so only the first visible one is
        // clicked. The test then expects that row to be order 21.
        for (View cancel : AppDriver.views(orders, R.id.tv_product_order_cancel)) {
            if (cancel.isShown()) {
                cancel.performClick();
                break;
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_dialog_ok).performClick();
        // The cancel request completes asynchronously, so the server's status for order 21 is
        // polled until it reads 3.
        assertTrue(AppDriver.waitFor(() -> order(21).getInt("status") == 3, 10000));
    }
}
