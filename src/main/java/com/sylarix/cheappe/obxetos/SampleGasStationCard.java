/*
 * SampleGasStationCard is a Parse-stored card holding a type, a name and a JSON object of
 * discounts. getDiscounts turns that JSON into a Discounts collection, tagging every Discount with
 * the card's object id.
 */
package com.sylarix.cheappe.obxetos;

import com.sylarix.cheappe.utils.LogFile;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("SampleGasStationCard")
public class SampleGasStationCard extends ParseObject implements Serializable{
	private static final long serialVersionUID = -1971848928416992391L;
	
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String DISCOUNTS = "discounts";

	public SampleGasStationCard(){		
	}
		
	public String getType(){
		return getString(TYPE);
	}
	
	public String getId(){
		return getObjectId();
	}
	
	public String getName(){
		return getString(NAME);
	}
	
	public JSONObject getDiscountsJSON(){
		return getJSONObject(DISCOUNTS);
	}
		
	public Discounts getDiscounts(){
		JSONObject discountsJSON = getJSONObject(DISCOUNTS);
		Discounts discounts = new Discounts();
		String id = getObjectId();
		try{
			JSONArray arrayDiscounts = discountsJSON.getJSONArray("discountsList");
			for(int i=0; i<arrayDiscounts.length(); i++){
				JSONObject discountJSON = arrayDiscounts.getJSONObject(i);
				// Each entry becomes one Discount. The kind comes from the first key present among
				// porcentage, penny and coupon, checked in that order; an entry with more than one
				// of these keys uses only the first. Entries with none of them are skipped.
				if(discountJSON.has("porcentage")){
					Discount discount = new Discount(Discount.PORCENTAXE,
													discountJSON.getDouble("porcentage"),
													discountJSON.getString("gasStation"),
													id);
					discounts.add(discount);
				}else{
					if(discountJSON.has("penny")){
						Discount discount = new Discount(Discount.CENTIMO,
														discountJSON.getDouble("penny"),
														discountJSON.getString("gasStation"),
														id);
						discounts.add(discount);
					}else{
						if(discountJSON.has("coupon")){
							Discount discount = new Discount(Discount.CUPON,
															discountJSON.getDouble("coupon"),
															discountJSON.getString("gasStation"),
															id);
							discounts.add(discount);
						}
					}
				}
			}
		}catch(JSONException e){
			// A JSONException, such as an entry without gasStation, ends the loop at that entry.
			// Discounts built before it are still returned.
			LogFile.log(e.getMessage());
		}
		return discounts;
	}
	
		
	/**
	 * Builds an unfiltered query over every card of this Parse class; the caller runs it.
	 */
	public static ParseQuery<SampleGasStationCard> queryAll() {
		ParseQuery<SampleGasStationCard> query = ParseQuery.getQuery(SampleGasStationCard.class);
		return query;
	}
}
