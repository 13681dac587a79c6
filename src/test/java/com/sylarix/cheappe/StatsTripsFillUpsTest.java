package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.content.Intent;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sylarix.cheappe.customviews.PorcentageCircunference;
import com.sylarix.cheappe.obxetos.MonthStat;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.utils.Utils;
import com.sylarix.cheappe.stadistic.FragmentStadistic;
import com.sylarix.cheappe.tripsfillup.FragmentFillUps;
import com.sylarix.cheappe.tripsfillup.FragmentTrips;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

/** The statistics, trips and fill-ups screens on the user's data from the backend. */
public class StatsTripsFillUpsTest extends AppTest {

    private static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static int ring(Fragment f, int id) {
        return (Integer) ReflectionHelpers.getField(f.getView().findViewById(id), "porcentage");
    }

    /** Saves the user's MonthStats of a year; each month is {distance, fuel_cost, hours, trips, fillups}. */
    private static MonthStat monthStat(ParseUser user, int year, int[] months, double[][] values) throws Exception {
        String[] keys = {"distance", "fuel_cost", "hours", "trips", "fillups"};
        JSONObject json = new JSONObject();
        for (int k = 0; k < keys.length; k++) {
            JSONObject metric = new JSONObject();
            for (int m = 0; m < months.length; m++) metric.put(String.valueOf(months[m]), values[m][k]);
            json.put(keys[k], metric);
        }
        MonthStat stat = ParseObject.create(MonthStat.class);
        stat.put("user", user);
        stat.put("year", year);
        stat.put("months", json);
        stat.save();
        return stat;
    }

