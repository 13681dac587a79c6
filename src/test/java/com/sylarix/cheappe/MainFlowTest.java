/*
 * Drives the app's start and main screen under Robolectric. SplashScreen is set up with a
 * signed-up user, its started activity and services are read from the application shadow, and
 * ServiceInit is then run by hand to check activity recognition. MainActivity is built through its
 * lifecycle to check the screen each menu item or launch extra shows, that recreation keeps the
 * shown screen, and that destroying it stops the OBD service.
 */
package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.google.android.gms.location.ActivityRecognition;
import com.parse.ParseUser;
import com.sylarix.cheappe.gasstations.FragmentGasStations;
import com.sylarix.cheappe.service.ActivityDiscovered;
import com.sylarix.cheappe.service.ServiceInit;
import com.sylarix.cheappe.settings.FragmentSettings;
import com.sylarix.cheappe.stadistic.FragmentStadistic;
import com.sylarix.cheappe.theswampiotfactory.botcar.BotcarFragment;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdService;
import com.sylarix.cheappe.tripsfillup.FragmentAddFillUp;
import com.sylarix.cheappe.tripsfillup.FragmentTripsFillUps;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The splash after the first run, and the main screen with its menu. */
public class MainFlowTest extends AppTest {

    @Test
    public void splashCopiesPreferencesStartsServicesAndOpensMain() throws Exception {
        ParseUser user = signUp();
        // Saved on the Parse user so the splash has preferences to copy into the default shared
        // preferences.
        user.put("preferences", new JSONObject().put("fueltype", "gasoline").put("liters100km", "5.5"));
        user.save();
        // Clears any pending intent already registered, so the wait after ServiceInit runs only
        // passes on one that ServiceInit sets.
        ActivityRecognition.ActivityRecognitionApi.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(SplashScreen.class).setup();
        // Runs the tasks the splash posted to the main looper before the checks below.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("gasoline", PreferenceManager.getDefaultSharedPreferences(app).getString("fueltype", null));
        assertEquals("5.5", PreferenceManager.getDefaultSharedPreferences(app).getString("liters100km", null));
        // The splash opens MainActivity as its next activity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        List<String> services = new ArrayList<>();
        Intent serviceInit = null;
        // Drains the started-service queue one intent per call until it returns null, keeping the
        // ServiceInit intent for the next step.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            services.add(i.getComponent().getClassName());
            if (i.getComponent().getClassName().equals(ServiceInit.class.getName())) serviceInit = i;
        }
        assertTrue(services.contains(ObdService.class.getName()));
        assertNotNull("the INICIAR broadcast reaches StartService", serviceInit);

        // The service is created and given one start command (flags 0, start id 1) with the intent
        // the splash sent.
        Robolectric.buildService(ServiceInit.class, serviceInit).create().startCommand(0, 1);
        // Polls until ServiceInit has registered a pending intent for activity recognition.
        waitFor(() -> ActivityRecognition.ActivityRecognitionApi.getPendingIntent() != null);
        PendingIntent recognition = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();
        // Recognition results are sent to ActivityDiscovered.
        assertEquals(ActivityDiscovered.class.getName(), shadowOf(recognition).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void splashWithBluetoothOffTurnsItOnAndStartsTheObdService() throws Exception {
        signUp();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.buildActivity(SplashScreen.class).setup();

        // With Bluetooth off, the splash turns the adapter on and still starts the OBD service.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        List<String> services = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            services.add(i.getComponent().getClassName());
        }
        assertTrue(services.contains(ObdService.class.getName()));
    }

    @Test
    public void rotationKeepsTheScreenShownAndTheObdService() throws Exception {
        signUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets startup work finish before the menu is used.
        settle();
        shadowOf(controller.get()).clickMenuItem(R.id.menuSettings);
        assertTrue(shown(controller.get()) instanceof FragmentSettings);

        // Destroys and rebuilds the activity, as a rotation does.
        controller.recreate();
        assertTrue(shown(controller.get()) instanceof FragmentSettings);
        // The rebuild stopped no service, so the OBD service kept running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void mainShowsStatisticsAndTheMenuScreens() throws Exception {
        signUp();
        double[] place = somewhere();
        // About 0.01 degree east of the place, with an empty timetable, which counts as open; it
        // gives the finder a station to load.
        station("NEARBY", place[0], place[1] + 0.01, 1.3, 1.5, "{}");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(place[0]);
        here.setLongitude(place[1]);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Statistics is the screen shown on start.
        assertTrue(shown(main) instanceof FragmentStadistic);
        assertFalse(MainActivity.isBillingConecting());

        shadowOf(main).clickMenuItem(R.id.menuReposted);
        assertTrue(shown(main) instanceof FragmentTripsFillUps);
        shadowOf(main).clickMenuItem(R.id.menuGasStations);
        final Fragment stations = shown(main);
        assertTrue(stations instanceof FragmentGasStations);
        // Waits for the search to end before leaving the finder for another screen.
        waitFor(() -> stations.getView().findViewById(R.id.layout_cargando) == null);
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        assertTrue(shown(main) instanceof FragmentSettings);
        shadowOf(main).clickMenuItem(R.id.menuBotcar);
        assertTrue(shown(main) instanceof BotcarFragment);
        shadowOf(main).clickMenuItem(R.id.menuStatistics);
        assertTrue(shown(main) instanceof FragmentStadistic);

        // A full teardown stops the OBD service.
        controller.pause().stop().destroy();
        assertEquals(ObdService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void actionExtraChoosesTheFillUpForm() throws Exception {
        signUp();
        Date fecha = new Date();
        Intent fillUp = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.ACTION, MainActivity.ACTION_FILL_UP)
                .putExtra("id_gasStation", "abc").putExtra("fecha", fecha);
        // The form receives the station ID and date extras as its arguments, as the checks below
        // show.
        Fragment form = shown(startMain(fillUp));
        assertTrue(form instanceof FragmentAddFillUp);
        assertEquals("abc", form.getArguments().getString("id_gasStation"));
        assertEquals(fecha, form.getArguments().getSerializable("fecha"));

        // Any other action shows the statistics.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.ACTION, 2);
        // An ACTION of 2 is not the fill-up action, so the statistics screen shows.
        assertTrue(shown(startMain(other)) instanceof FragmentStadistic);
    }
}
