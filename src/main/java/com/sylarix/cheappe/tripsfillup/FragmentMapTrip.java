/*
 * Shows one trip in detail: text fields filled from the Trip passed in the arguments, and a map
 * that draws the trip's route as a blue line between a green start marker and a red end marker.
 * onCreateView inflates the layout, asks the embedded map for its GoogleMap and stores the Trip in
 * a field. onMapReady later draws from that field and gathers every point into a bounds builder,
 * which the map-loaded callback uses to frame the whole route. The trip must be stored under
 * ARGUMENT_TRIP as a Serializable before the fragment is shown.
 */
package com.sylarix.cheappe.tripsfillup;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.Trip;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FragmentMapTrip extends Fragment implements OnMapReadyCallback {

    /**
     * Key under which the caller stores the Trip as a Serializable; FragmentTrips uses it when it
     * opens this screen.
     */
    public static final String ARGUMENT_TRIP = "trip";

    private GoogleMap mapa;
    private Trip trip;

    /**
     * Filled with the route points and both marker positions in onMapReady, then read in the
     * map-loaded callback to fit the camera.
     */
    private LatLngBounds.Builder builder;


    /**
     * The bundle is attached only when non-null; onCreateView reads the trip from it.
     */
    public static FragmentMapTrip newInstance(Bundle arguments) {
        FragmentMapTrip f = new FragmentMapTrip();

        if (null != arguments) {
            f.setArguments(arguments);
        }

        return f;
    }

    public FragmentMapTrip() {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_trip, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives through onMapReady, which reads the trip field assigned just below.
        mapFragment.getMapAsync(this);

        Bundle arguments = getArguments();
        trip = (Trip) arguments.getSerializable(ARGUMENT_TRIP);

        TextView startLocation = (TextView) view.findViewById(R.id.detailStartLocation);
        startLocation.setText(trip.getStartLocationName());

        TextView endLocation = (TextView) view.findViewById(R.id.detailEndLocation);
        endLocation.setText(trip.getEndLocationName());

        Date startDate = trip.getStartLocationDate();
        Date endDate = trip.getEndLocationHour();

        // Both formats use the default locale: in an English locale, a trip starting 5 March at
        // 08:15 and ending at 08:47 shows "05 Mar" and "08:15-08:47".
        SimpleDateFormat format = new SimpleDateFormat("dd MMM");
        SimpleDateFormat formatHour = new SimpleDateFormat("HH:mm");

        TextView date = (TextView) view.findViewById(R.id.detailDate);
        TextView hour = (TextView) view.findViewById(R.id.detailHour);
        date.setText(format.format(startDate));
        hour.setText(formatHour.format(startDate) + "-" + formatHour.format(endDate));

        TextView cost = (TextView) view.findViewById(R.id.detailCost);
        // The cost is concatenated as it comes, without rounding, and the euro sign is appended
        // after it.
        cost.setText(trip.getCost() + "€");

        TextView distance = (TextView) view.findViewById(R.id.detailDistance);
        distance.setText(trip.getDistanceAsKm() + "Km");

        TextView score = (TextView) view.findViewById(R.id.detailScore);
        // Prefixing the empty string hands setText a string built from the value rather than the
        // raw value itself.
        score.setText("" + trip.getScore());

        TextView efficiency = (TextView) view.findViewById(R.id.detailEfficiency);
        efficiency.setText("" + trip.getEfficiency());

        TextView handling = (TextView) view.findViewById(R.id.detailHandling);
        handling.setText("" + trip.getHandling());

        TextView safety = (TextView) view.findViewById(R.id.detailSafety);
        safety.setText("" + trip.getSafety());

        TextView hb = (TextView) view.findViewById(R.id.detailHb);
        hb.setText("" + trip.getHb());

        TextView ha = (TextView) view.findViewById(R.id.detailHa);
        ha.setText("" + trip.getHa());

        TextView hc = (TextView) view.findViewById(R.id.detailHc);
        hc.setText("" + trip.getHc());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A new builder on each call, so the bounds never carry points from an earlier map.
        builder = new LatLngBounds.Builder();


        mapa = googleMap;

        ArrayList<LatLng> cordenadasTrazada = trip.getCoordinates();

        PolylineOptions trazada = new PolylineOptions();
        trazada.addAll(cordenadasTrazada);
        trazada.width(3);
        trazada.color(Color.BLUE);


        // Every route point goes into the bounds, so the camera later fits the whole line and not
        // just its two ends.
        for (int i = 0; i < cordenadasTrazada.size(); i++) {
            builder.include(cordenadasTrazada.get(i));
        }


        MarkerOptions marcadorInicio = new MarkerOptions();
        marcadorInicio.position(trip.getStartLocationCoordinates());
        marcadorInicio.title(trip.getStartLocationName());
        marcadorInicio.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

        // Including the markers guarantees the bounds hold at least these two points even when the
        // coordinate list is empty, since build() needs at least one point.
        builder.include(marcadorInicio.getPosition());

        MarkerOptions marcadorFinal = new MarkerOptions();
        marcadorFinal.position(trip.getEndLocationCoordinates());
        marcadorFinal.title(trip.getEndLocationName());
        marcadorFinal.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

        builder.include(marcadorFinal.getPosition());

        // The camera move waits for the map to finish loading, because a bounds update given only
        // padding needs the map's size to be known; 60 is the padding in pixels around the bounds.
        mapa.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                LatLngBounds bounds = builder.build();

                int padding = 60;
                mapa.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        });

        mapa.addPolyline(trazada);
        mapa.addMarker(marcadorInicio);
        mapa.addMarker(marcadorFinal);


    }


}
