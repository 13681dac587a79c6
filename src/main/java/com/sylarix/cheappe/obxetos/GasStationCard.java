/*
 * Wraps a Parse "GasStationCard" record owned by a user, holding the card's type, name, number,
 * colour, expiry date and a discounts JSON object. getDiscounts turns the stored discountsList
 * array into Discount objects, and setDescontos(Discounts) writes that same shape back.
 * queryByUser fetches a user's cards.
 */
package com.sylarix.cheappe.obxetos;

import android.text.format.DateFormat;

import com.sylarix.cheappe.utils.LogFile;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("GasStationCard")
public class GasStationCard extends ParseObject implements Serializable{
	
	private static final long serialVersionUID = -1971848928416992391L;
	
	private static final String USER = "user";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String EXPIRY_DATE = "expirationDate";
	private static final String DISCOUNTS = "discounts";
	private static final String COLOR = "color";
	
	/**
	 * Discount value keys inside each discountsList entry; COUPON and COUPON_DISCOUNT share one
	 * key, so a coupon written by setDescontos is found by getDiscounts.
	 */
	public static final String PENNY_DISCOUNT = "penny";
	public static final String PORCENTAGE_DISCOUNT = "porcentage";
	public static final String COUPON = "coupon";

	
	public static final String BANK = "bank";
	public static final String LOYALTY = "loyalty";
	public static final String COUPON_DISCOUNT = "coupon";
	public static final String DISCOUNTS_LIST = "discountsList";
	public static final String GAS_STATION = "gasStation";
	
	public String getId(){
		return this.getObjectId();
	}
	
	public ParseUser getUsuario(){
		return this.getParseUser(USER);
	}
	public String getTipo(){
		return this.getString(TYPE);
	}
	public String getNome(){
		return this.getString(NAME);
	}
	public String getNumero(){
		return this.getString(NUMBER);
	}
	/**
	 * Formats the expiry date as two-digit month, slash, two-digit year.
	 */
	public String getFecha() {
		
		Date date = this.getDate(EXPIRY_DATE);
		return (String) DateFormat.format("MM/yy",date);
	}
	public Discounts getDiscounts(){
		JSONObject discountsJSON = this.getJSONObject(DISCOUNTS);
		Discounts discounts = new Discounts();
		
		// Every Discount built here carries this card's object id.
		String id = this.getObjectId();		
		
		try {
			JSONArray arrayDiscounts = discountsJSON.getJSONArray(DISCOUNTS_LIST);
			for (int i = 0; i < arrayDiscounts.length(); i++) {
				
				JSONObject discountJSON = arrayDiscounts.getJSONObject(i);
				Discount discount;
				
				// Tipos de desconto: 0 = penny, 1 = porcentage, 2 = coupon
				if(discountJSON.has(PORCENTAGE_DISCOUNT)){
					discount = new Discount(Discount.PORCENTAXE, 
											discountJSON.getDouble(PORCENTAGE_DISCOUNT), 
											discountJSON.getString(GAS_STATION),
											id);
					
					discounts.add(discount);
				}else if(discountJSON.has(PENNY_DISCOUNT)){
					discount = new Discount(Discount.CENTIMO, 
											discountJSON.getDouble(PENNY_DISCOUNT), 
											discountJSON.getString(GAS_STATION),
											id);
					
					discounts.add(discount);
				}else if(discountJSON.has(COUPON_DISCOUNT)){
					discount = new Discount(Discount.CUPON, 
											discountJSON.getDouble(COUPON_DISCOUNT), 
											discountJSON.getString(GAS_STATION),
											id);
					
					discounts.add(discount);
				}
			}
			
			
		} catch (JSONException e) {
			LogFile.log(e.getMessage());
		}
		
		return discounts;
	}
	public String getColor(){
		return this.getString(COLOR);
	}
	
	public Date getFechaCaducidade(){
		return this.getDate(EXPIRY_DATE);
	}
	
	public void setUsuario(ParseUser usuario) {
		this.put(USER, usuario);
	}
	public void setTipo(String tipo) {
		this.put(TYPE, tipo);
	}
	public void setNome(String nome) {
		this.put(NAME, nome);
	}
	public void setNumero(String numero) {
		this.put(NUMBER, numero);
	}
	public void setColor(String color) {
		this.put(COLOR, color);
	}
	public void setDescontos(JSONObject descontos){
		this.put(DISCOUNTS, descontos);
	}
	/**
	 * Writes each discount as an object with gasStation plus one value key for its type, all under
	 * discountsList. A type that matches no case gets only gasStation, and getDiscounts then skips
	 * it.
	 */
	public void setDescontos(Discounts discounts){
		JSONObject descontos = new JSONObject();
		
		try {
			JSONArray array = new JSONArray();
			
			for(int i = 0; i < discounts.size(); i++){
				Discount aux =  discounts.get(i);
				JSONObject jaux = new JSONObject();
				
				jaux.put(GAS_STATION, aux.getGasStation());
				switch(aux.getDiscountType()){
				case Discount.CENTIMO:		jaux.put(PENNY_DISCOUNT, aux.getDiscount());
										break;
				case Discount.PORCENTAXE:		jaux.put(PORCENTAGE_DISCOUNT, aux.getDiscount());
										break;
				case Discount.CUPON:		jaux.put(COUPON, aux.getDiscount());
										break;
				}
				
				array.put(jaux);
			}

			descontos.put(DISCOUNTS_LIST, array);
		} catch (JSONException e) {
			LogFile.log(e.getMessage());
		}
		
		put(DISCOUNTS, descontos);
	}
	public void setFechaCaducidade(Date data){
		put(EXPIRY_DATE, data);
	}
	
	public boolean hasDiscounts(){
		return this.has(DISCOUNTS);
	}
	
	/**
	 * Filters by the given user and fetches the user object along with each card.
	 */
	public static ParseQuery<GasStationCard> queryByUser(ParseUser user){
		ParseQuery<GasStationCard> query = ParseQuery.getQuery(GasStationCard.class);
		query.whereEqualTo(USER, user);
		query.include(USER);
		
		return query;
	}
	
	
}
