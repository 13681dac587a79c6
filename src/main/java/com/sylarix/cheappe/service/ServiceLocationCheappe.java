/*
 * Handles one location fix. It records the fix as a trip point while driving, and refreshes the
 * station geofences once the device has moved far enough from where they were last refreshed.
 */
package com.sylarix.cheappe.service;

import android.app.IntentService;
import android.content.Intent;

import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.Date;

public class ServiceLocationCheappe extends IntentService
{
	public static final String LATITUDE="lat";
	public static final String LONGITUDE="lon";
	public static final String PRECISION="precision";
	
    public ServiceLocationCheappe()
    {
        super("ServiceLocationCheappe");
        
    }
    
    protected void onHandleIntent(Intent intent)
    {
        LogFile.log("Gardando novo dato de localizacion cheappe");
        // A missing extra reads as 0, so an intent without coordinates is treated as position 0,0.
        double lat=intent.getDoubleExtra(LATITUDE, 0);
        double lon=intent.getDoubleExtra(LONGITUDE, 0);
        float pre=intent.getFloatExtra(PRECISION, 0);
        LatLng loc=new LatLng(lat,lon);
        // Accuracy is a radius in metres, so a smaller value is better; only fixes tighter than
        // the configured limit are kept.
        if(Driving.isDriving() && pre<Config.getPrecisionPoint())
        {
            Driving.addPoint(new Date(), lat, lon, pre);
        }

        if(Driving.hasLastPosition())
        {
        	LatLng lastloc=Driving.getLastLocation();
        	// With a range of 5000 m, a move of 6000 m refreshes the geofences and resets the
        	// reference point. A move of 3000 m leaves both alone, so small moves add up until one
        	// fix is out of range.
        	double distance=SphericalUtil.computeDistanceBetween(lastloc, loc);
        	LogFile.log("Distance: "+distance);
        	/* Se a distancia e maior engade novas geofences */
        	if(distance>Config.getGasStationsDistance())
        	{
        		new PlayServicesGeofences(this).insertGeofences(loc);
        		Driving.enterLastPosition(loc);
        	}
        }
        else // Engad datos por primeira vez
        {
        	// The first fix always registers geofences and becomes the reference point.
        	new PlayServicesGeofences(this).insertGeofences(loc);
    		Driving.enterLastPosition(loc);
        }
    }

}
