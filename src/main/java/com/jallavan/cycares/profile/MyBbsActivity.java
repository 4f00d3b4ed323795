/*
 * Hosts three tabbed fragment pages in a ViewPager, with a TabPageIndicator bound to the pager as
 * the tab strip. The pager adapter creates each fragment the first time its position is requested
 * and keeps it in an activity field. Later requests for that position then return the same
 * instance.
 */
package com.jallavan.cycares.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jallavan.cycares.R;
import com.jallavan.cycares.fragment.SupportBaseFragment;
import com.viewpagerindicator.TabPageIndicator;

public class MyBbsActivity extends FragmentActivity {

	/**
	 * Tab titles in page order; their count sets the number of pages, and each index matches a
	 * case in getItem.
	 */
	private static final String[] TAB_TITLES = new String[] { "我的贴子",
			"我的评论", "回复我的" };
	
	private MyPostFragment postsFragment;
	private MyCommentFragment commentsFragment;
	private ReplyFragment repliesFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybbs);
		
		BbsPagerAdapter adapter = new BbsPagerAdapter(getSupportFragmentManager()); 
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
	}
	
	public void onBackClick(View v){
		finish();
	}

	class BbsPagerAdapter extends FragmentPagerAdapter {
		public BbsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 would return null, but getCount limits the pager to three
			// positions.
			SupportBaseFragment fragment = null;
			switch (position) {
			case 0:
				if( postsFragment == null ){
					postsFragment = new MyPostFragment();
				}
				
				fragment = postsFragment;
				break;
			case 1:
				if( commentsFragment == null ){
					commentsFragment = new MyCommentFragment();
				}
				
				fragment = commentsFragment;
				break;
			case 2:
				if( repliesFragment == null ){
					repliesFragment = new ReplyFragment();
				}
				
				fragment = repliesFragment;
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the array even for a position past the last tab.
			return TAB_TITLES[position % TAB_TITLES.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return TAB_TITLES.length;
		}
	}
}
