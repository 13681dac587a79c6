/*
 * Exercises trip recording end to end under Robolectric, with the Play Services
 * activity-recognition and geofencing APIs replaced by resettable fakes. Each test drives the app
 * the way the system would: it pushes a detected activity through the PendingIntent the app
 * registered, simulates location fixes that end in ServiceLocationCheappe, and runs the
 * IntentServices until they stop themselves. Trip state lives in shared preferences under
 * "triping" and "triping_log", so age() can shift its timestamps to stand in for waiting. Tests
 * then check Driving's state, the notifications, the registered geofences, the saved Trip objects
 * and the screens built from them.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.service.ActivityDiscovered;
import com.sylarix.cheappe.service.Driving;
import com.sylarix.cheappe.service.GeofenceDiscovered;
import com.sylarix.cheappe.service.PlayServicesActivityRecognition;
import com.sylarix.cheappe.service.PlayServicesGeofences;
import com.sylarix.cheappe.service.ServiceLocationCheappe;
import com.sylarix.cheappe.tripsfillup.FragmentAddFillUp;
import com.sylarix.cheappe.tripsfillup.FragmentTripsFillUps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Trip recording from activity recognition, the location fixes, the geofences and their notifications. */
public class TripRecordingTest extends AppTest {

    /**
     * One minute in milliseconds, matching System.currentTimeMillis() and Date.getTime().
     */
    private static final long MINUTE = 60000;

