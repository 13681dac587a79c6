/*
 * Shows a form for fuel type and litres per 100 km, filled from the default SharedPreferences,
 * which fall back to diesel and "7" when unset. Saving validates the litres and writes both values
 * locally first. It then merges them into the current Parse user's "preferences" JSON and saves
 * that in the background, so the local values are set even if the server save fails. The cards
 * button swaps this screen for the cards list.
 */
package com.sylarix.cheappe.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.gasstationcards.FragmentCards;
import com.sylarix.cheappe.utils.LogFile;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's preferences: fuel type and litres per 100 km, kept in the default preferences and in
 * the user's "preferences" on the server. Also the way to the cards screen.
 */
public class FragmentSettings extends Fragment {

	private RadioGroup fuelType;
	private EditText liters100km;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		fuelType = (RadioGroup) view.findViewById(R.id.fuelType);
		liters100km = (EditText) view.findViewById(R.id.liters100km);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Any stored value other than "gasoline", including a missing one, checks diesel.
		fuelType.check("gasoline".equals(prefs.getString("fueltype", "diesel")) ? R.id.gasoline : R.id.diesel);
		liters100km.setText(prefs.getString("liters100km", "7"));

		view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gardar();
			}
		});

		view.findViewById(R.id.cards).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding the swap to the back stack lets Back return to these settings.
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, FragmentCards.newInstance(new Bundle())).addToBackStack(null).commit();
			}
		});
	}

	/**
	 * An empty entry after trimming marks the field with an error and returns before anything is
	 * stored. Any other text is stored as typed, without being parsed as a number.
	 */
	private void gardar() {
		String litros = liters100km.getText().toString().trim();
		if (litros.isEmpty()) {
			liters100km.setError(getString(R.string.settingsLiters100km));
			return;
		}
		// Any checked id other than gasoline, including none checked, is stored as diesel.
		String carburante = fuelType.getCheckedRadioButtonId() == R.id.gasoline ? "gasoline" : "diesel";

		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString("fueltype", carburante).putString("liters100km", litros).apply();

		ParseUser user = ParseUser.getCurrentUser();
		// Reusing the user's existing preferences object keeps any other keys it holds. Only when
		// the user has none does a fresh object start.
		JSONObject prefsJSON = user.getJSONObject("preferences");
		if (prefsJSON == null) {
			prefsJSON = new JSONObject();
		}
		try {
			prefsJSON.put("fueltype", carburante);
			prefsJSON.put("liters100km", litros);
		} catch (JSONException e) {
		}
		user.put("preferences", prefsJSON);
		// A failed server save is only logged, so the local preferences may then differ from the
		// user's server copy.
		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					LogFile.log(e.getMessage());
				}
			}
		});
	}
}
