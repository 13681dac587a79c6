/*
 * Trip is a Parse-stored record of a user's trip: setTrip writes it, and typed getters read it
 * back. setTrip stores the owner, the start and end dates, and the raw and OBD JSON as uploaded
 * files. The getters read other fields, namely the start and end location objects, a stats object
 * and a simplified GeoJSON file, none of which setTrip writes. The JSON getters catch
 * JSONException and return zero, an empty string or null instead. All three static queries
 * restrict results to the user's trips that have stats and sort them by date, newest first.
 */
package com.sylarix.cheappe.obxetos;

import android.util.Log;

import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Trip")
public class Trip extends ParseObject implements Serializable{
	
	private static final long serialVersionUID = -8605496340410128289L;
	private static final String USER = "user";
	private static final String DATE = "date";
	private static final String GEOJSON = "geoJSON";
	private static final String SIMPLE_GEOJSON = "simpleGeoJSON";
	private static final String OBDLOG = "obdLog";
	private static final String DATE_END = "dateEnd";

	private static final String START_LOCATION = "startLocation";
	
	/**
	 * Keys read inside each location object. ST_TIME holds milliseconds since the epoch, as passed
	 * to new Date(long).
	 */
	private static final String ST_DISPLAY_NAME = "display_name";
	private static final String ST_NAME = "name";
	private static final String ST_LAT = "lat";
	private static final String ST_LON = "lon";
	private static final String ST_TIME = "time";
	
	private static final String END_LOCATION = "endLocation";
	/**
	 * Keys read inside the stats object. Each stats getter below reads one of them.
	 */
	private static final String STATS = "stats";
	private static final String STAT_DISTANCE = "distance";
	private static final String STAT_DURATION = "duration";
	private static final String STAT_COST = "cost";
	private static final String STAT_EFFICIENCY = "efficiency";
	private static final String STAT_HA = "ha";
	private static final String STAT_HB = "hb";
	private static final String STAT_HC = "hc";
	private static final String STAT_HANDLING= "handling";
	private static final String STAT_HOURS = "hours";
	private static final String STAT_KM = "km";
	private static final String STAT_KPL = "kpl";
	private static final String STAT_SAFETY= "safety";
	private static final String STAT_SCORE = "score";
	
	private static final String TYPE = "type";
	public static final String TYPE_PERSONAL = "personal";
	public static final String TYPE_WORK = "work";

	public Trip(){
		
	}
	
	public void setTrip(ParseUser user, Date dateStart, JSONObject geoJSON, JSONObject obdJSON, Date dateEnd){
		put(USER, user);
		put(DATE, dateStart);
		// Both payloads are stored as files rather than inline fields, serialised with toString
		// and encoded with the platform default charset by getBytes().
		put(GEOJSON, new ParseFile("rawData.geojson", geoJSON.toString().getBytes()));
		put(OBDLOG, new ParseFile("obdData.geojson", obdJSON.toString().getBytes()));
		put(DATE_END, dateEnd);
	}
	
	/**
	 * Returns null when the start location or its time is missing.
	 */
	public Date getStartLocationDate(){
		Date date = null;
		try{
			JSONObject location = getLocation(START_LOCATION);
			date = new Date(location.getLong(ST_TIME));
		}catch(JSONException e){
		}
		return date;
	}
	
	/**
	 * The location under the key, or an empty one when the trip has none, so that reading it
	 * throws the JSONException that the location getters catch.
	 */
	private JSONObject getLocation(String key){
		JSONObject location = getJSONObject(key);
		return location == null ? new JSONObject() : location;
	}

	public String getStartLocationDisplayName(){
		String s = "";
		try{
			s = getLocation(START_LOCATION).getString(ST_DISPLAY_NAME);
		}catch(JSONException e){
		}				
		return s;
	}
	public String getStartLocationName(){
		String s = "";
		try{
			s = getLocation(START_LOCATION).getString(ST_NAME);
		}catch(JSONException e){			
		}						
		return s;
	}
	/**
	 * Needs both lat and lon. If either is missing the result is null, never a half-filled point.
	 */
	public LatLng getStartLocationCoordinates(){
		LatLng lng = null;
		try{
			JSONObject location = getLocation(START_LOCATION);
			double lat = location.getDouble(ST_LAT);
			double lon = location.getDouble(ST_LON);
			lng = new LatLng(lat, lon);
		}catch(JSONException e){
		}
		return lng;
	}
	
