/*
 * Receives the location broadcasts that ObdService's PendingIntents deliver and passes latitude,
 * longitude and accuracy on to ServiceLocationBotcar by starting it. Other broadcasts carry no
 * location and are dropped.
 */
package com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.sylarix.cheappe.utils.LogFile;

public class ReceiverLocations extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    LogFile.log("MensaxeGardando dato gps");
    // Broadcasts for provider changes carry no KEY_LOCATION_CHANGED extra, so location is null and
    // nothing is forwarded.
    Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
    if (location != null){
      Intent serviceIntent = new Intent(context, ServiceLocationBotcar.class);
      serviceIntent.putExtra(ServiceLocationBotcar.LATITUDE, location.getLatitude());
      serviceIntent.putExtra(ServiceLocationBotcar.LONGITUDE, location.getLongitude());
      serviceIntent.putExtra(ServiceLocationBotcar.PRECISION, location.getAccuracy());
      // Each fix starts the service again with new extras, so ServiceLocationBotcar receives one
      // intent per location.
      context.startService(serviceIntent);
    }
  }
}
