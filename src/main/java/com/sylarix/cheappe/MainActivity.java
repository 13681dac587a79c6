/*
 * Serves as the main screen. It binds to the Play Store billing service, shows a first fragment in
 * content_frame chosen by the launching intent, and swaps fragments there from the options menu.
 * The billing binder lives in a static field, so isBillingConecting can be asked without an
 * instance. Closing the activity for good unbinds billing and stops ObdService.
 */
package com.sylarix.cheappe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.IInAppBillingService;
import com.sylarix.cheappe.gasstations.FragmentGasStations;
import com.sylarix.cheappe.settings.FragmentSettings;
import com.sylarix.cheappe.stadistic.FragmentStadistic;
import com.sylarix.cheappe.theswampiotfactory.botcar.BotcarFragment;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdService;
import com.sylarix.cheappe.tripsfillup.FragmentAddFillUp;
import com.sylarix.cheappe.tripsfillup.FragmentTripsFillUps;

import java.util.Date;

/**
 * Actividade prinicpal. Reconce o menu principal.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Intent extra key read by insertarPantallaInicio. A value of ACTION_FILL_UP (1) opens the
     * fill-up form; any other value opens the statistics screen.
     */
    public final static String ACTION = "action";
    public final static int ACTION_FILL_UP= 1;

    private BotcarFragment vistaBotcar;

    private FragmentManager fragmentManager;

    // Compra da version premium
    private static IInAppBillingService billingService;

    /**
     * Sets and clears the static billingService as the Play Store service connects and
     * disconnects. Until onServiceConnected runs, isBillingConecting returns false.
     */
    ServiceConnection conexionServicioBilling = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent serviceIntent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5 and later reject implicit service intents, so the package is set explicitly
        // for bindService.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, conexionServicioBilling, Context.BIND_AUTO_CREATE);

        // *** Fragment manager ***
        fragmentManager = getSupportFragmentManager();

        // One BotcarFragment per activity, reused each time the Botcar menu item is chosen.
        vistaBotcar = new BotcarFragment();
        // After a rotation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            insertarPantallaInicio();
        }

    }

    public void insertarPantallaInicio(){
        //Comprobar que accion ten que tomar
        Intent intent = getIntent();
        if( intent.hasExtra(ACTION)) {
            // The default of 0 matches no case, so an extra that is not an int also ends on the
            // default page. For example, ACTION=1 leads to pantallaRepostaxe.
            int accion = intent.getIntExtra(ACTION, 0);
            switch (accion) {
                case ACTION_FILL_UP:
                    pantallaRepostaxe(intent);
                    break;
                default:
                    insertarPaxinaPorDefecto();
                    break;
            }
        }
        else{
            insertarPaxinaPorDefecto();
        }
    }

    private void insertarPaxinaPorDefecto() {

        // *** Insertar pantalla inicio estatistica ***
        Bundle arguments = new Bundle();
        Fragment vista = FragmentStadistic.newInstance(arguments);
        // No addToBackStack here because this is the base screen, so pressing back from it leaves
        // the activity.
        fragmentManager.beginTransaction().replace(R.id.content_frame, vista).commit();
    }

    private void pantallaRepostaxe(Intent intent) {
        // The caller supplies these extras. When they are absent, null is passed on to
        // FragmentAddFillUp under its argument keys.
        String id = intent.getStringExtra("id_gasStation");
        Date date = (Date) intent.getSerializableExtra("fecha");

        Bundle arguments = new Bundle();
        arguments.putString(FragmentAddFillUp.ARGUMENT_ID_GAS_STATION,id);
        arguments.putSerializable(FragmentAddFillUp.ARGUMENT_DATE,date);

        Fragment vista = FragmentAddFillUp.newInstance(arguments);
        fragmentManager.beginTransaction().replace(R.id.content_frame,vista).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.action_bar1, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Seleccionar menu
        boolean resposta=true;

        // Parametros
        Bundle arguments = new Bundle();

        // Fragmentos
        Fragment vista;

        switch (item.getItemId()) {

            case R.id.menuStatistics:

                // *** Estatisticas ***
                vista = FragmentStadistic.newInstance(arguments);
                // Each menu screen is added to the back stack, so back returns to the screen shown
                // before.
                fragmentManager.beginTransaction().replace(R.id.content_frame, vista).addToBackStack(null).commit();

                break;
            case R.id.menuReposted:

                // *** viaxes e repostaxes ***
                vista = FragmentTripsFillUps.newInstance(arguments);
                fragmentManager.beginTransaction().replace(R.id.content_frame, vista).addToBackStack(null).commit();

                break;

            case R.id.menuGasStations:
                // *** gasolineiras ***
                vista = FragmentGasStations.newInstance(arguments);
                fragmentManager.beginTransaction().replace(R.id.content_frame, vista).addToBackStack(null).commit();
                break;

            case R.id.menuSettings:

                // *** configuracions ***
                vista = new FragmentSettings();
                fragmentManager.beginTransaction().replace(R.id.content_frame,vista).addToBackStack(null).commit();
                break;

            case R.id.menuBotcar:

                // *** OBD ***
                fragmentManager.beginTransaction().replace(R.id.content_frame, vistaBotcar).addToBackStack(null).commit();
                break;

            default:
                // Items not handled here go to the superclass, whose result becomes the return
                // value.
                resposta=super.onOptionsItemSelected(item);
                break;
        }

        return resposta;
    }



    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Unbinds only while a binder is held; once onServiceDisconnected has cleared it, the call
        // is skipped.
        if (billingService != null) {
            unbindService(conexionServicioBilling);
        }

        // Closing this activity stops ObdService, which InitActivity and SplashScreen start; a
        // rotation, which destroys it only to create it again, leaves the service running.
        if (!isChangingConfigurations()) {
            Intent serviceIntent = new Intent(this, ObdService.class);
            stopService(serviceIntent);
        }
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected. The field is static, so
     * every MainActivity instance shares it.
     */
    public static boolean isBillingConecting() {
        return (billingService != null);
    }

}
