/*
 * Hosts four tab pages (service, news, bbs, profile) in one container and switches between them by
 * hiding and showing fragments rather than replacing them. Each fragment is created on its first
 * selection and added under a fixed tag. currentTabView and currentFragment record the active tab,
 * so a switch only hides the previous page. After the activity is recreated, the fragments the
 * manager restored are found by tag and hidden before the default tab is selected.
 */
package com.jallavan.cycares;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.jallavan.cycares.fragment.BbsFragment;
import com.jallavan.cycares.fragment.NewsFragment;
import com.jallavan.cycares.fragment.ProfileFragment;
import com.jallavan.cycares.fragment.ServiceFragment;
import com.jallavan.cycares.helper.Logger;

public class MainActivity extends BaseActivity {

    /**
     * Tags are used both when a fragment is first added and when it is looked up after recreation,
     * so each must stay unique and unchanged.
     */
    private static final String TAG_PROFILE = "profile";
    private static final String TAG_NEWS = "news";
    private static final String TAG_SERVICE = "service";
    private static final String TAG_BBS = "bbs";
    private FragmentManager fragmentManager;
    private ServiceFragment serviceFragment;
    private BbsFragment bbsFragment;
    private NewsFragment newsFragment;
    private ProfileFragment profileFragment;
    private Fragment currentFragment;
    private View currentTabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager = getFragmentManager();
        // On recreation the fragment fields start null and currentFragment is unknown, so every
        // restored fragment is hidden; otherwise restored pages could overlap the one selected
        // next.
        if (savedInstanceState != null) {
            serviceFragment = (ServiceFragment) fragmentManager.findFragmentByTag(TAG_SERVICE);
            bbsFragment = (BbsFragment) fragmentManager.findFragmentByTag(TAG_BBS);
            newsFragment = (NewsFragment) fragmentManager.findFragmentByTag(TAG_NEWS);
            profileFragment = (ProfileFragment) fragmentManager.findFragmentByTag(TAG_PROFILE);

            FragmentTransaction ft = fragmentManager.beginTransaction();

            if (profileFragment != null && profileFragment.isAdded()) {
                ft.hide(profileFragment);
            }

            if (newsFragment != null && newsFragment.isAdded()) {
                ft.hide(newsFragment);
            }


            if (bbsFragment != null && bbsFragment.isAdded()) {
                ft.hide(bbsFragment);
            }


            if (serviceFragment != null && serviceFragment.isAdded()) {
                ft.hide(serviceFragment);
            }

            ft.commit();
            Logger.logDebug("main", "fragment 被回收了，现在又复活了");
        }

        // Selects the service tab at start; after recreation its restored fragment is already
        // added, so it is shown rather than added a second time.
        onTabItemClick(findViewById(R.id.ll_main_tabitem_service));
    }

    public void onTabItemClick(View v) {

        // Tapping the tab that is already selected does nothing.
        if (currentTabView != v) {

            if (currentTabView != null)
                currentTabView.setSelected(false);

            currentTabView = v;
            currentTabView.setSelected(true);
            Fragment newFragment;
            String newFragmentTag;
            switch (v.getId()) {
                case R.id.ll_main_tabitem_news:
                    if (newsFragment == null) {
                        newsFragment = new NewsFragment();
                    }
                    newFragment = newsFragment;
                    newFragmentTag = TAG_NEWS;
                    break;
                case R.id.ll_main_tabitem_bbs:
                    if (bbsFragment == null) {
                        bbsFragment = new BbsFragment();
                    }
                    newFragment = bbsFragment;
                    newFragmentTag = TAG_BBS;
                    break;
                case R.id.ll_main_tabitem_service:
                    if (serviceFragment == null) {
                        serviceFragment = new ServiceFragment();
                    }
                    newFragment = serviceFragment;
                    newFragmentTag = TAG_SERVICE;
                    break;
                case R.id.ll_main_tabitem_profile:
                    if (profileFragment == null) {
                        profileFragment = new ProfileFragment();
                    }
                    newFragment = profileFragment;
                    newFragmentTag = TAG_PROFILE;
                    break;
                // Views other than the four tab ids do not change the displayed fragment.
                default:
                    return;
            }

            if (currentFragment != newFragment) {

                FragmentTransaction ft = fragmentManager.beginTransaction();
                // A fragment already in the manager is only shown; one not yet added is added with
                // its tag, which is what later lets findFragmentByTag recover it.
                if (newFragment.isAdded()) {

                    if (currentFragment != null)
                        ft.hide(currentFragment);

                    ft.show(newFragment);

                } else {
                    if (currentFragment != null)
                        ft.hide(currentFragment);

                    ft.add(R.id.fl_page, newFragment, newFragmentTag);

                }

                ft.commit();
                // Remembered so the next switch knows which page to hide.
                currentFragment = newFragment;
            }
        }
    }
}
