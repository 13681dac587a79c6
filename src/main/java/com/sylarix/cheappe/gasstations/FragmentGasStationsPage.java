/*
 * Shows a map of nearby fuel stations together with a panel that describes one station. When the
 * page's view is created, it puts a nested map fragment into its child fragment manager, finds the
 * panel views, and fills the panel with the recommended station. The map fragment reads the page's
 * station list through getParentFragment and reads the static location, recommended station and
 * fuel code. It draws one marker for the user and one for each station. Marker clicks select or
 * deselect a station and call the page's setInfo, so the map and the panel always show the same
 * selection.
 */
package com.sylarix.cheappe.gasstations;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.GasStationCards;
import com.sylarix.cheappe.obxetos.GasStations;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Page with a map of nearby stations and a panel describing one of them. State other than the
 * page's own stations and panel is static so the nested map fragment can read it. Call every
 * setter before the view is created.
 */
public class FragmentGasStationsPage extends Fragment {
	/**
	 * Marker whose info window was opened last, or null. Clicking that same marker again clears
	 * it, and the panel goes back to the recommended station.
	 */
	private static Marker lastOpened;
	/**
	 * Latitude and longitude of the user are unboxed into a LatLng when the map view is created,
	 * so both must be set before then.
	 */
	private static Double latitude;
	private static Double lonxitude;
	/**
	 * Recommended station: it fills the panel at first and after a deselect, and it gets the
	 * green-hue marker (120) instead of the yellow one (60).
	 */
	private static GasStation recomendada;
	/**
	 * Station now shown in the panel; the GPS button navigates to it.
	 */
	private GasStation seleccionada;
	/**
	 * Unlike the static fields, this belongs to the page instance, so the map reads it through
	 * getParentFragment.
	 */
	private GasStations gasolineras;
	/**
	 * Maps a card id from a station's cupon or discount to the card whose name the panel shows.
	 */
	private static GasStationCards tarxetas;
	/**
	 * Fuel code passed to every price, cupon and discount lookup, both in the panel and in the
	 * marker info window.
	 */
	private static Integer carburante;
	private TextView marca;
	private TextView direccion;
	private TextView prezo;
	private TextView distancia;
	private TextView tarxeta;
	private Button irGps;
	private Button verDetalle;


	public Double getLonxitude() {
		return lonxitude;
	}
	public void setLonxitude(Double lonxitude) {
		FragmentGasStationsPage.lonxitude = lonxitude;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		FragmentGasStationsPage.latitude = latitude;
	}
	public GasStation getRecomendada() {
		return recomendada;
	}
	public void setRecomendada(GasStation recomendada) {
		FragmentGasStationsPage.recomendada = recomendada;
	}
	public GasStations getGasolineras() {
		return gasolineras;
	}
	public void setGasolineras(GasStations gasolineras) {
		this.gasolineras = gasolineras;
	}
	public GasStationCards getTarxetas() {
		return tarxetas;
	}
	public void setTarxetas(GasStationCards tarxetas) {
		FragmentGasStationsPage.tarxetas = tarxetas;
	}
	public Integer getCarburante() {
		return carburante;
	}
	public void setCarburante(Integer carburante) {
		FragmentGasStationsPage.carburante = carburante;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is not attached here (false), because the fragment system adds the
		// returned root to the container itself.
		View root = inflater.inflate(R.layout.fragment_gas_stations_todas, container, false);
		return root;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Adding the map through the child fragment manager is what lets the map's
		// getParentFragment return this page.
		FragmentMapGasStations mapa = new FragmentMapGasStations();
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.mapTodas, mapa).commit();
		
		marca = (TextView) getView().findViewById(R.id.marcaTodas);
		direccion = (TextView) getView().findViewById(R.id.direccionTodas);
		prezo = (TextView) getView().findViewById(R.id.prezoTodas);
		distancia = (TextView) getView().findViewById(R.id.distanciaTodas);
		irGps = (Button) getView().findViewById(R.id.irGpsTodas);
		verDetalle = (Button) getView().findViewById(R.id.verGasolineraTodas);
		tarxeta = (TextView) getView().findViewById(R.id.tarxetaTodas);
		
