/*
 * Sets up the app process once. It registers the Parse subclasses, enables crash reporting, starts
 * Parse against the server URL from resources and saves the device installation. It then keeps the
 * app's private SharedPreferences in a static field and starts the Driving and TripLog services.
 * Other classes reach this shared state through the static bus and preferences, without needing a
 * reference to this object.
 */
package com.sylarix.cheappe;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylarix.cheappe.obxetos.FillUp;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStationCard;
import com.sylarix.cheappe.obxetos.MonthStat;
import com.sylarix.cheappe.obxetos.SampleGasStationCard;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.service.Driving;
import com.sylarix.cheappe.theswampiotfactory.botcar.data.TripLog;
import com.parse.Parse;
import com.parse.ParseCrashReporting;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.squareup.otto.Bus;

/**
 * Clase donde se gardan variables globales
 *
 */

public class Aplicacion extends Application {

    private static String APLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    private static String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    /**
     * One event bus for the whole process; every post and subscription goes through this static
     * instance.
     */
    public static Bus bus = new Bus();

    public static String PREFERENCES_FIRST_TIME = "first_time";

    private static SharedPreferences preferences;

    // For notifications
    private Integer notificationId = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        // PARSE classes
        ParseObject.registerSubclass(GasStation.class);
        // The subclasses are registered before Parse.initialize, as the Parse SDK requires.
        ParseObject.registerSubclass(GasStationCard.class);
        ParseObject.registerSubclass(SampleGasStationCard.class);
        ParseObject.registerSubclass(FillUp.class);
        ParseObject.registerSubclass(Trip.class);
        ParseObject.registerSubclass(MonthStat.class);

        ParseCrashReporting.enable(this);
        // Application id and client key come from the manifest's meta-data, the server from a setting.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .server(getString(R.string.parse_server_url)).build());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Other code reads this through getPreferences, which returns null until this line runs.
        // Android runs Application.onCreate before any activity, so InitActivity finds it set.
        setPreferences(getSharedPreferences("com.sylarix.cheappe",
                Context.MODE_PRIVATE));

        // Init services
        Driving.init();
        TripLog.init();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(SharedPreferences preferences) {
        Aplicacion.preferences = preferences;
    }

    /**
     * Pre-increments, so the first call returns 2 and each later call returns one more. The
     * counter belongs to this Application instance and is not saved.
     */
    public Integer getNotificationId(){
        return ++notificationId;
    }

}
