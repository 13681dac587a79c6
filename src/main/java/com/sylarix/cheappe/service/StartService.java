/*
 * Starts ServiceInit for every broadcast it receives, and that service in turn starts activity
 * recognition.
 */
package com.sylarix.cheappe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartService extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Servicio que comeza a reconocer a actividade
		Intent i=new Intent(context, ServiceInit.class);
		context.startService(i);
	}
}
