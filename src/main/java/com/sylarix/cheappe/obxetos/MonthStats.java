/*
 * MonthStats indexes MonthStat objects by year and answers per-month questions by finding the year
 * and handing the month to that MonthStat. A year with no entry yields false or zero rather than
 * an exception. The getMax methods flatten the values of every stored year into one list to get a
 * single ceiling across all data. getString renders every entry into one text line.
 */
package com.sylarix.cheappe.obxetos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class MonthStats extends Hashtable<Integer, MonthStat> {
		private static final long serialVersionUID = 8435360402785966059L;
	
		/**
		 * Each stat is keyed by its getYear(). If two stats share a year, the later one in the
		 * list replaces the earlier, so only one MonthStat per year is kept.
		 */
		public MonthStats(List<MonthStat> stats){
			for(int i =0; i< stats.size(); i++){
				put(stats.get(i).getYear(), stats.get(i));
			}
		}


		/**
		 * Returns false when the year is absent; for a present year the month check is left to
		 * MonthStat.hasMonth.
		 */
		public boolean hasStadistic(int year, int month){
			boolean hasMonth = false;
			if(containsKey(year)){
				MonthStat aux = get(year);
				hasMonth = aux.hasMonth(month);
			}
			return hasMonth;
		}
		
		/**
		 * Crosses the year boundary: January of year Y checks December of Y-1, and any other month
		 * checks the month before it in the same year.
		 */
		public boolean hasPreviousMonth(int year, int month){
			int mPrevious, yPrevious;
			if(month == 1){
				mPrevious = 12;
				yPrevious = year - 1;
			}else{
				mPrevious = month - 1;
				yPrevious = year;
			}
			return hasStadistic(yPrevious, mPrevious);
		}
		
		/**
		 * December of year Y checks January of Y+1; any other month checks month + 1 in the same
		 * year.
		 */
		public boolean hasNextMonth(int year, int month){
			int mNext, yNext;
			
			if(month == 12){
				mNext = 1;
				yNext = year + 1;
			}else{
				mNext = month + 1;
				yNext = year;
			}
			
			return hasStadistic(yNext, mNext);
		}


		/**
		 * Returns 0 when the year has no entry. Like the other per-month getters below, it only
		 * chooses the year and lets MonthStat resolve the month.
		 */
		public double getDistance(int year, int month) {
			double distance = 0;
			if(containsKey(year)){
				MonthStat aux = get(year);
				distance = aux.getDistance(month);
			}
			return distance;
		}


		public double getMaxDistance() {
			ArrayList<Double> valors = new ArrayList<Double>();	
			Enumeration<MonthStat> e = this.elements();
			while(e.hasMoreElements()){
				MonthStat stat = e.nextElement();
				ArrayList<Double> aux = stat.getAllDistances();
				for(int i = 0; i < aux.size(); i++){
					valors.add(aux.get(i));
				}
			}
			// Empty data gives 0. A single value is scaled by 1.2, so 50 gives 60. Two or more
			// values give their plain maximum with no scaling, so 50 and 40 give 50.
			return valors.size() == 0 ? 0 : (valors.size() == 1) ? 1.2 * valors.get(0) : Collections.max(valors);
		}
		
		
		public double getFuelCost(int year, int month) {
			double fuelCost = 0;
			if(containsKey(year)){
				MonthStat aux = get(year);
				fuelCost = aux.getFuelCost(month);
			}
			return fuelCost;
		}


		public double getMaxFuelCost() {
			ArrayList<Double> valors = new ArrayList<Double>();	
			Enumeration<MonthStat> e = this.elements();
			while(e.hasMoreElements()){
				MonthStat stat = e.nextElement();
				ArrayList<Double> aux = stat.getAllFuelCosts();
				for(int i = 0; i < aux.size(); i++){
					valors.add(aux.get(i));
				}
			}
			return valors.size() == 0 ? 0 : (valors.size() == 1 ) ? 1.2*valors.get(0) :  Collections.max(valors);
		}
		
		
		public double getHours(int year, int month) {
			double hours = 0;
			if(containsKey(year)){
				MonthStat aux = get(year);
				hours = aux.getHours(month);
			}
			return hours;
		}


		public double getMaxHours() {
			ArrayList<Double> valors = new ArrayList<Double>();	
			Enumeration<MonthStat> e = this.elements();
			while(e.hasMoreElements()){
				MonthStat stat = e.nextElement();
				ArrayList<Double> aux = stat.getAllHours();
				for(int i = 0; i < aux.size(); i++){
					valors.add(aux.get(i));
				}
			}
			return valors.size() == 0 ? 0 : (valors.size() ==1) ? 1.2 * valors.get(0) : Collections.max(valors);
		}
		
		
		public int getNumberTrips(int year, int month) {
			int numberTrips = 0;
			if(containsKey(year)){
				MonthStat aux = get(year);
				numberTrips = aux.getNumberTrips(month);
			}
			return numberTrips;
		}


		public int getMaxNumberTrips() {
			ArrayList<Integer> valors = new ArrayList<Integer>();	
			Enumeration<MonthStat> e = this.elements();
			while(e.hasMoreElements()){
				MonthStat stat = e.nextElement();
				ArrayList<Integer> aux = stat.getAllNumberTrips();
				for(int i = 0; i < aux.size(); i++){
					valors.add(aux.get(i));
				}
			}
			// The single-value case is truncated back to int: 5 trips give (int) 6.0 = 6, but 3
			// trips give (int) 3.6 = 3, the same as the value itself.
			return valors.size() == 0 ? 0 : (valors.size() == 1) ? (int)(1.2 * valors.get(0)) : Collections.max(valors);
		}
		
		
		public int getNumberFillUps(int year, int month) {
			int fillUps = 0;
			if(containsKey(year)){
				MonthStat aux = get(year);
				fillUps = aux.getFillUps(month);
			}
			return fillUps;
		}
		
		public String getString(){
			String separator = "|";
			StringBuilder sb = new StringBuilder();
			Set<Integer> keys = keySet();
			// Hashtable key order is not sorted, so the order of years in the text is not fixed.
			// Each entry uses MonthStat's toString and ends with the separator, the last one
			// included.
			for (Integer key : keys){
				sb.append(key + "=" + get(key) + separator);
			}
			return sb.toString();
		}

	}
