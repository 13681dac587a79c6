package com.sylarix.cheappe.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.sylarix.cheappe.Aplicacion;
import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Runs on the IntentService worker thread for each activity recognition result. Together with the
 * stored Driving state, it starts, extends or ends a trip.
 */
public class ActivityDiscovered extends IntentService {
	
	public ActivityDiscovered() {
		super("ActivityDiscovered");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
		DetectedActivity actividade = result.getMostProbableActivity();
		int probabilidade = actividade.getConfidence();
		int tipo = actividade.getType();
		LogFile.log("Actividade encontrada " + tipo + " probabilidade: " + probabilidade);
		// The driving flag is read once, before branching. It decides whether a vehicle reading
		// starts a new trip or extends the current one.
		boolean state = Driving.isDriving();
		
		// Se é un vehículo e a probabilidade supera o límite configurado
		if((tipo == DetectedActivity.IN_VEHICLE) && (probabilidade > Config.getProbabilityActivityRecognition())) {
			
			// Se aínda non estabamos conducindo
			if(!state) {
				// This lock is on the service instance only. Driving's static synchronized methods
				// hold their own class lock while they update preferences.
				synchronized(this) {
					comezoConduccion();
				}
			} 
			// Se xa estamos conducindo
			else {
				synchronized(this) {
					medioDaConduccion();
				}
			}
			
		// Se non é un vehículo e estamos conducindo
		} else if (probabilidade > Config.getProbabilityActivityRecognition() && state) {
			// Any other activity above the threshold only ends the trip once the idle time has
			// passed, which finalConduccion checks. Readings at or below the threshold are ignored
			// whatever their type.
			synchronized(this) {
				finalConduccion();
			}
		}
		
	}
	
	/**
	 * Función que se dispara un comezo da conducción.
	 */
	public void comezoConduccion () {
		LogFile.log("Comeza conduccion");
		
		// Xeramos unha notificación
		Aplicacion app = (Aplicacion) getApplication();
		// The same id is stored in the trip by initTrip, so finalConduccion can later cancel this
		// exact notification.
		int idNotification = app.getNotificationId();
		enviarNotificacion(idNotification);
		
		// Empezamos a debuxar xeoJSON
		Driving.initTrip(idNotification);
		
		// Pedimos actualizacions de localización
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both providers report to ReceiverLocations through PendingIntents with request codes 0
		// and 1. removeUpdates matches on equal PendingIntents, so the same getters must be used
		// to stop them.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Config.getMinTimeBetweenLocations(),
				Config.getMinDistanceBetweenLocations(), getNetworkListener());
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.getMinTimeBetweenLocations(),
				Config.getMinDistanceBetweenLocations(), getGPSListener());
	}
	
	/**
	 * Función que se dispara cando o usuario xa estaba conducindo.
	 */
	public void medioDaConduccion () {
		LogFile.log("Medio da conduccion");
		
		// Actualizamos o tempo de última conducción
		Driving.continueTrip();
		
	}
	
	/**
	 * Comprobamos se se cumpriu o tempo para finalizar a conducción.
	 */
	public void finalConduccion () {
		// This is the time in milliseconds since the last vehicle reading. For example, if the
		// limit were 300000 and the last reading was 360000 ms ago, the trip ends.
		long tiempo = Driving.getTimeLastDriving();
		
		// Se o tempo que o usuario levaba parado é maior ou igual ao tempo que se determina fragmentar a conducción
		if (tiempo >= Config.getTimeToFinishTrip()) {
			LogFile.log("Rematou a conduccion");
			
			// Paramos de recibir actualización de posición
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(getGPSListener());
			locationManager.removeUpdates(getNetworkListener());
			
			// Eliminamos as zonas de xeofence
			PlayServicesGeofences geofences = new PlayServicesGeofences(this);
			geofences.removeGeofences();
			
			// Se está activa a notificación
			if (!Driving.isResponsedNotification()) {
		    	int idNotification = Driving.getIdNotification();
		    	NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    nMgr.cancel(idNotification);
		    }
			
			// Se non foi descartado este viaxe e se ten puntos
			boolean save = Driving.savingThisTrip();
			boolean tenPuntos = Driving.hasPoints();
			// This is called even when the trip will be discarded, because it also marks the trip
			// finished and clears the last position.
			Trip viaxe = Driving.getTripFinished();
			
			if (save && tenPuntos) {
				// The trip is already marked finished: one whose save fails is kept and saved
				// again with the next trip.
				Driving.saveTrip(viaxe);
			}
			
		}
	}
	
	private void enviarNotificacion (int id) {
		String content = getResources().getString(R.string.tripsNotificationContent);
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setContentTitle(getResources().getString(R.string.tripsNotificationTitle))
		    .setContentText(content)
		    .setPriority(Notification.PRIORITY_MAX)
		    .setWhen(0)
		    .setStyle(new NotificationCompat.BigTextStyle()
	        .bigText(content));
		
		// Accións para indicar se se garda ou non a viaxe
		Intent noTrip = new Intent(this, ReceiverActionNotification.class);
		// The distinct actions and request codes (0 and 1) keep the two PendingIntents separate.
		// Otherwise FLAG_UPDATE_CURRENT would merge them.
		noTrip.setAction(ReceiverActionNotification.ACTION_NO);
		PendingIntent piNoTrip = PendingIntent.getBroadcast(this, 0, noTrip, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent yesTrip = new Intent(this, ReceiverActionNotification.class);
		yesTrip.setAction(ReceiverActionNotification.ACTION_YES);
		PendingIntent piYesTrip = PendingIntent.getBroadcast(this, 1, yesTrip, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationBuilder.addAction(R.drawable.ic_delete, getResources().getString(R.string.tripsNotificationNo), piNoTrip);
		notificationBuilder.addAction(R.drawable.ic_add, getResources().getString(R.string.tripsNotificationYes), piYesTrip);
		
		// A notificación desaparecerá ao premela
		notificationBuilder.setAutoCancel(true);
		
		// Faise son
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notificationBuilder.setSound(defaultSound);
		
		// Vibración
		long[] vibracion = {1000, 500, 1000, 500, 1000};
		// The first value is the delay before vibrating, then off and on alternate. So this waits
		// 1 s, vibrates 0.5 s, pauses 1 s, vibrates 0.5 s, then pauses 1 s.
		notificationBuilder.setVibrate(vibracion);
		
		// Cor da luz de notificación
	    notificationBuilder.setLights(0xff0000ff, 1, 1);
	    
	    NotificationManager notificador = 
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Id é único para cada notificación para controlar
	    notificador.notify(id, notificationBuilder.build());
	}
	
	/**
	 * Funcion que retorna o de un listener de GPS
	 * @return PendingIntent de un listener de GPS
	 */
	public PendingIntent getGPSListener() {
		Intent intentGPS = new Intent(this, ReceiverLocations.class);
		// Request code 1 goes to ReceiverLocations, so it does not clash with the notification's
		// code 1, which targets another component.
		return PendingIntent.getBroadcast(this, 1, intentGPS, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Función que retorna o de un listener de rede
	 * @return PendingIntent de un listener de rede
	 */
	public PendingIntent getNetworkListener () {
		Intent intentNetwork = new Intent(this, ReceiverLocations.class);
		return PendingIntent.getBroadcast(this, 0, intentNetwork, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
}
