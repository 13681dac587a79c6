/*
 * Wraps a Parse "MonthStats" record of one user's yearly driving statistics. The months object
 * maps each metric name (distance, fuel cost, hours, trips, fill-ups) to an object keyed by month
 * number as text. Single-month getters return 0 when a value is missing, and the getAll methods
 * gather values in month order.
 */
package com.sylarix.cheappe.obxetos;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("MonthStats")
public class MonthStat extends ParseObject  implements Serializable{
	
	private static final long serialVersionUID = -6178060916842805452L;
	private static final String USER = "user";
	private static final String YEAR = "year";
	private static final String MONTHS = "months";
	
	private static final String DISTANCE = "distance";
	private static final String FUEL_COST = "fuel_cost";
	private static final String HOURS = "hours";
	private static final String TRIPS = "trips";
	private static final String FILLUPS = "fillups";
	
	public ParseUser getUser() {
		return this.getParseUser(USER);
	}
	
	/**
	 * Only the distance map is checked, so this decides which months every getAll method includes.
	 */
	public boolean hasMonth(int month){
		JSONObject meses;
		String key = String.valueOf(month);
		
		try {
			meses = this.getJSONObject(MONTHS);
			JSONObject distance = meses.getJSONObject(DISTANCE);
			
			return distance.has(key);
		} catch (JSONException e) {}
		
		return false;
		
	}
	public double getDistance(int month) {

		JSONObject meses;
		String key = String.valueOf(month);
		
		try {
			meses = this.getJSONObject(MONTHS);
			JSONObject distance = meses.getJSONObject(DISTANCE);
			
			// A missing month, metric map or months object all give 0 through the catch.
			return distance.getDouble(key);
		} catch (JSONException e) {return 0;}
	}
	public ArrayList<Double> getAllDistances(){
		ArrayList<Double> valors = new ArrayList<Double>();
		
		// Tries keys "0" through "12", adding only months present in the distance map.
		for(int i=0; i<13; i++){
			if(this.hasMonth(i)){
				valors.add(this.getDistance(i));
			}
		}
		
		return valors;
	}
	
	
	public double getFuelCost(int month) {

		JSONObject meses;
		String key = String.valueOf(month);
		
		try {
			meses = this.getJSONObject(MONTHS);
			JSONObject fuelCost = meses.getJSONObject(FUEL_COST);
			
			return fuelCost.getDouble(key);
		} catch (JSONException e) {return 0;}
	}
	public ArrayList<Double> getAllFuelCosts(){
		ArrayList<Double> valors = new ArrayList<Double>();
		
		for(int i=0; i<13; i++){
			// A month present in distance but absent from fuel cost adds 0 here, which keeps the
			// lists aligned with getAllDistances.
			if(this.hasMonth(i)){
				valors.add(this.getFuelCost(i));
			}
		}
		
		return valors;
	}
	public double getHours(int month) {

		JSONObject meses;
		String key = String.valueOf(month);
		
		try {
			meses = this.getJSONObject(MONTHS);
			JSONObject hours = meses.getJSONObject(HOURS);
			
			return hours.getDouble(key);
		} catch (JSONException e) {return 0;}
	}
	public ArrayList<Double> getAllHours(){
		ArrayList<Double> valors = new ArrayList<Double>();
		
		for(int i=0; i<13; i++){
			if(this.hasMonth(i)){
				valors.add(this.getHours(i));
			}
		}
		
		return valors;
	}
	
	public int getNumberTrips(int month) {

		JSONObject meses;
		String key = String.valueOf(month);
		
		try {
			meses = this.getJSONObject(MONTHS);
			JSONObject trips = meses.getJSONObject(TRIPS);
			
			return trips.getInt(key);
		} catch (JSONException e) {return 0;}
	}
	public ArrayList<Integer> getAllNumberTrips(){
		ArrayList<Integer> valors = new ArrayList<Integer>();
		
		for(int i=0; i<13; i++){
			if(this.hasMonth(i)){
				valors.add(this.getNumberTrips(i));
			}
		}
		
		return valors;
	}
	
	public int getFillUps(int month) {

		JSONObject meses;
		String key = String.valueOf(month);
		
		try {
			meses = this.getJSONObject(MONTHS);
			JSONObject fillUps = meses.getJSONObject(FILLUPS);
			
			return fillUps.getInt(key);
		} catch (JSONException e) {return 0;}
	}
	
	
	
	public int getYear() {
		return this.getInt(YEAR);
	}
	
	/**
	 * Filters by the given user and returns the newest year first.
	 */
	public static ParseQuery<MonthStat> queryAllByUser(ParseUser user){
		ParseQuery<MonthStat> query = ParseQuery.getQuery(MonthStat.class);
		query.whereEqualTo(USER, user);
		query.addDescendingOrder(YEAR);
		
		return query;
	}
}
