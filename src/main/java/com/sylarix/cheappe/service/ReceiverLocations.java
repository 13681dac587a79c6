/*
 * Receives location broadcasts carrying a Location under the "location" extra. It forwards the
 * latitude, longitude and accuracy to ServiceLocationCheappe, which handles them on its own worker
 * thread.
 */
package com.sylarix.cheappe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.sylarix.cheappe.utils.LogFile;

public class ReceiverLocations extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle b=intent.getExtras();
		
		Location loc=(Location)b.get("location");
		// Broadcasts without a location are ignored.
		if(loc!=null)
		{
			LogFile.log("Nova localizacion: "+loc.toString()+" proporcionada por "+loc.getProvider());
			Intent i=new Intent(context, ServiceLocationCheappe.class);
			i.putExtra(ServiceLocationCheappe.LATITUDE, loc.getLatitude());
			i.putExtra(ServiceLocationCheappe.LONGITUDE, loc.getLongitude());
			i.putExtra(ServiceLocationCheappe.PRECISION, loc.getAccuracy());
			context.startService(i);
		}
	}

}
