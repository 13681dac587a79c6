// Stand-in for the akexorcist BluetoothSPP serial-port library; no radio, a test plays the ELM327 adapter.
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothSPP {

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface AutoConnectionListener {
        void onAutoConnectionStarted();
        void onNewConnection(String name, String address);
    }

    // Live instances (constructed and not yet stopped), oldest first.
    private static final List<BluetoothSPP> INSTANCES = new ArrayList<>();

    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private OnDataReceivedListener dataListener;
    private BluetoothConnectionListener connectionListener;
    private BluetoothStateListener stateListener;
    private AutoConnectionListener autoListener;

    private volatile boolean serviceAvailable;
    private volatile boolean serviceStarted;
    private volatile int state = BluetoothState.STATE_NONE;
    private volatile List<String> autoConnectNames; // null: autoConnect not asked
    private volatile String connectedName;

    public BluetoothSPP(Context context) {
        synchronized (INSTANCES) {
            INSTANCES.add(this);
        }
    }

    // ---- platform side ----

    public boolean isBluetoothAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return;
        try {
            adapter.enable();
        } catch (SecurityException e) {
            // no permission: Bluetooth stays off
        }
    }

    // ---- service ----

    public void setupService() {
        serviceAvailable = true;
    }

    public void startService(boolean isAndroid) {
        serviceAvailable = true;
        serviceStarted = true;
        setState(BluetoothState.STATE_LISTEN);
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    public void stopService() {
        serviceAvailable = false;
        serviceStarted = false;
        connectedName = null;
        autoConnectNames = null;
        synchronized (INSTANCES) {
            INSTANCES.remove(this);
        }
        if (state != BluetoothState.STATE_NONE) setState(BluetoothState.STATE_NONE);
    }

    public void autoConnect(ArrayList<String> names) {
        autoConnectNames = names == null ? new ArrayList<String>() : new ArrayList<>(names);
        final AutoConnectionListener l = autoListener;
        if (l != null) dispatch(new Runnable() {
            public void run() {
                l.onAutoConnectionStarted();
            }
        });
    }

    public void send(String data, boolean crlf) {
        sent.add(data);
    }

    public String getConnectedDeviceName() {
        return connectedName;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public void setAutoConnectionListener(AutoConnectionListener listener) {
        autoListener = listener;
    }

    // ---- device side (tests play the adapter) ----

    /** Live instances (constructed, not stopped), oldest first. */
    public static List<BluetoothSPP> instances() {
        synchronized (INSTANCES) {
            return new ArrayList<>(INSTANCES);
        }
    }

    /** Most recently constructed live instance, or null. */
    public static BluetoothSPP getLast() {
        synchronized (INSTANCES) {
            return INSTANCES.isEmpty() ? null : INSTANCES.get(INSTANCES.size() - 1);
        }
    }

    /** Forgets all instances (between tests). */
    public static void clearInstances() {
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
    }

    /**
     * The adapter comes into range. Connects only when the service was started and, if autoConnect
     * was asked, name is one of its names. Then fires STATE_CONNECTED, onNewConnection (when
     * auto-connecting) and onDeviceConnected. Returns whether it connected.
     */
    public boolean connectDevice(final String name, final String address) {
        final List<String> names = autoConnectNames;
        if (!serviceStarted) return false;
        if (names != null && !names.contains(name)) return false;
        connectedName = name;
        setState(BluetoothState.STATE_CONNECTED);
        final AutoConnectionListener al = autoListener;
        final BluetoothConnectionListener cl = connectionListener;
        dispatch(new Runnable() {
            public void run() {
                if (names != null && al != null) al.onNewConnection(name, address);
                if (cl != null) cl.onDeviceConnected(name, address);
            }
        });
        return true;
    }

    /** The adapter goes away: fires onDeviceDisconnected and STATE_NONE. No-op when not connected. */
    public void disconnectDevice() {
        if (connectedName == null) return;
        connectedName = null;
        final BluetoothConnectionListener cl = connectionListener;
        if (cl != null) dispatch(new Runnable() {
            public void run() {
                cl.onDeviceDisconnected();
            }
        });
        setState(BluetoothState.STATE_NONE);
    }

    /** The adapter sends a line: delivered to OnDataReceivedListener as (bytes, line). */
    public void receive(final String line) {
        final OnDataReceivedListener l = dataListener;
        if (l == null) return;
        dispatch(new Runnable() {
            public void run() {
                l.onDataReceived(line.getBytes(StandardCharsets.US_ASCII), line);
            }
        });
    }

    /** Everything passed to send(), in order. */
    public List<String> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    private void setState(final int newState) {
        state = newState;
        final BluetoothStateListener l = stateListener;
        if (l != null) dispatch(new Runnable() {
            public void run() {
                l.onServiceStateChanged(newState);
            }
        });
    }

    // Runs at once on the main thread; from other threads, posts to the main looper.
    private static void dispatch(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() == main) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }
}
