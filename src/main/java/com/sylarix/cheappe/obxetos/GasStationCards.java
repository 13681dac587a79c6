/*
 * Holds a user's fuel cards as a list and answers lookups over it by scanning in list order. A
 * lookup returns either one card by id or a new sub-list of the bank or the loyalty cards.
 */
package com.sylarix.cheappe.obxetos;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's cards, kept in the order of the given list.
 */
public class GasStationCards extends ArrayList<GasStationCard>{

	private static final long serialVersionUID = 2817054336107938147L;

	public GasStationCards(List<GasStationCard> obxetos){
		super(obxetos);
	}

	public GasStationCards(){
		super();
	}

	/**
	 * Linear scan that returns the first card whose id matches. A null id matches a card whose id
	 * is also null, and no match gives null.
	 */
	public GasStationCard getById(String id){
		for(int i = 0; i < this.size(); i++){
			if(id != null ? id.equals(this.get(i).getId()) : this.get(i).getId() == null){ return this.get(i); }
		}
		return null;
	}

	public GasStationCards getBankCards(){
		return getByType(GasStationCard.BANK);
	}

	public GasStationCards getLoyaltyCards(){
		return getByType(GasStationCard.LOYALTY);
	}

	/**
	 * Builds a new list holding the matching cards in their original order, so adding to or
	 * removing from the result leaves this list unchanged. The card objects themselves are shared,
	 * and an empty list gives an empty result.
	 */
	private GasStationCards getByType(String tipo){
		GasStationCards aux = new GasStationCards();
		for(int i = 0; i < this.size(); i++){
			if(tipo.equals(this.get(i).getTipo())){ aux.add(this.get(i)); }
		}
		return aux;
	}

	public boolean haveCards(){
		return !isEmpty();
	}
}
