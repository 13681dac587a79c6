/*
 * Exercises the gas-station finder end to end under Robolectric. Stations and loyalty cards are
 * stored through the shared AppTest helpers, the device's last known place is set, and the finder
 * is opened from the main menu until both of its map pages are ready. clockAt moves the JVM
 * default time zone so opening hours are judged at a chosen local time, and restoreZone puts the
 * zone back after each test. Other tests call GasStation.isOpen and GasStations.removeMaxDistance
 * directly on objects built in memory.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseUser;
import com.sylarix.cheappe.gasstations.FragmentGasStations;
import com.sylarix.cheappe.gasstations.GasStationsConfig;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.GasStations;
import com.sylarix.cheappe.utils.AdapterTabs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The gas-station finder: nearby open stations, card discounts, the recommendation and its map. */
public class GasStationsTest extends AppTest {

    /** About 1 km of latitude. */
    private static final double KM = 1 / 111.195;
    private static final String HOURS = "06:00-22:00";

    /**
     * Captured when the test instance is made, before any clockAt call changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // clockAt changes the JVM-wide default zone, so without this later tests would run on the
        // shifted clock.
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone so that the local clock reads hour:minute (seconds as they are). */
    private static void clockAt(int hour, int minute) {
        // Minute of the current UTC day, 0 to 1439.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // Shift from UTC to the wanted minute, folded into -720..719 so it stays within twelve
        // hours either way; for 12:00 wanted at 23:00 UTC, 720 - 1380 = -660 folds back to -660, a
        // UTC-11 zone.
        long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440 + 720) % 1440 - 720;
        // Only the zone moves, not the system clock, so the local date may fall a day before or
        // after the UTC date.
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "clock"));
    }

    /** The same hours every weekday. */
    private static String week(String hours) throws Exception {
        JSONObject t = new JSONObject();
        // Keys are English weekday names, the same form day() produces.
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            t.put(day, hours);
        }
        return t.toString();
    }

    /** A card of the signed-in user; each discount is {kind, value, station name}. */
    private static GasStationCard card(String name, Object[]... discounts) throws Exception {
        JSONArray list = new JSONArray();
        for (Object[] d : discounts) {
            // Each discount becomes one JSON object holding its kind as the key with its value,
            // plus the station name under GAS_STATION.
            list.put(new JSONObject().put((String) d[0], d[1]).put(GasStationCard.GAS_STATION, d[2]));
        }
        GasStationCard card = new GasStationCard();
        card.setUsuario(ParseUser.getCurrentUser());
        card.setNome(name);
        card.setTipo(GasStationCard.LOYALTY);
        card.setDescontos(new JSONObject().put(GasStationCard.DISCOUNTS_LIST, list));
        // Stored so the finder can load it for the current user; ParseUser.getCurrentUser needs
        // signUp to have run first.
        card.save();
        return card;
    }

    /** Makes the place the device's last known one. */
    private static void placeDevice(double[] here) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(here[0]);
        location.setLongitude(here[1]);
        // Sets the network provider's last known location on Robolectric's LocationManager shadow.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Opens the gas stations from the menu at the device's place and waits for its pages. */
    private static ViewPager openGasStations(double[] here) throws Exception {
        // Must come before the menu click, because the finder finds no place when none is set.
        placeDevice(here);
        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.menuGasStations);
        // Waits for the menu click to put the finder into the content frame.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentGasStations);
        View view = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The loading layout is gone from the view tree once the search ends.
        waitFor(() -> view.findViewById(R.id.layout_cargando) == null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_contido).getVisibility());
        ViewPager pager = (ViewPager) view.findViewById(R.id.contenedor_paxinas);
        // Both pages and both maps must exist before anything is checked; map returns null until a
        // page has a view and its map fragment.
        waitFor(() -> pager.getAdapter().getCount() == 2 && map(page(pager, 0)) != null && map(page(pager, 1)) != null);
        return pager;
    }

    private static Fragment page(ViewPager pager, int i) {
        return ((AdapterTabs) pager.getAdapter()).getItem(i);
    }

    private static GoogleMap map(Fragment page) {
        // Null until the page has a view and has added its map fragment, so waitFor can poll it.
        Fragment map = page.getView() == null ? null : page.getChildFragmentManager().findFragmentById(R.id.mapTodas);
        return map == null ? null : ((SupportMapFragment) map).getMap();
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap map, GasStation station) {
        // Station markers are titled with the station's object ID; the user's own marker is titled
        // "Eu".
        for (Marker m : map.getMarkers()) if (station.getObjectId().equals(m.getTitle())) return m;
        throw new AssertionError("no marker for " + station.getString("name"));
    }

    @Test
    public void findsTheBestOpenStationWithTheCardsAndShowsItOnTheMap() throws Exception {
        signUp();  // diesel, 7 l/100 km
        clockAt(12, 0);
        double[] here = somewhere();
        double lat = here[0], lon = here[1];
        // Repsol: 1.30 less the card's 10 % (1.17, better than 5 cents off): 30/1.17 - 2*1*0.07 = 25.50 l
        GasStation repsol = station("REPSOL NORTE", lat + KM, lon, 1.30, 1.45, week(HOURS));
        // Shell: 30/1.15 - 2*8*0.07 = 24.97 l; it would win with the 5 cents (30/1.25 - 0.14 = 23.86 l)
        GasStation shell = station("SHELL LONXE", lat - 8 * KM, lon, 1.15, 1.35, week(HOURS));
        // Open all day but 3 km away: 30/1.20 - 2*3*0.07 = 24.58 l, below Repsol's 25.50.
        GasStation cepsa = station("CEPSA SUR", lat - 3 * KM, lon, 1.20, 1.40, week("24H"));
        station("GALP PECHA", lat + 0.5 * KM, lon, 1.00, 1.20, week("06:00-12:15"));  // closes within 30 min
        // With a diesel price of 0 this station is left out, as the four markers on the full map
        // show.
        station("BP SEN DIESEL", lat + 2 * KM, lon, 0, 1.10, week(HOURS));
        // The cheapest price, but 11 km away, and it is left out; if kept it would give 30/0.90 -
        // 2*11*0.07 = 31.79 l and win.
        station("AVIA LONXE", lat + 11 * KM, lon, 0.90, 1.10, week("24H"));
        card("Repsol Mas", new Object[]{"penny", 0.05, "Repsol"},
                new Object[]{"porcentage", 10, "Repsol"});

        ViewPager pager = openGasStations(here);
        // The first page holds only the recommendation, the second every kept station.
        assertEquals("Recomendada", pager.getAdapter().getPageTitle(0));
        assertEquals("Todas", pager.getAdapter().getPageTitle(1));

        Fragment only = page(pager, 0), all = page(pager, 1);
        // Both pages show the recommended station's details until a marker is tapped.
        for (Fragment page : new Fragment[]{only, all}) {
            assertEquals("REPSOL NORTE", text(page, R.id.marcaTodas));
            assertEquals("REPSOL NORTE street, Lugo (null)", text(page, R.id.direccionTodas));
            // The base diesel price, not the discounted one; the regex accepts either decimal
            // separator, so the check does not depend on the locale.
            assertTrue(text(page, R.id.prezoTodas).matches(" 1[.,]300 €"));
            assertTrue(text(page, R.id.distanciaTodas).matches(" 1[.,]0 km"));
            // The card row gives the card name followed by the price after its better discount.
            assertTrue(text(page, R.id.tarxetaTodas).startsWith("Repsol Mas 1.17"));
        }
        GoogleMap onlyMap = map(only), allMap = map(all);
        assertEquals(2, onlyMap.getMarkers().size());
        // The first marker is the user's, in blue (240); the recommended station is green (120)
        // and other stations are yellow (60).
        assertEquals(240f, onlyMap.getMarkers().get(0).getIcon().getHue(), 0);
        assertEquals(120f, marker(onlyMap, repsol).getIcon().getHue(), 0);
        // The user plus Repsol, Shell and Cepsa; Galp, BP and Avia are dropped.
        assertEquals(4, allMap.getMarkers().size());
        assertTrue(titles(allMap).contains("Eu"));
        assertEquals(120f, marker(allMap, repsol).getIcon().getHue(), 0);
        assertEquals(60f, marker(allMap, shell).getIcon().getHue(), 0);
        assertEquals(60f, marker(allMap, cepsa).getIcon().getHue(), 0);

        // Tapping a station shows it and its info window; tapping it again goes back to the recommended.
        Marker cepsaMarker = marker(allMap, cepsa);
        allMap.clickMarker(cepsaMarker);
        assertEquals("CEPSA SUR", text(all, R.id.marcaTodas));
        // Empty because no card has a discount for Cepsa.
        assertEquals("", text(all, R.id.tarxetaTodas));
        assertEquals("CEPSA SUR", ((TextView) allMap.getInfoWindowView().findViewById(R.id.nomeGasolinera)).getText().toString());
        // The info window shows the station's diesel price as a plain number.
        assertEquals("1.2", ((TextView) allMap.getInfoWindowView().findViewById(R.id.precioGasolinera)).getText().toString());
        all.getView().findViewById(R.id.irGpsTodas).performClick();
        // The go button starts Google Maps turn-by-turn navigation to the shown station, in
        // driving mode.
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals("google.navigation:q=" + cepsa.getLocation().latitude + "," + cepsa.getLocation().longitude + "&mode=d",
                navigation.getData().toString());

        // A second tap on the same marker closes its info window and shows the recommended station
        // again.
        allMap.clickMarker(cepsaMarker);
        assertNull(allMap.getInfoWindowMarker());
        assertEquals("REPSOL NORTE", text(all, R.id.marcaTodas));
        all.getView().findViewById(R.id.irGpsTodas).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString()
                .startsWith("google.navigation:q=" + repsol.getLocation().latitude + ","));
    }

    @Test
    public void noStationLeftOpensThePagesWithTheUsersPlaceOnly() throws Exception {
        signUp();
        double[] here = somewhere();
        // No diesel price, so no station is left and both pages hold only the user's marker.
        station("BP SEN DIESEL", here[0] + KM, here[1], 0, 1.10, week("24H"));

        ViewPager pager = openGasStations(here);
        for (int i = 0; i < 2; i++) {
            Fragment page = page(pager, i);
            assertEquals(Collections.singletonList("Eu"), titles(map(page)));
            assertEquals("", text(page, R.id.marcaTodas));
            assertEquals("", text(page, R.id.distanciaTodas));
            // With no station shown, the go button starts nothing, as the check after the loop
            // confirms.
            page.getView().findViewById(R.id.irGpsTodas).performClick();
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void finderWithoutAPlaceSaysSoAndLeftWhileSearchingStaysQuiet() throws Exception {
        signUp();
        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.menuGasStations);
        final Fragment finder = shown(main);
        // No place has been set yet, so the search ends with this message.
        waitFor(() -> "No locations found".equals(text(finder, R.id.text_cargando)));

        // Left before its search ends, the finder builds its pages for nobody.
        double[] here = somewhere();
        placeDevice(here);
        station("CEPSA SUR", here[0] + KM, here[1], 1.20, 1.40, week("24H"));
        List<Runnable> searches = new ArrayList<>();
        // AsyncTasks now hand their work to this list instead of running it, so the search can be
        // run after the finder has left.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        showAndLeave(FragmentGasStations.newInstance(null));
        // The finder queued exactly one search.
        assertEquals(1, searches.size());
        // Runs the search after the finder has left; the test passes if building the pages then
        // throws nothing.
        searches.get(0).run();
        settle();

        // Litres per 100 km that are not a number count as the default 7.
        ParseUser.getCurrentUser().put("preferences", new JSONObject().put("fueltype", "diesel").put("liters100km", "."));
        assertEquals(7, GasStationsConfig.getLiters100km(), 0);
    }

    @Test
    public void couponStationsComeFirstAndTheCheaperKindOfDiscountIsApplied() throws Exception {
        signUp();
        double[] here = somewhere();
        double lat = here[0], lon = here[1];
        // Galp is the cheapest by far: 1.00 less the better of 20 cents (0.80) and 10 % (0.90).
        GasStation galp = station("GALP PRETO", lat + KM, lon, 1.00, 1.20, week("24H"));
        GasStation cepsa = station("CEPSA PRETO", lat + 2 * KM, lon, 1.40, 1.50, week("24H"));
        GasStation repsol = station("REPSOL LONXE", lat - 4 * KM, lon, 1.40, 1.50, week("24H"));
        // The card names "galp" in lower case and still applies to GALP PRETO; 0.20 off gives 0.80
        // and 10 % gives 0.90, so 0.80 is used.
        card("Galp Club", new Object[]{"penny", 0.20, "galp"}, new Object[]{"porcentage", 10, "galp"});
        card("Cepsa Cupon", new Object[]{"coupon", 0.05, "Cepsa"}, new Object[]{"penny", 0.30, "Cepsa"});
        // Coupons rank first: Repsol's 0.10 beats Cepsa's 0.05, whatever the prices or distances.
        card("Repsol Cupon", new Object[]{"coupon", 0.10, "Repsol"});

        ViewPager pager = openGasStations(here);
        // The biggest coupon wins, though farther and dearer than the others.
        Fragment all = page(pager, 1);
        assertEquals("REPSOL LONXE", text(page(pager, 0), R.id.marcaTodas));
        assertEquals("Repsol Cupon", text(all, R.id.tarxetaTodas));
        assertEquals(120f, marker(map(all), repsol).getIcon().getHue(), 0);
        // A coupon is shown instead of the station's discount.
        map(all).clickMarker(marker(map(all), cepsa));
        assertEquals("Cepsa Cupon", text(all, R.id.tarxetaTodas));
        map(all).clickMarker(marker(map(all), galp));
        assertTrue(text(all, R.id.tarxetaTodas).startsWith("Galp Club 0.8"));
    }

    @Test
    public void openMeansOpenHalfAnHourFromNowAndClosingAtMidnightEndsTheDay() throws Exception {
        // At 21:00 the half hour checked runs to 21:30.
        clockAt(21, 0);
        assertTrue(isOpen(week("06:00-00:00")));
        assertTrue(isOpen(week("06:00-21:40")));
        assertFalse(isOpen(week("06:00-21:20")));  // closes within the 30 minutes
        assertTrue(isOpen(week("21:20-23:00")));   // opens within them
        assertTrue(isOpen(week("24H")));
        // A timetable with no days counts as open.
        assertTrue(isOpen("{}"));
        // "Pechado" counts as closed.
        assertFalse(isOpen(week("Pechado")));

        // At 23:45 the half hour ends tomorrow, so tomorrow's hours count.
        clockAt(23, 45);
        // The half hour ends at 00:15, after closing at midnight has ended today's hours and
        // before tomorrow's 06:00 opening.
        assertFalse(isOpen(week("06:00-00:00")));
        assertTrue(isOpen(week("00:00-00:00")));
        JSONObject todayAllDay = new JSONObject(week("07:00-22:00")).put(day(0), "24H");
        // Today being all day does not help; the day at the end of the half hour decides, and its
        // 07:00-22:00 excludes 00:15.
        assertFalse(isOpen(todayAllDay.toString()));
        JSONObject tomorrowAllDay = new JSONObject(week("07:00-22:00")).put(day(30), "24H");
        assertTrue(isOpen(tomorrowAllDay.toString()));
    }

    @Test
    public void removeMaxDistanceKeepsStationsUpToTheLimit() throws Exception {
        GasStations stations = new GasStations();
        for (int metres : new int[]{12000, 10001, 10000, 2500, 10500}) {
            GasStation station = new GasStation();
            // Distances are in metres, while the limit below is in kilometres.
            station.setDistance(metres);
            stations.add(station);
        }
        stations.removeMaxDistance(10.0);
        // 10000 m, exactly 10 km, is kept; 10001 m and beyond go, and the remaining stations keep
        // their order.
        assertEquals(2, stations.size());
        assertEquals(10000, stations.get(0).getDistance());
        assertEquals(2500, stations.get(1).getDistance());
    }

    private static boolean isOpen(String timetable) throws Exception {
        GasStation station = new GasStation();
        // Only the timetable is set, under the "timetable" key that isOpen reads.
        station.put("timetable", new JSONObject(timetable));
        return station.isOpen();
    }

    /** The timetable key of the local weekday, some minutes from now. */
    private static String day(int minutesFromNow) {
        // English weekday names match the timetable keys; the format uses the default zone, so it
        // follows clockAt, and 60000L keeps the product in long.
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
    }
}