    /**
     * Resets both fakes so no pending intent or geofence leaks between tests, then starts
     * recognition. It waits for the PendingIntent because activity() copies its saved intent and
     * would fail if it were not yet registered.
     */
    @Before
    public void startRecognition() throws Exception {
        ActivityRecognition.ActivityRecognitionApi.reset();
        LocationServices.GeofencingApi.reset();
        new PlayServicesActivityRecognition(app()).startRecognitionActivity();
        waitFor(() -> ActivityRecognition.ActivityRecognitionApi.getPendingIntent() != null);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static LocationManager locations() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts an IntentService the way the system would and waits until its work is done. */
    private static <T extends Service> void run(Class<T> service, Intent intent) throws Exception {
        // Start flags 0 and start id 1 imitate a first delivery. The wait relies on the
        // IntentService calling stopSelf once its queue is empty, so all work is done when this
        // returns.
        T s = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    /** The device recognises an activity: the result goes through the PendingIntent the app asked for. */
    private static void activity(int type, int confidence) throws Exception {
        PendingIntent pending = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();
        // The copy keeps the component and extras the app put in its PendingIntent, so
        // ActivityDiscovered gets the same intent it would get from the system.
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        ActivityRecognitionResult.putInto(intent, Collections.singletonList(new DetectedActivity(type, confidence)));
        run(ActivityDiscovered.class, intent);
    }

    /** A fix from the location manager, through ReceiverLocations to ServiceLocationCheappe. */
    private static void fix(String provider, double lat, double lon, float accuracy) throws Exception {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Wall-clock and elapsed-realtime stamps are both set to now, so the fix counts as fresh
        // wherever the app compares either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the registered listener, which must
        // have started the service before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        // Fails the test if the fix started anything other than the location service, or, through
        // a null intent, started nothing.
        assertEquals(ServiceLocationCheappe.class.getName(), started.getComponent().getClassName());
        run(ServiceLocationCheappe.class, started);
    }

    /** Moves the stored trip's start and last vehicle reading into the past. */
    private static void age(long startAgo, long lastDrivingAgo) {
        // Needs a trip already stored under "triping"; fromJson of an empty string gives null and
        // the add calls would then throw.
        SharedPreferences preferences = Aplicacion.getPreferences();
        Gson gson = new Gson();
        JsonObject triping = gson.fromJson(preferences.getString("triping", ""), JsonObject.class);
        long now = System.currentTimeMillis();
        // Dates go through Gson's own Date serialisation so Driving, which reads this JSON back,
        // parses them as it parses its own.
        triping.add("start_trip", gson.toJsonTree(new Date(now - startAgo)));
        triping.add("last_driving", gson.toJsonTree(new Date(now - lastDrivingAgo)));
        // commit() writes synchronously, so the shifted times are visible to the very next Driving
        // call or service run.
        preferences.edit().putString("triping", triping.toString()).commit();
    }

    private static JSONObject line(JSONObject geoJSON) throws Exception {
        // The log is a GeoJSON FeatureCollection whose first feature is the trip line; its
        // properties hold arrays parallel to the coordinates.
        return geoJSON.getJSONArray("features").getJSONObject(0);
    }

    private static JSONArray storedTimes() throws Exception {
        // Reads the in-progress log, not a saved Trip; the length of its time array is the number
        // of recorded points.
        return line(new JSONObject(Aplicacion.getPreferences().getString("triping_log", ""))).getJSONObject("properties").getJSONArray("time");
    }

    private static void awaitGeofences(String... ids) throws Exception {
        // Waits for the registered ids to equal the given set exactly, so extra stations fail the
        // wait; with no ids it waits until every geofence is removed.
        waitFor(() -> LocationServices.GeofencingApi.getGeofences().keySet().equals(new HashSet<>(Arrays.asList(ids))));
    }

    @Test
    public void vehicleStartsATripWithItsNotificationAndLocationUpdates() throws Exception {
        signUp();
        activity(DetectedActivity.IN_VEHICLE, 90);

        assertTrue(Driving.isDriving());
        // The trip notification carries two actions: index 0 sends "no" and index 1 sends "yes".
        Notification notification = shadowOf(notifications()).getNotification(Driving.getIdNotification());
        assertNotNull(notification);
        assertEquals("no", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("yes", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        double[] here = somewhere();
        // One network fix and one GPS fix check that both providers reach the location service
        // without an assertion failing in fix().
        fix(LocationManager.NETWORK_PROVIDER, here[0], here[1], 10);
        fix(LocationManager.GPS_PROVIDER, here[0], here[1] + 0.001, 10);

        // a later vehicle reading only moves the last driving time
        age(10 * MINUTE, 4 * MINUTE);
        activity(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(Driving.isDriving());
        assertTrue(Driving.getTimeLastDriving() < MINUTE);
        // Still one notification, so a reading during an ongoing trip does not post a second one.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void fixesAddPointsAndRefreshTheGeofences() throws Exception {
        signUp();
        double[] p = somewhere();
        // 0.0135 degrees of latitude is about 1500 m
        GasStation a = station("A", p[0], p[1], 1.1, 1.2, "{}");
        // B is 0.027 degrees, about 3000 m, north of A, so only A falls inside the geofence search
        // around the first fix.
        GasStation b = station("B", p[0] + 0.027, p[1], 1.1, 1.2, "{}");
        activity(DetectedActivity.IN_VEHICLE, 90);

        fix(LocationManager.GPS_PROVIDER, p[0], p[1], 10);
        assertEquals(1, storedTimes().length());
        awaitGeofences(a.getObjectId());
        Geofence geofence = LocationServices.GeofencingApi.getGeofences().get(a.getObjectId());
        // Stations are watched only for dwelling, and the fence is centred on the station's own
        // coordinates.
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, geofence.getTransitionTypes());
        assertEquals(p[0], geofence.getLatitude(), 1e-9);

        // 1500 m on, imprecise: no point and no refresh
        fix(LocationManager.GPS_PROVIDER, p[0] + 0.0135, p[1], 100);
        // Idling lets any refresh the fix might have started run before the checks, so the
        // unchanged state is not a timing accident.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, storedTimes().length());
        assertEquals(Collections.singleton(a.getObjectId()), LocationServices.GeofencingApi.getGeofences().keySet());

        // 3000 m from the last refresh: A is dropped, B added
        fix(LocationManager.GPS_PROVIDER, p[0] + 0.027, p[1], 20);
        assertEquals(2, storedTimes().length());
        awaitGeofences(b.getObjectId());
    }

    @Test
    public void notificationAnswersCancelItAndMarkTheTrip() throws Exception {
        signUp();
        activity(DetectedActivity.IN_VEHICLE, 90);
        int id = Driving.getIdNotification();
        Notification notification = shadowOf(notifications()).getNotification(id);

        // Action 0 ("no") cancels the notification, marks the trip as not to be saved and records
        // that the user answered.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications()).getNotification(id));
        assertFalse(Driving.savingThisTrip());
        assertTrue(Driving.isResponsedNotification());

        // The "yes" action still works after the notification is gone, because the held
        // PendingIntent is sent directly.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Driving.savingThisTrip());
    }

    @Test
    public void anotherActivityAfterTheIdleTimeEndsAndSavesTheTrip() throws Exception {
        ParseUser user = signUp();
        double[] p = somewhere();
        GasStation a = station("A", p[0], p[1], 1.1, 1.2, "{}");
        activity(DetectedActivity.IN_VEHICLE, 90);
        int id = Driving.getIdNotification();
        long now = System.currentTimeMillis();
        // Two points are added straight into Driving, 9 and 8 minutes ago, before the fix at now.
        Driving.addPoint(new Date(now - 9 * MINUTE), p[0] - 0.01, p[1], 5);
        Driving.addPoint(new Date(now - 8 * MINUTE), p[0] - 0.005, p[1], 5);
        fix(LocationManager.GPS_PROVIDER, p[0], p[1], 10);
        awaitGeofences(a.getObjectId());
        // Last driving 6 minutes ago is past the idle time, so a non-vehicle reading now ends the
        // trip instead of being ignored.
        age(10 * MINUTE, 6 * MINUTE);

        activity(DetectedActivity.STILL, 80);

        assertFalse(Driving.isDriving());
        // Ending the trip removes the location requests on both providers and every geofence.
        assertTrue(shadowOf(locations()).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations()).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        awaitGeofences();
        assertNull(shadowOf(notifications()).getNotification(id));
        List<Trip> trips = ParseQuery.getQuery(Trip.class).whereEqualTo("user", user).find();
        assertEquals(1, trips.size());
        Trip trip = trips.get(0);
        // The trip's start and end come from the aged start_trip and last_driving, checked within
        // one second.
        assertEquals(now - 10 * MINUTE, trip.getDate("date").getTime(), 1000);
        assertEquals(now - 6 * MINUTE, trip.getDate("dateEnd").getTime(), 1000);
        JSONArray times = line(new JSONObject(new String(trip.getParseFile("geoJSON").getData())))
                .getJSONObject("properties").getJSONArray("time");
        // Three points were recorded, but the fix at now is later than last_driving, so only the
        // two earlier points are kept.
        assertEquals(2, times.length());
        assertNotNull(trip.getParseFile("obdLog").getData());
    }

    @Test
    public void dwellAtAStationWhileDrivingOpensTheFillUpForm() throws Exception {
        signUp();
        double[] p = somewhere();
        GasStation a = station("Estación Dwell", p[0], p[1], 1.1, 1.2, "{}");
        // 0.0002 degrees is about 22 m, so both stations are inside the search and each gets a
        // geofence.
        GasStation b = station("Estación Veciña", p[0] + 0.0002, p[1], 1.1, 1.2, "{}");
        activity(DetectedActivity.IN_VEHICLE, 90);
        fix(LocationManager.GPS_PROVIDER, p[0], p[1], 10);
        awaitGeofences(a.getObjectId(), b.getObjectId());
        Intent event = new Intent(shadowOf(LocationServices.GeofencingApi.getPendingIntent()).getSavedIntent());
        // One dwell event lists both stations, as when geofences overlap.
        GeofencingEvent.putInto(event, Geofence.GEOFENCE_TRANSITION_DWELL, Arrays.asList(a.getObjectId(), b.getObjectId()), null);

        run(GeofenceDiscovered.class, event);
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Three notifications: the trip notification plus one for each dwelled station.
        assertEquals(3, all.size());
        // Each station's notification opens the form of its own station.
        Intent open = null;
        for (Notification detected : all) {
            // Notifications without a content intent are skipped; only station notifications are
            // inspected.
            if (detected.contentIntent == null) continue;
            Intent[] stack = shadowOf(detected.contentIntent).getSavedIntents();
            // The last intent in the PendingIntent's stack is the one that opens the station;
            // earlier ones only form the back stack.
            Intent station = stack[stack.length - 1];
            boolean isA = a.getObjectId().equals(station.getStringExtra("id_gasStation"));
            assertTrue(shadowOf(detected).getContentText().toString().endsWith(isA ? "Estación Dwell" : "Estación Veciña"));
            if (isA) open = station;
        }
        // Dereferences open, so A's notification must have been found in the loop.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = startMain(open);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentAddFillUp form = (FragmentAddFillUp) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(a.getObjectId(), form.getArguments().getString("id_gasStation"));
        // The form's date is the moment of the event, within a minute of now.
        assertEquals(System.currentTimeMillis(), ((Date) form.getArguments().getSerializable("fecha")).getTime(), MINUTE);
        // The station name loads after the form appears, hence the wait.
        waitFor(() -> "Estación Dwell".equals(((TextView) form.getView().findViewById(R.id.station)).getText().toString()));

        // outside a trip the event is dropped
        age(10 * MINUTE, 6 * MINUTE);
        // Ends the trip; the same event sent again must then post nothing.
        activity(DetectedActivity.STILL, 80);
        int before = shadowOf(notifications()).getAllNotifications().size();
        run(GeofenceDiscovered.class, event);
        assertEquals(before, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void stopRecognitionRemovesTheUpdates() throws Exception {
        // A start and a stop in a row each use the client they connected.
        new PlayServicesActivityRecognition(app()).startRecognitionActivity();
        new PlayServicesActivityRecognition(app()).stopRecognitionActivity();
        settle();
        // settle() gives the client callbacks time to run before the pending intent is expected to
        // be removed.
        assertNull(ActivityRecognition.ActivityRecognitionApi.getPendingIntent());
    }

    @Test
    public void geofenceUpdatesInARowEachUseTheirOwnClientAndLetItGo() throws Exception {
        signUp();
        double[] p = somewhere();
        GasStation a = station("A", p[0], p[1], 1.1, 1.2, "{}");
        final PlayServicesGeofences first = new PlayServicesGeofences(app());
        final PlayServicesGeofences second = new PlayServicesGeofences(app());
        // Two updates overlap at the same spot; the wait expects only A, so one station yields one
        // geofence id whatever the number of calls.
        first.insertGeofences(new LatLng(p[0], p[1]));
        second.insertGeofences(new LatLng(p[0], p[1]));
        awaitGeofences(a.getObjectId());
        settle();
        // Each instance disconnects its own client once its geofences are in place; the client is
        // read from the private gpsClient field.
        assertFalse(((GoogleApiClient) ReflectionHelpers.getField(first, "gpsClient")).isConnected());
        assertFalse(((GoogleApiClient) ReflectionHelpers.getField(second, "gpsClient")).isConnected());
    }

    @Test
    public void probabilityMustBeAboveTheThreshold() throws Exception {
        signUp();
        // The threshold is 70 and the comparison is strict: 70 is ignored, 71 acts, for starting
        // and for ending a trip.
        assertEquals(70, Config.getProbabilityActivityRecognition());
        activity(DetectedActivity.IN_VEHICLE, 70);
        assertFalse(Driving.isDriving());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        activity(DetectedActivity.IN_VEHICLE, 71);
        assertTrue(Driving.isDriving());

        age(10 * MINUTE, 6 * MINUTE);
        activity(DetectedActivity.STILL, 70);
        // With the idle time passed, STILL at 70 still leaves the trip running; only its
        // confidence holds it back.
        assertTrue(Driving.isDriving());
        activity(DetectedActivity.STILL, 71);
        assertFalse(Driving.isDriving());
    }

    @Test
    public void drivingStateAcrossInitContinueAndFinish() throws Exception {
        signUp();
        // The number passed becomes the notification id; a new trip is saved by default and not
        // yet answered.
        Driving.initTrip(7);
        assertTrue(Driving.isDriving());
        assertEquals(7, Driving.getIdNotification());
        assertTrue(Driving.savingThisTrip());
        assertFalse(Driving.isResponsedNotification());
        assertFalse(Driving.hasPoints());
        Driving.addPoint(new Date(), 42, -8, 5);
        // notSave counts as an answer, as the "no" action does.
        Driving.notSave();
        assertFalse(Driving.savingThisTrip());
        assertTrue(Driving.isResponsedNotification());

        age(10 * MINUTE, 4 * MINUTE);
        // One second of slack allows for clock time passing between age() and the read.
        assertTrue(Driving.getTimeLastDriving() >= 4 * MINUTE - 1000);
        Driving.continueTrip();
        assertTrue(Driving.getTimeLastDriving() < MINUTE);

        Driving.enterLastPosition(new com.google.android.gms.maps.model.LatLng(42, -8));
        // Finishing clears both the driving flag and the last position.
        Driving.getTripFinished();
        assertFalse(Driving.isDriving());
        assertFalse(Driving.hasLastPosition());

        // A new trip resets the answer, the saving flag and the points left by the previous trip.
        Driving.initTrip(8);
        assertTrue(Driving.isDriving());
        assertEquals(8, Driving.getIdNotification());
        assertTrue(Driving.savingThisTrip());
        assertFalse(Driving.isResponsedNotification());
        assertFalse(Driving.hasPoints());
    }

    @Test
    public void recordedTripShowsInTheTripsListTheParkingPlaceAndTheMonthStatistics() throws Exception {
        ParseUser user = signUp();
        double[] p = somewhere();
        // the car, the user's "Si", five fixes along about 3 km, then still after the idle time
        activity(DetectedActivity.IN_VEHICLE, 90);
        // Action 1 is "yes", so this trip is saved.
        shadowOf(notifications()).getNotification(Driving.getIdNotification()).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // 0.00675 degrees of latitude is about 750 m
        for (int i = 0; i < 5; i++) fix(LocationManager.GPS_PROVIDER, p[0] + 0.00675 * i, p[1], 10);
        age(10 * MINUTE, 6 * MINUTE);
        activity(DetectedActivity.STILL, 80);
        // The trip is saved in the background after the service returns, hence the wait.
        waitFor(() -> Trip.queryAllByUser(user).count() == 1);

        // a fill-up through the manual form, which then shows the trips tab
        StatsTripsFillUpsTest.setNetworkLocation(p);
        station("S", p[0], p[1], 1.3, 1.5, "{}");
        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.menuReposted);
        StatsTripsFillUpsTest.tab(main, 1).getView().findViewById(R.id.fab).performClick();
        Fragment form = shown(main);
        // The form is ready once its loading layout has been removed.
        waitFor(() -> form.getView().findViewById(R.id.layout_cargando) == null);
        EditText amount = (EditText) form.getView().findViewById(R.id.amount);
        amount.setText("39");
        // Sending from the amount field submits the fill-up and returns to the trips and fill-ups
        // screen.
        amount.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> shown(main) instanceof FragmentTripsFillUps);
        ListView trips = (ListView) StatsTripsFillUpsTest.tab(main, 0).getView().findViewById(R.id.lista);
        assertEquals(2, trips.getAdapter().getCount());
        // The distance is formatted in the default locale, so the expected text is built the same
        // way.
        assertEquals(String.format(Locale.getDefault(), "%.1f km", 3.0), StatsTripsFillUpsTest.row(trips, 1, R.id.km));

        Fragment stats = shown(startMain(null));
        StatsTripsFillUpsTest.loaded(stats);
        assertEquals("3.0", StatsTripsFillUpsTest.text(stats, R.id.km_dato));
        assertEquals("1 viaxes", StatsTripsFillUpsTest.text(stats, R.id.botomtrips));
        assertEquals("1 repostaxes", StatsTripsFillUpsTest.text(stats, R.id.botomfillups1));
        assertEquals("39.0 €", StatsTripsFillUpsTest.text(stats, R.id.botomfillups2));
        String[] parking = StatsTripsFillUpsTest.text(stats, R.id.directionParking).split(", ");
        // The parking place is the last recorded fix, within 1e-5 degrees.
        assertEquals(p[0] + 0.027, Double.parseDouble(parking[0]), 1e-5);
        assertEquals(p[1], Double.parseDouble(parking[1]), 1e-5);
    }

    /** The GeoJSON file of the trip Driving finishes, as the backend keeps it. */
    private static JSONObject finishedLog() throws Exception {
        Trip trip = Driving.getTripFinished();
        // Saving uploads the geoJSON file so it can be read back as the backend keeps it.
        trip.save();
        return new JSONObject(new String(trip.getParseFile("geoJSON").getData()));
    }

    @Test
    public void finishedTripDropsThePointsAfterTheLastVehicleReading() throws Exception {
        signUp();
        long now = System.currentTimeMillis();
        Driving.initTrip(2);
        // Points at 4, 3, 2 and 1 minutes ago, latitude 42 plus the minutes and precision equal to
        // the minutes.
        for (int minutes = 4; minutes >= 1; minutes--) Driving.addPoint(new Date(now - minutes * MINUTE), 42 + minutes, -8, minutes);
        // Last reading 2.5 minutes ago: the points at 4 and 3 minutes are kept, those at 2 and 1
        // are dropped.
        age(5 * MINUTE, 2 * MINUTE + 30000);
        JSONObject kept = line(finishedLog());
        assertEquals(now - 3 * MINUTE, kept.getJSONObject("properties").getJSONArray("time").getLong(1));
        assertEquals(2, kept.getJSONObject("properties").getJSONArray("time").length());
        assertEquals(2, kept.getJSONObject("properties").getJSONArray("precision").length());
        // GeoJSON coordinates are [longitude, latitude], so index 1 of the second kept point is
        // its latitude, 42 + 3 = 45.
        assertEquals(45, kept.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(1).getDouble(1), 0);

        // with no point before the last reading, the log is kept whole
        Driving.initTrip(3);
        Driving.addPoint(new Date(now), 42, -8, 1);
        // The only point is at now, after the last reading 2 minutes ago, yet it is not dropped.
        age(5 * MINUTE, 2 * MINUTE);
        kept = line(finishedLog());
        assertEquals(1, kept.getJSONObject("properties").getJSONArray("time").length());
    }
}