    @Test
    public void statisticsShowTheMonthAgainstTheBestAndOpenItsLists() throws Exception {
        ParseUser user = signUp();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        // This month, and the one before it (in the year before when this is January).
        int prevMonth = month == 1 ? 12 : month - 1, prevYear = month == 1 ? year - 1 : year;
        monthStat(user, prevYear, new int[]{prevMonth}, new double[][]{{200, 60, 300, 8, 4}});
        if (prevYear != year) monthStat(user, year, new int[]{month}, new double[][]{{150, 30, 125, 4, 2}});
        else monthStat(user, year, new int[]{prevMonth, month}, new double[][]{{200, 60, 300, 8, 4}, {150, 30, 125, 4, 2}});

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Fragment stats = shown(main);
        waitFor(() -> stats.getView().findViewById(R.id.layout_cargando) == null);

        assertEquals(Utils.getMonth(month, main), text(stats, R.id.month));
        assertEquals(String.valueOf(year), text(stats, R.id.year));
        assertEquals("30.0", text(stats, R.id.euro_dato));
        assertEquals("150.0", text(stats, R.id.km_dato));
        assertEquals("4.0", text(stats, R.id.trip_dato));
        // Against the best month: 30 of 60 euros, 150 of 200 km, 4 of 8 trips.
        assertEquals(50, ring(stats, R.id.euro_circ));
        assertEquals(75, ring(stats, R.id.km_circ));
        assertEquals(50, ring(stats, R.id.trip_circ));
        assertEquals("4 viaxes", text(stats, R.id.botomtrips));
        assertEquals("150.0 km - 02:05 h.", text(stats, R.id.botomkms));
        assertEquals("2 repostaxes", text(stats, R.id.botomfillups1));
        assertEquals("30.0 €", text(stats, R.id.botomfillups2));
        assertTrue(stats.getView().findViewById(R.id.layoutSuperior).getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, stats.getView().findViewById(R.id.previus).getVisibility());
        assertEquals(View.INVISIBLE, stats.getView().findViewById(R.id.next).getVisibility());

        stats.getView().findViewById(R.id.botomtripslayout).performClick();
        final Fragment trips = shown(main);
        waitFor(() -> ((ListView) trips.getView().findViewById(R.id.lista)).getAdapter() != null);
        assertTrue(trips instanceof FragmentTrips);
        assertEquals(month, trips.getArguments().getInt(FragmentTrips.ARGUMENT_MONTH));
        assertEquals(year, trips.getArguments().getInt(FragmentTrips.ARGUMENT_YEAR));
        main.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> stats.getView().findViewById(R.id.layout_cargando) == null);
        stats.getView().findViewById(R.id.botomfillupsLayout).performClick();
        final Fragment fillUps = shown(main);
        waitFor(() -> ((ListView) fillUps.getView().findViewById(R.id.lista)).getAdapter() != null);
        assertTrue(fillUps instanceof FragmentFillUps);
        assertEquals(month, fillUps.getArguments().getInt(FragmentFillUps.ARGUMENT_MONTH));
        main.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> stats.getView().findViewById(R.id.layout_cargando) == null);

        // The month before, where next comes back here.
        stats.getView().findViewById(R.id.previus).performClick();
        final Fragment before = shown(main);
        waitFor(() -> before.getView().findViewById(R.id.layout_cargando) == null);
        assertEquals(Utils.getMonth(prevMonth, main), text(before, R.id.month));
        assertEquals("200.0", text(before, R.id.km_dato));
        assertEquals(View.VISIBLE, before.getView().findViewById(R.id.next).getVisibility());
        before.getView().findViewById(R.id.next).performClick();
        assertEquals(month, shown(main).getArguments().getInt(FragmentStadistic.ARGUMENT_MONTH));
    }

    @Test
    public void lastParkingPlaceShowsOnTheMapAndNavigatesThere() throws Exception {
        ParseUser user = signUp();
        long ended = System.currentTimeMillis() - ((3 * 60 + 5) * 60 + 30) * 1000L;
        trip(user, new Date(ended - 600000), "Casa", 43.0, -7.5, ended - 600000, "Praza Maior", 43.01, -7.55, ended, 5000, 10, 1.5, "personal", null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Fragment stats = shown(main);
        waitFor(() -> stats.getView().findViewById(R.id.layout_cargando) == null);
        assertEquals("Praza Maior", text(stats, R.id.directionParking));
        assertEquals("03 horas 05 minutos", text(stats, R.id.timeParking));
        SupportMapFragment parking = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapParking);
        Marker car = parking.getMap().getMarkers().get(0);
        assertEquals(43.01, car.getPosition().latitude, 1e-9);
        assertEquals(-7.55, car.getPosition().longitude, 1e-9);
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, car.getIcon().getHue(), 0);

        stats.getView().findViewById(R.id.mascara).performLongClick();
        Intent walk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("google.navigation:q=43.01,-7.55&mode=w", walk.getDataString());
        assertEquals("com.google.android.apps.maps", walk.getPackage());
    }

    /** Saves a trip with the stats, places and route the server side fills in. */
    private static Trip trip(ParseUser user, Date date, String start, double startLat, double startLon, long startTime,
                             String end, double endLat, double endLon, long endTime,
                             int meters, int minutes, double cost, String type, double[][] route) throws Exception {
        Trip trip = new Trip();
        trip.put("user", user);
        trip.put("date", date);
        trip.put("type", type);
        trip.put("startLocation", new JSONObject().put("display_name", start).put("name", start)
                .put("lat", startLat).put("lon", startLon).put("time", startTime));
        trip.put("endLocation", new JSONObject().put("display_name", end).put("name", end)
                .put("lat", endLat).put("lon", endLon).put("time", endTime));
        trip.put("stats", new JSONObject().put("distance", meters).put("duration", minutes).put("cost", cost)
                .put("score", 80).put("efficiency", 70).put("handling", 60).put("safety", 90)
                .put("ha", 1).put("hb", 2).put("hc", 3));
        if (route != null) {
            JSONArray coordinates = new JSONArray();
            for (double[] p : route) coordinates.put(new JSONArray().put(p[1]).put(p[0]));
            JSONObject geo = new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray()
                    .put(new JSONObject().put("type", "Feature").put("geometry",
                            new JSONObject().put("type", "LineString").put("coordinates", coordinates))));
            ParseFile file = new ParseFile("simple.geojson", geo.toString().getBytes());
            file.save();
            trip.put("simpleGeoJSON", file);
        }
        trip.save();
        return trip;
    }
}
