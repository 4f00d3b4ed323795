/*
 * Shows a swipeable three-page intro with a dot indicator, and the last page's startup image opens
 * MainActivity and closes this screen. An inner PagerAdapter inflates the pages from layout
 * resources on demand, in the order of its layoutIds array.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

public class WelcomeActivity extends BaseActivity {
    private LayoutInflater inflater;
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        inflater = getLayoutInflater();
        pager = (ViewPager) findViewById(R.id.vp_welcome_page);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.cpi_welcome_page);

        // No-op listener; page changes need no handling here.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(new WelcomePagerAdapter());
        // Must follow setAdapter, because the indicator requires the pager to already have an
        // adapter.
        pageIndicator.setViewPager(pager);
    }

    public class WelcomePagerAdapter extends PagerAdapter {
        /**
         * Pages appear in array order, so layout_welcome_page2 is shown first; the last entry is
         * the page whose startup view ends the intro.
         */
        int[] layoutIds = new int[]{R.layout.layout_welcome_page2,
                R.layout.layout_welcome_page1, R.layout.layout_welcome_page3};

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the container by hand.
            View view = inflater.inflate(layoutIds[position], null);
            container.addView(view);
            // Only the last page gets the listener, and its layout must contain iv_welcome_startup
            // or findViewById returns null here.
            if (position == layoutIds.length - 1) {
                View startupView = view.findViewById(R.id.iv_welcome_startup);
                startupView.setClickable(true);
                startupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        // finish removes the intro from the back stack, so Back from MainActivity
                        // does not return here.
                        finish();
                    }
                });
            }
            return view;
        }
    }
}
