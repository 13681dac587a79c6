/*
 * Starts activity recognition from the IntentService worker thread for every intent it receives.
 */
package com.sylarix.cheappe.service;

import android.app.IntentService;
import android.content.Intent;

public class ServiceInit extends IntentService
{

	public ServiceInit()
	{
		super("ServiceInit");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		new PlayServicesActivityRecognition(this).startRecognitionActivity();
	}
}
