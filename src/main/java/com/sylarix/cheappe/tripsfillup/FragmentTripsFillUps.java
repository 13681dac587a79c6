/*
 * Hosts a ViewPager with two child pages, the trips list and the fill-ups list. Their tab titles
 * come from string resources.
 */
package com.sylarix.cheappe.tripsfillup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.utils.AdapterTabs;

/**
 * Two tabs: the user's trips and fill-ups.
 */
public class FragmentTripsFillUps extends Fragment {

	/**
	 * Arguments are attached only when given, so a null bundle leaves the fragment without
	 * arguments.
	 */
	public static FragmentTripsFillUps newInstance(Bundle arguments) {
		FragmentTripsFillUps f = new FragmentTripsFillUps();
		if (null != arguments) {
			f.setArguments(arguments);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tabs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The child fragment manager is used because the pages live inside this fragment rather
		// than in the activity.
		AdapterTabs adaptador = new AdapterTabs(getChildFragmentManager());
		adaptador.addItem(FragmentTrips.newInstance(new Bundle()), getResources().getString(R.string.homeTrips));
		adaptador.addItem(FragmentFillUps.newInstance(new Bundle()), getResources().getString(R.string.homeFillUps));

		ViewPager contenedor = (ViewPager) view.findViewById(R.id.contenedor);
		// With two pages the limit is 1, which keeps the page not on screen alive, so switching
		// tabs does not rebuild it.
		contenedor.setOffscreenPageLimit(adaptador.getCount() - 1);
		contenedor.setAdapter(adaptador);
	}
}
