/*
 * A pager adapter serving fragments from a list given through setFragments. Until that list is
 * set, the count is 0.
 */
package com.fenrelia.appcenter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentListAdapter extends FragmentPagerAdapter{

	private ArrayList<Fragment> fragments;
	
	public FragmentListAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setFragments(ArrayList<Fragment> fragments)
    {
        // The list is stored by reference, so later changes to it show through; calling
        // notifyDataSetChanged after such changes lets the pager see them.
        this.fragments = fragments;
    }
	
	// Pages are kept alive; nothing is destroyed here.
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public Fragment getItem(int position) {
		// A null or empty list yields null. A position past the end of a non-empty list throws
		// IndexOutOfBoundsException.
		if(fragments != null && fragments.size() > 0){
			return fragments.get(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		if(fragments != null){
			return fragments.size();
		}
		return 0;
	}

}
