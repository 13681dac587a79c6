/*
 * Acts as the launch screen. It sends the user to the walkthrough while the first_time flag is
 * still set, and to the splash screen otherwise. On each start it either switches Bluetooth on or
 * starts ObdService.
 */
package com.sylarix.cheappe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdService;
import com.sylarix.cheappe.walkthrough.WalkthroughStep1Activity;

public class InitActivity extends Activity {

    private BluetoothSPP bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        SharedPreferences sp = Aplicacion.getPreferences();
        // A missing key reads as true, so a fresh install shows the walkthrough until some other
        // code stores false.
        boolean firstTime = sp.getBoolean(Aplicacion.PREFERENCES_FIRST_TIME, true);

        bt = new BluetoothSPP(this);

        if (!bt.isBluetoothAvailable()) {
            Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
        } else {
            Log.v("info", "Bluetooth disponible");
        }

        if(firstTime){
            startWalkthrough();
        }
        else {
            startBotcar();
        }
    }

    private void startWalkthrough(){
        Intent intentWalkthrough = new Intent(InitActivity.this, WalkthroughStep1Activity.class);
        startActivity(intentWalkthrough);
    }

    private void startBotcar() {
        Intent intentSplash = new Intent(InitActivity.this, SplashScreen.class);
        // NEW_TASK together with CLEAR_TASK empties the task before the splash screen opens, so
        // back does not return here. The walkthrough path leaves this screen underneath.
        intentSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentSplash);
    }

    private void initService() {
        Intent intent = new Intent (InitActivity.this, ObdService.class);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only one branch runs per start. When Bluetooth was off, it is enabled and the service is
        // not started on this pass. The service starts only when Bluetooth is already on and the
        // library reports its service as unavailable.
        if(!bt.isBluetoothEnabled()) {
            Toast.makeText(getApplicationContext(), R.string.bluetooth_activated, Toast.LENGTH_SHORT).show();
            bt.enable();
        }

        else if (!bt.isServiceAvailable()) {
                initService();

        }
    }
}
