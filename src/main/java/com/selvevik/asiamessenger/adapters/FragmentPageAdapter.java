/*
 * Feeds a ViewPager from a list of fragment and title pairs, built up with addPage before the
 * pager reads it. Each position returns the stored fragment and title at that index, and the page
 * count is the list size.
 */
package com.selvevik.asiamessenger.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentPageAdapter extends FragmentStatePagerAdapter {

    Activity activity;

    List<PageInfo> pages = new ArrayList<>();

    public class PageInfo {
        public final Fragment fragment;
        public final String title;

        public PageInfo(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }

    }

    public FragmentPageAdapter(Activity a, FragmentManager fm) {
        super(fm);
        this.activity = a;
    }

    @Override
    public Fragment getItem(int i) {
        return pages.get(i).fragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    /**
     * Appends, so pages appear in the order they are added. The same Fragment object is returned
     * each time its position is asked for.
     */
    public void addPage(Fragment f, String title) {
        pages.add(new PageInfo(f, title));
    }
}
