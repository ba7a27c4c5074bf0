/*
 * Holds the fragments and tab titles of a pager in two parallel lists, filled in order by
 * addFragment, so page n shows fragments[n] under titles[n].
 */
package com.dorteza.animex.android.downloadmanager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DownloadPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public DownloadPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Adds to both lists together so their indexes stay aligned; no change notification is sent
     * here.
     */
    public void addFragment(final Fragment fragment, final String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Replaces the first two titles in place and notifies so the tabs redraw. At least two
     * fragments must have been added first, or set throws IndexOutOfBoundsException.
     */
    public void setTitles(final String firstTitle, final String secondTitle) {
        titles.set(0, firstTitle);
        titles.set(1, secondTitle);
        notifyDataSetChanged();
    }
}
