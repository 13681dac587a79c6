/*
 * First screen of the Bluetooth walkthrough: it shows its layout, and its floating button opens
 * the third Bluetooth step, WalkthroughBT3Activity, on top of this one.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.sylarix.cheappe.R;

/**
 * Paso 1 Walkthrough botcar
 */
public class WalkthroughBT1Activity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_bt1);

        FloatingActionButton fab=(FloatingActionButton)findViewById(R.id.buttonBTNextStep1);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep3();
            }
        });

    }

    /**
     * Inicia el paso 3 del walkthrough del botcar
     */
    private void startStep3(){
        // The new screen is pushed on the back stack, so going back from step 3 returns here.
        Intent intentWTBT3=new Intent(this,WalkthroughBT3Activity.class);
        startActivity(intentWTBT3);
    }
}
