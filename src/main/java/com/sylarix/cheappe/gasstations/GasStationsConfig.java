package com.sylarix.cheappe.gasstations;

import com.parse.ParseUser;

import org.json.JSONException;

public class GasStationsConfig {

	public static final int MINUTOS_ABERTO = 30;
	public static final double CARTOS_A_GASTAR = 30.0;
	public static final double REPOSTAXE_MEDIO_EN_LITROS = 30.0;
	public static final double KILOMETROS_RADIO_GASOLINERAS = 10.0;

	/**
	 * Litres per 100 km from the current user's preferences; 7 when the JSON has no readable
	 * liters100km value, or one that is not a number.
	 */
	public static double getLiters100km(){
		double lPer100 = 7;
		String aux;
		try {
			aux = ParseUser.getCurrentUser().getJSONObject("preferences").getString("liters100km");
			lPer100 = Double.valueOf(aux);
		} catch (JSONException | NumberFormatException e1) {
			return lPer100;
		}
		return lPer100;
	}

}
