/*
 * Holds a user's trips as a list and turns their start times into calendar days for grouping.
 */
package com.sylarix.cheappe.obxetos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Trips extends ArrayList<Trip>{

	private static final long serialVersionUID = 6624173120857045731L;

	public Trips(List<Trip> obxetos){
		super(obxetos);
	}

	public Trips(){
		super();
	}

	/**
	 * Distinct start days, newest first, cut to local midnight. Trips without a start date give
	 * no day.
	 */
	public ArrayList<Date> getDates(){
		// The days come from the default time zone's Calendar, so a trip at 08:10 and one at 19:30
		// on the same local day both become that day's midnight and only one is kept. Date
		// equality compares milliseconds, which is why the truncation must zero every field below
		// the hour.
		ArrayList<Date> dias = new ArrayList<Date>();
		for(int i=0; i<size(); i++){
			Date data = get(i).getStartLocationDate();
			if (data == null) continue;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(data);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);

			Date aux = calendar.getTime();
			if (!dias.contains(aux)){
				dias.add(aux);
			}
		}
		Collections.sort(dias, Collections.reverseOrder());
		return dias;
	}
}
