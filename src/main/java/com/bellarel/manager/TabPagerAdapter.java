/*
 * Holds the pager's fragments and titles in two parallel lists filled together by addFragment, so
 * index i in each belongs to the same page. getItem, getCount and getPageTitle read those lists by
 * position.
 */
package com.bellarel.manager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de páginas que guarda los fragmentos y sus títulos.
 */
class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final List fragments = new ArrayList();
    private final List titles = new ArrayList();

    public TabPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        // Position is a list index, so pages appear in the order addFragment was called.
        return (Fragment) fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: las páginas se vuelven a crear siempre
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position at or beyond getCount throws IndexOutOfBoundsException from the list.
        return (CharSequence) titles.get(position);
    }

}
