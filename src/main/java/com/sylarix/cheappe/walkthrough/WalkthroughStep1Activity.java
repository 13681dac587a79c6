/*
 * First step of the general walkthrough: the floating button opens step 2 on top of this screen.
 */
package com.sylarix.cheappe.walkthrough;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.sylarix.cheappe.R;

/**
 * Paso 1
 */
public class WalkthroughStep1Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_step1);

        FloatingActionButton buttonNext=(FloatingActionButton)findViewById(R.id.buttonNextStep1);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep2();
            }
        });
    }

    private void startStep2(){
        // This screen stays on the back stack, so step 2's previous button, which calls finish,
        // comes back here.
        Intent step2=new Intent(this,WalkthroughStep2Activity.class);
        startActivity(step2);
    }
}
