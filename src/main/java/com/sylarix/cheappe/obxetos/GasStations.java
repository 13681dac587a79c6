/*
 * A list of GasStation objects with id lookup, plus a separate list of ids marked as having
 * coupons. The remove methods filter the list in place by open state, fuel price and distance.
 */
package com.sylarix.cheappe.obxetos;

import java.util.ArrayList;
import java.util.List;

public class GasStations extends ArrayList<GasStation>{

	private static final long serialVersionUID = 5108604715567510968L;
	
	/**
	 * Ids are recorded with addGasStationWithCupon and resolved against this list by
	 * getGasStationsWithCupons.
	 */
	private ArrayList<String> idsConCupons;

	public GasStations(List<GasStation> obxetos) {
		super();
		
		int size = obxetos.size();
		idsConCupons = new ArrayList<String>();
		
		for (int i = 0; i < size; i++) {
			this.add(obxetos.get(i));
		}
	}
	
	public GasStations(){
		super();
		idsConCupons = new ArrayList<String>();
	}
	
	public GasStation getById(String id){
		
		for(int i = 0; i < this.size(); i++){
			// A null id matches a station whose id is null.
			if(id != null ? id.equals(this.get(i).getId()) : this.get(i).getId() == null){ return this.get(i); }
		}
		
		return null;
	}
	
	public boolean containsId(String id){
		for(int i = 0; i < this.size(); i++){
			if(id != null ? id.equals(this.get(i).getId()) : this.get(i).getId() == null){ return true; }
		}
		
		return false;
	}
	
	public void addGasStationWithCupon(String id){
		idsConCupons.add(id);
	}
	public boolean hasAnyGasStationWithCupon(){
		return idsConCupons.size() > 0;
	}
	public GasStations getGasStationsWithCupons(){
		GasStations aux = new GasStations();
		for(int i = 0; i < idsConCupons.size(); i++){
			// An id that is not in the list adds a null element to the result.
			aux.add(this.getById(idsConCupons.get(i)));
		}
		return aux;
	}
	
	public void removeCloseGasStations(){
		for(int i = 0; i < this.size(); i++){
			GasStation aux = this.get(i);
			if(!aux.isOpen()){
				this.remove(aux);
				// Stepping back after a removal keeps the element that moved into slot i from
				// being skipped.
				i--;
			}
		}
	}
	
	public void removeGasStationsWithoutFuel(int fuel){
		for(int i = 0; i < this.size(); i++){
			GasStation aux = this.get(i);
			if(aux.getService(fuel) == 0){
				this.remove(aux);
				i--;
			}
		}
	}
	
	public void removeMaxDistance(double kilometers){
		// Kilometres to metres, truncated: 2.5 becomes 2500. A station at exactly that distance is
		// kept.
		int metros = (int) (kilometers * 1000);
		
		for(int i = 0; i < this.size(); i++){
			GasStation aux = this.get(i);
			if(aux.getDistance() > metros){
				this.remove(aux);
				i--;
			}
		}
	}

}
