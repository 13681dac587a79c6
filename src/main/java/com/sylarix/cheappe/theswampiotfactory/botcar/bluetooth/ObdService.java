/*
 * Runs a Bluetooth serial link to an OBD adapter and uses its replies to detect when a car trip
 * starts and ends. onCreate wires the library listeners and auto-connects to the configured device
 * names. From then on each reply triggers the next command: the ELM327 banner leads to atsp0, OK
 * to an atrv voltage query, and a voltage above the threshold starts the PID loop in sendNextPid,
 * where every answer requests the next PID. The first 41 or 7F reply starts a trip (notification,
 * location updates, TripLog), and later ones continue it. Failure replies and spent connection
 * tries go to unable, which may close the trip through finalConduccion and resumes polling after
 * 30 seconds.
 */
package com.sylarix.cheappe.theswampiotfactory.botcar.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;

import com.sylarix.cheappe.Aplicacion;
import com.sylarix.cheappe.Config;
import com.sylarix.cheappe.R;
import com.sylarix.cheappe.obxetos.Trip;
import com.sylarix.cheappe.service.Driving;
import com.sylarix.cheappe.service.PlayServicesGeofences;
import com.sylarix.cheappe.service.ReceiverActionNotification;
import com.sylarix.cheappe.theswampiotfactory.botcar.data.TripLog;
import com.sylarix.cheappe.utils.LogFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ObdService extends Service {
    /**
     * Target of post when uploadTrip sends the trip JSON.
     */
    private static final String API_URL = "http://203.0.113.10:8081/trip/add";
    private static final String DEVICE_NAME = "Viecar";
    /**
     * Used only by initPositionLocation: 1 minute gives 60000 ms between fixes, with a 500 m
     * minimum distance.
     */
    private static final int MINUTE_REFRESH_LOCATION = 1;
    private static final int METERS_REFRESH_LOCATION = 500;
    /**
     * Delay before unable resumes polling: 30 * 1000 = 30000 ms.
     */
    private static final int SECONDS_TO_CHECK = 30;
    /**
     * Number of STATE_CONNECTING transitions allowed before unable is called. The count is
     * restored on connection and whenever unable does not finish the trip.
     */
    private static final int TRIES_TO_CONNECT = 25;
    /**
     * Static, so every instance shares it, and each onCreate replaces it with a new client.
     */
    private static BluetoothSPP bt;
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Round-robin order used by sendNextPid. Its length (4) is also the limit on consecutive NO
     * DATA replies.
     */
    private static final String[] PIDS = new String[]{ObdUtils.RPM, ObdUtils.VELOCIDADE, ObdUtils.MAF, ObdUtils.TEMPO_TRANSCORRIDO};
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * atrvCancelled tells whether the current atrv retry timer has already been cancelled, and it
     * is reset whenever a new one is scheduled.
     */
    private boolean atiCancelled;
    private boolean atrvCancelled;
    /**
     * Index of the next PID to send; it wraps back to 0 after the last one.
     */
    private int pidIndex = 0;
    /**
     * Consecutive NO DATA replies; any 41 or 7F reply resets it to 0.
     */
    private int noDatas = 0;
    private int triesToConnect = TRIES_TO_CONNECT;
    /**
     * When false, running out of connection tries no longer calls unable. It becomes false after a
     * trip is saved and true again when a new trip starts.
     */
    private boolean reconnect = true;
    private int currentDeviceConnection = 0;
    private ArrayList<String> devicesNames;
    private Timer timerConnections = new Timer();
    private Timer atiTimer = new Timer();
    private Timer atrvTimer = new Timer();
    /**
     * Replaced from Config in onCreate. A voltage reading above it is treated as the engine
     * running.
     */
    private double minVoltageToStart = 13.0;
    /**
     * Once more than this many STOPPED replies have arrived, a toast is shown and the count
     * restarts.
     */
    private int maxNumberStopped = 25;
    private int numberStopped = 0;
    private OnBluetoothConnected listener;
    /**
     * Local binder: a client in the same process casts the IBinder from onBind and calls
     * getService to reach this instance directly.
     */
    public class OBDBinder extends Binder {
        public ObdService getService() {
            return ObdService.this;
        }
    }

    private final IBinder obdBind = new OBDBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return obdBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    /**
     * Told on each STATE_CONNECTED; it may be null, which the state listener checks.
     */
    public void setListener(OnBluetoothConnected listenerBT) {
        listener = listenerBT;
    }


    @Override
    public void onCreate() {
        super.onCreate();


        atiCancelled = false;
        atrvCancelled = false;
        // These names are handed to autoConnect at the end of onCreate.
        devicesNames = Config.getBleNames();
        minVoltageToStart = Config.getMinVoltageToStart();

        // All listeners are attached to the new client before setupService, startService and
        // autoConnect run at the end of onCreate.
        bt = new BluetoothSPP(this);
        bt.setAutoConnectionListener(new BluetoothSPP.AutoConnectionListener() {
            public void onNewConnection(String name, String address) {
                // Tras a nova conexion reiniciase o adaptador con atz aos 10 segundos.
                atiTimer = new Timer();
                // The reply to atz comes back through onDataReceived, where a message starting
                // with ELM327 moves setup on to atsp0.
                atiCancelled = false;
                atiTimer.schedule(new TimerTask() {
                                      @Override
                                      public void run() {
                                          bt.send("atz", true);
                                      }
                                  },
                        10000);

            }

            public void onAutoConnectionStarted() {
            }

        });

        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {

            @Override
            public void onDeviceConnected(String name, String address) {
                Toast.makeText(ObdService.this, "BT connected", Toast.LENGTH_SHORT).show();
                Log.d("DEBUG", "BT connected");
                // Each new connection restarts the STOPPED count.
                numberStopped = 0;
            }

            @Override
            public void onDeviceDisconnected() {
                Toast.makeText(ObdService.this, "BT disconnected", Toast.LENGTH_SHORT).show();
                Log.d("DEBUG", "BT disconnected");
            }

            @Override
            public void onDeviceConnectionFailed() {
                Toast.makeText(ObdService.this, "La conexión bluetooth ha fallado", Toast.LENGTH_SHORT).show();
                Log.d("DEBUG", "BT connection failed");
            }
        });

        bt.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            public void onServiceStateChanged(int state) {
                // On connection the tries are restored and the listener is told, and if a trip is
                // already under way it is continued rather than restarted.
                if (state == BluetoothState.STATE_CONNECTED) {
                    Toast.makeText(ObdService.this, "Botcar conectado", Toast.LENGTH_SHORT).show();
                    triesToConnect = TRIES_TO_CONNECT;
                    if (listener != null)
                        listener.onConnected();
                    if (Driving.isDriving())
                        medioDaConduccion();
                } else if (state == BluetoothState.STATE_CONNECTING) {
                    // Cada vez que se encuentra en estado connecting se gasta un intento de conexión.
                    triesToConnect--;
                    // Starting from 25, the 25th connecting state brings the count to 0 and calls
                    // unable if reconnect is set. Later connecting states go below 0 and call it
                    // again each time, until unable restores the count.
                    if (triesToConnect <= 0) {
                        if (reconnect)
                            unable();
                    }

                } else if (state == BluetoothState.STATE_LISTEN) {

                } else if (state == BluetoothState.STATE_NONE) {
                    Toast.makeText(ObdService.this, "Botcar desconectado", Toast.LENGTH_SHORT).show();
                }
            }
        });

        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {

                // Branches are tested in order, so a reply matching more than one test takes the
                // first. For example, any reply ending in V is read as a voltage before the
                // UNABLE, NO DATA, ? and STOPPED prefixes are checked.
                if (message.startsWith("ELM327")) {
                    LogFile.log("OBDService Version elm");
                    sendATSP0();
                } else if (message.startsWith("atsp0OK") || message.startsWith("OK")) {
                    //Enviar comando atrv para obtener la información de que se encuentra el motor en
                    // marcha o no.
                    bt.send("atrv", true);
                } else if (message.endsWith("V")) {
                    //En caso que el voltaje sea mayor que el mínimo el coche ya arrancó
                    // y se pide el siguiente pid.
                    // The adapter may echo the command first, as in "atrv12.6V".
                    String voltios = message.replaceFirst("^atrv", "").replaceFirst("V", "");
                    // Trace: "atrv12.6V" becomes "12.6V", then "12.6", giving 12.6. With a
                    // threshold of 13.0 that is not enough, so atrv is sent again after 5 s.
                    // Float.parseFloat throws NumberFormatException if what remains is not a
                    // number.
                    Float v = Float.parseFloat(voltios);
                    if (v > minVoltageToStart) {
                        //Si hubiese algún timer se corta porque ya se encuentra en marcha
                        if (!atrvCancelled) {
                            // Stops any pending atrv retry, since the PID loop now takes over.
                            atrvTimer.cancel();
                            atrvCancelled = true;
                        }

                        sendNextPid();
                    } else {
                        // A cancelled java.util.Timer cannot schedule again, so each low reading
                        // gets a new Timer. Each one resends atrv once after 5 s, so the voltage
                        // is polled every 5 s until it passes the threshold.
                        atrvTimer = new Timer();
                        atrvCancelled = false;
                        atrvTimer.schedule(new TimerTask() {
                                               @Override
                                               public void run() {
                                                   bt.send("atrv", true);
                                               }
                                           },
                                5000);
                        // el coche no ha arrancado.
                    }
                } else if (message.startsWith("UNABLE")) {
                    LogFile.log("OBDService: UNABLE Sen conexion");
                    // Adapter reports no link to the car; unable decides whether the trip is over.
                    unable();
                } else if (message.startsWith("NO DATA")) {
                    LogFile.log("OBDService: NO DATA Sen info do coche");
                    // With 4 PIDs, the fifth consecutive NO DATA (noDatas 5) calls unable instead
                    // of sending the next PID. unable does not reset the counter, so later NO DATA
                    // replies keep calling it until a 41 or 7F reply arrives.
                    noDatas++;
                    if (noDatas > PIDS.length) {
                        unable();
                    } else {
                        sendNextPid();
                    }
                } else if (message.startsWith("?")) {
                    // Wrong command
                    LogFile.log("OBDService Non sabe o que e :" + message);
                    // Unknown command; the loop skips ahead to the next PID.
                    sendNextPid();
                } else if (message.startsWith("STOPPED")) {
                    LogFile.log("OBDService Chegou stoped");
                    // The check runs before the increment, so counting from 0 the first toast
                    // comes on the 27th STOPPED since the last connection. After that the count
                    // restarts at 1.
                    if (numberStopped > maxNumberStopped) {
                        Toast.makeText(ObdService.this, "Error de comunicación con " +
                                "Botcar. Reinstale el adaptador cuando sea posible.", Toast.LENGTH_SHORT).show();
                        numberStopped = 0;
                    }
                    numberStopped++;
                    sendNextPid();
                } else if (message.startsWith("41") || message.startsWith("7F")) {
                    // A PID reply means the car is talking. The first one while not driving runs
                    // initTrip and then comezoConduccion; later ones only extend the trip.
                    if (!Driving.isDriving()) {
                        initTrip();
                        comezoConduccion();
                        Toast.makeText(ObdService.this, "Comienzo de la conduccion", Toast.LENGTH_SHORT).show();
                    } else {
                        medioDaConduccion();
                    }
                    // noDatas is reset and the raw reply is stored in TripLog before the next PID
                    // is requested.
                    noDatas = 0;
                    TripLog.addPid(message);
                    sendNextPid();
                }

            }
        });

        // The library service is set up and started before autoConnect begins trying the names in
        // devicesNames.
        bt.setupService();
        bt.startService(false);
        Log.d("DEBUG", "devices = " + devicesNames);
        bt.autoConnect(devicesNames);
    }

    // Este metodo nos sirve para realizar las tareas referentes al comezo de conduccion.
    public void comezoConduccion() {
        //Se guarda que se esta conduciendo.
        LogFile.log("Comeza conduccion");
        Aplicacion app = (Aplicacion) getApplication();

        // The same id goes to Driving.initTrip, so finalConduccion can read it back through
        // Driving.getIdNotification and cancel an unanswered notification.
        int idNotification = app.getNotificationId();

        enviarNotificacion(idNotification);

        Driving.initTrip(idNotification);

        // Starts a new TripLog trip, even though initTrip has already run TripLog.init.
        TripLog.newTrip();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without the location permission the trip goes on without fixes, as in initPositionLocation.
        if (checkPermission()) {
            // Uses Config's time and distance, unlike initPositionLocation's fixed values, with
            // the same PendingIntents (request codes 0 and 1) that finalConduccion later removes.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Config.getMinTimeBetweenLocations(), Config.getMinDistanceBetweenLocations(), getNetworkListener());
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.getMinTimeBetweenLocations(), Config.getMinDistanceBetweenLocations(), getGPSListener());
        }
        // Turns reconnect back on after a saved trip turned it off in unable.
        reconnect = true;
    }

    private void enviarNotificacion(int id) {
        String content = getResources().getString(R.string.tripsNotificationContent);
        // The No and Yes actions broadcast to ReceiverActionNotification with request codes 0 and
        // 1, and auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.tripsNotificationTitle))
                .setContentText(content)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content));
        //Habilitamos las acciones de las notificaciones.
        Intent noTrip = new Intent(this, ReceiverActionNotification.class);
        noTrip.setAction(ReceiverActionNotification.ACTION_NO);
        PendingIntent piNoTrip = PendingIntent.getBroadcast(this,
                0,
                noTrip,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent yesTrip = new Intent(this, ReceiverActionNotification.class);
        yesTrip.setAction(ReceiverActionNotification.ACTION_YES);
        PendingIntent piYesTrip = PendingIntent.getBroadcast(this,
                1,
                yesTrip,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.addAction(R.drawable.ic_delete,
                getResources().getString(R.string.tripsNotificationNo), piNoTrip);

        notificationBuilder.addAction(R.drawable.ic_add,
                getResources().getString(R.string.tripsNotificationYes), piYesTrip);
        notificationBuilder.setAutoCancel(true);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(defaultSound);
        // Android reads the pattern as off, on, off and so on: wait 1 s, vibrate 0.5 s, pause 1 s,
        // vibrate 0.5 s, pause 1 s.
        notificationBuilder.setVibrate(new long[]{1000, 500, 1000, 500, 1000});
        notificationBuilder.setLights(Color.BLUE, 1, 1);
        NotificationManager notificador = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Posting with an id already in use replaces that notification instead of adding a second
        // one.
        notificador.notify(id, notificationBuilder.build());
    }

    public void medioDaConduccion() {
        LogFile.log("Medio da conduccion");
        Driving.continueTrip();
    }

    /**
     * Returns true only when the time since the last driving data has reached Config's finish
     * time, saving was chosen, the trip has points and Driving.saveTrip succeeds. Otherwise it
     * returns false and unable leaves reconnect as it is.
     */
    public boolean finalConduccion() {
        boolean finalizado = false;
        long tempoUltimoDato = Driving.getTimeLastDriving();
        if (tempoUltimoDato >= Config.getTimeToFinishTrip()) {
            LogFile.log("Rematou a conduccion");
            // Quitamos los listener de localizacion.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            LogFile.log("Quitamos o gps");
            // getGPSListener and getNetworkListener rebuild PendingIntents equal to the ones
            // registered, so these calls cancel those requests.
            locationManager.removeUpdates(getGPSListener());
            LogFile.log("quitamos a posicion pola rede movil");
            locationManager.removeUpdates(getNetworkListener());
            LogFile.log("Quitamos as gasolineras que tiñamos metidas");
            new PlayServicesGeofences(this).removeGeofences();
            LogFile.log("Miramos se a notificacion non foi respondida");
            if (!Driving.isResponsedNotification()) {
                int idNotification = Driving.getIdNotification();
                NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nMgr.cancel(idNotification);
            }

            boolean gardaseNotificacion = Driving.savingThisTrip();
            boolean tenPuntos = Driving.hasPoints();
            LogFile.log("Finalizamos a viaxe");
            // Taken before the save decision, whether or not the trip is then saved.
            Trip viaxe = Driving.getTripFinished();
            LogFile.log("saving trip... " + gardaseNotificacion + " " + tenPuntos);
            if (gardaseNotificacion && tenPuntos) {
                // A trip whose save fails is kept and saved again with the next trip.
                if (!Driving.saveTrip(viaxe)) {
                    // A failed save returns false, so unable neither turns off reconnect nor
                    // starts a new TripLog trip.
                    return finalizado;
                }
                Toast.makeText(this, "trip sended", Toast.LENGTH_SHORT).show();
                finalizado = true;
            }
        }

        return finalizado;
    }

    private void sendNextPid() {
        // Sends in the order RPM, speed, MAF, elapsed time, then back to RPM. At index 3 it sends
        // elapsed time, the index becomes 4 and wraps to 0.
        bt.send(PIDS[pidIndex], true);
        pidIndex++;
        if (pidIndex >= PIDS.length) pidIndex = 0;
    }

    private void sendATSP0() {
        bt.send("atsp0", true);
    }

    private void unable() {
        LogFile.log("OBDService Dentro de unable");
        // When TripLog reports the trip finished, finalConduccion is tried, and on success
        // reconnect is turned off and a fresh TripLog trip begins. Otherwise the connection tries
        // are restored. In every case polling resumes after 30 s.
        boolean finalizar = TripLog.finishTrip();
        LogFile.log("OBDService finalizar" + finalizar);
        if (finalizar) {
            if (finalConduccion()) {
                reconnect = false;
                TripLog.newTrip();
            }
        } else {
            triesToConnect = TRIES_TO_CONNECT;
        }
        // new Handler() uses the current thread's Looper, so this must run on a thread that has
        // one; the delayed sendNextPid runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNextPid();
            }
        }, SECONDS_TO_CHECK * 1000);
    }

    private void initTrip() {
        TripLog.init();
        initPositionLocation();
    }

    private void initPositionLocation() {
        LocationManager locationManager = (LocationManager)
                getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (checkPermission()) {
            // MINUTE_REFRESH_LOCATION * 60 * 1000L = 60000 ms, and the L makes the product a long.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MINUTE_REFRESH_LOCATION * 60 * 1000L, METERS_REFRESH_LOCATION, getNetworkListener());
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MINUTE_REFRESH_LOCATION * 60 * 1000L, METERS_REFRESH_LOCATION, getGPSListener());
        }
    }

    /**
     * Sends the TripLog JSON asynchronously; both outcomes are only written to the log.
     */
    private void uploadTrip() {
        String dataToSend = TripLog.getJSONString();

        LogFile.log("OBDService Gardando viaxe...");
        try {
            post(API_URL, dataToSend, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogFile.log("OBDService Fallou, merda");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogFile.log("OBDService " + response.toString());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to re-create the service after it is killed, then call
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the library's Bluetooth service with this one.
        bt.stopService();
        super.onDestroy();
    }

    public PendingIntent getGPSListener() {
        Intent intentGPS = new Intent(this, ReceiverLocations.class);

        // Both PendingIntents target ReceiverLocations and differ only in request code (1 here, 0
        // for network), which keeps them distinct. Equal ones are returned on each call, so
        // removeUpdates matches the registrations.
        return PendingIntent.getBroadcast(this, 1, intentGPS, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent getNetworkListener() {
        Intent intentNetwork = new Intent(this, ReceiverLocations.class);
        return PendingIntent.getBroadcast(this, 0, intentNetwork, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean checkPermission() {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        // Only fine location is checked, and that check gates both the network and GPS requests.
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    Call post(String url, String json, Callback callback) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Call call = client.newCall(request);
        // enqueue runs the request on OkHttp's threads, and the callback fires there rather than
        // on the caller's thread.
        call.enqueue(callback);

        return call;
    }

    public boolean isBTConnected() {
        // Counts as connected whenever the library reports a connected device name.
        return (bt.getConnectedDeviceName() != null);
    }

    public interface OnBluetoothConnected {
        void onConnected();

    }
}
