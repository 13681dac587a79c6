/*
 * Merges the discounts of many cards into one list and offers lookups by station text and type.
 */
package com.sylarix.cheappe.obxetos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Discounts extends ArrayList<Discount> {

	private static final long serialVersionUID = 5108604715567510968L;
	
	/**
	 * Keeps one discount per station and type, the one with the highest amount; for example card A
	 * gives 3 and card B gives 5 at station X as CENTIMO, so only B's stays. On a tie, the first
	 * one seen stays.
	 */
	public Discounts(List<GasStationCard> tarxetas){
		for (int i = 0; i < tarxetas.size(); i++) {
			GasStationCard tarxeta = tarxetas.get(i);
			Discounts descontosTarxeta = tarxeta.getDiscounts();
			for (int u = 0; u < descontosTarxeta.size(); u++) {
				Discount aux = descontosTarxeta.get(u);
				if(!containsGasStationAndType(aux.getGasStation(), aux.getDiscountType())){
						add(aux);
				} else {
					Discount aux2 = getByGasStationAndType(aux.getGasStation(), aux.getDiscountType());
					if(aux.getDiscount()>aux2.getDiscount()) {
						remove(aux2);
						add(aux);
					}
				}

			}
		}
	}
	
	public Discounts(){
		
	}
	
	public Discount getByGasStationAndType(String id, int tipo){
		for(int i=0; i<this.size(); i++){
			if(this.get(i).getGasStation().equals(id) && this.get(i).getDiscountType() == tipo) return this.get(i);
		}
		return null;
	}
	
	public boolean containsGasStationAndType(String id, int tipo){
		for(int i=0; i<this.size(); i++){
			if(this.get(i).getGasStation().equals(id) && this.get(i).getDiscountType() == tipo) return true;
		}
		return false;
	}
	
	/**
	 * Matches when the given name contains a stored station string, case-sensitive, unlike
	 * getByGasStation.
	 */
	public boolean containsGasStation(String gasStationName){
		for(int i=0; i<this.size(); i++){
			if(gasStationName.contains(this.get(i).getGasStation())) return true;
		}
		return false;
	}
	
	/**
	 * Devolve un Discounts cos descontos daquela gasolineira
	 * @param gasStationName
	 * @return os descontos cuxa gasolineira aparece no nome dado
	 */
	public Discounts getByGasStation(String gasStationName){
		Discounts aux = new Discounts();
		for(int i=0; i<this.size(); i++){
			// Both sides are lowercased, so "Repsol Centro" matches a stored "repsol".
			if(gasStationName.toLowerCase(Locale.getDefault()).contains(this.get(i).getGasStation().toLowerCase(Locale.getDefault()))) aux.add(this.get(i));
		}
		return aux;
	}

}
