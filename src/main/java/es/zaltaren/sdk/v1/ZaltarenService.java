/*
 * Runs a background Android service that gathers indoor-positioning inputs and feeds them to a
 * UdpConnection and, when one is active, to ZaltarenCalibrationManager.currentCalibration. The
 * inputs are beacon ranges, filtered Wi-Fi scans, and magnetometer, gyroscope, accelerometer and
 * light readings. onCreate builds the managers, receivers and position engine once; start() and
 * stop() then add or remove the scanners, sensor listeners and periodic tasks, and the running
 * flag turns repeated calls into no-ops. Control arrives as integer commands on the local
 * "ZALTAREN_SERVICE_ACTIONS" broadcast, and most commands restart sampling with stop() then
 * start(). All periodic work runs on one shared Handler, and SensorListener and MotionTracker
 * share the latest accelerometer reading through one array.
 */
package es.zaltaren.sdk.v1;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import es.zaltaren.sdk.v1.filter.SensorFusion;
import es.zaltaren.sdk.v1.geometry.shapes.PrimaryFloatArrayShape;
import es.zaltaren.sdk.v1.geometry.shapes.SecondaryFloatArrayShape;
import es.zaltaren.sdk.v1.geometry.shapes.TertiaryFloatArrayShape;

public class ZaltarenService extends Service implements ConnectivityListener, BeaconConsumer {

