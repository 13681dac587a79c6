package com.sylarix.cheappe.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylarix.cheappe.utils.LogFile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Starts or stops activity recognition updates, which are delivered to ActivityDiscovered.
 */
public class PlayServicesActivityRecognition {

	/**
	 * Each instance has its own, so a start and a stop that follow each other each use the client
	 * they connected; it is disconnected once its request has its result.
	 */
	private GoogleApiClient gpsClient;
	private Context context;

	public PlayServicesActivityRecognition(Context context) {
		this.context = context;
	}

	public void startRecognitionActivity() {
		ConnectToInit connection = new ConnectToInit();
		gpsClient = new GoogleApiClient.Builder(context)
				.addApi(ActivityRecognition.API)
				.addConnectionCallbacks(connection)
				.addOnConnectionFailedListener(connection).build();
		gpsClient.connect();
	}

	/**
	 * Removal matches on an equal PendingIntent, so a new client can stop updates requested by an
	 * earlier one.
	 */
	public void stopRecognitionActivity() {
		ConnectToEnds connection = new ConnectToEnds();
		gpsClient = new GoogleApiClient.Builder(context)
				.addApi(ActivityRecognition.API)
				.addConnectionCallbacks(connection)
				.addOnConnectionFailedListener(connection).build();
		gpsClient.connect();
	}

	/**
	 * Get a PendingIntent to send the request to see if user is in vehicle.
	 * 
	 * @return PendingIntent for the ActivityDiscovered service
	 */
	private PendingIntent getPendingIntentActivityRecognition() {
		// Xeneramos un pending Intent para o IntentService que controla o tipo
		// de actividade
		Intent intent = new Intent(context, ActivityDiscovered.class);

		// Start and stop must both use request code 2 and this target, or removal will not match
		// the request.
		return PendingIntent.getService(context, 2, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// Controla o resultado de vincularse o GoogleApiClient.
	private class ConnectToInit implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnectionFailed(ConnectionResult connectionresult) {
		}

		@Override
		public void onConnected(Bundle bundle) {
			// An interval of 0 ms asks for updates as often as the platform delivers them.
			ActivityRecognition.ActivityRecognitionApi
					.requestActivityUpdates(gpsClient, 0,
							getPendingIntentActivityRecognition())
					.setResultCallback(new ResultAddActivityDetection());
		}

		@Override
		public void onConnectionSuspended(int i) {
		}
	}

	// Controla o resultado de rematar o GoogleApiClient.
	private class ConnectToEnds implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnectionFailed(ConnectionResult connectionresult) {
		}

		@Override
		public void onConnected(Bundle bundle) {
			ActivityRecognition.ActivityRecognitionApi
					.removeActivityUpdates(gpsClient,
							getPendingIntentActivityRecognition())
					.setResultCallback(new ResultRemoveActivityDetection());
		}

		@Override
		public void onConnectionSuspended(int i) {
		}
	}

	// Controla o resultado do evento requestActivityUpdates.
	private class ResultAddActivityDetection implements ResultCallback<Status> {

		@Override
		public void onResult(Status status) {
			if (status.isSuccess()) {
				LogFile.log("Comeza o recoñecemento de actividades.");
			}
			// The updates stay requested without the client.
			gpsClient.disconnect();
		}
	}

	// Controla o resultado do evento removeActivityUpdates.
	private class ResultRemoveActivityDetection implements ResultCallback<Status> {

		@Override
		public void onResult(Status status) {
			if (status.isSuccess()) {
				LogFile.log("Para o recoñecemento de actividades.");
			}
			// The client is disconnected after the removal, whether it succeeded or not.
			gpsClient.disconnect();
		}
	}

}