	public String getEndLocationDisplayName(){
		String s = "";
		try{
			s = getLocation(END_LOCATION).getString(ST_DISPLAY_NAME);
		}catch(JSONException e){
		}				
		return s;
	}
	public String getEndLocationName(){
		String s = "";
		try{
			s = getLocation(END_LOCATION).getString(ST_NAME);
		}catch(JSONException e){			
		}						
		return s;
	}
	public LatLng getEndLocationCoordinates(){
		LatLng lng = null;
		try{
			JSONObject location = getLocation(END_LOCATION);
			double lat = location.getDouble(ST_LAT);
			double lon = location.getDouble(ST_LON);
			lng = new LatLng(lat, lon);
		}catch(JSONException e){
		}
		return lng;
	}
	
	public Date getEndLocationHour(){
		Date date = null;
		try{
			JSONObject location = getLocation(END_LOCATION);
			date = new Date(location.getLong(ST_TIME));
		}catch(JSONException e){
		}
		return date;
	}
	
	
	/**
	 * Returns the stored distance as an int, or 0 when the stats object lacks it. getDistanceAsKm
	 * converts the same value.
	 */
	public int getDistance(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_DISTANCE);
		}catch(JSONException e){
		}
		return i;
	}
	
	public Double getDistanceAsKm(){
		Double d;
		try{
			JSONObject stats =getJSONObject(STATS);
			int distance =stats.getInt(STAT_DISTANCE);
			// Metres to km with one decimal: 12345 gives 12.3.
			d = Math.round(distance * 0.01) / 10.0;
		}catch(JSONException e){
			d = 0.0;
		}
		return d;
	}
	
	public int getDuration(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_DURATION);
		}catch(JSONException e){
		}
		return i;
	}

	public Double getCost(){
		// The Double getters have no initial value, so each catch block assigns 0.0 as the
		// fallback.
		Double d;
		try{
			JSONObject stats =getJSONObject(STATS);
			d= stats.getDouble(STAT_COST);
		}catch(JSONException e){
			d = 0.0;
		}
		return d;
	}
	public int getEfficiency(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_EFFICIENCY);
		}catch(JSONException e){
		}
		return i;
	}
	public int getHa(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_HA);
		}catch(JSONException e){
		}
		return i;
	}	
	public int getHb(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_HB);
		}catch(JSONException e){
		}
		return i;
	}
	public int getHc(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_HC);
		}catch(JSONException e){
		}
		return i;
	}
	
	public int getHandling(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_HANDLING);
		}catch(JSONException e){
		}
		return i;
	}
	/**
	 * Hours come back as the stored string, or "" when absent.
	 */
	public String getHours(){
		String s = "";
		try{
			JSONObject stats =getJSONObject(STATS);
			s =stats.getString(STAT_HOURS);
		}catch(JSONException e){
		}
		return s;
	}
	
	public Double getKm(){
		Double d;
		try{
			JSONObject stats =getJSONObject(STATS);
			d =stats.getDouble(STAT_KM);
		}catch(JSONException e){
			d = 0.0;
		}
		return d;
	}
	
	public Double getKpl(){
		Double d;
		try{
			JSONObject stats =getJSONObject(STATS);
			d =stats.getDouble(STAT_KPL);
		}catch(JSONException e){
			d = 0.0;
		}
		return d;
	}
	
	public int getSafety(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			i =stats.getInt(STAT_SAFETY);
		}catch(JSONException e){
		}
		return i;
	}
	
	public int getScore(){
		int i = 0;
		try{
			JSONObject stats =getJSONObject(STATS);
			// Writes the whole stats object to the debug log on every call, before the score is
			// read.
			Log.d("DEBUG", "" + stats);
			i =stats.getInt(STAT_SCORE);
		}catch(JSONException e){
		}
		return i;
	}
	
	public String getType(){
		// getString gives null for an unset field; it is turned into "" so callers can compare the
		// type without a null check.
		String aux = getString(TYPE);
		if (aux == null) aux = "";
		return aux;
	}
		
	
	/**
	 * Only coordinates from geoJSON in simple way 
	 */
	public ArrayList<LatLng> getCoordinates() {
		ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
		try {
			// Reads the simplified GeoJSON file, not the raw one written by setTrip. getData can
			// throw ParseException, which is caught below.
			JSONObject geoJSON = new JSONObject(new String(getParseFile(SIMPLE_GEOJSON).getData()));
			JSONArray features = geoJSON.getJSONArray("features");
			for(int i =0; i < features.length(); i++){
				JSONObject feature = features.getJSONObject(i);
				if(feature.has("geometry")){
					JSONObject geometry = feature.getJSONObject("geometry");
					String aux = geometry.getString("type");
					// Features without a geometry, or whose type name does not contain LineString,
					// add no points.
					if(aux.contains("LineString")){
						JSONArray cors = geometry.getJSONArray("coordinates");
						for (int u = 0; u < cors.length(); u++) {							
							JSONArray cor = cors.getJSONArray(u);
							// GeoJSON positions are [longitude, latitude], so index 1 becomes the
							// latitude and index 0 the longitude.
							coordinates.add(new LatLng( cor.getDouble(1), cor.getDouble(0)));
						}
					}
				}
			}
		} catch (JSONException e) {
			// On either failure the error is logged and the points gathered so far are returned.
			LogFile.log(e.getMessage());
		} catch (ParseException e) {
			LogFile.log(e.getMessage());
		}
		return coordinates;
	}


	/**
	 * Trips of the given user that already have stats, newest first.
	 */
	public static ParseQuery<Trip> queryAllByUser(ParseUser user) {
		ParseQuery<Trip> query = ParseQuery.getQuery(Trip.class);
		query.whereEqualTo(USER, user);
		query.whereExists(STATS);
		query.addDescendingOrder(DATE);
		return query;	
	}

	/**
	 * month is 1-based (1 to 12); it is turned into Calendar's 0-based MONTH by month - 1. Both
	 * bounds use a calendar in the device's default time zone.
	 */
	public static ParseQuery<Trip> queryByUserAndMonth(ParseUser user,
			int month, int year) {
		ParseQuery<Trip> query = ParseQuery.getQuery(Trip.class);
		query.whereEqualTo(USER, user);
		query.whereExists(STATS);
		
		GregorianCalendar calInit = new GregorianCalendar();
		calInit.set(Calendar.DAY_OF_MONTH, 1);
		calInit.set(Calendar.MONTH, month-1 );
		calInit.set(Calendar.YEAR, year);
		calInit.set(Calendar.HOUR_OF_DAY, 0);
		calInit.set(Calendar.MINUTE, 0);
		calInit.set(Calendar.SECOND, 0);

		GregorianCalendar calFinish = new GregorianCalendar();
		// start from day 1 so a shorter target month does not roll over
		calFinish.set(Calendar.DAY_OF_MONTH, 1);
		calFinish.set(Calendar.MONTH, month-1 );
		calFinish.set(Calendar.YEAR, year);
		// This runs after month and year are set, so the last day matches the chosen month and
		// year: month 4 gives 30, and month 2 gives 28 or 29.
		calFinish.set(Calendar.DAY_OF_MONTH, calFinish.getActualMaximum(Calendar.DAY_OF_MONTH));
		calFinish.set(Calendar.HOUR_OF_DAY, 23);
		calFinish.set(Calendar.MINUTE, 59);
		calFinish.set(Calendar.SECOND, 59);
		
		// Both comparisons are strict. The range runs from day 1 at 00:00:00 to the last day at
		// 23:59:59.
		query.whereGreaterThan(DATE, calInit.getTime());
		query.whereLessThan(DATE, calFinish.getTime());
		query.addDescendingOrder(DATE);
		return query;
	}

	public static ParseQuery<Trip> queryLastTrip(ParseUser user) {
		ParseQuery<Trip> query = ParseQuery.getQuery(Trip.class);
		query.whereEqualTo(USER, user);
		query.whereExists(STATS);
		
		query.addDescendingOrder(DATE);
		// With descending date order, a limit of 1 returns only the user's most recent trip that
		// has stats.
		query.setLimit(1);
		return query;		
	}

}
