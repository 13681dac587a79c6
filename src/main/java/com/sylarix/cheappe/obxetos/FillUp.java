package com.sylarix.cheappe.obxetos;

import com.sylarix.cheappe.utils.LogFile;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A fill-up stored in Parse. quantity is treated as money: getLiters divides it by the fuel price.
 */
@ParseClassName("FillUp")
public class FillUp extends ParseObject implements Serializable {

	private static final long serialVersionUID = -8605496340410128289L;
	// CAMPOS
	private static final String GAS_STATION = "gasStation";
	private static final String USER = "user";
	private static final String DATE = "date";
	private static final String FUEL_TYPE = "fuelType";
	private static final String FUEL_PRIZE = "prizeFuel";
	private static final String QUANTITY = "quantity";

	/**
	 * Garda usuario, gasolineira, tipo de combustible, o seu prezo e a cantidade
	 */
	public void setFillUp(ParseUser user,String idGasStation, int fuelType, Float quantity) {
		this.setUser(user);
		this.setGasStation(idGasStation);
		this.setFuelType(fuelType);
		this.setPrizeFuel(idGasStation, fuelType);
		this.setQuantity(quantity);
	}
	
	public void setFillUp(ParseUser user,GasStation gasolinera, int fuelType, Float quantity, Date date) {
		this.setUser(user);
		this.setGasStation(gasolinera);
		this.setFuelType(fuelType);
		this.setPrizeFuel(gasolinera, fuelType);
		this.setQuantity(quantity);
		this.setDate(date);
	}
	
	public void setUser(ParseUser user){
		this.put(USER, user);
	}
	
	public void setGasStation(String idGasStation){
		this.put(GAS_STATION, ParseObject.createWithoutData(GasStation.class, idGasStation));
	}
	public void setGasStation(GasStation gasStation){
		this.put(GAS_STATION, gasStation);
	}
	
	public void setFuelType(int fuelType){
		this.put(FUEL_TYPE, GasStation.fuelToParseFuel(fuelType));
	}
	
	/**
	 * Only fuel types 1 and 2 store a price; any other type, a station with no price for the fuel,
	 * or a failed query, leaves prizeFuel unset and only logs.
	 */
	public void setPrizeFuel(String idGasStation,int fuelType){
		
		ParseQuery<GasStation> query = ParseQuery.getQuery(GasStation.class);
		GasStation gasolinera;
		try {
			gasolinera = query.get(idGasStation);
			switch (fuelType) {
			case GasStation.GASOLINE:
				putPrizeFuel(gasolinera.getService(GasStation.GASOLINE));
				break;
			case GasStation.DIESEL:
				putPrizeFuel(gasolinera.getService(GasStation.DIESEL));
				break;
			default:
				break;
			}
		} catch (ParseException e) {
			LogFile.log(e.getMessage());
		}

	}
	public void setPrizeFuel(GasStation gasolinera,int fuelType){

		switch (fuelType) {
		case GasStation.GASOLINE:
			putPrizeFuel(gasolinera.getService(GasStation.GASOLINE));
			break;
		case GasStation.DIESEL:
			putPrizeFuel(gasolinera.getService(GasStation.DIESEL));
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * A station with no price for the fuel gives null, which Parse refuses to store: the price is
	 * then left unset.
	 */
	private void putPrizeFuel(Double prize){
		if (prize != null) {
			put(FUEL_PRIZE, prize);
		}
	}

	public void setQuantity(Float quantity){
		put(QUANTITY, quantity);
	}
	public void setDate(Date date){
		this.put(DATE, date);
	}
	
	public String getid() {
		return this.getObjectId();
	}

	public Date getDate() {
		return getDate(DATE);
	}

	public GasStation getGasStation() {
		return (GasStation) getParseObject(GAS_STATION);
	}

	public int getFuelType() {
		String fuel = this.getString(FUEL_TYPE);
		return GasStation.parseFuelToFuel(fuel);
	}

	public double getPrizeFuel() {
		return this.getDouble(FUEL_PRIZE);
	}

	public double getQuantity(){
		return this.getDouble(QUANTITY);
	}
	/**
	 * 
	 * @return devolve os litros de combustible do repostaxe
	 */
	public  double getLiters(){
		
		// E.g. 30 spent at 1.5 per litre gives 20 litres. A price of 0 gives Infinity, or NaN when
		// quantity is 0 too.
		return getQuantity()/getPrizeFuel();
	}


	
	/**
	 * Consulta dos repostaxes do usuario actual, do máis recente ao máis antigo
	 * @param user
	 * @return
	 */
	public static ParseQuery<FillUp> queryAllByUser(ParseUser user){
		// Filters on the given user; including the station lets getGasStation return
		// its data without another fetch.
		ParseQuery<FillUp> query = ParseQuery.getQuery(FillUp.class);
		query.whereEqualTo(USER, user);
		query.include(GAS_STATION);
		query.addDescendingOrder(DATE);
		return query;
	}
	
	public static ParseQuery<FillUp> queryByUserAndMonth(ParseUser user,int month, int year){
		// month is 1-based. The range runs from day 1 at 00:00:00 to the last day at 23:59:59,
		// both bounds exclusive; February in a leap year ends on day 29.
		ParseQuery<FillUp> query = ParseQuery.getQuery(FillUp.class);
		query.whereEqualTo(USER, user);
		query.include(GAS_STATION);
		// maximas fechas
		GregorianCalendar calInit = new GregorianCalendar();
		calInit.set(Calendar.DAY_OF_MONTH, 1);
		calInit.set(Calendar.MONTH, month-1);
		calInit.set(Calendar.YEAR,year);
		calInit.set(Calendar.HOUR_OF_DAY, 00);
		calInit.set(Calendar.MINUTE, 00);
		calInit.set(Calendar.SECOND, 00);
		
		GregorianCalendar calFinish = new GregorianCalendar();
		// Day 1 is set before the month so a current day such as 31 cannot roll a 30-day month
		// over into the next.
		calFinish.set(Calendar.DAY_OF_MONTH, 1);
		calFinish.set(Calendar.MONTH, month-1);
		calFinish.set(Calendar.YEAR,year);
		calFinish.set(Calendar.DAY_OF_MONTH, calFinish.getActualMaximum(Calendar.DAY_OF_MONTH));
		calFinish.set(Calendar.HOUR_OF_DAY, 23);
		calFinish.set(Calendar.MINUTE, 59);
		calFinish.set(Calendar.SECOND, 59);
		
        query.whereGreaterThan(DATE,calInit.getTime());
        query.whereLessThan(DATE, calFinish.getTime());
		
		
		
		query.addDescendingOrder(DATE);
		return query;
	}
}
