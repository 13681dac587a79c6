/*
 * Second walkthrough step: its next button opens step 3 on top of this screen, and its previous
 * button closes it.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.sylarix.cheappe.R;

/**
 * Paso 2
 */
public class WalkthroughStep2Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_step2);

        FloatingActionButton  buttonNext=(FloatingActionButton)findViewById(R.id.buttonNextStep2);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep3();
            }
        });
        FloatingActionButton buttonPrevious=(FloatingActionButton)findViewById(R.id.buttonPreviousStep2);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish removes this screen, showing step 1 again, which stays below it on the
                // back stack.
                finish();
            }
        });
    }

    private void startStep3(){
        // Step 3 is pushed on top, so its own previous button returns here.
        Intent step3=new Intent(this,WalkthroughStep3Activity.class);
        startActivity(step3);
    }
}
