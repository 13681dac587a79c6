/*
 * When a geofence event arrives while Driving's stored state says a trip is being recorded, each
 * triggering fence's request id is fetched as a GasStation object id from Parse, and a
 * notification naming that station is posted. Tapping it opens MainActivity with the fill-up
 * action, the station id and the time the notification was built. Events outside a trip, or events
 * that carry an error, post nothing.
 */
package com.sylarix.cheappe.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.sylarix.cheappe.Aplicacion;
import com.sylarix.cheappe.MainActivity;
import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.GasStation;
import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

public class GeofenceDiscovered extends IntentService {
	
	public GeofenceDiscovered() {
		super("GeofenceDiscovered");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Only events that come during a recorded trip are handled; any others are dropped without
		// logging.
		if (Driving.isDriving()) {
		
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
	
	        // An errored event is skipped as a whole, so none of its fences get a notification.
	        if (!geofencingEvent.hasError()) {
	            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
	
	            for (Geofence geofence : triggeringGeofences) {
	                // Enviamos unha notificación por cada gasolineira detectada
	            	enviarNotificacion(geofence.getRequestId());
	            }
	        }
	        
		}
		
	}
	
	private void enviarNotificacion (String idGasolinera) {
		
		ParseQuery<GasStation> query = ParseQuery.getQuery(GasStation.class);
		
		try {
			// query.get blocks until Parse answers, which is acceptable here because
			// onHandleIntent runs on the service's worker thread. A failed fetch skips only this
			// station, since the loop in onHandleIntent calls this method once per fence.
			GasStation gasolinera = query.get(idGasolinera);
			
			String content = getResources().getString(R.string.gsDetectNotificationContent) + " " + gasolinera.getName();
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentTitle(getResources().getString(R.string.gsDetectNotificationTitle))
			    .setContentText(content);
			
			Intent resultIntent = new Intent(this, MainActivity.class);
			
			// Indicamos que se pregunte polo precio
			resultIntent.putExtra(MainActivity.ACTION, MainActivity.ACTION_FILL_UP);
			resultIntent.putExtra("id_gasStation", idGasolinera);
			// This is the time the service handled the event, not the time of the fence
			// transition.
			resultIntent.putExtra("fecha", new Date());
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// MainActivity's declared parents go beneath it, so Back from the opened screen
			// follows the app's hierarchy.
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			Aplicacion app = (Aplicacion) getApplication();
			int idNotificacion = app.getNotificationId();
			// The notification's id is also the request code, so each station's notification has
			// a PendingIntent of its own, with its own extras.
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(idNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationBuilder.setContentIntent(resultPendingIntent);
			
			// A notificación desaparecerá ao premela
			notificationBuilder.setAutoCancel(true);
			
			// Faise son
			Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notificationBuilder.setSound(defaultSound);
			
			// Vibración
			long[] vibracion = {1000, 500, 1000, 500, 1000};
			// The pattern alternates off and on, starting with off: wait 1000 ms, vibrate 500,
			// wait 1000, vibrate 500, then a final 1000 ms off.
			notificationBuilder.setVibrate(vibracion);
			
			// Cor da luz de notificación
		    notificationBuilder.setLights(0xff0000ff, 1, 1);
			
			NotificationManager mNotificationManager =
					    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.notify(idNotificacion, notificationBuilder.build());
			
		} catch (ParseException e) {
			LogFile.log(e.getMessage());
		}
	
	}
	
}
