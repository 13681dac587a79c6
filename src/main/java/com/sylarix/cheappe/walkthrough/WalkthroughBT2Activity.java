/*
 * Second Bluetooth walkthrough screen, which binds to ObdService and moves on to the third step in
 * one of three ways: the user taps the simulate button, the bound service already reports a
 * Bluetooth connection, or the service later calls onConnected through the listener registered
 * here. onDestroy clears that listener and releases the binding.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;

import com.sylarix.cheappe.R;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdService;

/**
 * Paso 2 del Walkthrough del botcar
 */
public class WalkthroughBT2Activity extends Activity implements ObdService.OnBluetoothConnected{
    private ObdService obdService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_bt2);

        Button buttonSimulate=(Button)findViewById(R.id.buttonSimulate);
        buttonSimulate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep3();
            }
        });

        bind();
    }

    @Override
    public void onConnected() {
        startStep3();
    }

    /**
     * Bind BT service
     */
    private void bind() {
        // bind and start the OBD service
        Intent btIntent = new Intent(this, ObdService.class);
        // BIND_AUTO_CREATE creates the service if needed; the separate startService call keeps it
        // running after this activity unbinds.
        bindService(btIntent, obdConnection, Context.BIND_AUTO_CREATE);
        startService(btIntent);
    }

    /**
     * Conexión con el servicio ObdService (conexión por bluetooth)
     */
    private ServiceConnection obdConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ObdService.OBDBinder binder = (ObdService.OBDBinder) service;
            obdService = binder.getService();

            // When not yet connected, this activity registers as listener and waits; when already
            // connected, it advances at once without waiting.
            if (!obdService.isBTConnected()){
                obdService.setListener(WalkthroughBT2Activity.this);
            }else{
                startStep3();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Inicia el paso 3 del walkthrough del botcar
     */
    private void startStep3(){
        Intent intentWTBT3=new Intent(this,WalkthroughBT3Activity.class);
        startActivity(intentWTBT3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // obdService is null if the service never connected; the binding made in onCreate is
        // released either way.
        if (obdService!=null){
            obdService.setListener(null);
        }
        unbindService(obdConnection);
    }
}
