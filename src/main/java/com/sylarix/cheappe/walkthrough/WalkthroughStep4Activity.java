/*
 * Fourth walkthrough step: next opens step 5 on top of this screen, and previous closes it and
 * returns to step 3.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.sylarix.cheappe.R;

/**
 * Paso 4 walkthrough
 */
public class WalkthroughStep4Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_step4);

        FloatingActionButton  buttonNext=(FloatingActionButton)findViewById(R.id.buttonNextStep4);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep5();
            }
        });
        FloatingActionButton buttonPrevious=(FloatingActionButton)findViewById(R.id.buttonPreviousStep4);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this screen shows step 3, which stays on the back stack beneath it.
                finish();
            }
        });
    }

    private void startStep5(){
        // Step 5 starts on top, so its previous button comes back to this screen.
        Intent step5=new Intent(this,WalkthroughStep5Activity.class);
        startActivity(step5);
    }
}
