/*
 * Wraps a Parse "GasStation" record and reads its nested JSON fields: address parts, a day-name
 * timetable, fuel prices and price history, each keyed by the fuel codes GASOLINE and DIESEL.
 * isOpen combines the timetable with the current time, and GasStations uses it to filter lists.
 * Discount, coupon, distance and duration values are put on the object as extra fields so later
 * code can read them back. The static helpers build Parse queries by radius, by nearness, or by
 * the station names listed in a card's discounts.
 */
package com.sylarix.cheappe.obxetos;

import com.sylarix.cheappe.gasstations.GasStationsConfig;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("GasStation")
public class GasStation extends ParseObject implements Serializable{
	
	private static final long serialVersionUID = -1971848928416992391L;
	
	/**
	 * Fuel codes taken by getService, getHistoric and the discount and coupon methods;
	 * parseFuelToFuel and fuelToParseFuel map them to and from the JSON keys below.
	 */
	public static final int GASOLINE = 1;
	public static final int DIESEL = 2;
	
	private static final String NAME = "name";
	private static final String ADDRESS = "address";
	private static final String STREET = "street";
	private static final String CITY = "city";
	private static final String ZIP_CODE = "zip_code";
	private static final String PROVINCE = "province";
	private static final String COUNTRY = "country";
	private static final String LOCATION = "loc";
	private static final String SERVICE = "service";
	private static final String TIMETABLE = "timetable";
	private static final String HISTORIC = "historic";
	
	private static final String GASOLINE_PARSE = "gasoline";
	private static final String DIESEL_PARSE = "diesel";
	
	/**
	 * Timetable JSON keys, chosen from Calendar day constants by calendarDayToJSONDay.
	 */
	private static final String MONDAY = "Monday";
	private static final String TUESDAY = "Tuesday";
	private static final String WEDNESDAY = "Wednesday";
	private static final String THURSDAY = "Thursday";
	private static final String FRIDAY = "Friday";
	private static final String SATURDAY = "Saturday";
	private static final String SUNDAY = "Sunday";
	
	
	public String getId(){
		return this.getObjectId();
	}
	public String getName() {
		return this.getString(NAME);
	}
	
	/**
	 * Each address getter returns null when the address object lacks that key.
	 */
	public String getStreet(){
		JSONObject jsonObject = this.getJSONObject(ADDRESS);
		String result = null;
		try {
			result = jsonObject.getString(STREET);
		} catch (JSONException exception) {}
		
		return result;
	}
	
	public String getCity(){
		JSONObject jsonObject = this.getJSONObject(ADDRESS);
		String result = null;
		try {
			result = jsonObject.getString(CITY);
		} catch (JSONException exception) {}
		
		return result;
	}
	
	public String getZipCode(){
		JSONObject jsonObject = this.getJSONObject(ADDRESS);
		String result = null;
		try {
			result = jsonObject.getString(ZIP_CODE);
		} catch (JSONException exception) {}
		
		return result;
	}
	
	public String getProvince(){
		JSONObject jsonObject = this.getJSONObject(ADDRESS);
		String result = null;
		try {
			result = jsonObject.getString(PROVINCE);
		} catch (JSONException exception) {}
		
		return result;
	}
	
	public String getCountry(){
		JSONObject jsonObject = this.getJSONObject(ADDRESS);
		String result = null;
		try {
			result = jsonObject.getString(COUNTRY);
		} catch (JSONException exception) {}
		
		return result;
	}
	
	public LatLng getLocation() {
		
		ParseGeoPoint point = this.getParseGeoPoint(LOCATION);
		LatLng google = new LatLng(point.getLatitude(), point.getLongitude());
		
		return google;
	}
	
	public ParseGeoPoint getParseLocation() {
		return this.getParseGeoPoint(LOCATION);
	}
	
