/*
 * Keeps a set of dwell geofences around the gas stations near a given position. All of them are
 * registered under one pending intent that starts GeofenceDiscovered. insertGeofences stores the
 * position and connects a new client. On connection every geofence under that pending intent is
 * removed, and only after a successful removal does a worker thread query the stations in range,
 * register one geofence per station, and let the add result disconnect the client. removeGeofences
 * connects, removes the same geofences and disconnects. The callbacks read the gpsClient and loc
 * fields, so they act on whatever the latest call set.
 */
package com.sylarix.cheappe.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.obxetos.GasStations;
import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import java.util.ArrayList;

/**
 * Registers dwell geofences around nearby gas stations. Each operation builds a new client, of
 * this instance, does its work only once that client connects, and disconnects it at the end.
 */
public class PlayServicesGeofences
{
    private Context context;
    private GoogleApiClient gpsClient;
    private LatLng loc;
    
    public PlayServicesGeofences(Context context)
    {
        this.context=context;
    }
    
    public void insertGeofences(LatLng loca)
    {
        
        // insertNewGasStations reads this later on the worker thread, so it must be set before
        // connect is called.
        loc=loca;
        ConnectToInit myConnect=new ConnectToInit();
        gpsClient=new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(myConnect).addOnConnectionFailedListener(myConnect).build();
        // Ao conectar se ejecuta insertNewGasStations
        gpsClient.connect();
    }
    
    public void removeGeofences()
    {
        ConnectToRemove myConnect=new ConnectToRemove();
        gpsClient=new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(myConnect).addOnConnectionFailedListener(myConnect).build();
        gpsClient.connect();
    }
    
    private void insertNewGasStations()
    {
        // Consultar a base de datos e inserir novas geofences
        if(gpsClient.isConnected())
        {
            
            ParseGeoPoint myPoint=new ParseGeoPoint(loc.latitude,loc.longitude);
            ParseQuery<GasStation> query = ParseQuery.getQuery(GasStation.class);
            // The range is in metres and the query takes kilometres, so a range of 5000 m becomes
            // 5.0 km.
            query.whereWithinKilometers("loc", myPoint, Config.getGasStationsDistance()/1000.0);
            
            ArrayList<Geofence> geofencesGS=new ArrayList<Geofence>();
            // Builds a log line with a comma before each name, so stations A and B give ",A,B".
            String gasNames=new String();
            
            try
            {
                // find blocks until the database answers, which is why this method runs off the
                // main thread.
                GasStations gasolineras=new GasStations(query.find());
                for(int i=0; i<gasolineras.size();i++)
                {
                    GasStation aux=gasolineras.get(i);
                    ParseGeoPoint punto=aux.getParseLocation();
                    
                    // The station id becomes the request id, so a transition reports which station
                    // it was. The geofence fires only after the device stays inside the radius for
                    // the configured delay, and it never expires.
                    Geofence geo=new Geofence.Builder().setRequestId(aux.getId()).setCircularRegion(punto.getLatitude(), punto.getLongitude(), Config.getGasStationsRadio()).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(Config.getTimeInGasStation()).build();
                    geofencesGS.add(geo);
                    
                    gasNames=gasNames+","+aux.getName();
                }
                LogFile.log("Insertadas: "+gasNames);
                // With no station in range nothing is registered. The old geofences are already
                // gone, so none remain, and the client is closed here because no add result will
                // come.
                if(geofencesGS.size()!=0)
                {
                    GeofencingRequest.Builder builderGR=new GeofencingRequest.Builder();
                    // A device that is already inside a station area and stays for the delay also
                    // triggers, without having to leave and enter again.
                    builderGR.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
                    builderGR.addGeofences(geofencesGS);
                    GeofencingRequest request=builderGR.build();
                    
                    // Registration is asynchronous, and ResultAddGeofences disconnects the client
                    // when it reports back.
                    LocationServices.GeofencingApi.addGeofences(gpsClient, request, getPendingIntent()).setResultCallback(new ResultAddGeofences());
                }
                else
                {
                    gpsClient.disconnect();
                }
                
                
            }
            catch(com.parse.ParseException e)
            {
                // A failed query leaves no geofences, since the old ones were removed before it
                // ran.
                LogFile.log(e.getMessage());
                gpsClient.disconnect();
            }
        }
    }
    
    private PendingIntent getPendingIntent()
    {
        Intent intent=new Intent(context,GeofenceDiscovered.class);
        // Request code 3 and the same target give the same pending intent on every call. That lets
        // removal by this intent find the geofences added by earlier calls, and
        // FLAG_UPDATE_CURRENT keeps the existing intent while updating its extras.
        return PendingIntent.getService(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private class ConnectToRemove implements  GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener
    {
        
        /**
         * With an empty handler, a failed connection ends the operation silently and nothing is
         * removed.
         */
        @Override
        public void onConnectionFailed(ConnectionResult arg0)
        {

        }
        
        @Override
        public void onConnected(Bundle arg0)
        {
            // Removes every geofence registered with this pending intent; ResultRemoveGeofences
            // then disconnects.
            LocationServices.GeofencingApi.removeGeofences(gpsClient, getPendingIntent()).setResultCallback(new ResultRemoveGeofences());
        }
        
        @Override
        public void onConnectionSuspended(int cause)
        {
            
        }
    }


    private class ConnectToInit implements  GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener
    {
        
        /**
         * A failed connection here leaves the old geofences in place and adds no new ones.
         */
        @Override
        public void onConnectionFailed(ConnectionResult arg0)
        {
            
        }
        
        @Override
        public void onConnected(Bundle arg0)
        {
            // Ao conectar intento eliminalas todas para despois ompletalas
            LocationServices.GeofencingApi.removeGeofences(gpsClient, getPendingIntent()).setResultCallback(new ResultRemoveGeofencesToRefresh());
        }
        
        @Override
        public void onConnectionSuspended(int cause)
        {
            
        }
    }
    
    private class ResultAddGeofences implements ResultCallback<Status>
    {
        public void onResult(Status result)
        {
            if(result.isSuccess())
            {
                LogFile.log("Geofences insertadas correctamente");
            }
            // The geofences stay registered without the client.
            gpsClient.disconnect();
        }
    }
    
    private class ResultRemoveGeofences implements ResultCallback<Status>
    {
        
        @Override
        public void onResult(Status result)
        {
            if(result.isSuccess())
            {
                LogFile.log("Geofences quitadas de todo.");
            }
            // Una vez borradas tdas geofences, ou fallado o borrado, rematamos conexion
            gpsClient.disconnect();
        }
    }


    private class ResultRemoveGeofencesToRefresh implements ResultCallback<Status>
    {
        
        @Override
        public void onResult(Status result)
        {
            if(result.isSuccess())
            {
                LogFile.log("Geofences quitadas para refrescalas");
                // New geofences are added only after the old ones were removed. This callback
                // runs on the main thread, so the blocking station query runs on a thread of its own.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        insertNewGasStations();
                    }
                }).start();
            }
            else
            {
                // If removal failed, no new geofences are added, so the previous set stays
                // registered.
                gpsClient.disconnect();
            }
        }
    }
    
}
