/*
 * Shows one month of driving statistics for the current Parse user. It draws three percentage
 * circles for fuel cost, distance and trips, each measured against the user's highest month. It
 * also shows summary rows that open the trip and fill-up lists, and a small map of where the last
 * trip ended with the time since then. The month comes from the arguments, or from today's date
 * when they are missing, and the previous and next buttons replace this fragment with a new one
 * for the neighbouring month. onViewCreated starts three background loads: the month's background
 * image, the month-stats query and the last-trip query. The last two report to finishLoading,
 * which swaps the loading layout for the content once both have answered. The nested map fragment
 * gets its trip before it is committed and reports back through the static reference to this
 * screen.
 */
package com.sylarix.cheappe.stadistic;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.R;
import com.sylarix.cheappe.customviews.PorcentageCircunference;
import com.sylarix.cheappe.customviews.Trapecio;
import com.sylarix.cheappe.obxetos.MonthStat;
import com.sylarix.cheappe.obxetos.MonthStats;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.tripsfillup.FragmentFillUps;
import com.sylarix.cheappe.tripsfillup.FragmentTrips;
import com.sylarix.cheappe.utils.LogFile;
import com.sylarix.cheappe.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FragmentStadistic extends Fragment {
    /**
     * Argument keys shared with the trip and fill-up fragments. The month is 1-based (1 to 12), as
     * shown by the default path adding 1 to Calendar.MONTH and by the wrap-around at 1 and 12.
     */
    public static final String ARGUMENT_MONTH = "mes";
    public static final String ARGUMENT_YEAR = "year";

    private FragmentManager fragmentManager;

    private TextView directionParking,timeParking;
    private TextView botomTrips, botomKms, botomFillups1, botomFillups2;

    private RelativeLayout layoutSuperior, layoutEuro, layoutKm, layoutTrip, layout,layoutCargando;
    private ScrollView layoutContido;

    private PorcentageCircunference circEuro, circKm, circTrip;

    private ImageButton previous, next;


    private MonthStats stats;
    private TextView datoEuro, datoKm, datoTrip;

    /**
     * Set once in onViewCreated, before any query is started, and read later by the callbacks and
     * by every click listener built from them.
     */
    private int mes, ano;

    /**
     * Completion flags for the loading parts, set by finishLoading and cleared again whenever a
     * view is created.
     */
    private boolean finish1;
    private boolean finish2;
    private boolean finish3;

    private static final int FINISH1 = 1;
    private static final int FINISH2 = 2;
    private static final int FINISH3 = 3;

    /**
     * The most recently created instance, set in onViewCreated, so that the static nested map
     * class can call finishLoading without holding its own reference.
     */
    private static FragmentStadistic fragment;

    /**
     * Kept in a field so that the long-click listener on the mask can read the end coordinates
     * after the query callback has returned.
     */
    private Trip lastTrip;

    /**
     * With null arguments, no arguments are set, so onViewCreated falls back to the current month
     * and year.
     */
    public static FragmentStadistic newInstance(Bundle arguments) {
        FragmentStadistic f = new FragmentStadistic();
        if (arguments != null) {
            f.setArguments(arguments);
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_stadistic, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared here so that a view created again waits for its own loads instead of showing
        // content early on flags left from an earlier view.
        finish1=false;finish2=false;finish3=false;
        fragment = this;

        layout = (RelativeLayout) getView().findViewById(R.id.layout);
        layoutCargando = (RelativeLayout) getView().findViewById(R.id.layout_cargando);
        layoutContido = (ScrollView) getView().findViewById(R.id.layout_contido);


        layoutSuperior = (RelativeLayout) getView().findViewById(R.id.layoutSuperior);

        layoutEuro = (RelativeLayout) getView().findViewById(R.id.layoutEuro);
        layoutKm = (RelativeLayout) getView().findViewById(R.id.layoutKm);
        layoutTrip = (RelativeLayout) getView().findViewById(R.id.layoutTrips);

        month = (TextView) getView().findViewById(R.id.month);
        year = (TextView) getView().findViewById(R.id.year);

        datoEuro = (TextView) getView().findViewById(R.id.euro_dato);
        circEuro = (PorcentageCircunference) getView().findViewById(R.id.euro_circ);

        datoKm = (TextView) getView().findViewById(R.id.km_dato);
        circKm = (PorcentageCircunference) getView().findViewById(R.id.km_circ);

        datoTrip = (TextView) getView().findViewById(R.id.trip_dato);
        circTrip = (PorcentageCircunference) getView().findViewById(R.id.trip_circ);

        previous = (ImageButton) getView().findViewById(R.id.previus);
        next = (ImageButton) getView().findViewById(R.id.next);

        directionParking = (TextView) getView().findViewById(R.id.directionParking);
        timeParking = (TextView) getView().findViewById(R.id.timeParking);

        botomTrips = (TextView) getView().findViewById(R.id.botomtrips);
        botomKms = (TextView) getView().findViewById(R.id.botomkms);
        botomFillups1 = (TextView) getView().findViewById(R.id.botomfillups1);
        botomFillups2 = (TextView) getView().findViewById(R.id.botomfillups2);

        // Captured now because the click listeners and the map transaction use it later from
        // inside callbacks.
        fragmentManager = getFragmentManager();

        // Both keys must be present; if only one is present, the current month is used instead.
        // For example, Calendar.MONTH gives 0 for January, which becomes mes 1.
        if (getArguments() != null && getArguments().containsKey(ARGUMENT_MONTH) && getArguments().containsKey(ARGUMENT_YEAR)) {
            ano = getArguments().getInt(ARGUMENT_YEAR);
            mes = getArguments().getInt(ARGUMENT_MONTH);
        } else {
            Calendar cal = Calendar.getInstance();
            ano = cal.get(Calendar.YEAR);
            mes = cal.get(Calendar.MONTH) + 1;
        }

        // The background file is chosen by month number alone. The callback below replaces the
        // header background only when decoding the bytes gives a drawable; on failure it only
        // logs.
        ParseFile file = Config.getBackgroundByMonth(mes);
        month.setText(Utils.getMonth(mes, getActivity()));
        year.setText(String.valueOf(ano));

        file.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                // The user may have left this screen before the answer came: there is nothing to fill.
                if (!isAdded()) {
                    return;
                }
                if (e == null) {
                    Drawable drw = Utils.parseFileToDrawable(getActivity()
                            .getBaseContext(), bytes);
                    if (drw != null) {
                        layoutSuperior.setBackground(drw);
                    }
                } else {
                    LogFile.log(e.getMessage());
                }
            }
        });

        // With CACHE_THEN_NETWORK, Parse can call done twice, first with cached rows and then with
        // network rows. Each call rebuilds stats, sets the texts and listeners again and reports
        // FINISH1 again, which only sets the same flag.
        ParseQuery<MonthStat> query = MonthStat.queryAllByUser(ParseUser.getCurrentUser());
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<MonthStat>() {
            @Override
            public void done(List<MonthStat> obxetos, ParseException e) {
                if (!isAdded()) {
                    return;
                }
                if (e == null) {
                    stats = new MonthStats(obxetos);
                    // The previous button is made visible only here, so it stays as the layout
                    // declares it when stats finds no earlier month or the query fails.
                    if (stats.hasPreviousMonth(ano, mes)) {
                        previous.setVisibility(View.VISIBLE);
                        previous.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle arguments = new Bundle();
                                // January wraps to month 12 of the year before; any other month
                                // keeps the year and subtracts one.
                                if (mes == 1){
                                    arguments.putInt(ARGUMENT_YEAR,ano-1);
                                    arguments.putInt(ARGUMENT_MONTH,12);
                                }else{
                                    arguments.putInt(ARGUMENT_YEAR,ano);
                                    arguments.putInt(ARGUMENT_MONTH,mes-1);
                                }

                                FragmentStadistic vista = FragmentStadistic.newInstance(arguments);
                                // Replaced without a back-stack entry, so Back does not step
                                // through the months already viewed. This differs from the trip
                                // and fill-up lists, which are pushed onto the back stack.
                                fragmentManager.beginTransaction().replace(R.id.content_frame, vista).commit();
                            }
                        });
                    }
                    if (stats.hasNextMonth(ano, mes)) {
                        next.setVisibility(View.VISIBLE);
                        next.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle arguments = new Bundle();

                                // December wraps to month 1 of the next year; any other month
                                // keeps the year and adds one.
                                if (mes == 12){
                                    arguments.putInt(ARGUMENT_YEAR,ano+1);
                                    arguments.putInt(ARGUMENT_MONTH,1);
                                }else{
                                    arguments.putInt(ARGUMENT_YEAR,ano);
                                    arguments.putInt(ARGUMENT_MONTH,mes+1);
                                }

                                FragmentStadistic vista = FragmentStadistic.newInstance(arguments);
                                fragmentManager.beginTransaction().replace(R.id.content_frame, vista).commit();
                            }
                        });
                    }
                    if (stats.hasNextMonth(ano,mes)) {
                        next.setVisibility(View.VISIBLE);
                    }
                    // The percentage is this month's value over the highest month's value,
                    // truncated by the int cast. For example, a cost of 45 with a maximum of 90
                    // gives 50, and a cost of 30 with a maximum of 90 gives 33.33, which is cut to
                    // 33.
                    double cost = stats.getFuelCost(ano,mes);
                    double maxCost = stats.getMaxFuelCost();

                    datoEuro.setText(String.valueOf(cost));
                    int porcentageCost = (int)(100 * cost / maxCost);

                    // Makes the container square by giving it its own measured width as both width
                    // and height, centred vertically in its LinearLayout parent.
                    LinearLayout.LayoutParams paramsEuro = new LinearLayout.LayoutParams(layoutEuro.getMeasuredWidth(),layoutEuro.getMeasuredWidth());
                    paramsEuro.gravity=Gravity.CENTER_VERTICAL;
                    layoutEuro.setLayoutParams(paramsEuro);
                    circEuro.setPorcentage(porcentageCost);

                    double km = stats.getDistance(ano,mes);
                    double maxKm = stats.getMaxDistance();
                    int porcentageKm = (int)(100 * km / maxKm);
                    datoKm.setText(String.valueOf(km));
                    LinearLayout.LayoutParams paramsKm = new LinearLayout.LayoutParams(layoutKm.getMeasuredWidth(),layoutKm.getMeasuredWidth());
                    paramsKm.gravity=Gravity.CENTER_VERTICAL;
                    layoutKm.setLayoutParams(paramsKm);
                    circKm.setPorcentage(porcentageKm);

                    // Held as a double so the division below is done in floating point.
                    // String.valueOf then prints a whole count with a decimal part, so 3 shows as
                    // "3.0".
                    double trip = stats.getNumberTrips(ano,mes);
                    double maxTrip = stats.getMaxNumberTrips();
                    int porcentageTrip = (int)(100 * trip / maxTrip);
                    datoTrip.setText(String.valueOf(trip));
                    LinearLayout.LayoutParams paramsTrip = new LinearLayout.LayoutParams(layoutTrip.getMeasuredWidth(),layoutTrip.getMeasuredWidth());
                    paramsTrip.gravity=Gravity.CENTER_VERTICAL;
                    layoutTrip.setLayoutParams(paramsTrip);
                    circTrip.setPorcentage(porcentageTrip);

                    botomTrips.setText(stats.getNumberTrips(ano, mes) + " "+getResources().getString(R.string.homeTrips));
                    // Looked up through getView at callback time, which the isAdded check above
                    // makes reachable.
                    RelativeLayout layoutTrips = (RelativeLayout) getView().findViewById(R.id.botomtripslayout);
                    layoutTrips.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle arguments1 = new Bundle();
                            arguments1.putInt(ARGUMENT_MONTH, mes);
                            arguments1.putInt(ARGUMENT_YEAR,ano);
                            FragmentTrips fragmentTrips = FragmentTrips.newInstance(arguments1);
                            // Pushed onto the back stack so that Back returns to this month's
                            // statistics.
                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentTrips).addToBackStack(null).commit();
                        }
                    });

                    String distance = stats.getDistance(ano, mes)+" "+
                            getResources().getString(R.string.homeKm);

                    // getHours returns minutes; split into hh:mm
                    int temp = (int) stats.getHours(ano, mes);
                    // The minutes are split into whole hours and the remainder, each padded to two
                    // digits. For example, 135 minutes gives 2 and 15, shown as "02:15 h.".
                    int horas=temp/60;

                    String hoursS = String.format(Locale.getDefault(),"%02d",horas);

                    int minutes=temp%60;

                    String minutesS = String.format(Locale.getDefault(),"%02d",minutes);

                    String time = hoursS+":"+minutesS+" h.";

                    botomKms.setText(distance+" - "+time);

                    botomFillups1.setText(stats.getNumberFillUps(ano,mes) + " "+getResources().getString(R.string.homeFillUps));
                    botomFillups2.setText(stats.getFuelCost(ano, mes) + " "+getResources().getString(R.string.euro));

                    RelativeLayout layoutFillups = (RelativeLayout) getView().findViewById(R.id.botomfillupsLayout);
                    layoutFillups.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle arguments2 = new Bundle();
                            arguments2.putInt(ARGUMENT_MONTH, mes);
                            arguments2.putInt(ARGUMENT_YEAR,ano);
                            FragmentFillUps fragmentFillUps = FragmentFillUps.newInstance(arguments2);
                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentFillUps).addToBackStack(null).commit();
                        }
                    });

                } else {
                    LogFile.log(e.getMessage());
                    Log.v("error","No data"+e.getMessage());
                }
                // Reported after both success and error, so a failed query still lets the loading
                // layout go away. The early isAdded return skips it.
                finishLoading(FINISH1);

            }
        });

        // Loads only the user's most recent trip. Its address, the time parked and the small map
        // all come from this one object.
        ParseQuery<Trip> query2 = Trip.queryLastTrip(ParseUser.getCurrentUser());
        query2.getFirstInBackground(new GetCallback<Trip>() {
            @Override
            public void done(Trip trip, ParseException e) {
                if (!isAdded()) {
                    return;
                }
                if (e == null){

                    lastTrip =trip;
                    directionParking.setText(trip.getEndLocationDisplayName());

                    // Stays 0 when the trip has no end time, which falls through to the
                    // minutes-only text "00" plus the minutes word.
                    long time=0;

                    if (trip.getEndLocationHour()!=null){
                        time = new Date().getTime() - trip.getEndLocationHour().getTime();
                    }

                    // Peels off whole days, then whole hours, then whole minutes, and seconds are
                    // dropped. For example, 90,061,000 ms gives 1 day, leaving 3,661,000 ms, which
                    // gives 1 hour, leaving 61,000 ms, which gives 1 minute.
                    long days = TimeUnit.MILLISECONDS.toDays(time);
                    time -= days*24*60*60*1000;
                    long hours = TimeUnit.MILLISECONDS.toHours(time);
                    time -= hours*60*60*1000;
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(time);


                    String textTime;

                    // The format starts from the largest non-zero unit. Days are printed unpadded,
                    // while hours and minutes are always padded to two digits, so 1 day 1 hour 1
                    // minute reads "1 <days> 01 <hours> 01 <minutes>".
                    if (days>0){
                        String daysS = String.format(Locale.getDefault(),"%d",days);
                        String daysT = getResources().getString(R.string.days);
                        String hoursS = String.format(Locale.getDefault(),"%02d",hours);
                        String hoursT = getResources().getString(R.string.hours);
                        String minutesS = String.format(Locale.getDefault(),"%02d",minutes);
                        String minutesT = getResources().getString(R.string.minutes);
                        textTime = daysS+" "+daysT+" "+hoursS+" "+hoursT+" "+minutesS+" "+minutesT;

                    }else if (hours>0){
                        String hoursS = String.format(Locale.getDefault(),"%02d",hours);
                        String hoursT = getResources().getString(R.string.hours);
                        String minutesS = String.format(Locale.getDefault(),"%02d",minutes);
                        String minutesT = getResources().getString(R.string.minutes);
                        textTime = hoursS+" "+hoursT+" "+minutesS+" "+minutesT;
                    }else{
                        String minutesS = String.format(Locale.getDefault(),"%02d",minutes);
                        String minutesT = getResources().getString(R.string.minutes);
                        textTime = minutesS+" "+minutesT;
                    }

                    timeParking.setText(textTime);

                    Bundle argumentsParking = new Bundle();
                    // putSerializable takes a Serializable, so Trip is stored whole in the
                    // arguments and can be read back by a map fragment restored from them.
                    argumentsParking.putSerializable(FragmentMapParking.ARGUMENT_TRIP, trip);

                    FragmentMapParking map = new FragmentMapParking();
                    // The map fragment reads trip in its onViewCreated, so the trip must be set
                    // before the transaction is committed; the arguments give it back to the map
                    // that the system creates again after a rotation.
                    map.setTrip(trip);
                    map.setArguments(argumentsParking);

                    // The answer may come after the activity has saved its state; the map is then
                    // added anyway, as the query adds it again whenever this screen is created.
                    fragmentManager.beginTransaction().replace(R.id.mapParking, map).commitAllowingStateLoss();

                    // A long press on the mask starts turn-by-turn navigation in walking mode
                    // (mode=w) to the car's coordinates. setPackage limits the intent to the
                    // Google Maps app. Without coordinates, it only shows a toast.
                    Trapecio mask = (Trapecio) getView().findViewById(R.id.mascara);
                    mask.setOnLongClickListener( new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (lastTrip.getEndLocationCoordinates()!=null){
                                String lat = String.valueOf(lastTrip.getEndLocationCoordinates().latitude);
                                String lon = String.valueOf(lastTrip.getEndLocationCoordinates().longitude);
                                Uri gmmIntentUri = Uri.parse("google.navigation:q="+lat+","+lon+"&mode=w");
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");

                                startActivity(mapIntent);
                            }else{
                                Toast.makeText(getActivity(),"No locations found", Toast.LENGTH_SHORT).show();
                            }

                            // Returning true marks the long press as handled in both branches.
                            return true;
                        }
                    });


                }else{
                    LogFile.log(e.getMessage());
                }
                // As with the stats query, this is reported on both success and error so that the
                // loading layout is not left waiting.
                finishLoading(FINISH2);
            }
        });
    }

    /**
     * Synchronized because the loading parts report from separate callbacks. Unknown part numbers
     * fall to the default case and change nothing. Only the stats and last-trip flags decide when
     * the content appears; finish3 is recorded but not tested.
     */
    public synchronized void finishLoading(int partFinish){
        switch(partFinish){
            case FINISH1:
                finish1=true;
                break;
            case FINISH2:
                finish2=true;
                break;
            case FINISH3:
                finish3=true;
                break;
            default:
                break;
        }
        if (finish1 && finish2){
            // Removes the loading layout from the root and shows the scroll view holding the
            // statistics.
            layout.removeView(layoutCargando);
            layoutContido.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assigned in onViewCreated and filled with the month's name and the year.
     */
    private TextView month, year;

    /**
     * Small non-interactive map that marks where the last trip ended. Its trip must be set through
     * setTrip, or its arguments, before the view is created.
     */
    public static class FragmentMapParking extends SupportMapFragment {
        /**
         * Argument key holding the serialized trip, read only when setTrip was not called first.
         */
        public static final String ARGUMENT_TRIP = "trip";
        private GoogleMap mapa;
        /**
         * Collects the marker position for the camera bounds; it is recreated on each
         * onViewCreated so no point from an earlier view remains.
         */
        private LatLngBounds.Builder builder;

        private Trip trip;

        public Trip getTrip() {
            return trip;
        }

        public void setTrip(Trip trip) {
            this.trip = trip;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Log.d("DEBUG", "onViewCreated");

            builder = new LatLngBounds.Builder();
            // A trip given through setTrip wins; otherwise the one stored in the arguments is
            // used, which is the case for a fragment the system creates again.
            if (trip == null) {
                trip = (Trip) getArguments().getSerializable(ARGUMENT_TRIP);
            }

            mapa = getMap();
            mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapa.getUiSettings().setMapToolbarEnabled(false);
            // All gestures are turned off so the map works as a fixed preview; the long press is
            // handled by the mask in the parent screen.
            mapa.getUiSettings().setAllGesturesEnabled(false);

            // The marker and the bounds point are added only when the trip has end coordinates, so
            // without them the builder stays empty.
            if (trip.getEndLocationCoordinates()!=null) {
                MarkerOptions posicionActual = new MarkerOptions();

                posicionActual.position(trip.getEndLocationCoordinates());
                posicionActual.title(getResources().getString(R.string.homeCar));
                posicionActual.icon(BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_GREEN));

                // Only this one point is included, so the bounds built later cover just the car's
                // position.
                builder.include(posicionActual.getPosition());
                mapa.addMarker(posicionActual);
            }

            mapa.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                public void onMapLoaded() {

                    // Checked again because LatLngBounds.Builder.build throws
                    // IllegalStateException when no point was included.
                    if (trip.getEndLocationCoordinates()!=null) {
                        LatLngBounds bounds = builder.build();
                        int padding = 20;

                        // The bounds around a single point only centre the camera on it; the
                        // zoomTo that follows sets the final zoom level of 15.
                        mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                        mapa.moveCamera(CameraUpdateFactory.zoomTo(15));
                    }

                    // Reported once the map tiles have loaded. finishLoading only sets the FINISH3
                    // flag, so this second report after the one below has no further effect.
                    fragment.finishLoading(FINISH3);
                }
            });

            mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the tap, so the map does not centre on the marker or
                    // open its info window.
                    return true;
                }
            });

            // Reported as soon as the map is set up, before its tiles load, through the screen
            // instance saved in the static field.
            fragment.finishLoading(FINISH3);


        }
    }


}
