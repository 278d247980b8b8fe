/*
 * Supplies a fixed list of fragments and their tab titles to a ViewPager, matching the two by
 * position.
 */
package com.ralsavel.sdk.view.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
	/**
	 * These default titles are replaced by the constructor's array.
	 */
	private String[] titles = {"全部", "成功", "不成功"};
	List<Fragment> fragments = new ArrayList<>();

	/**
	 * titles needs at least as many entries as fragments, since getCount follows fragments while
	 * getPageTitle indexes titles by the same position.
	 */
	public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm);
		this.fragments = fragments;
		this.titles  = titles;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
