/*
 * Finds gas stations near the user that sell the user's preferred fuel, picks one as recommended,
 * and shows two pager pages: one with only that station and one with all kept stations.
 * onViewCreated binds the views, builds the pager adapter and location manager, then starts
 * FindGasStations. Its background step fills the shared fields (carburante, latitude, lonxitude,
 * gasolineras, tarxetas) in a fixed order: fuel preference, last network location, radius query,
 * driving distances, the user's cards, discounts, then the recommendation. The private helpers
 * read those fields, so they only work after the steps before them. onPostExecute adds the pages
 * or shows the error on the UI thread.
 */
package com.sylarix.cheappe.gasstations;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.Discount;
import com.sylarix.cheappe.obxetos.Discounts;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.GasStationCards;
import com.sylarix.cheappe.obxetos.GasStations;
import com.sylarix.cheappe.utils.AdapterTabs;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGasStations extends Fragment {
	
	public static final String TAG = "FragmentGasStations";

	private RelativeLayout layout;
	private RelativeLayout layoutCargando;
	private RelativeLayout layoutContido;
	private TextView cargando;
	
	private ViewPager contenedor;
	private AdapterTabs adaptador;
	
	private GasStationCards tarxetas;
	private GasStations gasolineras;
	/**
	 * Fuel code chosen in doInBackground and read by every pricing helper; it stays unset until
	 * that first step runs.
	 */
	private Integer carburante;
	
	private LocationManager managerLocalizacion;
	private double latitude;
	private double lonxitude;
	
	/**
	 * Runs the search off the UI thread and reports each finished step as a percentage. It always
	 * returns null: success is shown by the two built pages, failure by a non-null erro.
	 */
	private class FindGasStations extends AsyncTask<Void, Integer, Long> {

		// Built in the background; the pager gets them, or the loading view this message, on the UI
		// thread at the end.
		private FragmentGasStationsPage paxinaRecomendada;
		private FragmentGasStationsPage paxinaTodas;
		private String erro;

		protected Long doInBackground(Void ... nada) {
			
			try {
				
				try {
					// "diesel" is checked first, so a value containing both words picks diesel.
					// Any other value, or a JSONException while reading the preference, also falls
					// back to diesel.
					String fuelTypeA = ParseUser.getCurrentUser().getJSONObject("preferences").getString("fueltype");
					if (fuelTypeA.contains("diesel")) {
						carburante = GasStation.DIESEL;
					} else if (fuelTypeA.contains("gasoline")) {
						carburante = GasStation.GASOLINE;
					}
					else {
						carburante = GasStation.DIESEL;
					}
				} catch (JSONException jsonex) {
					carburante = GasStation.DIESEL;
				}			
				publishProgress(5);
				
				// Only the last cached network fix is read; no new location is requested, so the
				// position may be old.
				Location location = managerLocalizacion.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// With no known place there is nowhere to search around.
				if (location == null) {
					erro = "No locations found";
					return null;
				}
				latitude = location.getLatitude();
				lonxitude = location.getLongitude();
				publishProgress(15);
				
				ParseQuery<GasStation> query = GasStation.queryByRadius(latitude, lonxitude, GasStationsConfig.KILOMETROS_RADIO_GASOLINERAS);
				gasolineras = new GasStations(query.find());
				gasolineras.removeGasStationsWithoutFuel(carburante);
				publishProgress(30);
				
				// Distances are filled in here, before removeMaxDistance, which takes the same
				// kilometre radius as the query above.
				calculateDistances();
				gasolineras.removeMaxDistance(GasStationsConfig.KILOMETROS_RADIO_GASOLINERAS);
				publishProgress(45);
				
				ParseQuery<GasStationCard> queryTarxetas = GasStationCard.queryByUser(ParseUser.getCurrentUser());
				tarxetas = new GasStationCards(queryTarxetas.find());
				publishProgress(60);
				
				Discounts descontos = new Discounts(tarxetas);
				publishProgress(65);
				
				gasolineras.removeCloseGasStations();
				publishProgress(75);
				
				// Must come before calculoRecomendada, which reads the discounted prices and
				// coupons set here.
				aplicarDescontos(gasolineras, descontos);
				publishProgress(85);
				
				// This is null when no stations are left; both pages then show only the user's place.
				GasStation recomendada = calculoRecomendada(gasolineras);
				publishProgress(90);
				
				GasStations soRecomendada = new GasStations();
				if (recomendada != null) soRecomendada.add(recomendada);
				paxinaRecomendada = new FragmentGasStationsPage();
				paxinaRecomendada.setGasolineras(soRecomendada);
				paxinaRecomendada.setLatitude(latitude);
				paxinaRecomendada.setLonxitude(lonxitude);
				paxinaRecomendada.setRecomendada(recomendada);
				paxinaRecomendada.setTarxetas(tarxetas);
				paxinaRecomendada.setCarburante(carburante);
				
				paxinaTodas = new FragmentGasStationsPage();
				paxinaTodas.setGasolineras(gasolineras);
				paxinaTodas.setLatitude(latitude);
				paxinaTodas.setLonxitude(lonxitude);
				paxinaTodas.setRecomendada(recomendada);
				paxinaTodas.setTarxetas(tarxetas);
				paxinaTodas.setCarburante(carburante);
					
			} catch (ParseException pe) {
				erro = pe.getMessage();
			}	
	        
	        return null;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	        // Once the user has left the screen there is nothing to update.
	        if (!isAdded()) return;
	        // The loading text followed by the step's percent, for example ending in " 45%" after
	        // the distance step.
	        cargando.setText(getResources().getString(R.string.loading) + " " + progress[0] + "%");
	    }

	    protected void onPostExecute(Long result) {
	    	if (!isAdded()) return;
	    	// A failure keeps the loading view, which then tells why.
	    	if (erro != null) {
	    		cargando.setText(erro);
	    		return;
	    	}
	    	// The recommended page is added first, so it is the first tab.
	    	adaptador.addItem(paxinaRecomendada, getResources().getString(R.string.gsOnlyRecommended));
	    	adaptador.addItem(paxinaTodas, getResources().getString(R.string.gsEveryGasStations));
	    	adaptador.notifyDataSetChanged();
	    	// With two pages this limit is 1, which keeps both pages alive while swiping.
	    	contenedor.setOffscreenPageLimit(adaptador.getCount()-1);
	    	
	    	// The loading view is removed only on success; on error it stays and shows the
	    	// message.
	    	layout.removeView(layoutCargando);
	    	layoutContido.setVisibility(View.VISIBLE);
	    }

	}
	
	public static FragmentGasStations newInstance(Bundle bundle) {
		FragmentGasStations f = new FragmentGasStations();
		// A null bundle leaves the fragment with no arguments.
		if (bundle != null) f.setArguments(bundle);
		return f;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gas_stations, container, false);
		
		Map<String, String> dimensions = new HashMap<String, String>();
		// Logs each opening of the screen with the current time in milliseconds.
		dimensions.put("tempo", String.valueOf(new Date().getTime()));	
		ParseAnalytics.trackEventInBackground("consultaGasolinera", dimensions);
		
		return view;      
	}
	
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		
		layout = (RelativeLayout) getView().findViewById(R.id.layout);
		layoutCargando = (RelativeLayout) getView().findViewById(R.id.layout_cargando);
		layoutContido = (RelativeLayout) getView().findViewById(R.id.layout_contido);
		cargando = (TextView) getView().findViewById(R.id.text_cargando);		
		contenedor = (ViewPager) getView().findViewById(R.id.contenedor_paxinas);
		adaptador = new AdapterTabs(getChildFragmentManager());
		contenedor.setAdapter(adaptador);
		// Set before the task starts, because doInBackground reads it.
		managerLocalizacion = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		new FindGasStations().execute();
	}
	
	private void calculateDistances() {
		// Builds one Distance Matrix request with a single origin, the user, and every station as
		// a destination. Destinations are joined by "%7C", the encoded "|": with two stations it
		// ends in "destinations=42.1,-8.5%7C42.2,-8.6". The destination order matches the list
		// index, so element i of the reply belongs to station i.
		String url = Config.getDistanceMatrixUrl() + "?origins=";
		url += latitude + "," + lonxitude + "&destinations=";
		int i;
		for (i = 0; i < gasolineras.size(); i++) {
			double lat = gasolineras.get(i).getLocation().latitude;
			double lon = gasolineras.get(i).getLocation().longitude;
			url += lat + "," + lon;
			if (i < (gasolineras.size()-1)) url += "%7C";
		}
		url += "&mode=driving&language=es-ES&sensor=true";
		
		try {
			
			HttpClient httpClient = new DefaultHttpClient();								
			HttpGet get = new HttpGet(url);
			get.setHeader("content-type", "application/json");
			
			HttpResponse resp = httpClient.execute(get);
			String respStr = EntityUtils.toString(resp.getEntity());
			JSONObject respJSON = new JSONObject(respStr);
			// Only the first row is read because there is only one origin.
			JSONArray elements = respJSON.getJSONArray("rows").getJSONObject(0).getJSONArray("elements");
			
			for (i = 0; i < gasolineras.size(); i++) {
				// The API gives distance in metres and duration in seconds; the recommendation
				// code later divides the metres by 1000.
				int distance = elements.getJSONObject(i).getJSONObject("distance").getInt("value");
				long time = elements.getJSONObject(i).getJSONObject("duration").getLong("value");
				gasolineras.get(i).setDistance(distance);
				gasolineras.get(i).setDuration(time);
			}
														
		} catch (ClientProtocolException e) {
		} catch (IOException | JSONException e) {
		}
	}
	
	/**
	 * The choice goes in this order: with no stations, null; if any station has a coupon, the best
	 * coupon wins; otherwise the best fuel value for the money after the trip there.
	 */
	private GasStation calculoRecomendada(GasStations copiaGasolineras) {
		
		if (copiaGasolineras.size() == 0) {
			return null;
		}
		
		else if (copiaGasolineras.hasAnyGasStationWithCupon()) {
			return recommendedWithCoupons(copiaGasolineras);
		}
		
		else {
			return recommendedWithoutCoupons(copiaGasolineras);
		}
	}
	
	/**
	 * Keeps the largest coupon for the chosen fuel, read from the field named after the fuel plus
	 * "Cupon". Ties go to the shorter distance; if the distance also ties, the earlier station
	 * stays. For example, two coupons of 5 at 2000 m and 1200 m pick the second.
	 */
	private GasStation recommendedWithCoupons(GasStations copiaGasolineras) {
		GasStations gasCoupons = copiaGasolineras.getGasStationsWithCupons();
		GasStation gasolineraAux = gasCoupons.get(0);
		double discount = gasolineraAux.getDouble(GasStation.fuelToParseFuel(carburante) + "Cupon");
		double distance = gasolineraAux.getDistance() / 1000.0;
		
		for(int i = 1; i < gasCoupons.size(); i++) {
			GasStation gasolineraAux2 = gasCoupons.get(i);
			double discount2 = gasolineraAux2.getDouble(GasStation.fuelToParseFuel(carburante) + "Cupon");
			if(discount2 > discount) {
				discount = discount2;
				gasolineraAux = gasolineraAux2;
				distance = gasolineraAux.getDistance() / 1000.0;
			}
			else if (discount2 == discount) {
				double distance2 = gasolineraAux2.getDistance() / 1000.0;
				if(distance2 < distance) {
					discount = discount2;
					gasolineraAux = gasolineraAux2;
					distance = distance2;
				}
			}
		}	
		
		return gasolineraAux;		
	}
	
	private GasStation recommendedWithoutCoupons(GasStations copiaGasolineras) {
		// Fuel use per kilometre: 6 L per 100 km gives 0.06.
		double consumoKilometro = GasStationsConfig.getLiters100km() / 100.0;
		
		GasStation gasolineraAux = copiaGasolineras.get(0);
		double distanciaAux = gasolineraAux.getDistance() / 1000.0;
		// The distance is doubled for the trip there and back: a station 5000 m away costs 5 ×
		// 0.06 × 2 = 0.6 L.
		double consumoAux = distanciaAux * consumoKilometro * 2;
		double precioAux;
		if (gasolineraAux.hasDiscount(carburante)) {
			precioAux = gasolineraAux.getDiscount(carburante);
		} else {
			precioAux = gasolineraAux.getService(carburante);
		}
		// The discounted price is used when the station has one. Litres bought for the fixed
		// amount, minus the fuel the trip burns: if the amount were 50 at a price of 1.25, that is
		// 40 L, less 0.6 L, giving 39.4.
		double litrosAux = GasStationsConfig.CARTOS_A_GASTAR / precioAux;
		double parametroAux = litrosAux - consumoAux;
		
		for(int i = 1; i < copiaGasolineras.size(); i++) {
			
			GasStation gasolineraAux2 = copiaGasolineras.get(i);
			
			double distanciaAux2 = gasolineraAux2.getDistance() / 1000.0;
			double consumoAux2 = distanciaAux2 * consumoKilometro * 2;
			
			double precioAux2;
			if (gasolineraAux2.hasDiscount(carburante)) {
				precioAux2 = gasolineraAux2.getDiscount(carburante);
			} else {
				precioAux2 = gasolineraAux2.getService(carburante);
			}
			
			double litrosAux2 = GasStationsConfig.CARTOS_A_GASTAR / precioAux2;
			double parametroAux2 = litrosAux2 - consumoAux2;
			
			// Only a strictly larger value replaces the current choice, so ties keep the earlier
			// station.
			if (parametroAux2 > parametroAux) {
				parametroAux = parametroAux2;
				gasolineraAux = gasolineraAux2;
			}
		}
		
		return gasolineraAux;		
	}
	
	/**
	 * Stations are matched to the user's discounts by name. Of each type, the last discount found
	 * wins, and any type other than cent or percentage counts as a coupon. The cent type subtracts
	 * its amount from the price; the percentage type subtracts that share of the price.
	 */
	private void aplicarDescontos(GasStations gasolineras, Discounts descontos) {
		
		for(int i = 0; i < gasolineras.size(); i++) {
		
			GasStation gasolinera = gasolineras.get(i);
			Discounts auxDescontos = descontos.getByGasStation(gasolinera.getName());
			boolean centimo = false;
			boolean porcentaxe = false;
			boolean cupon = false;
			Discount dCentimo = null;
			Discount dPorcentaxe = null;
			Discount dCupon = null;
			
			for(int u = 0; u < auxDescontos.size(); u++) {
				Discount auxDiscount = auxDescontos.get(u);				
				if(auxDiscount.getDiscountType() == Discount.CENTIMO) {
					centimo = true;
					dCentimo = auxDiscount;
				} else if(auxDiscount.getDiscountType() == Discount.PORCENTAXE) {
					porcentaxe = true;
					dPorcentaxe = auxDiscount;
				} else {
					cupon = true;
					dCupon = auxDiscount;
				}
			}
			
			// When both apply, the lower price is stored with its card. At 1.40, a 0.05 cut gives
			// 1.35 and a 3% cut gives 1.358, so the cent discount is kept.
			if (centimo && porcentaxe) {
				double precioCentimo = gasolinera.getService(carburante) - dCentimo.getDiscount();
				double precioPorcentaxe = gasolinera.getService(carburante) - (gasolinera.getService(carburante) * dPorcentaxe.getDiscount() / 100.0);
				if(precioCentimo < precioPorcentaxe) {
					gasolinera.setDiscount(carburante, precioCentimo, dCentimo.getGasStationCardId());
				} else {
					gasolinera.setDiscount(carburante, precioPorcentaxe, dPorcentaxe.getGasStationCardId());
				}
			} else if (centimo) {
				double precioCentimo = gasolinera.getService(carburante) - dCentimo.getDiscount();
				gasolinera.setDiscount(carburante, precioCentimo, dCentimo.getGasStationCardId());
			} else if (porcentaxe) {
				double precioPorcentaxe = gasolinera.getService(carburante) - (gasolinera.getService(carburante) * dPorcentaxe.getDiscount() / 100.0);
				gasolinera.setDiscount(carburante, precioPorcentaxe, dPorcentaxe.getGasStationCardId());
			}
			
			// The coupon is stored on the station, and the station's object id is recorded in the
			// list's coupon set.
			if(cupon) {
				gasolinera.setCupon(carburante, dCupon.getDiscount(), dCupon.getGasStationCardId());
				gasolineras.addGasStationWithCupon(gasolinera.getObjectId());
			}
		}
	}

}
