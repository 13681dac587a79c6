/*
 * Last Bluetooth walkthrough screen: its button marks the first run as done in the app preferences
 * and restarts the app from SplashScreen.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sylarix.cheappe.Aplicacion;
import com.sylarix.cheappe.R;
import com.sylarix.cheappe.SplashScreen;

/**
 * Paso 3 del walkthrough del botcar
 */
public class WalkthroughBT3Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_bt3);

        Button buttonGoToBotcar=(Button)findViewById(R.id.buttonGoToBotcar);
        buttonGoToBotcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBotcar();
            }
        });

    }

    /**
     * Inicia la actividad de Botcar apagando el first Time
     */
    private void startBotcar(){
        Intent intentSplash=new Intent(this,SplashScreen.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so every walkthrough screen is closed
        // and SplashScreen becomes its only activity; back does not return to the walkthrough.
        intentSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SharedPreferences sp= Aplicacion.getPreferences();
        SharedPreferences.Editor editor=sp.edit();
        // The flag is written before starting SplashScreen; apply updates the in-memory
        // preferences at once and saves to disk in the background.
        editor.putBoolean(Aplicacion.PREFERENCES_FIRST_TIME, false);
        editor.apply();
        startActivity(intentSplash);
    }
}
