/*
 * Serves the given fragment list to a ViewPager: the page count is the list size, and page n is
 * the nth fragment in the list.
 */
package com.norranor.client.plug.StatusBar;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages a fixed list of fragments.
 */
public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Held by reference; getItem returns these same instances rather than new ones.
     */
    private final ArrayList<Fragment> fragmentsList;

    public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, Activity activity) {
        super(fm);
        this.fragmentsList = fragments;
    }

    @Override
    public int getCount() {
        return fragmentsList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentsList.get(position);
    }
}
