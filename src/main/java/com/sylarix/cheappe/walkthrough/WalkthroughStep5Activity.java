/*
 * Fifth walkthrough step, which starts the Parse login screen and, after a successful login,
 * stores default fuel preferences both on the Parse user and locally before opening the Bluetooth
 * walkthrough. Local preferences are committed only after the server save succeeds, so a failed
 * save leaves them unchanged. The previous button closes this screen and returns to step 4.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Toast;

import com.sylarix.cheappe.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.ParseLoginBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paso 5 walkthrough
 */
public class WalkthroughStep5Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_step5);

        FloatingActionButton  buttonNext=(FloatingActionButton)findViewById(R.id.buttonNextStep5);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        FloatingActionButton buttonPrevious=(FloatingActionButton)findViewById(R.id.buttonPreviousStep5);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startLogin() {
        ParseLoginBuilder builder = new ParseLoginBuilder(this);
        // The login screen returns through onActivityResult; the request code 0 is not checked
        // there, so any result reaching this activity is handled the same way.
        startActivityForResult(builder.build(), 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled login, does nothing and leaves this
        // screen open.
        if (resultCode == RESULT_OK) {
            // The same defaults go into two places: a JSON object stored in the user's preferences
            // field on the server, and the editor for the local default preferences.
            JSONObject prefsJSON=new JSONObject();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = prefs.edit();
            try {
                //Guardar fueltype por defecto
                prefsJSON.put("fueltype","diesel");
                editor.putString("fueltype", "diesel");
                prefsJSON.put("liters100km", "7");
                editor.putString("liters100km", "7");
                // The device's ANDROID_ID is sent only in the JSON, not to local preferences.
                String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                prefsJSON.put("android_id",android_id);
                ParseUser.getCurrentUser().put("preferences",prefsJSON);
                // The save runs in the background; once the server has the preferences, the local
                // defaults are applied and the Bluetooth walkthrough follows. A failed save stays
                // on this screen, as a failed login does.
                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // apply runs here, inside the callback, so the local defaults match
                            // what the server accepted.
                            editor.apply();
                            startWalkthroughBT();
                        } else {
                            Toast.makeText(WalkthroughStep5Activity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (JSONException e) {
            }

        }
    }

    private void startWalkthroughBT(){
        Intent intentWTBT1=new Intent(this,WalkthroughBT1Activity.class);
        startActivity(intentWTBT1);
    }
}
