/*
 * SamplesGasStationCards is an ArrayList of sample cards that can start empty or as a copy of
 * another list, keeping its element order.
 */
package com.sylarix.cheappe.obxetos;

import java.util.ArrayList;
import java.util.List;

public class SamplesGasStationCards extends ArrayList<SampleGasStationCard>{
	private static final long serialVersionUID = 5108604715567510968L;

	public SamplesGasStationCards(List<SampleGasStationCard> cards){
		for(int i =0; i< cards.size(); i++){
			add(cards.get(i));
		}
	}

	public SamplesGasStationCards() {
	}
}
