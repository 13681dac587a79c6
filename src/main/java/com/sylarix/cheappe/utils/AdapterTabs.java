/*
 * Keeps pages and their titles in two parallel lists that share an index. Each call to addItem
 * appends to both lists, so the order of those calls is the order of the tabs.
 */
package com.sylarix.cheappe.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a ViewPager, each with the title its tab shows.
 */
public class AdapterTabs extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titulos = new ArrayList<String>();

	public AdapterTabs(FragmentManager fm) {
		super(fm);
	}

	public void addItem(Fragment fragment, String titulo) {
		fragments.add(fragment);
		titulos.add(titulo);
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the stored instance itself; an index past the added items throws.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titulos.get(position);
	}
}
