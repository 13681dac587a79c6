package com.sylarix.cheappe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdService;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

    private BluetoothSPP bt;

    private String android_id;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.splash_screen);

        // Runs before bt is created. onStart still sees bt set, because it only runs after
        // onCreate returns.
        iniciarApp();

        bt = new BluetoothSPP(this);

        if (!bt.isBluetoothAvailable()) {
            Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
        } else {
            Log.v("info", "Bluetooth disponible");
        }
    }

    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStart() {
        super.onStart();

        if(!bt.isBluetoothEnabled()) {
            // Enabling directly sends no result back to onActivityResult, so the service starts here.
            bt.enable();
            initService();
        }

        else if (!bt.isServiceAvailable()) {
            initService();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The service starts after a device is chosen or after Bluetooth is enabled. A refused
        // enable only shows a toast.
        if(requestCode == BluetoothState.REQUEST_CONNECT_DEVICE) {
            if(resultCode == Activity.RESULT_OK) {
                initService();
            }
        } else if(requestCode == BluetoothState.REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK) {
                initService();
            } else {
                Toast.makeText(getApplicationContext(), "Bluetooth was not enabled.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initService() {
        Intent intent = new Intent (SplashScreen.this, ObdService.class);
        startService(intent);
    }

    private void iniciarApp() {

        // Actualizar a configuración desde o servidor
        Config.refreshConfig();

        // Comprobar que o utilizador non fora borrado
        try {
            // Reloads the current user from the server. A failure is only logged and the cached
            // user is used below.
            ParseUser.getCurrentUser().fetch();
        } catch (ParseException e) {
            Log.v("error", "Error collendo datos de usuario");
        }

        // Gardar opcions por defecto en preferencias

        // Getting shared preferences editor.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Preferencias do usuario gardadas no servidor
        JSONObject preferencesJSON = ParseUser.getCurrentUser().getJSONObject("preferences");
        // If either key is missing, commit is never reached and neither value is stored.
        try {

            // Os datos que collemos do servidor gardaranse no almacenamento interno do dispositivo novamente para ser mais facil collelos.
            editor.putString("fueltype", preferencesJSON.getString("fueltype"));
            editor.putString("liters100km", preferencesJSON.getString("liters100km"));
            editor.commit();
        } catch (JSONException e) {}

        // Enviar intent para que se active o servizo
        Intent broadcast = new Intent();
        // Receivers must listen for this exact action string.
        broadcast.setAction("com.sylarix.smarttank.INICIAR");
        sendBroadcast(broadcast);

        // The splash is not finished, so it stays on the back stack below MainActivity.
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }
}