    // Configuration
    protected static boolean bluetoothScanEnabled = true;
    /**
     * Read by start(), stop() and the periodic tasks and rewritten by commands 6 to 9; being
     * static, they are shared by every instance of the class.
     */
    protected static boolean wifiScanEnabled = true;
    protected static boolean magnetometerEnabled = true;
    protected static boolean compassEnabled = true;
    // Scheduler
    final Handler handler = new Handler();
    /**
     * Holds the latest accelerometer reading, copied in by SensorListener on each accelerometer
     * event and read every 60 ms by MotionTracker; it holds zeros until the first event arrives.
     */
    private final float[] accelerometerValues = new float[3];
    // Sampling rates (in microseconds)
    private int magnetometerSamplingPeriod = 100000; //10Hz
    private int gyroscopeSamplingPeriod = 5000; //200Hz
    /**
     * 60000 µs asks for about 16.7 samples per second; these periods are hints passed to
     * registerListener in start().
     */
    private int accelerometerSamplingPeriod = 60000;
    /**
     * Guards start() and stop(); the Bluetooth keeper, Wi-Fi scan loop and motion tracker also
     * check it and stop reposting themselves once it is false.
     */
    private boolean running = false;
    // The tracker posted by the latest start(), removed by stop()
    private MotionTracker motionTracker;
    // The request for scan-always Wi-Fi is shown once per start()
    private boolean scanAlwaysRequested = false;
    // Positioning Engine
    UdpConnection positionEngine;
    //Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;
    // Receivers, Listeners, Callbacks, Callers, Monitors, etc.
    private BroadcastReceiver actionReceiver;
    // Sensors
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Sensor gyroscope;
    private Sensor magnetometer;
    private Sensor accelerometer;
    private Sensor lightSensor;
    private SensorListener sensorListener;
    // Motion filters
    private Pedometer pedometer;
    // Bluetooth
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean bluetoothSupported = false;
    /**
     * While running with Bluetooth scanning on, turns the adapter back on if it was switched off
     * and reposts itself every 5000 ms; if either flag is false it returns without reposting,
     * which ends the loop. start() posts it only when bluetoothSupported is true, so
     * bluetoothAdapter is non-null here.
     */
    private final Runnable bluetoothKeeper = new Runnable() {
        public final void run() {
            if (running && bluetoothScanEnabled) {
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
                handler.postDelayed(bluetoothKeeper, 5000);
            }
        }
    };
    /**
     * Stays null unless onCreate found an adapter on API 18 or later; start() and stop() touch it
     * only when bluetoothSupported is true.
     */
    private BeaconManager beaconManager = null;
    // WiFi
    private WifiManager wifiManager;
    WifiScanReceiver wifiScanReceiver;
    /**
     * Wi-Fi scan loop, posted by start() and by WifiStateReceiver, which repeats every 3000 ms
     * while running with Wi-Fi scanning enabled. WifiScanReceiver pushes it back to 5000 ms after
     * each result, so this loop mostly drives scans when results stop arriving.
     */
    final Runnable wifiScanRunnable = new Runnable() {
        public final void run() {
            if (running && wifiScanEnabled) {
                // Stays false below API 18, so on those versions only the Wi-Fi enabled state
                // decides whether a scan is requested.
                boolean isScanAlwaysAvailable = false;
                // The system prompt is opened on the first round after start() that finds
                // scan-always unavailable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    isScanAlwaysAvailable = wifiManager.isScanAlwaysAvailable();
                    if (!isScanAlwaysAvailable && !scanAlwaysRequested) {
                        scanAlwaysRequested = true;
                        Intent scanAlways = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
                        scanAlways.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(scanAlways);
                    }
                }
                // With scan-always unavailable and Wi-Fi off, no scan can run, so this round only
                // turns Wi-Fi on and retries in 3000 ms; otherwise it requests a scan, and the
                // results arrive at WifiScanReceiver.
                if (!isScanAlwaysAvailable && !wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    handler.postDelayed(wifiScanRunnable, 3000);
                } else {
                    wifiManager.startScan();
                    handler.postDelayed(wifiScanRunnable, 3000);
                }
            }
        }
    };
    private WifiStateReceiver wifiStateReceiver;
    /**
     * A scan-only lock, acquired by start() and released by stop() when held, so it spans the time
     * Wi-Fi scanning is active.
     */
    private WifiManager.WifiLock wifiLock;
    // Connectivity
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Missing extras read as 0, so a bare "PODOMETER" intent still passes zeros to
     * setPedometerPose.
     */
    private BroadcastReceiver podometerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            float x = intent.getFloatExtra("x", 0.0f);
            float y = intent.getFloatExtra("y", 0.0f);
            float yaw = intent.getFloatExtra("yaw", 0.0f);
            float nac = intent.getFloatExtra("nac", 0.0f);
            // The pose goes to the position engine first; an active calibration then records the
            // same values as an inertial sample, with nac as the first argument.
            positionEngine.setPedometerPose(x, y, yaw, nac);
            if (ZaltarenCalibrationManager.currentCalibration != null) {
                ZaltarenCalibrationManager.currentCalibration.addInertialSample(nac, x, y, yaw);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only by start requests and
        // local broadcast commands.
        return null;
    }

    @Override
    public final void onCreate() {
        // Fetched first because sendErrorWithId, used by the Bluetooth checks below, broadcasts
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "MyLock");
        wifiScanReceiver = new WifiScanReceiver();
        wifiStateReceiver = new WifiStateReceiver();
        // The service itself is the listener, so every connectivity loss reported by the monitor
        // arrives at noConnectivity() as error 3001.
        connectivityMonitor = new ConnectivityMonitor(getApplicationContext(), this);
        // Beacon scanning needs API 18. Below that level, or with no adapter, bluetoothSupported
        // stays false and a CRITICAL error 1001 is sent under "ble_error", so start() never binds
        // the BeaconManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                bluetoothSupported = false;
                sendErrorWithId(ZaltarenError.ErrorType.CRITICAL.name(), "Bluetooth is not supported on this hardware platform", 1001, "ble_error");
                Log.w("ZaltarenService", "Bluetooth is not supported on this hardware platform");
            } else {
                bluetoothSupported = true;
                beaconManager = BeaconManager.getInstanceForApplication(this);
                // The layout is added only when this service is not yet bound to the
                // application-wide BeaconManager.
                if (!beaconManager.isBound(this)) {
                    // iBeacon layout
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                }
                // Each foreground cycle scans for 1700 ms and then pauses for 1000 ms, so range
                // updates arrive about every 2.7 seconds.
                beaconManager.setForegroundScanPeriod(1700);
                beaconManager.setForegroundBetweenScanPeriod(1000);
            }
        } else {
            bluetoothSupported = false;
            sendErrorWithId(ZaltarenError.ErrorType.CRITICAL.name(), "Bluetooth Low Energy not available", 1001, "ble_error");
            Log.w("ZaltarenService", "Android version code < 18");

        }
        // Any of these sensors can be absent and come back null; start() registers only the ones
        // that were found.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        sensorListener = new SensorListener();
        // Started in onCreate rather than in start(), so connectivity is watched for the whole
        // life of the service, across stop()/start() cycles.
        connectivityMonitor.start();
        // If Wi-Fi was off, it is switched on only while UdpConnection is built and then switched
        // off again, which restores the previous radio state.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            positionEngine = new UdpConnection(ZaltarenIPSManager.getDeviceId(getApplicationContext()), localBroadcastManager);
            wifiManager.setWifiEnabled(false);
        } else {
            positionEngine = new UdpConnection(ZaltarenIPSManager.getDeviceId(getApplicationContext()), localBroadcastManager);
        }
        // A command arrives as the int extra "command"; a missing extra reads as 0 and matches no
        // case. Cases that change a flag call stop() before the change and start() after it, so
        // stop() removes what the previous start() registered under the old flags, and start()
        // registers under the new ones.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getIntExtra("command", 0)) {
                    // Command 1 calls start() then positionEngine.start(); 2 restarts sampling
                    // around flagFirstPacket(); 3 stops sampling and calls stopSending(); 4 calls
                    // stopSending() and then start(); 5 only stops sampling.
                    case 1:
                        start();
                        positionEngine.start();
                        break;
                    case 2:
                        stop();
                        positionEngine.flagFirstPacket();
                        start();
                        break;
                    case 3:
                        stop();
                        positionEngine.stopSending();
                        break;
                    case 4:
                        positionEngine.stopSending();
                        start();
                        break;
                    case 5:
                        stop();
                        break;
                    case 6:
                        stop();
                        // A missing "value" extra counts as true, so commands 6 to 9 sent without
                        // it re-enable their feature.
                        wifiScanEnabled = intent.getBooleanExtra("value", true);
                        if (!wifiScanEnabled) {
                            handler.removeCallbacks(wifiScanRunnable);
                        }
                        start();
                        break;
                    case 7:
                        stop();
                        bluetoothScanEnabled = intent.getBooleanExtra("value", true);
                        if (!bluetoothScanEnabled) {
                            // Clearing scanDelay drops the extra rescan wait that built up under
                            // the 2500 ms minimum that applies while Bluetooth scanning is on.
                            wifiScanReceiver.scanDelay = 0;
                        }
                        start();
                        break;
                    case 8:
                        stop();
                        magnetometerEnabled = intent.getBooleanExtra("value", true);
                        start();
                        break;
                    case 9:
                        stop();
                        compassEnabled = intent.getBooleanExtra("value", true);
                        start();
                        break;
                    // A plain restart that reapplies the current flags.
                    case 10:
                        stop();
                        start();
                        break;
                }
            }
        };
        // Created before actionReceiver is registered below, so any command that reaches start()
        // finds the pedometer in place.
        pedometer = new Pedometer(0.06, localBroadcastManager);
        if (actionReceiver != null) {
            localBroadcastManager.registerReceiver(actionReceiver, new IntentFilter("ZALTAREN_SERVICE_ACTIONS"));
        }
        // A system broadcast, so it is registered with the service, not the local manager.
        if (wifiStateReceiver != null) {
            registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }

    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request restarts sampling through stop() then start(), so a repeated request
        // picks up flags changed since the last one. START_NOT_STICKY asks the system not to
        // re-create the service after it is killed.
        stop();
        start();
        super.onStartCommand(intent, flags, startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Clearing every queued callback first also ends the connectivity poll and any pending
        // delayed startScan or ranging start, none of which stop() removes.
        handler.removeCallbacksAndMessages(null);
        stop();
        // The position engine is stopped only here, so it keeps running through the stop()/start()
        // cycles that commands trigger.
        positionEngine.stop();
        if (connectivityMonitor != null) {
            connectivityMonitor.stop();
        }
        // Each unregister has its own try, so a failure on one does not skip the other or
        // super.onDestroy().
        try {
            if (actionReceiver != null) {
                localBroadcastManager.unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            Log.e("ZaltarenService", "Actions:" + e);
        }
        try {
            if (wifiStateReceiver != null) {
                unregisterReceiver(wifiStateReceiver);
                wifiStateReceiver = null;
            }
        } catch (Exception e) {
            Log.e("ZaltarenService", "Wifi State: " + e);
        }
        super.onDestroy();
    }

    /**
     * Acts only when not running, so a second call does nothing; each registration here has a
     * matching removal in stop() under the same flag checks.
     */
    final void start() {
        if (!running) {
            if (bluetoothScanEnabled && bluetoothSupported) {
                // The keeper runs at once; binding leads the beacon library to call
                // onBeaconServiceConnect, which starts ranging.
                handler.post(bluetoothKeeper);
                beaconManager.bind(this);
            }
            if (wifiScanEnabled) {
                // The receiver is registered before the first scan is posted, so the results of
                // that scan are not missed.
                registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                wifiLock.acquire();
                handler.post(wifiScanRunnable);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(sensorListener, magnetometer, magnetometerSamplingPeriod);
            }
            if (rotationSensor != null) {
                // The rotation vector is requested every 200000 µs, about 5 Hz.
                sensorManager.registerListener(sensorListener, rotationSensor, 200000);
            }
            if (gyroscope != null) {
                sensorManager.registerListener(sensorListener, gyroscope, gyroscopeSamplingPeriod);
            }
            if (accelerometer != null) {
                sensorManager.registerListener(sensorListener, accelerometer, accelerometerSamplingPeriod);
            }
            if (lightSensor != null) {
                sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // Pedometer pose broadcasts are received only while running; stop() unregisters this
            // receiver.
            localBroadcastManager.registerReceiver(podometerReceiver, new IntentFilter("PODOMETER"));
            pedometer.startTracking();
            motionTracker = new MotionTracker();
            handler.postDelayed(motionTracker, 300);
            // Reset so that the scan-always prompt can appear once more during this run.
            scanAlwaysRequested = false;
            running = true;
        }
    }

    final void stop() {
        if (running) {
            // Removed whatever the flags say, because WifiStateReceiver or a command can post it
            // independently.
            handler.removeCallbacks(wifiScanRunnable);
            // Uses the same flags that start() checked; commands change a flag only between a
            // stop() and a start(), which keeps the two paths matched.
            if (bluetoothScanEnabled && bluetoothSupported) {
                beaconManager.unbind(this);
                handler.removeCallbacks(bluetoothKeeper);
            }
            if (wifiScanEnabled) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the failure is logged and stop() carries on.
                try {
                    unregisterReceiver(wifiScanReceiver);
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                } catch (Exception e) {
                    Log.e("ZaltarenService", "WifiListener: " + e);
                }
            }
            try {
                sensorManager.unregisterListener(sensorListener);
            } catch (Exception e) {
                Log.e("ZaltarenService", "SensorsListener: " + e);
            }
            // The next start() measures its first intervals afresh, not from before the pause.
            sensorListener.lastGyroTimestamp = sensorListener.lastAccelTimestamp = sensorListener.lastMagTimestamp = 0;
            // Removes only the tracker posted by the latest start(); the tracker also stops
            // reposting itself once it sees running false.
            handler.removeCallbacks(motionTracker);
            pedometer.stopTracking();
            localBroadcastManager.unregisterReceiver(podometerReceiver);
            running = false;
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // Each ranging cycle passes the whole beacon collection to the position engine and, during
        // a calibration, to the calibration as well.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public final void didRangeBeaconsInRegion(Collection beacons, Region region) {
                positionEngine.setBeaconScans(beacons);
                if (ZaltarenCalibrationManager.currentCalibration != null) {
                    ZaltarenCalibrationManager.currentCalibration.addBeaconScans(beacons);
                }
            }
        });
        // Ranging starts 600 ms after the connection; a RemoteException is logged, and ranging is
        // not retried.
        handler.postDelayed(new Runnable() {
            public final void run() {
                try {
                    // The region fixes the first identifier and leaves the other two null, which
                    // matches any value for them.
                    beaconManager.startRangingBeaconsInRegion(new Region("region_id_1", Identifier.parse(
                            "73697475-6D73-6974-756D-736974756D15"), null, null));
                } catch (RemoteException e) {
                    Log.e("ZaltarenService", "" + e);
                }
            }
        }, 600);
    }

    /**
     * Returns true only for exactly three values; any other length sends a CRITICAL error under
     * "gyro_error" and returns false.
     */
    public boolean checkGyroValues(float[] values) {
        if (values.length == 3) {
            new SecondaryFloatArrayShape(values);
            return true;
        } else {
            sendError(ZaltarenError.ErrorType.CRITICAL.name(), "Values of the gyro sensor are > 3", "gyro_error");
            return false;
        }
    }

    /**
     * Same length check as checkGyroValues, reporting under "mag_error".
     */
    public boolean checkMagValues(float[] values) {
        if (values.length == 3) {
            new TertiaryFloatArrayShape(values);
            return true;
        } else {
            sendError(ZaltarenError.ErrorType.CRITICAL.name(), "Values of the mag sensor are > 3", "mag_error");
            return false;
        }
    }

    /**
     * Same length check as checkGyroValues, reporting under "accel_error".
     */
    public boolean checkAccelValues(float[] values) {
        if (values.length == 3) {
            new PrimaryFloatArrayShape(values);
            return true;
        } else {
            sendError(ZaltarenError.ErrorType.CRITICAL.name(), "Values of the accel sensor are > 3", "accel_error");
            return false;
        }

    }

    /**
     * The error travels under the action "SENSOR_ERROR" with the ZaltarenError stored under the given
     * key, so receivers must read it by that key.
     */
    private static Intent createErrorIntent(String key, ZaltarenError zaltarenError) {
        Intent intent = new Intent("SENSOR_ERROR");
        intent.putExtra(key, zaltarenError);
        return intent;
    }

    /**
     * Unlike sendError, stores a numeric errorId, so receivers can tell apart messages that share
     * a key, such as 6001 and 6002 under "need_to_calibrate_mag".
     */
    private void sendErrorWithId(String type, String name, int errorId, String key) {
        ZaltarenError zaltarenError = new ZaltarenError();
        zaltarenError.type = type;
        zaltarenError.name = name;
        zaltarenError.errorId = errorId;
        Intent intent = createErrorIntent(key, zaltarenError);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sets no errorId, so receivers tell these errors apart only by key and name.
     */
    private void sendError(String type, String name, String key) {
        ZaltarenError zaltarenError = new ZaltarenError();
        zaltarenError.type = type;
        zaltarenError.name = name;
        Intent intent = createErrorIntent(key, zaltarenError);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void noConnectivity() {
        // Called from both the 5000 ms poll and the connectivity broadcast, so a lasting outage
        // repeats this error on every poll.
        sendErrorWithId(ZaltarenError.ErrorType.CRITICAL.name(), "connectivity_error", 3001, "no_connectivity_error");
    }

    /**
     * Watches connectivity two ways: by polling the active network every 5000 ms on the service
     * handler, and by listening for the system connectivity broadcast carrying noConnectivity
     * true. Either path calls listener.noConnectivity(); neither path reports that connectivity
     * has returned.
     */
    final class ConnectivityMonitor {

        private ConnectivityManager connectivityManager;
        private Context context;
        private BroadcastReceiver connectivityReceiver;
        ConnectivityListener listener;
        private Runnable connectivityPoller = new Runnable() {
            @Override
            public final void run() {
                // A null manager ends the poll for good, because the repost below is skipped.
                if (connectivityManager == null) {
                    return;
                }
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // No active network and an active network that is not connected are reported the
                // same way.
                if (networkInfo == null) {
                    if (listener != null) {
                        listener.noConnectivity();
                    }
                } else if (!networkInfo.isConnected() && listener != null) {
                    listener.noConnectivity();
                }
                handler.postDelayed(connectivityPoller, 5000);
            }
        };

        protected ConnectivityMonitor(Context appContext, ConnectivityListener connectivityListener) {
            context = appContext;
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            this.listener = connectivityListener;
        }

        protected final void start() {
            handler.post(connectivityPoller);
            // The receiver object is created once and reused across start() calls, so stop()
            // unregisters the same instance.
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    public final void onReceive(Context context, Intent intent) {
                        boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
                        if (listener != null && noConnectivity) {
                            listener.noConnectivity();
                        }
                    }
                };
            }
            // A system broadcast, so the receiver is registered with the application context.
            context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        protected final void stop() {
            // Unregisters only if start() has ever created the receiver.
            if (connectivityReceiver != null) {
                context.unregisterReceiver(connectivityReceiver);
            }
            handler.removeCallbacks(connectivityPoller);
        }
    }

    /**
     * Routes each sensor event by type to the SensorFusion filter, the position engine, the
     * calibration and the pedometer. Gyroscope, magnetometer and accelerometer events skip fusion
     * on their first event, because dt needs a previous timestamp; stop() zeroes those timestamps,
     * so the skip repeats after every restart.
     */
    final class SensorListener implements SensorEventListener {

        private float compassOffset = 0;
        /**
         * Inertial yaw from the previous fused accelerometer event; the change since then is fed
         * to the pedometer.
         */
        private float previousHeading = 0;
        private long lastGyroTimestamp = 0;
        private long lastAccelTimestamp = 0;
        private long lastMagTimestamp = 0;
        /**
         * Starts at 1, so the compass is not used until a light reading above 1 arrives.
         */
        private float lightLevel = 1;
        /**
         * Remembers the last reported compass state, so each switch sends one message rather than
         * one per event.
         */
        private boolean compassUsed = false;
        private final SensorFusion sensorFusion = new SensorFusion();

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            switch (sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Unreliable and low accuracy both count as needing calibration (6001); any
                    // other accuracy sends 6002, and both use the key "need_to_calibrate_mag".
                    if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
                            || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                        sendErrorWithId(ZaltarenError.ErrorType.WARNING.name(), "Need to calibrate the mag sensor", 6001, "need_to_calibrate_mag");
                    } else {
                        sendErrorWithId(ZaltarenError.ErrorType.WARNING.name(), "No need to calibrate the mag sensor", 6002, "need_to_calibrate_mag");
                    }
                    break;
            }
        }

        @Override
        public final void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE
                    || sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
                if (lastGyroTimestamp != 0) {
                    // Event timestamps are in nanoseconds, so dt is in seconds: two gyroscope
                    // events 5,000,000 ns apart give dt = 0.005.
                    float dt = (sensorEvent.timestamp - lastGyroTimestamp) * 1e-09F;
                    sensorFusion.onGyroscopeEvent(sensorEvent.values, sensorEvent.sensor.getType(), dt);
                }
                lastGyroTimestamp = sensorEvent.timestamp;
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (lastMagTimestamp != 0) {
                    float dt = (sensorEvent.timestamp - lastMagTimestamp) * 1e-09F;
                    sensorFusion.onMagnetometerEvent(sensorEvent.values,
                            dt, sensorEvent.accuracy);
                    // The fusion filter receives the magnetometer data even when this flag is off;
                    // the flag only withholds the raw field from the position engine.
                    if (magnetometerEnabled) {
                        positionEngine.setMagneticField(
                                sensorEvent.values[0],
                                sensorEvent.values[1],
                                sensorEvent.values[2]);
                    }
                    if (ZaltarenCalibrationManager.currentCalibration != null) {
                        ZaltarenCalibrationManager.currentCalibration.addMagneticSample(sensorEvent.values);
                    }
                    // MAGACC carries the field magnitude: values (30, 40, 0) give an intensity of
                    // 50. The orientation extra is a constant 0.
                    Intent magnIntent = new Intent("MAGACC");
                    magnIntent.putExtra("orientation", 0.0f);
                    magnIntent.putExtra("accuracy", sensorEvent.accuracy);
                    magnIntent.putExtra("intensity", (float) Math.sqrt(
                            Math.pow(sensorEvent.values[0], 2.0)
                                    + Math.pow(sensorEvent.values[1], 2.0)
                                    + Math.pow(sensorEvent.values[2], 2.0)));
                    localBroadcastManager.sendBroadcast(magnIntent);
                }
                lastMagTimestamp = sensorEvent.timestamp;
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Copied on every accelerometer event, including the first, so MotionTracker has
                // current values even before fusion starts.
                System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, sensorEvent.values.length);
                if (lastAccelTimestamp != 0) {
                    float dt =
                            (sensorEvent.timestamp - lastAccelTimestamp) * 1e-09F;
                    sensorFusion.onAccelerometerEvent(sensorEvent.values, dt);
                    float compassYaw = sensorFusion.getMagneticYaw();

                    float heading = sensorFusion.getInertialYaw();
                    // The first fused event measures its change from a previousHeading of 0.
                    float deltaH = SensorFusion.angleDifference(heading, previousHeading);
                    previousHeading = heading;

                    // The magnetic yaw is passed to setYaw only when compass use is on, the fusion
                    // reports a valid orientation and the last light reading is above 1.
                    if (compassEnabled && sensorFusion.isOrientationValid() && lightLevel > 1) {
                        positionEngine.setYaw(compassYaw);
                        if (!compassUsed) {
                            sendErrorWithId(ZaltarenError.ErrorType.WARNING.name(), "[INFO] Compass used for positioning", 6004, "using_compass");
                            compassUsed = true;
                        }

                    } else {
                        if (compassUsed) {
                            sendErrorWithId(ZaltarenError.ErrorType.WARNING.name(), "[WARNING] Compass not used for positioning", 6003, "using_compass");
                            compassUsed = false;
                        }

                    }
                    // The heading change reaches the pedometer on every fused accelerometer event,
                    // whether or not the compass is used.
                    pedometer.addHeadingChange(deltaH);
                }
                lastAccelTimestamp = sensorEvent.timestamp;
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
                // For a light sensor, values[0] is the illuminance in lux.
                lightLevel = sensorEvent.values[0];
            }
        }
    }

    /**
     * This is registered with the service for the system's Wi-Fi state broadcast. Removing the
     * callback before posting keeps a single scan chain instead of adding a second one.
     */
    final class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Ignored while stopped, because start() posts the scan loop itself.
            if (running) {
                if (wifiScanEnabled) {
                    handler.removeCallbacks(wifiScanRunnable);
                    handler.post(wifiScanRunnable);
                }
            }
        }
    }

    final class WifiScanReceiver extends BroadcastReceiver {

        /**
         * Extra wait in ms before the rescan that follows each result. This receiver only ever
         * adds to it; command 7 resets it to 0 when Bluetooth scanning is turned off.
         */
        protected int scanDelay = 0;
        /**
         * Starts at -1, then holds the ms between the last two results.
         */
        private long scanElapsed = -1;
        /**
         * Is 0 until the first result, so the first interval equals the current epoch time and
         * never adds delay.
         */
        private long lastScanTime = 0;

        @Override
        public final void onReceive(Context context, Intent intent) {
            ArrayList<ScanResult> filteredResults = new ArrayList<>();
            List<ScanResult> scans = wifiManager.getScanResults();
            for (ScanResult result : scans) {
                // Keeps only levels strictly between -100 and -30 dBm; readings of exactly -30 or
                // -100 are dropped, as is anything outside that range.
                if ((result.level < -30) && (result.level > -100)) {
                    filteredResults.add(result);
                }
            }
            positionEngine.setWifiScans(filteredResults);
            if (ZaltarenCalibrationManager.currentCalibration != null) {
                ZaltarenCalibrationManager.currentCalibration.addWifiScans(filteredResults);
            }
            long now = System.currentTimeMillis();
            // Results that arrive while stopped are still forwarded, but they start no rescan.
            if (running) {
                scanElapsed = now - lastScanTime;
                // Results that come closer together than minDelay add the shortfall to scanDelay.
                // With Bluetooth scanning on at API 18 or later, minDelay is 2500, so results 1000
                // ms apart add 1500 ms; otherwise 950 applies.
                int minDelay = 950;
                if (bluetoothScanEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        minDelay = 2500;
                    }
                }
                if (scanElapsed < minDelay) {
                    scanDelay += (int) (minDelay - scanElapsed);
                }
                // Each result requests the next scan after scanDelay ms, chaining scans off
                // results instead of relying on the 3000 ms loop.
                handler.postDelayed(new Runnable() {

                    public final void run() {
                        wifiManager.startScan();
                    }
                }, scanDelay);
                // Pushes the fallback loop 5000 ms out; it runs only if no further result arrives
                // within that time.
                handler.removeCallbacks(wifiScanRunnable);
                handler.postDelayed(wifiScanRunnable, 5000);

            }
            // Recorded even while stopped, so the first interval after a restart is measured from
            // the last result seen.
            lastScanTime = now;
        }

    }

    /**
     * MotionTracker runs every 60 ms after an initial 300 ms delay and keeps a sliding window of
     * 10 accelerometer samples per axis. Each start() posts a new tracker with fresh state, and
     * stop() removes it.
     */
    final class MotionTracker implements Runnable {

        /**
         * Per-axis scores from the trapezoids in run(), each between 0 and 1.
         */
        private float firstScore = 0;
        private float secondScore = 0;
        private float thirdScore = 0;
        private float combinedScore = 0;
        private ArrayList<Float> firstSamples = new ArrayList<>();
        private ArrayList<Float> secondSamples = new ArrayList<>();
        private ArrayList<Float> thirdSamples = new ArrayList<>();
        /**
         * Exponentially smoothed motion probability sent to the position engine; it lasts as long
         * as this tracker does.
         */
        private float smoothedScore = 0;
        /**
         * Counts updates that take the first axis layout against those that take the other,
         * clamped to -30..30; its sign chooses the thresholds used to score the window.
         */
        private int trend = 0;

        /**
         * Divides by the size, so an empty list gives NaN; it is only called on the full 10-sample
         * windows.
         */
        private float mean(ArrayList<Float> samples) {
            float mean = 0;
            for (Float samp : samples) {
                float value = samp;
                mean += value;
            }
            return mean / samples.size();
        }

        /**
         * Population deviation, dividing by n: samples 1, 2, 3 with mean 2 give sqrt(2/3), about
         * 0.816.
         */
        private float standardDeviation(ArrayList<Float> samples, float mean) {
            float deviation = 0;
            for (Float samp : samples) {
                float value = samp;
                deviation += (float) Math.pow(value - mean, 2);
            }
            return (float) Math.sqrt(deviation / samples.size());
        }

        /**
         * Trapezoidal membership degree of x for the corners a, b, c, d.
         */
        private float membership(float a, float b, float c, float d, float x) {
            // The degree is 0 outside [a, d]. It rises linearly from a to b, is 1 between b and c,
            // and falls linearly from c to d; the *100 and /100 cancel out. With a=0 and b=0.2,
            // x=0.1 gives 0.5; with c=12 and d=20, x=16 gives 0.5.
            if (x < a || x > d) {
                return 0;
            }
            if (x > a && x < b) {
                return (x - a) * 100 / (b - a) / 100;
            }
            if (x > b && x < c) {
                return 1;
            }
            if (x > c && x < d) {
                return 1 - (x - c) * 100 / (d - c) / 100;
            }
            return 0;
        }

        @Override
        public final void run() {
            // When axis 2 exceeds axis 1 and is at least 4, the axes are sampled as they are. When
            // axis 1 exceeds axis 2, or axis 1 is below -8 with axis 2 under 4, axes 1 and 2 swap
            // roles and axis 1 goes in as its magnitude. In any other case no sample is added this
            // tick.
            if (accelerometerValues != null) {
                if (accelerometerValues[2] > accelerometerValues[1] && !(accelerometerValues[2] < 4)) {
                    pedometer.pushSample(accelerometerValues[2]);
                    firstSamples.add(accelerometerValues[0]);
                    secondSamples.add(accelerometerValues[1]);
                    thirdSamples.add(accelerometerValues[2]);
                } else if (accelerometerValues[2] < accelerometerValues[1] || ((accelerometerValues[1] < -8) && accelerometerValues[2] < 4)) {
                    firstSamples.add(accelerometerValues[0]);
                    secondSamples.add(accelerometerValues[2]);
                    thirdSamples.add(Math.abs(accelerometerValues[1]));
                    pedometer.pushSample(Math.abs(accelerometerValues[1]));
                }
                // The windows grow only when a sample is added, so the size passes 10 only just
                // after an add; dropping the oldest keeps 10 samples, and the scores update once
                // per new sample.
                if (firstSamples.size() > 10) {
                    firstSamples.remove(0);
                    secondSamples.remove(0);
                    thirdSamples.remove(0);
                    if (accelerometerValues[2] > accelerometerValues[1] && !(accelerometerValues[2] < 4)) {
                        trend++;
                        if (trend > 30) {
                            trend = 30;
                        }
                    } else {
                        trend--;
                        if (trend < -30) {
                            trend = -30;
                        }
                    }
                    // A negative trend uses wide trapezoids and a filter weight of 0.07; a
                    // non-negative trend uses narrow ones, adds a cross-axis term and uses 0.04.
                    if (trend < 0) {
                        float sd1 = standardDeviation(firstSamples, mean(firstSamples));
                        float sd2 = standardDeviation(secondSamples, mean(secondSamples));
                        float sd3 = standardDeviation(thirdSamples, mean(thirdSamples));
                        firstScore = membership(0, 0.2F, 12, 20, sd1);
                        secondScore = membership(0, 0.3F, 6, 15, sd2);
                        thirdScore = membership(0, 1F, 7, 14, sd3);
                        float st = (sd1 + sd2 + sd3) / 3;
                        // A low mean deviation damps the score first. Example: a score of 0.5 with
                        // st 0.3 becomes 0.2, then 0.2 × 0.93 + 1 × 1 × 1 × 0.07 = 0.256 when all
                        // three scores are 1.
                        if (st < 0.4) {
                            smoothedScore *= 0.4F;
                        } else if (st < 0.9) {
                            smoothedScore *= 0.6F;
                        }
                        smoothedScore = smoothedScore * 0.93F
                                + firstScore * secondScore * thirdScore * 0.07F;
                    } else {
                        float sd1 = standardDeviation(firstSamples, mean(firstSamples));
                        float sd2 = standardDeviation(secondSamples, mean(secondSamples));
                        float sd3 = standardDeviation(thirdSamples, mean(thirdSamples));
                        // lower limit, lower score limit, upper score limit, upper limit
                        firstScore = membership(-0.2F, 0.4F, 1.5F, 2.5F, sd1);
                        secondScore = membership(0.1F, 0.5F, 1.5F, 2.5F, sd2);
                        thirdScore = membership(0.2F, 0.8F, 5, 10, sd3);
                        // Is 1 when axis 3's deviation exceeds each of the other two by an amount
                        // strictly between 0 and 5, and falls toward 0 for larger or negative
                        // gaps.
                        combinedScore = membership(-0.5F, 0, 5, 10, sd3 - sd1) * membership(-1, 0, 5, 10, sd3 - sd2); // third - first and third - second
                        float st = (sd1 + sd2 + sd3) / 3;
                        // Both damping steps can apply: st 0.1 multiplies by 0.4 and then by 0.6,
                        // a factor of 0.24, so 0.5 becomes 0.12 before the 0.96 filter; st 0.35
                        // multiplies by 0.8.
                        if (st < 0.2) {
                            smoothedScore *= 0.4F;
                        }
                        if (st < 0.3) {
                            smoothedScore *= 0.6F;
                        } else if (st < 0.4) {
                            smoothedScore *= 0.8F;
                        }
                        smoothedScore = smoothedScore * 0.96F
                                + firstScore * secondScore * thirdScore * combinedScore * 0.04F;
                    }
                    // The score is sent on every window update and copied to any active
                    // calibration.
                    positionEngine.setMotionProb(smoothedScore);
                    //Send motion score to calibration Manager
                    if (ZaltarenCalibrationManager.currentCalibration != null) {
                        ZaltarenCalibrationManager.currentCalibration.setMovingProbability(smoothedScore);
                    }
                }
            }
            // Reposts itself every 60 ms only while running, so the chain ends by itself after
            // stop().
            if (running) {
                handler.postDelayed(this, 60);
            }
        }
    }

}
