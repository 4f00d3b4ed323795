/*
 * Keeps the attached activity in a field for subclasses. It reports each fragment as a page to
 * MobclickAgent, named by the simple name of its runtime class.
 */
package com.jallavan.cycares.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

/**
 * BaseFragment for the support-library pagers: the same activity field and page tracking.
 */
public class SupportBaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start and end are paired with resume and pause, so a page is timed only while resumed.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
