/*
 * Holds one discount that a card offers at a station: its kind (one of the three int constants),
 * its amount, the station text and, optionally, the card id.
 */
package com.sylarix.cheappe.obxetos;

public class Discount {

	public static final int CENTIMO = 0;
	public static final int PORCENTAXE = 1;
	public static final int CUPON = 2;
	
	/**
	 * No check is made that the value is CENTIMO, PORCENTAXE or CUPON.
	 */
	private int discountType;
	private double discount;
	private String gasStation;
	private String gasStationCardId;
	
	public Discount(int discountType, double discount, String gasStation,String gasStationCardId) {
		super();
		this.discountType = discountType;
		this.discount = discount;
		// Copies the station string; a null station makes this constructor throw
		// NullPointerException.
		this.gasStation = new String(gasStation);
		this.gasStationCardId = gasStationCardId;
	}
	/**
	 * Leaves the card id null, for discounts that are not tied to a card.
	 */
	public Discount(int discountType, double discount, String gasStation) {
		super();
		this.discountType = discountType;
		this.discount = discount;
		this.gasStation = new String(gasStation);
	}
	
	public int getDiscountType() {
		return discountType;
	}
	public void setDiscountType(int discountType) {
		this.discountType = discountType;
	}
	public double getDiscount() {
		return discount;
	}
	public void setDiscount(double discount) {
		this.discount = discount;
	}
	public String getGasStation() {
		return gasStation;
	}
	public void setGasStation(String gasStation) {
		this.gasStation = gasStation;
	}
	public String getGasStationCardId() {
		return gasStationCardId;
	}
	public void setGasStationCardId(String gasStationCardId) {
		this.gasStationCardId = gasStationCardId;
	}
	
	
	
}
