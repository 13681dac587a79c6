/*
 * Third walkthrough step: next opens step 4 on top of this screen, and previous closes it and
 * returns to step 2.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.sylarix.cheappe.R;

/**
 * Paso 3 walkthrough
 */
public class WalkthroughStep3Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_step3);

        FloatingActionButton  buttonNext=(FloatingActionButton)findViewById(R.id.buttonNextStep3);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep4();
            }
        });
        FloatingActionButton buttonPrevious=(FloatingActionButton)findViewById(R.id.buttonPreviousStep3);
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish pops only this screen, so step 2, still below it on the back stack, is
                // shown again.
                finish();
            }
        });
    }

    private void startStep4(){
        // Step 4 goes on top, leaving this screen below it for its previous button.
        Intent step4=new Intent(this,WalkthroughStep4Activity.class);
        startActivity(step4);
    }

}
