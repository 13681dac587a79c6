/*
 * Exercises the statistics, trips and fill-ups screens of MainActivity against data each test
 * first saves to the Parse backend: MonthStat rows, trips with places, stats and an optional route
 * file, gas stations and fill-ups. A test signs up, saves its data and opens a screen. It then
 * waits until the loading layout is gone and the list or click listeners are in place, because the
 * fragments fill in only after their queries answer. Helpers read texts, ring percentages and list
 * rows from the views. Other tests check MonthStats, Trips, FillUps and the Trapecio view on their
 * own, with no screen.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sylarix.cheappe.customviews.Trapecio;
import com.sylarix.cheappe.obxetos.FillUp;
import com.sylarix.cheappe.obxetos.FillUps;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.MonthStat;
import com.sylarix.cheappe.obxetos.MonthStats;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.obxetos.Trips;
import com.sylarix.cheappe.stadistic.FragmentStadistic;
import com.sylarix.cheappe.tripsfillup.FragmentAddManualFillUp;
import com.sylarix.cheappe.tripsfillup.FragmentFillUps;
import com.sylarix.cheappe.tripsfillup.FragmentMapTrip;
import com.sylarix.cheappe.tripsfillup.FragmentTrips;
import com.sylarix.cheappe.tripsfillup.FragmentTripsFillUps;
import com.sylarix.cheappe.utils.AdapterTabs;
import com.sylarix.cheappe.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** The statistics, trips and fill-ups screens on the user's data from the backend. */
public class StatsTripsFillUpsTest extends AppTest {

