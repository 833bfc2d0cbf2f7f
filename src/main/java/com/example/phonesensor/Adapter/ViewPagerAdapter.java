/*
 * Supplies a fixed list of fragments to a pager: getItem returns the fragment at a position and
 * getCount the list size, so a null list is treated as having no pages.
 */
package com.example.phonesensor.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mfragmentList;
    public ViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> mFragments){
        super(fragmentManager);
        // The caller's list object itself is kept, not a copy of it.
        this.mfragmentList=mFragments;

    }
    @Override
    public Fragment getItem(int position) {
        return mfragmentList == null ? null : mfragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mfragmentList == null ? 0 : mfragmentList.size();
    }

}
