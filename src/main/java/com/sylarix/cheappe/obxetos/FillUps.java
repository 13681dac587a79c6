/*
 * List of fill-ups that can also list the distinct days they happened on.
 */
package com.sylarix.cheappe.obxetos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FillUps extends ArrayList<FillUp>{


	private static final long serialVersionUID = 8435360402785966059L;
	
	public FillUps(List<FillUp> obxetos){
		for(int i=0; i<obxetos.size(); i++){
			this.add(obxetos.get(i));
		}
	}
	
	public FillUps(){
		
	}
	
	/**
	 * Each date is cut to midnight in the default time zone, and each day is kept once, in
	 * first-seen order. For example, fill-ups at 9:00 and 18:00 on one day give a single date.
	 */
	public ArrayList<Date> getDates(){
		ArrayList<Date> dias = new ArrayList<Date>();
		for(int i=0; i<size(); i++){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(get(i).getDate());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);

			Date aux = calendar.getTime();
			
			if (!dias.contains(aux)){
				dias.add(aux);
			}
		}
		return dias;
	}
	

}