	/**
	 * Open means the moment 30 minutes from now falls inside today's hours, so a station closing
	 * within the next half hour counts as closed. Example: it closes at 22:00 and it is 21:45 now,
	 * so 22:15 is tested and the result is false. A missing day entry, a "24H" entry or a JSON
	 * error all count as open; an entry with no hours range, such as a closed-day text, counts as
	 * closed.
	 */
	public boolean isOpen() {

		// Un calendario con por defecto 30 minutos mais para poder estar
		// aberta
		Calendar cal = new GregorianCalendar();
		Date ahora = new Date();
		// The shifted moment drives both the weekday and the comparison, so late in the evening
		// the next day's entry can be the one read.
		long time = ahora.getTime() + GasStationsConfig.MINUTOS_ABERTO * 60 * 1000;

		// Setea la hora * +1800000l (1800000 es media hora)
		cal.setTimeInMillis(time);
		int today = cal.get(Calendar.DAY_OF_WEEK);

		boolean isOpen = true;

		JSONObject timetable = this.getJSONObject(TIMETABLE);
		String todayString = calendarDayToJSONDay(today);

		// A day without an entry is treated as open.
		if (timetable.has(todayString)) {
			try {
				String horaString = timetable.getString(todayString);

				// "24H" anywhere in the text wins before any range is parsed.
				if (horaString.contains("24H")) {
					isOpen = true;
				} else {

					// Only the first H:MM-H:MM range found is used, with one or two digits per
					// part, so a split schedule such as "07:00-13:00 16:00-22:00" is judged by its
					// first range alone.
					Pattern pattern = Pattern
							.compile("([0-9]{1,2}):([0-9]{1,2})-([0-9]{1,2}):([0-9]{1,2})");
					Matcher matcher = pattern.matcher(horaString);
					if (!matcher.find()) {
						return false;
					}

					int horaApertura = Integer.valueOf(matcher.group(1));
					int minApertura = Integer.valueOf(matcher.group(2));
					int horaCerre = Integer.valueOf(matcher.group(3));
					int minCerre = Integer.valueOf(matcher.group(4));

					Date now = new Date();

					now.setTime(time);

					// Only hour and minute are replaced, so opening and closing keep the shifted
					// moment's date, seconds and milliseconds.
					cal.set(Calendar.HOUR_OF_DAY, horaApertura);
					cal.set(Calendar.MINUTE, minApertura);
					Date apertura = cal.getTime();

					cal.set(Calendar.HOUR_OF_DAY, horaCerre);
					cal.set(Calendar.MINUTE, minCerre);

					// A 00:00 closing moves to the next midnight, so for "07:00-00:00" a tested
					// 23:10 falls before it.
					if (horaCerre == 0 && minCerre == 0) {
						cal.add(Calendar.DAY_OF_YEAR, 1);
					}

					Date cerre = cal.getTime();

					// Both bounds are strict, and the seconds match, so if the tested moment is
					// 07:00:20 and the station opens at 07:00 the opening time is also 07:00:20
					// and the result is false.
					isOpen = now.before(cerre) && now.after(apertura);
				}

			} catch (JSONException exception) {
				isOpen = true;
			}
		} else {
			isOpen = true;
		}

		return isOpen;
	}

	
	/**
	 * Takes a Calendar day constant and returns that day's raw timetable text, or null when the
	 * day has no entry.
	 */
	public String getDayTimetable(int day){
		JSONObject aux = this.getJSONObject(TIMETABLE);
		String string = null;
		try{
			string = aux.getString(calendarDayToJSONDay(day));
		}catch(JSONException e){}
		
		return string;
	}
	
	private String calendarDayToJSONDay(int day){
		String result;
		
		switch(day){
		case Calendar.SUNDAY: result = SUNDAY;
			break;
		case Calendar.MONDAY: result = MONDAY;
			break;
		case Calendar.TUESDAY: result = TUESDAY;
			break;
		case Calendar.WEDNESDAY: result = WEDNESDAY;
			break;
		case Calendar.THURSDAY: result = THURSDAY;
			break;
		case Calendar.FRIDAY: result = FRIDAY;
			break;
		case Calendar.SATURDAY: result = SATURDAY;
			break;
		default: result = "";
			break;
		}
		
		return result;
	}
	
	
	/**
	 * Returns the price for the given fuel code, or null when the key is missing, not numeric, or
	 * the code is neither GASOLINE nor DIESEL.
	 */
	public Double getService(int servicio){
		Double result = null;
		JSONObject aux = this.getJSONObject(SERVICE);
		
		switch(servicio){
		case GASOLINE:
			try { result = aux.getDouble(GASOLINE_PARSE);} 
			catch (JSONException e) {}
			
			break;
		case DIESEL:
			try { result = aux.getDouble(DIESEL_PARSE);}
			catch (JSONException e) {}
			
			break;
		}
		
		return result;
	}
	
	/**
	 * Returns null for an unknown fuel code, a missing array or an empty array.
	 */
	public ArrayList<Double> getHistoric(int combustible){
		
		JSONObject aux = this.getJSONObject(HISTORIC);
		JSONArray array;
		
		switch(combustible){
		case GASOLINE:
			try { array = aux.getJSONArray(GASOLINE_PARSE);} 
			catch (JSONException e) { return null; }
			
			break;
		case DIESEL:
			try { array = aux.getJSONArray(DIESEL_PARSE);}
			catch (JSONException e) {return null;}
			
			break;
		default:
			return null;
		}
		
		// Parsea un JsonArray a un ArrayList
		try {
			if (array.length() == 0) {
				return null;
			} else {
				ArrayList<Double> lista = new ArrayList<Double>();
				for (int i = 0; i < array.length(); i++) {
					// One non-numeric element makes the whole result null rather than a partial
					// list.
					lista.add(array.getDouble(i));
				}

				return lista;
			}
		} catch (JSONException e) {}
		
		return null;
	}
		
