package com.sylarix.cheappe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.parse.ParseGeoPoint;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.sylarix.cheappe.obxetos.GasStation;

import org.json.JSONObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the real Aplicacion from the manifest, Parse taken down after each test,
 * and waiting for the backend's answers, which come through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void tearDownParse() throws Exception {
        settle();
        ParseTestHelper.destroy();
    }

    /**
     * Waits until Parse has nothing under way and the main looper has run every answer, so a screen
     * has had all its answers before the test leaves it.
     */
    public static void settle() throws Exception {
        final int[] quiet = {0};
        waitFor(() -> {
            quiet[0] = ParseTestHelper.isIdle() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** A place of its own for each test, so that the stations of one test are far from another's. */
    public static double[] somewhere() {
        Random random = new Random();
        return new double[]{-50 + random.nextDouble() * 100, -170 + random.nextDouble() * 340};
    }

    /**
     * Signs up and logs in a new user with the preferences the first run stores, and fetches the
     * server's config, as the splash leaves the app.
     */
    public static ParseUser signUp() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("user" + System.nanoTime());
        user.setPassword("secret");
        user.put("preferences", new JSONObject().put("fueltype", "diesel").put("liters100km", "7"));
        user.signUp();
        Config.refreshConfig();
        return user;
    }

    /** Saves a station with its diesel and gasoline prices; timetable is a JSON of weekday ranges. */
    public static GasStation station(String name, double lat, double lon, double diesel, double gasoline,
                                     String timetable) throws Exception {
        GasStation station = new GasStation();
        station.put("name", name);
        station.put("address", new JSONObject().put("street", name + " street").put("city", "Lugo"));
        station.put("loc", new ParseGeoPoint(lat, lon));
        station.put("service", new JSONObject().put("diesel", diesel).put("gasoline", gasoline));
        station.put("timetable", new JSONObject(timetable));
        station.save();
        return station;
    }

    /**
     * AppCompat's resources load framework drawables (a ProgressDialog's) through the system class
     * loader, which under Robolectric is not the sandbox's: point them at the sandbox's.
     */
    public static <A extends Activity> A sandboxDrawables(A activity) {
        ReflectionHelpers.setField(activity.getResources(), "mClassLoader", activity.getClassLoader());
        ReflectionHelpers.setField(activity.getResources(), "mDrawableInflater", null);
        return activity;
    }

    /** MainActivity as the splash opens it, once its first screen has had its answers. */
    public static MainActivity startMain(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return sandboxDrawables(main);
    }

    /**
     * Shows the screen in a new MainActivity, which closes before the screen's answers come: the
     * answers then find it gone.
     */
    public static void showAndLeave(Fragment screen) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commit();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy();
        settle();
    }

    /** The screen in MainActivity's content_frame, once Parse's answers have all arrived. */
    public static Fragment shown(FragmentActivity main) throws Exception {
        settle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Starts the activity the last started intent names, the way the system would. */
    public static Activity startNext() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(clase, next).setup().get();
    }
}