    /** Waits for the statistics to show the network's answer (the cache's miss comes first). */
    static View loaded(final Fragment stats) throws Exception {
        waitFor(() -> stats.getView() != null && stats.getView().findViewById(R.id.layout_cargando) == null
                && stats.getView().findViewById(R.id.botomtripslayout).hasOnClickListeners());
        return stats.getView();
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static int ring(Fragment f, int id) {
        // porcentage is a private field of the ring view, read by reflection; it holds the whole
        // percentage drawn, e.g. 50 for 30 of 60 euros.
        return (Integer) ReflectionHelpers.getField(f.getView().findViewById(id), "porcentage");
    }

    /** The user's MonthStats of a year, saved when there is a user; each month is {distance, fuel_cost, hours, trips, fillups}. */
    private static MonthStat monthStat(ParseUser user, int year, int[] months, double[][] values) throws Exception {
        // The key order is the order within each month's values row, so values[m][k] is metric k
        // of months[m].
        String[] keys = {"distance", "fuel_cost", "hours", "trips", "fillups"};
        JSONObject json = new JSONObject();
        for (int k = 0; k < keys.length; k++) {
            JSONObject metric = new JSONObject();
            // Months are keyed by their number as a string, e.g. months {3, 11} give distance
            // {"3": 120, "11": 80}.
            for (int m = 0; m < months.length; m++) metric.put(String.valueOf(months[m]), values[m][k]);
            json.put(keys[k], metric);
        }
        MonthStat stat = ParseObject.create(MonthStat.class);
        stat.put("year", year);
        stat.put("months", json);
        // With a null user nothing is saved and the object stays in memory, as
        // monthStatsMaximaPoolEveryYear uses it to build MonthStats directly.
        if (user != null) {
            stat.put("user", user);
            stat.save();
        }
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
        // One MonthStat holds one year, so the two months share a row only when they fall in the
        // same year.
        if (prevYear != year) monthStat(user, year, new int[]{month}, new double[][]{{150, 30, 125, 4, 2}});
        else monthStat(user, year, new int[]{prevMonth, month}, new double[][]{{200, 60, 300, 8, 4}, {150, 30, 125, 4, 2}});

        MainActivity main = startMain(null);
        final Fragment stats = shown(main);
        loaded(stats);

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
        // The hours value of 125 is shown as 02:05.
        assertEquals("150.0 km - 02:05 h.", text(stats, R.id.botomkms));
        assertEquals("2 repostaxes", text(stats, R.id.botomfillups1));
        assertEquals("30.0 €", text(stats, R.id.botomfillups2));
        // The month's picture from the server's config.
        waitFor(() -> stats.getView().findViewById(R.id.layoutSuperior).getBackground() instanceof BitmapDrawable);
        // Previous shows because the month before has data; next is hidden, as no later month has
        // any.
        assertEquals(View.VISIBLE, stats.getView().findViewById(R.id.previus).getVisibility());
        assertEquals(View.INVISIBLE, stats.getView().findViewById(R.id.next).getVisibility());

        stats.getView().findViewById(R.id.botomtripslayout).performClick();
        final Fragment trips = shown(main);
        waitFor(() -> ((ListView) trips.getView().findViewById(R.id.lista)).getAdapter() != null);
        assertTrue(trips instanceof FragmentTrips);
        assertEquals(month, trips.getArguments().getInt(FragmentTrips.ARGUMENT_MONTH));
        assertEquals(year, trips.getArguments().getInt(FragmentTrips.ARGUMENT_YEAR));
        // Going back restores the statistics fragment with a rebuilt view, so it is awaited again
        // before the fill-ups button is clicked.
        main.getSupportFragmentManager().popBackStackImmediate();
        shown(main);
        loaded(stats).findViewById(R.id.botomfillupsLayout).performClick();
        final Fragment fillUps = shown(main);
        waitFor(() -> ((ListView) fillUps.getView().findViewById(R.id.lista)).getAdapter() != null);
        assertTrue(fillUps instanceof FragmentFillUps);
        assertEquals(month, fillUps.getArguments().getInt(FragmentFillUps.ARGUMENT_MONTH));
    }

    @Test
    public void lastParkingPlaceShowsOnTheMapAndNavigatesThere() throws Exception {
        ParseUser user = signUp();
        // The trip ended 3 h 5 min 30 s ago; the parking time shows hours and minutes only, so the
        // 30 s are dropped.
        long ended = System.currentTimeMillis() - ((3 * 60 + 5) * 60 + 30) * 1000L;
        trip(user, new Date(ended - 600000), "Casa", 43.0, -7.5, ended - 600000, "Praza Maior", 43.01, -7.55, ended, 5000, 10, 1.5, "personal", null);

        MainActivity main = startMain(null);
        final Fragment stats = shown(main);
        loaded(stats);
        assertEquals("Praza Maior", text(stats, R.id.directionParking));
        assertEquals("03 horas 05 minutos", text(stats, R.id.timeParking));
        SupportMapFragment parking = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapParking);
        Marker car = parking.getMap().getMarkers().get(0);
        assertEquals(43.01, car.getPosition().latitude, 1e-9);
        assertEquals(-7.55, car.getPosition().longitude, 1e-9);
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, car.getIcon().getHue(), 0);

        stats.getView().findViewById(R.id.mascara).performLongClick();
        Intent walk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // mode=w asks Google Maps navigation for a walking route to the trip's end coordinates.
        assertEquals("google.navigation:q=43.01,-7.55&mode=w", walk.getDataString());
        assertEquals("com.google.android.apps.maps", walk.getPackage());