	/**
	 * Each fuel keeps a value and a card id in a pair of fields; other codes write nothing.
	 * hasDiscount, getDiscount and getDiscountCard read the same pair.
	 */
	public void setDiscount(int combustible, double prize, String idTarxeta){
		if(combustible == DIESEL){
			put("dieselDiscount", prize);
			put("dieselDiscountCard", idTarxeta);
		}else if(combustible == GASOLINE){
			put("gasolineDiscount", prize);
			put("gasolineDiscountCard", idTarxeta);
		}
	}
	/**
	 * Stored in metres; GasStations.removeMaxDistance compares it against kilometres times 1000.
	 */
	public void setDistance(int distance){
		put("distance", distance);
	}
	public int getDistance(){
		return this.getInt("distance");
	}
	public void setDuration(long time){
		put("time", time);
	}
	public boolean hasDiscount(int combustible){
		if(combustible == DIESEL){
			return has("dieselDiscount");
		}else if(combustible == GASOLINE){
			return has("gasolineDiscount");
		}else{
			return false;
		}
	}
	public String getDiscountCard(int combustible){
		if(combustible == DIESEL){
			return getString("dieselDiscountCard");
		}else if(combustible == GASOLINE){
			return getString("gasolineDiscountCard");
		}else{
			return null;
		}
	}
	public Double getDiscount(int combustible){
		if(combustible == DIESEL){
			return getDouble("dieselDiscount");
		}else if(combustible == GASOLINE){
			return getDouble("gasolineDiscount");
		}else{
			return null;
		}
	}
	
	/**
	 * Same pairing as the discount fields, under the coupon names read by hasCupon and
	 * getCuponCard.
	 */
	public void setCupon(int combustible, double discount, String idTarxeta){
		if(combustible == DIESEL){
			put("dieselCupon", discount);
			put("dieselCuponCard", idTarxeta);
		}else if(combustible == GASOLINE){
			put("gasolineCupon", discount);
			put("gasolineCuponCard", idTarxeta);
		}
	}
	public boolean hasCupon(int combustible){
		if(combustible == DIESEL){
			return has("dieselCupon");
		}else if(combustible == GASOLINE){
			return has("gasolineCupon");
		}else{
			return false;
		}
	}
	public String getCuponCard(int combustible){
		if(combustible == DIESEL){
			return getString("dieselCuponCard");
		}else if(combustible == GASOLINE){
			return getString("gasolineCuponCard");
		}else{
			return null;
		}
	}
	
	/**
	 * Unknown text gives 0, which matches neither fuel code.
	 */
	public static int parseFuelToFuel(String fuel){
		if(DIESEL_PARSE.equals(fuel)){
			return DIESEL;
		}else if(GASOLINE_PARSE.equals(fuel)){
			return GASOLINE;
		}else{
			return 0;
		}
	}
	public static String fuelToParseFuel(int fuel){
		String resultado;
		
		switch(fuel){
		case DIESEL: resultado = DIESEL_PARSE;
			break;
		case GASOLINE: resultado = GASOLINE_PARSE;
			break;
		default: resultado = "";
		}
		
		return resultado;
	}
	
	// Query create
	public static ParseQuery<GasStation> queryByRadius(double latitude, double longitude, double radio){
		ParseGeoPoint userLocation = new ParseGeoPoint(latitude, longitude);
		ParseQuery<GasStation> query = ParseQuery.getQuery(GasStation.class);
		query.whereWithinKilometers(LOCATION, userLocation, radio);

		return query;
	}
	public static ParseQuery<GasStation> queryByNear(double latitude, double longitude, int number){
		ParseGeoPoint userLocation = new ParseGeoPoint(latitude, longitude);
		ParseQuery<GasStation> query = ParseQuery.getQuery(GasStation.class);
		// whereNear orders results by closeness, so with the limit this returns the nearest
		// stations.
		query.whereNear(LOCATION, userLocation);
		query.setLimit(number);

		return query;
	}
	private static ParseQuery<GasStation> queryByName(String name){
		ParseQuery<GasStation> query = ParseQuery.getQuery(GasStation.class);
		// The search text is upper-cased, so a match needs the stored name to contain it in upper
		// case.
		String nameM = name.toUpperCase(Locale.getDefault());
		query.whereContains(NAME, nameM);

		return query;
	}
	/**
	 * Builds one name query per card discount and ORs them together, keeping at most 10 results.
	 */
	public static ParseQuery<GasStation> queryByGasStationCard(GasStationCard card){
		ArrayList<ParseQuery<GasStation>> querys = new ArrayList<ParseQuery<GasStation>>();
		
		Discounts descontos = card.getDiscounts();
		
		for(int i = 0; i < descontos.size(); i++){
			querys.add(queryByName(descontos.get(i).getGasStation()));
		}
		
		ParseQuery<GasStation> query = ParseQuery.or(querys);
		query.addDescendingOrder(LOCATION);
		query.setLimit(10);
		
		return query;
	}
	
}
