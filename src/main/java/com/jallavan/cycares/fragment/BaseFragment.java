/*
 * Base for the app's fragments: keeps the attaching Activity in activity for subclasses and
 * reports each page's start and end to the analytics agent, keyed by the runtime subclass name.
 */
package com.jallavan.cycares.fragment;

import android.app.Activity;
import android.app.Fragment;

public class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
