/*
 * Covers the service screens against the seeded server data: keyword search with price ordering,
 * related-product paging after a refresh, the doctor filter, booking a consultation and seeing it
 * under my bookings, and opening the chat from a service page. search() types into a search view's
 * inner EditText and fires the keyboard's search action. choose() picks a row from the popup shown
 * last, so it must follow the click that opened that popup.
 */
package com.jallavan.cycares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.jallavan.cycares.profile.MyBookingVisitActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceTest extends ServerTest {

    /**
     * AppDriver.collect gathers the EditTexts inside the search view, and the first one gets the
     * keyword and IME_ACTION_SEARCH, as pressing search on the keyboard would. A search view with
     * no EditText fails with an IndexOutOfBoundsException.
     */
    private static void search(Activity activity, int searchView, String keyword) {
        List<EditText> inputs = new ArrayList<EditText>();
        AppDriver.collect(activity.findViewById(searchView), EditText.class, inputs);
        inputs.get(0).setText(keyword);
        inputs.get(0).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Picks the option of the popup shown last. */
    private static void choose(String option) {
        // The latest popup's content view must be a ListView whose rows hold the option texts.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AppDriver.clickRow(options, option);
    }

    @Test
    public void productsAreFoundByKeywordAndOrderedByPrice() throws Exception {
        Activity search = open(SearchProductActivity.class);
        assertTrue(AppDriver.waitForText(search, R.id.tv_listitem_card_title, "肿瘤专项1"));
        search(search, R.id.sv_search_product, "美容");
        // The keyword's own reply lands first, so the sorted one is not overwritten by it.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(search, R.id.tv_listitem_card_title).toString()
                .matches("\\[美容专项\\d+(, 美容专项\\d+){3}]"), 10000));
        AppDriver.click(search, R.id.tv_search_product_filter_order);
        choose("价格");
        // The list is polled until it holds four cards with 美容专项4 first. The full order is then
        // checked: 4, 10, 16 and 22, which is how the seeded data sorts by price.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(search, R.id.tv_listitem_card_title).size() == 4
                && AppDriver.texts(search, R.id.tv_listitem_card_title).get(0).equals("美容专项4"), 10000));
        assertEquals("[美容专项4, 美容专项10, 美容专项16, 美容专项22]", AppDriver.texts(search, R.id.tv_listitem_card_title).toString());
        assertEquals("价格", AppDriver.texts(search, R.id.tv_search_product_filter_order).get(0));
    }

    @Test
    public void relatedProductsPageOnAfterTheDetailIsRefreshed() throws Exception {
        Activity product = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 25));
        final android.widget.GridView related = (android.widget.GridView) product.findViewById(R.id.gv_product_detail_relaproduct);
        // The first page of related products holds 4 items. After a refresh, tapping the load-more
        // view must append a second page to reach 8 rather than start over.
        assertTrue(AppDriver.waitFor(() -> related.getCount() == 4, 10000));
        final com.handmark.pulltorefresh.library.PullToRefreshBase<?> refresh =
                (com.handmark.pulltorefresh.library.PullToRefreshBase<?>) product.findViewById(R.id.sv_product_detail_container);
        refresh.setRefreshing(true);
        // Load-more is tapped only after the refresh has finished, so the two requests do not
        // overlap.
        assertTrue(AppDriver.waitFor(() -> !refresh.isRefreshing(), 10000));
        AppDriver.click(product, R.id.lmv_product_detail_relaproduct);
        assertTrue(AppDriver.waitFor(() -> related.getCount() == 8, 10000));
    }

    @Test
    public void doctorsAreFilteredToThoseWhoComeToChina() throws Exception {
        Activity search = open(SearchDoctorActivity.class);
        assertTrue(AppDriver.waitForText(search, R.id.tv_listitem_doctor_name, "医生1"));
        AppDriver.click(search, R.id.tv_search_doctor_filter_visit_china);
        choose("可来华");
        // Only every fourth seeded doctor, 1, 5, 9 and so on up to 25, comes to China.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(search, R.id.tv_listitem_doctor_name).toString()
                .equals("[医生1, 医生5, 医生9, 医生13, 医生17, 医生21, 医生25]"), 10000));
    }

    @Test
    public void aBookedConsultationShowsUnderMyBookings() throws Exception {
        logIn();
        Activity doctor = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), DoctorDetailActivity.class)
                .putExtra(DoctorDetailActivity.EXTRA_DOCTOR_ID, 7));
        assertTrue(AppDriver.waitForText(doctor, R.id.tv_doctor_detail_title, "医生7"));
        AppDriver.clickText(doctor, R.string.doctor_booking);
        Activity booking = AppDriver.next(doctor, 1000);
        assertSame(BookingDoctorActivity.class, booking.getClass());
        type(booking, R.id.et_booking_name, "张三");
        type(booking, R.id.et_booking_mobile, "13800000000");
        RadioGroup types = (RadioGroup) booking.findViewById(R.id.rg_booking_type);
        // Checks the third booking type (index 2). The test later expects that booking's type to
        // read as the booking_video_fee string.
        types.check(types.getChildAt(2).getId());
        AppDriver.clickText(booking, R.string.booking_submit);
        assertTrue(AppDriver.waitFor(booking::isFinishing, 10000));

        Activity bookings = open(MyBookingVisitActivity.class);
        assertTrue(AppDriver.waitForText(bookings, R.id.tv_listitem_booking_visit_doctor_name, "医生7"));
        assertEquals(booking.getString(R.string.booking_video_fee), AppDriver.texts(bookings, R.id.tv_listitem_booking_visit_type).get(0));
        // The booking_visit_time string is formatted with today's date in yyyy-MM-dd form, and the
        // listed time must begin with that text.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(AppDriver.texts(bookings, R.id.tv_listitem_booking_visit_time).get(0)
                .startsWith(booking.getString(R.string.booking_visit_time, today)));
    }

    @Test
    public void aServiceShowsItsIntroAndProductsAndOpensTheChat() throws Exception {
        Activity service = open(ServiceHwtjActivity.class);
        assertTrue(AppDriver.waitForText(service, R.id.tv_listitem_card_title, "心血管专项2"));
        AppDriver.clickText(service, R.string.service_online);
        // The chat intent is only inspected, never started. Its class name is exactly
        // "chat.ChatActivity", outside the app's package.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("chat.ChatActivity", chat.getComponent().getClassName());
    }
}
