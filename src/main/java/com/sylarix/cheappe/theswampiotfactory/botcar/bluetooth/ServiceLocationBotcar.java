/*
 * Handles each queued intent that carries a location fix, one at a time on the IntentService
 * worker thread. Every fix is appended to the stored trip log. A fix is added to the current drive
 * only while driving and only when its precision value is below the configured threshold.
 * Geofences are set around a fix when no anchor position exists yet, or when the fix lies farther
 * than the configured distance from the anchor; that fix then becomes the new anchor.
 */
package com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth;

import android.app.IntentService;
import android.content.Intent;

import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.service.Driving;
import com.sylarix.cheappe.service.PlayServicesGeofences;
import com.sylarix.cheappe.theswampiotfactory.botcar.data.TripLog;
import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.Date;

public class ServiceLocationBotcar extends IntentService {

    /**
     * Extra keys a caller puts on the intent; an extra that is missing reads as 0 below.
     */
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lon";
    public static final String PRECISION = "precision";


    public ServiceLocationBotcar() {
        super("ServiceLocationBotcar");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LogFile.log("Gardando novo dato de localizacion botcar");

        // Absent extras default to 0, so a fix without coordinates is logged at (0, 0), and its
        // precision of 0 also passes the accuracy check below.
        double lat = intent.getDoubleExtra(LATITUDE, 0);
        double lon = intent.getDoubleExtra(LONGITUDE, 0);
        float pre = intent.getFloatExtra(PRECISION, 0);

        TripLog.addPosition(lat, lon, pre);

        LatLng loc = new LatLng(lat, lon);

        // A lower precision value means a tighter fix, so only fixes under the threshold join the
        // drive, while TripLog above keeps every fix.
        if (Driving.isDriving() && pre < Config.getPrecisionPoint()) {
            Driving.addPoint(new Date(), lat, lon, pre);
        }

        if (Driving.hasLastPosition()) {

            // Great-circle distance in metres from the anchor where geofences were last set, not
            // from the previous fix.
            double distance = SphericalUtil.computeDistanceBetween(Driving.getLastLocation(), loc);
            LogFile.log("Distance: " + distance);

            // The anchor moves only when this test passes, so small steps add up against the same
            // anchor until their total distance crosses the threshold.
            if (distance > Config.getGasStationsDistance()) {

                PlayServicesGeofences playGeofences = new PlayServicesGeofences(ServiceLocationBotcar.this);
                playGeofences.insertGeofences(loc);

                // Makes this fix the anchor so that later distances are measured from here.
                Driving.enterLastPosition(loc);

            }

        } else {

            // The first fix with no anchor sets geofences unconditionally and becomes the anchor.
            PlayServicesGeofences playGeofences = new PlayServicesGeofences(ServiceLocationBotcar.this);
            playGeofences.insertGeofences(loc);

            Driving.enterLastPosition(loc);

        }


    }


}
