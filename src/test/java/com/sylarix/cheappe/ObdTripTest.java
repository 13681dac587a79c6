/*
 * Drives the OBD side of the app under Robolectric. The started ObdService's BluetoothSPP adapter
 * is connected, and each answer line is fed to it. The main looper is then run so the app's next
 * command can be read back from the adapter's sent list. Trip state sits in shared preferences
 * under "trip" and "triping". backdate shifts those times into the past, so rules such as ending
 * an idle trip can be reached without waiting. The tests cover the command sequence, trip start
 * and logging, trip end and saving, the live dashboard fragment and the ObdUtils arithmetic.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.service.Driving;
import com.sylarix.cheappe.theswampiotfactory.botcar.BotcarFragment;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdService;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdUtils;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ServiceLocationBotcar;
import com.sylarix.cheappe.theswampiotfactory.botcar.data.TripLog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

/** OBD trips: the ELM327 protocol, a trip from the car's answers, its end, and the live dashboard. */
public class ObdTripTest extends AppTest {

    /**
     * A logged-in user who allows the location, the started ObdService and the adapter connected
     * under a configured name.
     */
    private static BluetoothSPP connectedAdapter() throws Exception {
        signUp();
        // Location is granted before the service starts;
        // tripStartsWithoutFixesWhenLocationIsNotAllowed takes it away again after this returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The service is created and started with no flags and start id 1 before getLast is read,
        // so the adapter read next is the one the service made.
        Robolectric.buildService(ObdService.class).create().startCommand(0, 1);
        BluetoothSPP adapter = BluetoothSPP.getLast();
        // The later steps depend on this connected state under the name "ELM327"; a false here
        // stops the test at once.
        assertTrue(adapter.connectDevice("ELM327", "00:11:22:33:44:55"));
        return adapter;
    }

    /** The adapter answers a line; returns the last command the app has sent. */
    private static String answer(BluetoothSPP adapter, String line) {
        adapter.receive(line);
        // Idling the main looper runs whatever the app posted in reply, so the sent list is
        // complete before it is read; without it the previous command would come back.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = adapter.getSent();
        // Gives null when the app has sent nothing, otherwise the last entry, so a repeated
        // command such as atrv compares equal even when nothing new was sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static long count(BluetoothSPP adapter, String command) {
        // Counts exact, case-sensitive matches among every command sent so far, so a resend of
        // atrv takes the count from 1 to 2.
        return adapter.getSent().stream().filter(command::equals).count();
    }