        // Without end coordinates there is nowhere to walk to.
        Trip noPlace = trip(signUp(), new Date(ended), "Casa", 43.0, -7.5, ended - 600000, "?", 0, 0, ended, 5000, 10, 1.5, "", null);
        noPlace.put("endLocation", new JSONObject().put("display_name", "?").put("time", ended));
        noPlace.save();
        MainActivity other = startMain(null);
        final Fragment otherStats = shown(other);
        loaded(otherStats);
        otherStats.getView().findViewById(R.id.mascara).performLongClick();
        assertEquals("No locations found", ShadowToast.getTextOfLatestToast());
        // The walking intent was already taken from the queue above, so null here means this long
        // click started nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void parkingMaskTakesTouchesRightOfItsSlantedEdgeAndDrawsOnlyItsCurrentShape() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // The left padding places the mask 200 px into the frame, which is why touches are placed
        // from getLocationOnScreen.
        frame.setPadding(200, 0, 0, 0);
        Trapecio mask = new Trapecio(activity);
        frame.addView(mask, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        final int[] clicks = {0};
        mask.setOnClickListener(v -> clicks[0]++);
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        // Drawing once at the full 300 px width makes a wider shape before the narrow draw below.
        mask.draw(new Canvas(wide));

        // 10 px down, the slanted edge is 188 px from the mask's left, which lies 200 px from the screen's.
        int[] at = new int[2];
        mask.getLocationOnScreen(at);
        // x = 50 is left of the slanted edge at this height (188), so no click.
        mask.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 10, 0));
        assertEquals(0, clicks[0]);
        // x = 250 is right of the edge, so the click listener fires once.
        mask.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 250, at[1] + 10, 0));
        assertEquals(1, clicks[0]);

        // Drawn again narrower, the top edge ends at 99 px: nothing of the wider shape is left.
        Bitmap narrow = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(narrow));
        // Pixel 140 lies past the narrow shape's top edge and stays transparent (0), so nothing of
        // the 300 px shape drawn before is reused.
        assertEquals(0, narrow.getPixel(140, 1));
        assertEquals(Color.WHITE, narrow.getPixel(50, 1));
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar counts months from 0, hence month - 1; the result is in the default
        // time zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
    }

    /** The page of the trips & fill-ups tabs, once its list has the network's answer. */
    static Fragment tab(MainActivity main, int page) throws Exception {
        Fragment tabs = shown(main);
        // The page fragment comes from the tabs' pager adapter; in these tests page 0 is the trips
        // list and page 1 the fill-ups list.
        final Fragment f = ((AdapterTabs) ((ViewPager) tabs.getView().findViewById(R.id.contenedor)).getAdapter()).getItem(page);
        waitFor(() -> f.getView() != null && f.getView().findViewById(R.id.layout_cargando) == null
                && ((ListView) f.getView().findViewById(R.id.lista)).getAdapter() != null);
        return f;
    }

    static String row(ListView list, int position, int id) {
        // Passing null as convertView makes the adapter build a fresh row for the position.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int bar(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        // The bar's colour is read from its ColorDrawable background; any other drawable would
        // fail the cast.
        return ((ColorDrawable) v.findViewById(R.id.barra).getBackground()).getColor();
    }

    @Test
    public void tripsListByDayAndOpenTheirDetail() throws Exception {
        ParseUser user = signUp();
        double[][] route = {{43.0, -7.5}, {43.005, -7.52}, {43.01, -7.55}};
        // Three trips over two days, one of each type: work, personal and none.
        trip(user, new Date(at(2026, 3, 8, 20, 0)), "Lugo", 42.9, -7.4, at(2026, 3, 8, 20, 0), "Sarria", 42.8, -7.3, at(2026, 3, 8, 20, 40), 30000, 40, 3.2, "work", null);
        trip(user, new Date(at(2026, 3, 10, 9, 5)), "Casa", 43.0, -7.5, at(2026, 3, 10, 9, 5), "Traballo", 43.01, -7.55, at(2026, 3, 10, 9, 40), 12345, 35, 4.5, "personal", route);
        trip(user, new Date(at(2026, 3, 10, 18, 0)), "Traballo", 43.01, -7.55, at(2026, 3, 10, 18, 0), "Casa", 43.0, -7.5, at(2026, 3, 10, 18, 30), 12000, 30, 4.4, "", null);

        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.menuReposted);
        Fragment trips = tab(main, 0);
        assertTrue(trips instanceof FragmentTrips);
        assertEquals(View.GONE, trips.getView().findViewById(R.id.emptyState).getVisibility());
        ListView list = (ListView) trips.getView().findViewById(R.id.lista);
        // 5 rows: a day header and two trips for the later day, then a header and one trip for the
        // earlier day. Days come newest first, and within a day the later trip comes first.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(new Date(at(2026, 3, 10, 0, 0)), list.getAdapter().getItem(0));
        assertEquals("Casa", row(list, 1, R.id.endLocation));
        assertEquals("18:00", row(list, 1, R.id.startHour));
        assertEquals("09:05", row(list, 2, R.id.startHour));
        assertEquals("Traballo", row(list, 2, R.id.endLocation));
        assertEquals("09:40", row(list, 2, R.id.endHour));
        // 12345 m shows as 12.3 km, formatted in the default locale as the screen does.
        assertEquals(String.format(Locale.getDefault(), "%.1f km", 12.345), row(list, 2, R.id.km));
        assertEquals("35 min", row(list, 2, R.id.time));
        assertEquals(String.format(Locale.getDefault(), "%.2f €", 4.5), row(list, 2, R.id.prize));
        assertEquals(new Date(at(2026, 3, 8, 0, 0)), list.getAdapter().getItem(3));
        assertEquals("Sarria", row(list, 4, R.id.endLocation));
        // Personal trips get the verde bar and work trips barraTema.
        assertEquals(main.getResources().getColor(R.color.verde), bar(list, 2));
        assertEquals(main.getResources().getColor(R.color.barraTema), bar(list, 4));

        // Row 2 is the 09:05 trip with a route, and clicking it opens its detail map.
        list.performItemClick(null, 2, 2);
        final Fragment detail = shown(main);
        assertTrue(detail instanceof FragmentMapTrip);
        assertEquals("Casa", text(detail, R.id.detailStartLocation));
        assertEquals("Traballo", text(detail, R.id.detailEndLocation));
        assertEquals("09:05-09:40", text(detail, R.id.detailHour));
        assertEquals("4.5€", text(detail, R.id.detailCost));
        // The same 12345 m rounds to 12.3 here, with no space before Km.
        assertEquals("12.3Km", text(detail, R.id.detailDistance));
        assertEquals("80", text(detail, R.id.detailScore));
        final SupportMapFragment map = (SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.map);
        waitFor(() -> map.getMap().getMarkers().size() == 2);
        // The polyline has the route's 3 points in order; the middle one's longitude is -7.52.
        assertEquals(3, map.getMap().getPolylines().get(0).getPoints().size());
        assertEquals(-7.52, map.getMap().getPolylines().get(0).getPoints().get(1).longitude, 1e-9);
        // Marker 0 is the green start and marker 1 the red end.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.getMap().getMarkers().get(0).getIcon().getHue(), 0);
        assertEquals(43.0, map.getMap().getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(BitmapDescriptorFactory.HUE_RED, map.getMap().getMarkers().get(1).getIcon().getHue(), 0);
        assertEquals(-7.55, map.getMap().getMarkers().get(1).getPosition().longitude, 1e-9);
    }

    @Test
    public void fillUpsListByDay() throws Exception {
        ParseUser user = signUp();
        double[] here = somewhere();
        GasStation repsol = station("REPSOL", here[0], here[1], 1.25, 1.4, "{}");
        // Three fill-ups of 30, 50 and 20 euros at one station, two of them on the later day.
        fillUp(user, repsol, 30f, at(2026, 3, 8, 20, 0));
        fillUp(user, repsol, 50f, at(2026, 3, 10, 9, 15));
        fillUp(user, repsol, 20f, at(2026, 3, 10, 18, 0));

        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.menuReposted);
        Fragment fillUps = tab(main, 1);
        ListView list = (ListView) fillUps.getView().findViewById(R.id.lista);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(new Date(at(2026, 3, 10, 0, 0)), list.getAdapter().getItem(0));
        assertEquals("REPSOL", row(list, 2, R.id.gasStation));
        assertEquals("09:15", row(list, 2, R.id.hour));
        assertEquals("50 €", row(list, 2, R.id.euro));
        // Litres are euros over price: 50 / 1.25 = 40.
        assertEquals(String.format(Locale.getDefault(), "%.1f LIT.", 40.0), row(list, 2, R.id.liters));
        assertEquals(String.format(Locale.getDefault(), "%.2f €/LIT.", 1.25), row(list, 2, R.id.prize));
        assertEquals(new Date(at(2026, 3, 8, 0, 0)), list.getAdapter().getItem(3));
    }

    @Test
    public void manualFillUpFromTheNearestStations() throws Exception {
        ParseUser user = signUp();
        double[] here = somewhere();
        setNetworkLocation(here);
        // Stations S10 down to S0 are saved farthest first, 0.002 degrees of latitude apart, with
        // diesel prices 1.30 + i/100, so any ordering by distance comes from the app.
        for (int i = 10; i >= 0; i--) station("S" + i, here[0] + 0.002 * i, here[1], 1.3 + i / 100.0, 1.5, "{}");

        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.menuReposted);
        tab(main, 1).getView().findViewById(R.id.fab).performClick();
        final Fragment form = shown(main);
        assertTrue(form instanceof FragmentAddManualFillUp);
        waitFor(() -> form.getView().findViewById(R.id.layout_cargando) == null);
        Spinner spinner = (Spinner) form.getView().findViewById(R.id.station);
        // Only 10 stations are offered: S10, the farthest, is left out and S0 comes first.
        assertEquals(10, spinner.getAdapter().getCount());
        assertEquals("S0", ((GasStation) spinner.getAdapter().getItem(0)).getName());
        assertEquals("S9", ((GasStation) spinner.getAdapter().getItem(9)).getName());

        form.getView().findViewById(R.id.date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = null;
        // The date picker is found as a DialogFragment among the activity's fragments; if there
        // were several, the last one would be used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) picker = (DialogFragment) f;
        ((DatePicker) picker.getView().findViewById(R.id.data)).updateDate(2026, Calendar.MARCH, 5);
        picker.getView().findViewById(R.id.botonOk).performClick();

        EditText amount = (EditText) form.getView().findViewById(R.id.amount);
        // Sending an empty amount sets an error and saves nothing.
        amount.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertNotNull(amount.getError());
        // A lone "." is rejected too; the error is cleared first so the next assertion sees a
        // fresh one.
        amount.setText(".");
        amount.setError(null);
        amount.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertNotNull(amount.getError());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the user still has no fill-up at all.
        assertEquals(0, FillUp.queryAllByUser(user).count());

        // Index 1 is S1, whose diesel price is 1.31.
        spinner.setSelection(1);
        amount.setText("39");
        amount.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Saving returns to the trips & fill-ups tabs.
        waitFor(() -> shown(main) instanceof FragmentTripsFillUps);
        FillUp saved = FillUp.queryAllByUser(user).getFirst();
        assertEquals("S1", saved.getGasStation().getName());
        assertEquals(GasStation.DIESEL, saved.getFuelType());
        assertEquals(1.31, saved.getPrizeFuel(), 1e-9);
        assertEquals(39, saved.getQuantity(), 1e-9);
        Calendar day = Calendar.getInstance();
        day.setTime(saved.getDate());
        assertEquals(2026, day.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
        // The saved date is the one picked in the dialog, not today.
        assertEquals(5, day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void fillUpAtTheStationMainActivityOpens() throws Exception {
        ParseUser user = signUp();
        double[] here = somewhere();
        GasStation station = station("GALP", here[0], here[1], 1.2, 1.4, "{}");
        Date when = new Date(at(2026, 4, 2, 13, 30));
        // ACTION_FILL_UP with the station id and a Date under "fecha" makes MainActivity open the
        // fill-up form for that station at that time.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_FILL_UP)
                .putExtra("id_gasStation", station.getObjectId()).putExtra("fecha", when);

        MainActivity main = startMain(intent);
        final Fragment form = shown(main);
        waitFor(() -> form.getView().findViewById(R.id.layout_cargando) == null);
        assertEquals("GALP", text(form, R.id.station));
        assertEquals("GALP street", text(form, R.id.adress));
        EditText amount = (EditText) form.getView().findViewById(R.id.amount);
        amount.setText("24");
        amount.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> shown(main) instanceof FragmentTripsFillUps);
        FillUp saved = FillUp.queryAllByUser(user).getFirst();
        assertEquals(station.getObjectId(), saved.getGasStation().getObjectId());
        // The fill-up takes the diesel price, the first of the two prices given to station.
        assertEquals(1.2, saved.getPrizeFuel(), 1e-9);
        assertEquals(24, saved.getQuantity(), 1e-9);
        // The date comes from the intent, not from the clock.
        assertEquals(when, saved.getDate());

        // At a station with no diesel price the fill-up is saved without a price.
        GasStation noDiesel = station("BP", here[0], here[1], 1.2, 1.4, "{}");
        // Replacing service with a gasoline price only leaves the station without a diesel price.
        noDiesel.put("service", new JSONObject().put("gasoline", 1.4));
        noDiesel.save();
        // The same intent is reused with only the station id changed.
        intent.putExtra("id_gasStation", noDiesel.getObjectId());
        MainActivity other = startMain(intent);
        final Fragment otherForm = shown(other);
        waitFor(() -> otherForm.getView().findViewById(R.id.layout_cargando) == null);
        EditText otherAmount = (EditText) otherForm.getView().findViewById(R.id.amount);
        otherAmount.setText("10");
        otherAmount.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> shown(other) instanceof FragmentTripsFillUps);
        // Filtered by station, since the user already has the GALP fill-up.
        FillUp unpriced = FillUp.queryAllByUser(user).whereEqualTo("gasStation", noDiesel).getFirst();
        assertEquals(10, unpriced.getQuantity(), 1e-9);
        // prizeFuel is left out entirely rather than stored as zero.
        assertFalse(unpriced.has("prizeFuel"));
    }

    @Test
    public void manualFillUpWithoutAKnownPlaceSaysSo() throws Exception {
        // No network location is set here, so the form has no place to search from.
        signUp();
        MainActivity main = startMain(null);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, FragmentAddManualFillUp.newInstance(new Bundle())).commit();
        shown(main);
        assertEquals("No locations found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyTripWithoutItsPlacesIsListed() throws Exception {
        ParseUser user = signUp();
        // A trip with only a date and stats: no startLocation, endLocation or type.
        Trip trip = new Trip();
        trip.put("user", user);
        trip.put("date", new Date(at(2026, 3, 8, 20, 0)));
        trip.put("stats", new JSONObject().put("distance", 1000).put("duration", 5).put("cost", 0.2));
        trip.save();
        trip(user, new Date(at(2026, 3, 8, 19, 0)), "Lugo", 42.9, -7.4, at(2026, 3, 8, 19, 0), "Sarria", 42.8, -7.3, at(2026, 3, 8, 19, 40), 30000, 40, 3.2, "work", null);

        MainActivity main = startMain(null);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, FragmentTrips.newInstance(null)).commit();
        final Fragment trips = shown(main);
        waitFor(() -> ((ListView) trips.getView().findViewById(R.id.lista)).getAdapter() != null);
        ListView list = (ListView) trips.getView().findViewById(R.id.lista);
        // 3 rows: one day header, then both trips of that day.
        assertEquals(3, list.getAdapter().getCount());
        // The trip without places shows "none" as its start hour and empty place names.
        assertEquals("none", row(list, 1, R.id.startHour));
        assertEquals("", row(list, 1, R.id.startLocation));
        assertEquals("", row(list, 1, R.id.endLocation));
    }

    @Test
    public void screensLeftBeforeTheirAnswersStayQuiet() throws Exception {
        ParseUser user = signUp();
        long ended = System.currentTimeMillis() - 600000;
        // A recent trip gives the statistics screen a parking place to load.
        trip(user, new Date(ended - 600000), "Casa", 43.0, -7.5, ended - 600000, "Praza", 43.01, -7.55, ended, 5000, 10, 1.5, "", null);
        setNetworkLocation(somewhere());
        // Each fragment is shown and left before its queries answer; the test passes only if no
        // exception is thrown.
        showAndLeave(FragmentStadistic.newInstance(new Bundle()));
        showAndLeave(FragmentTrips.newInstance(new Bundle()));
        showAndLeave(FragmentFillUps.newInstance(new Bundle()));
        showAndLeave(FragmentAddManualFillUp.newInstance(new Bundle()));
    }

    @Test
    public void parkingMapComesAfterTheStateIsSavedAndStaysAfterARotation() throws Exception {
        ParseUser user = signUp();
        long ended = System.currentTimeMillis() - 600000;
        trip(user, new Date(ended - 600000), "Casa", 43.0, -7.5, ended - 600000, "Praza", 43.01, -7.55, ended, 5000, 10, 1.5, "", null);

        // The activity saves its state before the last trip comes: the map is added all the same.
        ActivityController<MainActivity> saved = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        saved.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, FragmentStadistic.newInstance(new Bundle())).commit();
        saved.get().getSupportFragmentManager().executePendingTransactions();
        // The state is saved before settle lets the trip query answer, so the map fragment is
        // added after the save.
        saved.saveInstanceState(new Bundle());
        settle();
        assertNotNull(saved.get().getSupportFragmentManager().findFragmentById(R.id.mapParking));

        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        loaded(shown(rotated.get()));
        // recreate tears down and rebuilds the activity as a rotation does, so the statistics are
        // awaited again on the new instance.
        rotated.recreate();
        loaded(shown(rotated.get()));
        SupportMapFragment parking = (SupportMapFragment) rotated.get().getSupportFragmentManager().findFragmentById(R.id.mapParking);
        // The rebuilt parking map again has the car's marker at the trip's end.
        assertEquals(43.01, parking.getMap().getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void monthSteppingCrossesTheYearEnd() throws Exception {
        ParseUser user = signUp();
        // December and January fall in different years, each year in its own MonthStat.
        monthStat(user, 2030, new int[]{12}, new double[][]{{100, 20, 60, 2, 1}});
        monthStat(user, 2031, new int[]{1}, new double[][]{{50, 10, 30, 1, 1}});
        MainActivity main = startMain(null);
        Bundle january = new Bundle();
        january.putInt(FragmentStadistic.ARGUMENT_MONTH, 1);
        january.putInt(FragmentStadistic.ARGUMENT_YEAR, 2031);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, FragmentStadistic.newInstance(january)).commit();
        final Fragment jan = shown(main);
        loaded(jan);
        // The January is the latest month with data, so next is hidden.
        assertEquals(View.INVISIBLE, jan.getView().findViewById(R.id.next).getVisibility());

        // Previous from January steps back to December of the year before.
        jan.getView().findViewById(R.id.previus).performClick();
        final Fragment dec = shown(main);
        loaded(dec);
        assertEquals(Utils.getMonth(12, main), text(dec, R.id.month));
        assertEquals("2030", text(dec, R.id.year));
        assertEquals("100.0", text(dec, R.id.km_dato));
        // December is the earliest month with data, so previous is hidden.
        assertEquals(View.INVISIBLE, dec.getView().findViewById(R.id.previus).getVisibility());

        dec.getView().findViewById(R.id.next).performClick();
        // Next from December steps forward into January of the following year.
        assertEquals(1, shown(main).getArguments().getInt(FragmentStadistic.ARGUMENT_MONTH));
        assertEquals(2031, shown(main).getArguments().getInt(FragmentStadistic.ARGUMENT_YEAR));
    }

    @Test
    public void monthStatsMaximaPoolEveryYear() throws Exception {
        MonthStats two = new MonthStats(Arrays.asList(
                monthStat(null, 2025, new int[]{3, 11}, new double[][]{{120, 40, 300, 9, 2}, {80, 55, 200, 4, 1}}),
                monthStat(null, 2026, new int[]{1}, new double[][]{{150, 30, 100, 6, 3}})));
        // Maxima pool both years: distance 150 from the later year; fuel cost 55, hours 300 and
        // trips 9 from the earlier one.
        assertEquals(150, two.getMaxDistance(), 1e-9);
        assertEquals(55, two.getMaxFuelCost(), 1e-9);
        assertEquals(300, two.getMaxHours(), 1e-9);
        assertEquals(9, two.getMaxNumberTrips());
        // A single month is looked up by year and month, and a year with no MonthStat gives 0.
        assertEquals(4, two.getNumberTrips(2025, 11));
        assertEquals(0, two.getDistance(2024, 11), 1e-9);

        // A single month is drawn against 1.2 times itself; no month at all gives 0.
        MonthStats one = new MonthStats(Arrays.asList(monthStat(null, 2026, new int[]{5}, new double[][]{{50, 25, 90, 7, 1}})));
        // 50 * 1.2 = 60 and 25 * 1.2 = 30; 7 * 1.2 = 8.4 becomes 8 as a trip count.
        assertEquals(60, one.getMaxDistance(), 1e-9);
        assertEquals(30, one.getMaxFuelCost(), 1e-9);
        assertEquals(8, one.getMaxNumberTrips());
        // An empty list gives 0 rather than failing.
        assertEquals(0, new MonthStats(Arrays.<MonthStat>asList()).getMaxDistance(), 1e-9);
    }

    @Test
    public void tripsAndFillUpsGroupByLocalDayNewestFirst() throws Exception {
        // The machine's zone is kept so the finally block can restore it for the other tests.
        TimeZone machine = TimeZone.getDefault();
        // Galicia's own zone, an hour or two off UTC: just after midnight is still that day.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            // Times over two days, newest first; 00:30 local is still the evening before in UTC,
            // but it groups with its local day.
            long[] times = {at(2026, 3, 10, 18, 0), at(2026, 3, 10, 0, 30), at(2026, 3, 8, 23, 50)};
            Trips trips = new Trips();
            FillUps fillUps = new FillUps();
            for (long t : times) {
                Trip trip = new Trip();
                trip.put("startLocation", new JSONObject().put("time", t));
                trips.add(trip);
                FillUp fillUp = new FillUp();
                fillUp.setDate(new Date(t));
                fillUps.add(fillUp);
            }
            Trip noTime = new Trip();
            noTime.put("startLocation", new JSONObject());
            trips.add(0, noTime);   // no start time: no day of its own
            Date[] days = {new Date(at(2026, 3, 10, 0, 0)), new Date(at(2026, 3, 8, 0, 0))};
            // Two distinct days, newest first; the trip without a start time adds none.
            assertEquals(Arrays.asList(days), trips.getDates());
            assertEquals(Arrays.asList(days), fillUps.getDates());

            Calendar today = Calendar.getInstance();
            // Today at midnight, matching the way day headers are dated, reads "Hoxe".
            today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            today.set(Calendar.MILLISECOND, 0);
            assertEquals("Hoxe", Utils.dateToText(today.getTime(), RuntimeEnvironment.getApplication()));
        } finally {
            TimeZone.setDefault(machine);
        }
    }

    static void setNetworkLocation(double[] here) {
        // Only the network provider's last known location is set, with no time or accuracy.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(here[0]);
        location.setLongitude(here[1]);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private static FillUp fillUp(ParseUser user, GasStation station, float euros, long when) throws Exception {
        FillUp fillUp = new FillUp();
        // Fill-ups are always diesel, so the list's litres come from the station's diesel price
        // and the euros.
        fillUp.setFillUp(user, station, GasStation.DIESEL, euros, new Date(when));
        fillUp.save();
        return fillUp;
    }

    /** Saves a trip with the stats, places and route the server side fills in. */
    private static Trip trip(ParseUser user, Date date, String start, double startLat, double startLon, long startTime,
                             String end, double endLat, double endLon, long endTime,
                             int meters, int minutes, double cost, String type, double[][] route) throws Exception {
        Trip trip = new Trip();
        trip.put("user", user);
        trip.put("date", date);
        trip.put("type", type);
        // Each place has display_name and name set to the same text, its coordinates and a time in
        // milliseconds.
        trip.put("startLocation", new JSONObject().put("display_name", start).put("name", start)
                .put("lat", startLat).put("lon", startLon).put("time", startTime));
        trip.put("endLocation", new JSONObject().put("display_name", end).put("name", end)
                .put("lat", endLat).put("lon", endLon).put("time", endTime));
        // The stats other than distance, duration and cost are fixed, so every trip from this
        // helper scores 80.
        trip.put("stats", new JSONObject().put("distance", meters).put("duration", minutes).put("cost", cost)
                .put("score", 80).put("efficiency", 70).put("handling", 60).put("safety", 90)
                .put("ha", 1).put("hb", 2).put("hc", 3));
        if (route != null) {
            JSONArray coordinates = new JSONArray();
            // GeoJSON orders coordinates longitude first, so each route point is stored as [lon,
            // lat].
            for (double[] p : route) coordinates.put(new JSONArray().put(p[1]).put(p[0]));
            JSONObject geo = new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray()
                    .put(new JSONObject().put("type", "Feature").put("geometry",
                            new JSONObject().put("type", "LineString").put("coordinates", coordinates))));
            // The route file is saved before the trip that refers to it.
            ParseFile file = new ParseFile("simple.geojson", geo.toString().getBytes());
            file.save();
            trip.put("simpleGeoJSON", file);
        }
        trip.save();
        return trip;
    }
}
