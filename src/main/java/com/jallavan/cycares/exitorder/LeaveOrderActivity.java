/*
 * Hosts four order tabs in a ViewPager. A FragmentPagerAdapter creates an order-list fragment for
 * each page, and a TabPageIndicator bound to the pager shows the titles. Page index, title and
 * fragment line up by position: 0 all orders, 1 unpaid, 2 paid, 3 cancelled.
 */
package com.jallavan.cycares.exitorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.fragment.SupportBaseFragment;
import com.viewpagerindicator.TabPageIndicator;

public class LeaveOrderActivity extends BaseActivity{
 /**
  * Tab labels in page order. The array length also sets the page count, so a new tab needs both an
  * entry here and a case in getItem.
  */
 private static final String[] titles = new String[] { "全部订单", "未支付", "已支付",
			"已取消"};

    private AllOrderFragment allOrderFragment;
    private UnpaidOrderFragment unpaidOrderFragment;
    private PaidOrderFragment paidOrderFragment;
    private CancelledOrderFragment cancelledOrderFragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_order);

        OrderPagerAdapter adapter = new OrderPagerAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        // Bound after pager.setAdapter, because the indicator's setViewPager needs the pager's
        // adapter already set.
        indicator.setViewPager(pager);
    }
    
    class OrderPagerAdapter extends FragmentPagerAdapter {

        public OrderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a new fragment on each call. FragmentPagerAdapter asks for one only when the
         * fragment manager does not already hold that page. Positions outside 0-3 would return
         * null, but getCount keeps positions in range.
         */
        @Override
        public Fragment getItem(int position) {
            SupportBaseFragment f = null;
            switch (position) {
                case 0:
                    f = new AllOrderFragment();
                    break;
                case 1:
                	f = new UnpaidOrderFragment();
                	break;
                case 2:
                	f = new PaidOrderFragment();
                	break;
                case 3:
                	f = new CancelledOrderFragment();
                	break;
              }
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // toUpperCase leaves these Chinese titles unchanged; the modulo keeps the index inside
            // the array.
            return titles[position % titles.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}