    /** Moves the stored trip's last PID and the driving state's start and last reading that far into the past. */
    private static void backdate(long millis) throws Exception {
        // The default "" is rejected by JSONObject with a JSONException, so backdate needs a trip
        // the app has already stored.
        JSONObject trip = new JSONObject(Aplicacion.getPreferences().getString("trip", ""));
        // Subtracting millis makes the last PID look that much older, e.g. 20 * 60000 puts it 20
        // minutes back.
        trip.put("lastDatePid", trip.getLong("lastDatePid") - millis);
        Gson gson = new Gson();
        // Parsed and rewritten with Gson so each Date goes back in the same serialized form it was
        // read in.
        JsonObject triping = gson.fromJson(Aplicacion.getPreferences().getString("triping", ""), JsonObject.class);
        for (String key : new String[]{"start_trip", "last_driving"}) {
            triping.add(key, gson.toJsonTree(new Date(gson.fromJson(triping.get(key), Date.class).getTime() - millis)));
        }
        // commit rather than apply writes synchronously, so the very next answer already sees the
        // shifted times.
        Aplicacion.getPreferences().edit().putString("trip", trip.toString())
                .putString("triping", triping.toString()).commit();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void connectsAndWalksTheElm327Protocol() throws Exception {
        BluetoothSPP adapter = connectedAdapter();
        assertFalse(adapter.getSent().contains("atz"));
        // The adapter's banner, then the engine still off: exactly the threshold does not start.
        assertEquals("atsp0", answer(adapter, "ELM327 v1.5"));
        assertEquals("atrv", answer(adapter, "OK"));
        assertEquals("atrv", answer(adapter, "13V"));
        // atz after 10 s of the connection, and the voltage asked again after 5 s, meanwhile.
        waitFor(() -> adapter.getSent().contains("atz") && count(adapter, "atrv") == 2);

        // An answer after the echo of its command.
        assertEquals("010C", answer(adapter, "atrv13.1V"));
        // "?" and "STOPPED" still move the PID cycle on, which runs 010C, 010D, 0110, 011F and
        // back to 010C.
        assertEquals("010D", answer(adapter, "?"));
        assertEquals("0110", answer(adapter, "STOPPED"));
        assertEquals("011F", answer(adapter, "NO DATA"));
        assertEquals("010C", answer(adapter, "NO DATA"));
        assertEquals("010D", answer(adapter, "NO DATA"));
        assertEquals("0110", answer(adapter, "NO DATA"));
        // before is the sent count after four NO DATA in a row, each of which only moved to the
        // next PID.
        int before = adapter.getSent().size();
        // One NO DATA too many gives up like UNABLE: the next PID only after 30 s.
        answer(adapter, "NO DATA");
        assertEquals(before, adapter.getSent().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The resumed command is the one after 0110 in the cycle, so giving up pauses the rotation
        // rather than restarting it at 010C.
        assertEquals("011F", adapter.getSent().get(before));
    }

    @Test
    public void firstAnswerStartsATripThatGathersPidsAndFixes() throws Exception {
        BluetoothSPP adapter = connectedAdapter();
        double[] here = somewhere();
        // Adding 0.001 degrees of latitude puts the station about 111 m north of the fixes, near
        // enough for its geofence to be expected below.
        GasStation near = station("OBD near", here[0] + 0.001, here[1], 1.2, 1.3, "{}");
        assertFalse(Driving.isDriving());

        // The first data line, a speed of 0x3C = 60 km/h, starts the trip, and the next PID asked
        // is 010C.
        assertEquals("010C", answer(adapter, "41 0D 3C"));
        assertTrue(Driving.isDriving());
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the trip posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
        // RPM is (256 * A + B) / 4: (256 * 0x1A + 0xF8) / 4 = (6656 + 248) / 4 = 1726.
        assertEquals("010D", answer(adapter, "41 0C 1A F8"));
        JSONObject log = TripLog.getLog();
        assertEquals(2, log.getJSONArray("pids").length());
        assertEquals(60, log.getInt("speed"));
        assertEquals(1726, log.getInt("rpm"));
        // Answers whose data bytes are not hex are logged and leave the figures as they were.
        answer(adapter, "41 0D G0");
        answer(adapter, "41 0C ZZ 01");
        log = TripLog.getLog();
        // The pids array grows by one per answer, valid or not: 2 before, 4 after the two
        // malformed lines.
        assertEquals(4, log.getJSONArray("pids").length());
        assertEquals(60, log.getInt("speed"));
        assertEquals(1726, log.getInt("rpm"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(here[0]);
        fix.setLongitude(here[1]);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so the ServiceLocationBotcar
        // start caused by the fix is taken from the queue and built by hand with its own intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceLocationBotcar.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ServiceLocationBotcar.class, started).create().startCommand(0, 1);

        waitFor(Driving::hasPoints);
        assertEquals(here[0], TripLog.getLog().getJSONArray("positions").getJSONObject(0).getDouble("lat"), 1e-9);
        // The geofence is looked up by the nearby station's object id.
        waitFor(() -> LocationServices.GeofencingApi.getGeofences().containsKey(near.getObjectId()));
    }

    @Test
    public void unableAfterTheIdleTimeFinishesAndSavesTheTrip() throws Exception {
        BluetoothSPP adapter = connectedAdapter();
        answer(adapter, "41 0D 3C");
        double[] here = somewhere();
        // The point gives the trip a position; the saved trip is later checked for a non-empty
        // geoJSON file.
        Driving.addPoint(new Date(System.currentTimeMillis() - 1000), here[0], here[1], 5);
        // Not yet idle long enough: UNABLE leaves the trip going.
        answer(adapter, "UNABLE TO CONNECT");
        assertTrue(Driving.isDriving());
        // A reading 20 minutes into the trip: the trip ends there.
        backdate(20 * 60000);
        answer(adapter, "41 0C 1A F8");

        // A further timeToFinishTrip + 1000 ms puts the last reading just past the idle limit, so
        // this UNABLE ends the trip.
        backdate(Config.getTimeToFinishTrip() + 1000);
        answer(adapter, "UNABLE TO CONNECT");
        assertFalse(Driving.isDriving());
        assertFalse(TripLog.isDriving());
        List<Trip> saved = ParseQuery.getQuery(Trip.class).whereEqualTo("user", ParseUser.getCurrentUser()).find();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getParseFile("geoJSON").getData().length > 0);
        // The duration is 20 minutes within 2 s. Its end is the last reading, not the moment
        // UNABLE arrived, because the second backdate moved the start and the last reading
        // together.
        assertEquals(20 * 60000, saved.get(0).getDate("dateEnd").getTime() - saved.get(0).getDate("date").getTime(), 2000);
    }

    @Test
    public void dashboardShowsEveryReadingAsItArrives() throws Exception {
        BluetoothSPP adapter = connectedAdapter();
        // The dashboard is reached through the menu of a fully set-up MainActivity, the way a user
        // opens it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle();
        shadowOf(main).clickMenuItem(R.id.menuBotcar);
        shadowOf(Looper.getMainLooper()).idle();
        BotcarFragment dashboard = (BotcarFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        answer(adapter, "41 0D 3C");
        answer(adapter, "41 0D 5A");
        answer(adapter, "41 0C 1A F8");
        answer(adapter, "41 10 03 E8");
        // Speeds 60 then 90 give the average 75; 0x03E8 / 100 = 10 g/s of air; 0x0078 = 120 s of
        // engine run time, shown as 02:00.
        answer(adapter, "41 1F 00 78");
        assertEquals("90", text(dashboard, R.id.kmh));
        assertEquals("75.0", text(dashboard, R.id.averageKmh));
        assertEquals("1726", text(dashboard, R.id.rpm));
        double l100km = ObdUtils.calculoConsumo(90, 10);
        assertEquals(String.valueOf(l100km), text(dashboard, R.id.l100km));
        // 2.5 km is the 75 km/h average over the 120 s run time: 75 * 120 / 3600.
        assertEquals("2.5", text(dashboard, R.id.totalKmh));
        // Litres follow from the consumption over that distance: l/100 km * 2.5 / 100.
        assertEquals(String.valueOf(l100km * 2.5 / 100), text(dashboard, R.id.litros));
        assertEquals("02:00", text(dashboard, R.id.drivingTime));

        // Once its screen is gone, the dashboard no longer gets the readings.
        TextView kmh = (TextView) dashboard.getView().findViewById(R.id.kmh);
        // The TextView taken before the activity is destroyed is kept so its text can be checked
        // after the screen is gone.
        controller.pause().stop().destroy();
        answer(adapter, "41 0D 10");
        assertEquals("90", kmh.getText().toString());
    }

    @Test
    public void tripStartsWithoutFixesWhenLocationIsNotAllowed() throws Exception {
        BluetoothSPP adapter = connectedAdapter();
        // Denied only after the adapter connects, so the grant in connectedAdapter no longer holds
        // when the trip starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("010C", answer(adapter, "41 0D 3C"));
        assertTrue(Driving.isDriving());
        // No GPS request is registered, while the trip above still started.
        assertTrue(shadowOf(locationManager()).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static String text(BotcarFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void obdUtilsDecodesAnswersAndKeepsRunningAverages() {
        // Speed is byte A on its own: 0x3C = 60.
        assertEquals(60, (int) ObdUtils.senCalculos("41 0D 3C"));
        assertEquals(1726, (int) ObdUtils.calculoDousBytes1("41 0C 1A F8"));
        // Air flow is (256 * A + B) / 100: 0x03E8 = 1000 gives 10.
        assertEquals(10, (int) ObdUtils.calculoDousBytes2("41 10 03 E8"));
        // Run time is 256 * A + B: 0x012C = 300 s.
        assertEquals(300, (int) ObdUtils.calculoDousBytes3("41 1F 01 2C"));
        assertEquals(60.0, ObdUtils.novaMedia(0.0, 60, 0), 1e-9);
        // The running average is (old * n + new) / (n + 1): (60 * 1 + 90) / 2 = 75 and (6 * 2 + 3)
        // / 3 = 5; with n = 0 the old value drops out.
        assertEquals(75.0, ObdUtils.novaMedia(60.0, 90, 1), 1e-9);
        assertEquals(5.0, ObdUtils.novaMedia(6.0, 3.0, 2), 1e-9);
        // 60 km/h for 120 s covers 60 * 120 / 3600 = 2 km.
        assertEquals(2.0, ObdUtils.calculoRecorrido(60.0, 120), 1e-9);
        // 6 l/100 km over 50 km burns 6 * 50 / 100 = 3 l.
        assertEquals(3.0, ObdUtils.calculoLitrosConsumidos(6.0, 50.0), 1e-9);
        // Litres per 100 km: 90 km/h on 10 g/s of air burn about 3.7 l; standing still, none.
        assertEquals(3.677, ObdUtils.calculoConsumo(90, 10), 0.001);
        assertEquals(0.0, ObdUtils.calculoConsumo(0, 10), 0);
    }

    @Test
    public void finishTripOnlyWhenDrivingAndIdleLongerThanConfigured() throws Exception {
        signUp();
        // finishTrip stays false until the trip has a PID and that PID is older than the
        // configured time.
        TripLog.newTrip();
        assertFalse(TripLog.finishTrip());
        TripLog.addPid("41 0D 3C");
        assertFalse(TripLog.finishTrip());
        // 5 s short of the limit still keeps the trip; the next 10 s puts it 5 s past.
        backdate(Config.getTimeToFinishTrip() - 5000);
        assertFalse(TripLog.finishTrip());
        backdate(10000);
        assertTrue(TripLog.finishTrip());
    }
}
