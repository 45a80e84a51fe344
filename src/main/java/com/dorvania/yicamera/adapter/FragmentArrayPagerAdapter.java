/*
 * Feeds a ViewPager from an array of fragments, taking page ids and positions from the fragment
 * objects themselves rather than from their indexes.
 */
package com.dorvania.yicamera.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pager over a fixed array of fragments. The array can be swapped with setFragments; each page is
 * keyed by its fragment, so a fragment keeps its page state when others are added or removed.
 */
public class FragmentArrayPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments;

    public FragmentArrayPagerAdapter(FragmentManager fm, Fragment... fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public void setFragments(Fragment[] fragments) {
        // This does not notify the pager; call notifyDataSetChanged afterwards so the pager asks
        // getItemPosition about each of its current pages.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments[position]);
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == object) {
                return i;
            }
        }
        // A fragment no longer in the array gets POSITION_NONE, which makes the pager drop its
        // page; a fragment still in the array moves to its new index.
        return POSITION_NONE;
    }
}
