package com.sylarix.cheappe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;
import com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth.ObdService;
import com.sylarix.cheappe.walkthrough.WalkthroughBT1Activity;
import com.sylarix.cheappe.walkthrough.WalkthroughBT2Activity;
import com.sylarix.cheappe.walkthrough.WalkthroughBT3Activity;
import com.sylarix.cheappe.walkthrough.WalkthroughStep1Activity;
import com.sylarix.cheappe.walkthrough.WalkthroughStep5Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

/** First run: the walkthrough, the sign-in and the Bluetooth steps. */
public class WalkthroughTest extends AppTest {

    @Test
    public void firstRunWalksToSignInAndStoresDefaults() throws Exception {
        Robolectric.buildActivity(InitActivity.class).setup();
        Activity step = startNext();
        assertTrue(step instanceof WalkthroughStep1Activity);
        for (int i = 1; i <= 4; i++) {
            // The buttons buttonNextStep1 to buttonNextStep4 are looked up by name at runtime, so
            // a renamed id fails here rather than at compile time; four clicks take step 1 to step
            // 5.
            step.findViewById(step.getResources().getIdentifier("buttonNextStep" + i, "id", step.getPackageName())).performClick();
            step = startNext();
        }
        assertTrue(step instanceof WalkthroughStep5Activity);
        step.findViewById(R.id.buttonPreviousStep5).performClick();
        // Going back from step 5 finishes it instead of starting another screen.
        assertTrue(step.isFinishing());

        // This ANDROID_ID is the value later expected under "android_id" on the server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // A separate step 5 is built so that sign-in results can be delivered to it through its
        // shadow.
        Activity step5 = Robolectric.buildActivity(WalkthroughStep5Activity.class).setup().get();
        step5.findViewById(R.id.buttonNextStep5).performClick();
        Intent loginIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(ParseLoginActivity.class, loginIntent).setup().get();
        // The nanoTime suffix gives each run a username not used before.
        String name = "walker" + System.nanoTime();
        ((EditText) login.findViewById(ParseLoginActivity.ID_USERNAME)).setText(name);
        ((EditText) login.findViewById(ParseLoginActivity.ID_PASSWORD)).setText("secret");
        login.findViewById(ParseLoginActivity.ID_LOGIN).performClick();
        // The sign-in click completes asynchronously, so the test waits for the login screen to
        // finish.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // A cancelled sign-in stays on step 5.
        shadowOf(step5).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        // getNextStartedActivity removes what it returns, so null means the cancelled result
        // started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(step5).receiveResult(loginIntent, Activity.RESULT_OK, null);
        // The preferences are saved off the UI thread: the next step comes with the server's answer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Peek leaves the intent queued so that startNext can still take it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(startNext() instanceof WalkthroughBT1Activity);
        assertEquals("diesel", PreferenceManager.getDefaultSharedPreferences(step5).getString("fueltype", null));
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(step5).getString("liters100km", null));
        ParseUser user = ParseUser.getCurrentUser();
        // fetch reloads the user from the server, so the checks read what was saved rather than
        // the local copy.
        user.fetch();
        JSONObject prefs = user.getJSONObject("preferences");
        assertEquals(name, user.getUsername());
        assertEquals("diesel", prefs.getString("fueltype"));
        assertEquals("7", prefs.getString("liters100km"));
        assertEquals("device-1", prefs.getString("android_id"));
    }

    @Test
    public void bluetoothStepsEndTheFirstRun() throws Exception {
        Activity bt1 = Robolectric.buildActivity(WalkthroughBT1Activity.class).setup().get();
        bt1.findViewById(R.id.buttonBTNextStep1).performClick();
        // Next on BT1 leads straight to BT3.
        Activity bt3 = startNext();
        assertTrue(bt3 instanceof WalkthroughBT3Activity);

        bt3.findViewById(R.id.buttonGoToBotcar).performClick();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        // The default is true, so this passes only if false was actually written.
        assertFalse(Aplicacion.getPreferences().getBoolean(Aplicacion.PREFERENCES_FIRST_TIME, true));

        // The first-time flag now sends the launcher straight to the splash.
        Robolectric.buildActivity(InitActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void bluetoothStep2MovesOnWhenTheAdapterConnects() throws Exception {
        // The config is reloaded first, because the connect below uses its first BLE name.
        Config.refreshConfig();
        ServiceController<ObdService> obd = Robolectric.buildService(ObdService.class).create();
        // Robolectric returns this binder for bindService calls to ObdService, so BT2 binds to the
        // service created here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ObdService.class), obd.get().onBind(null));

        Activity bt2 = Robolectric.buildActivity(WalkthroughBT2Activity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ObdService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        BluetoothSPP adapter = BluetoothSPP.getLast();
        assertTrue(adapter.connectDevice(Config.getBleNames().get(0), "00:11:22:33:44:55"));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(startNext() instanceof WalkthroughBT3Activity);

        // The simulate button also reaches BT3, without any connection.
        bt2.findViewById(R.id.buttonSimulate).performClick();
        assertTrue(startNext() instanceof WalkthroughBT3Activity);
    }
}