		verDetalle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		irGps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a selected station there is nothing to navigate to, so the click does
				// nothing.
				if (seleccionada == null) return;
				String lat = String.valueOf(seleccionada.getLocation().latitude);
		        String lon = String.valueOf(seleccionada.getLocation().longitude);
		        // A google.navigation URI with mode=d asks Google Maps for driving directions to
		        // the station's coordinates.
		        Uri gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lon+"&mode=d");
		        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		        mapIntent.setPackage("com.google.android.apps.maps");
		        startActivity(mapIntent);
			}


		});
	
		// Panel starts on the recommended station, before any marker is clicked.
		setInfo(recomendada);

	}
	/**
	 * Shows a station in the panel and makes it the selected one; null (no station) leaves the
	 * panel empty. Needs carburante set, and any card id the station reports must exist in tarxetas.
	 */
	private void setInfo(GasStation gasolinera) {
		seleccionada = gasolinera;
		if (gasolinera == null) return;
		marca.setText(gasolinera.getName());
		direccion.setText(gasolinera.getStreet()+", "+gasolinera.getCity()+" ("+gasolinera.getProvince()+")");
		// Price is shown with three decimals in the device locale, for example 1.2349 becomes
		// "1.235 €".
		prezo.setText(" " + String.format(Locale.getDefault(), "%.3f", gasolinera.getService(carburante)) + " \u20ac");
		
		// Cupon is checked before discount, so a station that has both shows only the cupon card's
		// name, without an amount.
		if(gasolinera.hasCupon(carburante)){
			String idTarxeta = gasolinera.getCuponCard(carburante);
			GasStationCard gsCard = tarxetas.getById(idTarxeta);
			tarxeta.setText(gsCard.getNome());
		} else if(gasolinera.hasDiscount(carburante)){
			String idTarxeta = gasolinera.getDiscountCard(carburante);
			GasStationCard gsCard = tarxetas.getById(idTarxeta);
			tarxeta.setText(gsCard.getNome() + " " + gasolinera.getDiscount(carburante));
		} else {
			tarxeta.setText("");
		}
		// The label says km, so the distance is divided by 1000; for example 2340 gives 2.34,
		// shown as "2.3 km".
		double d = gasolinera.getDistance()/1000.0;
		distancia.setText(" " + String.format(Locale.getDefault(), "%.1f", d) + " km");
	}

	
	/**
	 * Map fragment nested in the page; it gets the stations from the parent page and the rest from
	 * the page's static fields.
	 */
	public static class FragmentMapGasStations extends SupportMapFragment {
		private GoogleMap mapa;
		/**
		 * Marker title (station id) to station, used by the click listener and the info window;
		 * the user's marker is not in it.
		 */
		private Hashtable<String, GasStation> relation;
		/**
		 * Collects every marker position so the camera can fit them all.
		 */
		private LatLngBounds.Builder  bldr;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			bldr = new LatLngBounds.Builder();
			mapa = getMap();
			// Turns off the map toolbar that would otherwise appear on marker click.
			mapa.getUiSettings().setMapToolbarEnabled(false);
			relation = new Hashtable<>();
			// Cast holds only while this fragment is added by a FragmentGasStationsPage's child
			// manager.
			final FragmentGasStationsPage paxina = (FragmentGasStationsPage) getParentFragment();
			GasStations gasolineras = paxina.gasolineras;

			
			MarkerOptions posicionActual = new MarkerOptions();
			posicionActual.position(new LatLng(latitude,lonxitude));
			posicionActual.title(getResources().getString(R.string.me));
			// Hue 240 (blue) marks the user's own position.
			posicionActual.icon(BitmapDescriptorFactory.defaultMarker(240.0f));
			bldr.include(new LatLng(latitude, lonxitude));
			mapa.addMarker(posicionActual);

			for(int i=0; i<gasolineras.size(); i++){
				GasStation gasAux = gasolineras.get(i);
				MarkerOptions mark = new MarkerOptions();
				mark.position(gasAux.getLocation());
				// Title carries the station id and is the key into relation; a repeated id
				// replaces the earlier station there.
				mark.title(gasAux.getId());
				if(gasAux.getId() == recomendada.getId()){
					mark.icon(BitmapDescriptorFactory.defaultMarker(120.0f));
				} else {

					mark.icon(BitmapDescriptorFactory.defaultMarker(60.0f));
				}
				bldr.include(mark.getPosition());
				mapa.addMarker(mark);
				relation.put(mark.getTitle(), gasAux);
			}

			// Fitting bounds waits for the map to load, because newLatLngBounds with padding alone
			// needs the map to be laid out.
			mapa.setOnMapLoadedCallback( new GoogleMap.OnMapLoadedCallback(){
				@Override
				public void onMapLoaded() {
					LatLngBounds bldrs = bldr.build();    				        			
					// For example, with only the user and one station, the camera frames those two
					// points, 100 px in from each edge.
					int padding = 100; // offset from edges of the map in pixels
					mapa.animateCamera(CameraUpdateFactory.newLatLngBounds(bldrs, padding));            			
				}
			});


			mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
				@Override
				public boolean onMarkerClick(Marker mark) {
					// Second click on the open marker deselects it: hide its window, show the
					// recommended station, and recentre on the user.
					if(lastOpened != null){
						lastOpened.hideInfoWindow();
						if (lastOpened.equals(mark)) {
							lastOpened = null;
							paxina.setInfo(recomendada);
							CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(latitude,lonxitude))
							.zoom(mapa.getCameraPosition().zoom)
							.bearing(mapa.getCameraPosition().bearing)
							.tilt(mapa.getCameraPosition().tilt)
							.build();
							mapa.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
							// Returning true consumes the click, so the map's default
							// move-and-show behaviour does not also run.
							return true;
						}
					}
					mark.showInfoWindow();
					lastOpened = mark;
					// Clicks on the user's marker find no station, so the panel falls back to the
					// recommended one.
					if(relation.containsKey(mark.getTitle())){
						GasStation aux = relation.get(mark.getTitle());
						paxina.setInfo(aux);
					} else {
						paxina.setInfo(recomendada);
					}
					
					// Moves to the clicked marker but keeps the current zoom, bearing and tilt.
					CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(mark.getPosition())
					.zoom(mapa.getCameraPosition().zoom)
					.bearing(mapa.getCameraPosition().bearing)
					.tilt(mapa.getCameraPosition().tilt)
					.build();
					mapa.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					return true;

				}
			});

			mapa.setInfoWindowAdapter(new InfoWindow());

			mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
				@Override
				public void onInfoWindowClick(Marker mark) {
				}
			});

		}
		/*
		 * Clase privada para implementar el mensaje que sale al clickar en un marcador.
		 */

		private class InfoWindow implements GoogleMap.InfoWindowAdapter {

			public InfoWindow(){

			}
			@Override
			public View getInfoContents(Marker mark) {
				// Returning null for non-station markers, such as the user's, lets the map show
				// its default contents with the title.
				View v = null;

				if(relation.containsKey(mark.getTitle())){
					GasStation gasolinera = relation.get(mark.getTitle());
					v = View.inflate(getActivity(), R.layout.info_window_gas_stations, null);
					TextView nome = (TextView) v.findViewById(R.id.nomeGasolinera);
					TextView prezo = (TextView) v.findViewById(R.id.precioGasolinera);
					nome.setText(gasolinera.getName());				
					// Unlike the panel, the price here is not formatted, for example "1.239".
					prezo.setText(String.valueOf(gasolinera.getService(carburante)));
				}
				return v;
			}

			@Override
			public View getInfoWindow(Marker mark) {
				// Null keeps the default window frame and uses getInfoContents for its inside.
				return null;
			}

		}
	}
	
}
