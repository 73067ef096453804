/*
 * Drives an indoor positioning session in one of two ways: it starts ZaltarenService and listens
 * for its local broadcasts, or, when the options ask for simulation, it replays positions through
 * a LocationSimulator. Callers set listeners with the setters and then call start. The four
 * BroadcastReceivers are created once and registered on each start, and they forward the
 * "ZALTAREN_POSE", "STATUS", "MAGACC" and "SENSOR_ERROR" intents to those listeners. Commands go
 * to the service as "ZALTAREN_SERVICE_ACTIONS" broadcasts with an int "command" extra. Server
 * host, port and scan switches live in static fields of UdpConnection and ZaltarenService, so
 * every manager instance shares them.
 */
package es.zaltaren.sdk.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ZaltarenIPSManager {

    private Context context;
    private Intent serviceIntent;
    /**
     * Obtained in the constructor; every receiver registration and every command broadcast goes
     * through this one instance.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Created lazily by the boolean start and kept for the manager's lifetime, so stop unregisters
     * the same objects that a later start registers again.
     */
    private BroadcastReceiver poseBroadcastReceiver;
    private BroadcastReceiver statusBroadcastReceiver;
    private BroadcastReceiver magAccuracyBroadcastReceiver;
    private BroadcastReceiver sensorErrorBroadcastReceiver;

    /**
     * Filled by the setters. Each receiver checks its listener for null on every broadcast, so a
     * listener can be set or cleared while running. However, start(building, options) does nothing
     * at all while poseReceiver is null.
     */
    ZaltarenPoseReceiver poseReceiver;
    ZaltarenMotionReicever motionReceiver;
    ZaltarenMagAccuracyListener magAccuracyListener;
    ZaltarenSensorErrorListener sensorErrorListener;

    private LocationSimulator simulator;

    /**
     * Becomes true after either start path succeeds and false after stop; reset is ignored while
     * it is false.
     */
    private boolean running = false;

    /**
     * Only stores the context and prepares collaborators; nothing is registered or started until
     * start.
     */
    public ZaltarenIPSManager(Context context) {
        super();
        this.context = context;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.serviceIntent = new Intent(context, ZaltarenService.class);
        this.simulator = new LocationSimulator();
    }

    public long getID(){
        return ZaltarenIPSManager.getDeviceId(context);
    }

    /**
     * Before Android M it builds the number from the Wi-Fi MAC address. It falls back to
     * getAndroidIdValue when the version is M or later, when the WifiManager or WifiInfo is
     * missing, or when the MAC is null or empty. A null context returns 0.
     */
    protected static long getDeviceId(Context context) {

        if (context == null) {
            return 0;
        }

        long result = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return getAndroidIdValue(context);
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wm == null){
            return getAndroidIdValue(context);
        }

        WifiInfo wInfo = wm.getConnectionInfo();

        if (wInfo == null){
            return getAndroidIdValue(context);
        }

        // When Wi-Fi is off, it is switched on just long enough to read the address from the
        // WifiInfo obtained above, then switched back off.
        String mac = null;
        if (wm.isWifiEnabled()) {
            mac = wInfo.getMacAddress();
        } else {
            wm.setWifiEnabled(true);
            mac = wInfo.getMacAddress();
            wm.setWifiEnabled(false);
        }

        if (mac == null || mac.isEmpty()){
            return getAndroidIdValue(context);
        }

        // Removing the colons leaves 12 hex digits, at most 48 bits, so the value fits in a long;
        // for example "00:11:22:AA:BB:CC" becomes 0x001122AABBCC.
        result = Long.parseLong(mac.replace(":", ""), 16);

        return result;
    }
    
    /**
     * Returns 0 for a null, empty or non-hex ANDROID_ID. Otherwise it drops the first character,
     * parses the rest as hex and keeps the low 40 bits.
     */
    private static long getAndroidIdValue(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        
        if (android_id == null || android_id.isEmpty()) return 0;
        
        try {
            // Dropping the first digit turns a 16-digit id into 15 digits (60 bits), so
            // Long.parseLong cannot overflow. A full 16-digit value starting with 8 or above would
            // throw and give 0. A one-character id is parsed as it is.
            if (android_id.length() > 1) {
                android_id =  android_id.substring(1, android_id.length());
            }
            
            long result = Long.parseLong( android_id, 16 );

            // Example: "f123456789abcdef" becomes "123456789abcdef", and the mask leaves
            // 0x6789abcdef.
            return result & 0xFFFFFFFFFFL;
            
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Start the positioning service
     *
     * @param building the building to work with
     * @param options the options for the positioning system
     */
    public void start(ZaltarenBuilding building, ZaltarenPositioningOptions options) {
        // Both arguments are checked first, so a null throws before any simulator or service work
        // begins.
        if (building == null) {
            throw new IllegalStateException("building can't be null");
        }
        if (options == null) {
            throw new IllegalStateException("options can't be null");
        }

        // Without a pose receiver this method returns silently: there is no simulation and no
        // service, and running stays false.
        if (poseReceiver != null) {
            boolean simulatePositions = options.getSimulatePositions();

            // The simulated path neither registers the broadcast receivers nor starts
            // ZaltarenService. Positions come only from the simulator's listener, and its validity
            // flag chooses between the two receiver callbacks.
            if (simulatePositions) {
                InputStream simulatedDataFile = options.getSimulatedDataFile();
                long delayBetweenPositions = options.getDelayBetweenPositions();

                simulator.startSimulation(
                        delayBetweenPositions,
                        simulatedDataFile,
                        new LocationSimulator.LocationListener() {
                            @Override
                            public void onLocation(ZaltarenLocation location, boolean isValid) {
                                if (isValid) {
                                    poseReceiver.onPoseReceived(location);
                                } else {
                                    poseReceiver.onInvalidPoseReceived(location);
                                }
                            }
                        }
                );
                // Set here so that reset and isRunning treat a simulation like a live session.
                running = true;
            } else {
                // Sets running only if the building's URL is valid and the service is started.
                start(building, options.getUseWifi(), options.getUseBle(), options.getUseMag());
            }
        }
    }

    /**
     * Start the positioning service
     *
     * @param building the building to work with
     */
    public void start(ZaltarenBuilding building) {
        if (building == null) {
            throw new IllegalStateException("building can't be null");
        }

        // Uses whatever defaults the options builder supplies; those defaults also decide whether
        // the simulated or the service path runs.
        ZaltarenPositioningOptions options = new ZaltarenPositioningOptions.Builder().build();

        start(building, options);
    }

    /**
     * Start the positioning service
     *
     * @param building the building to work with
     * @param wifi true if WiFi scans should be performed
     * @param ble true if BLE scan should be performed
     * @param mgn true if magnetometer based algorithm should be performed
     */
    @Deprecated
    public void start(ZaltarenBuilding building, boolean wifi, boolean ble, boolean mgn) {
        // Written before the service starts so that it reads the requested scan modes; these
        // static flags are what usingWifi, usingBLE and usingMag report.
        ZaltarenService.wifiScanEnabled = wifi;
        ZaltarenService.bluetoothScanEnabled = ble;
        ZaltarenService.magnetometerEnabled = mgn;

        if( this.poseBroadcastReceiver == null) {
            this.poseBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (poseReceiver != null){

                        final ZaltarenLocation location = intent.getParcelableExtra("ZALTAREN_LOCATION");
                        // The extra fields travel in the Location extras bundle, so they must be
                        // copied back into the public fields before validTransition, x and y are
                        // read.
                        location.loadFromExtras();

                        // Value 4 (entering or leaving the building) is only logged, and no
                        // callback fires.
                        if (location.validTransition == 4) {
                            Log.w("ZaltarenPositioningManager", "I dont know if you are in the building, working...");
                            return;
                        }

                        // Value 3 becomes a WARNING error 5001, rebroadcast on "SENSOR_ERROR"
                        // under the key "not_in_building". This manager's own sensor error
                        // receiver then hands it to sensorErrorListener, and no pose callback
                        // fires.
                        if (location.validTransition == 3) {
                            // User not in building
                            ZaltarenError error = new ZaltarenError();
                            error.type = ZaltarenError.ErrorType.WARNING.name();
                            error.errorId = 5001;
                            error.name = "User not in building";

                            Intent errorIntent = new Intent("SENSOR_ERROR");
                            errorIntent.putExtra("not_in_building", error);
                            localBroadcastManager.sendBroadcast(errorIntent);

                            return;
                        }

                        // hasPosition needs both x and y to be non-zero, so a fix lying exactly on
                        // either axis goes to onInvalidPoseReceived.
                        if(location.hasPosition()) {
                            poseReceiver.onPoseReceived(location);
                        }else{
                            poseReceiver.onInvalidPoseReceived(location);
                        }
                    }
                }
            };
        }

        if (this.statusBroadcastReceiver == null) {
            this.statusBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(motionReceiver != null) {
                        // Missing extras are reported as 0.
                        motionReceiver.onStatusReceived(
                                intent.getFloatExtra("motionprob", 0),
                                intent.getFloatExtra("nac", 0)
                        );
                    }
                }
            };
        }

        if (this.magAccuracyBroadcastReceiver == null) {
            this.magAccuracyBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(magAccuracyListener != null) {
                        // The intent's "orientation" and "intensity" extras fill the listener's
                        // declination and strength parameters; missing extras read as 0.
                        magAccuracyListener.onAccuracyReceived(
                                intent.getIntExtra("accuracy", 0),
                                intent.getFloatExtra("orientation",0),
                                intent.getFloatExtra("intensity", 0)
                        );
                    }
                }
            };
        }

        if (this.sensorErrorBroadcastReceiver == null) {
            this.sensorErrorBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // sensor error received
                    if (sensorErrorListener == null) {
                        return;
                    }

                    Bundle extras = intent.getExtras();
                    // Every extra is read as a ZaltarenError, so each key added to a SENSOR_ERROR
                    // intent must hold one.
                    for (String key : extras.keySet()) {
                        ZaltarenError error = extras.getParcelable(key);
                        sensorErrorListener.onError(error);
                    }
                }
            };
        }

        // The server URL is applied first. If it is malformed, updatePositioningServer shows a
        // toast and throws, so no receiver is registered, the service is not started and running
        // keeps its previous value.
        try {

            this.updatePositioningServer(building.getUrl());
            // A start without a stop in between would register the same receivers twice.
            for (BroadcastReceiver receiver : new BroadcastReceiver[]{poseBroadcastReceiver, statusBroadcastReceiver, magAccuracyBroadcastReceiver, sensorErrorBroadcastReceiver})
                this.localBroadcastManager.unregisterReceiver(receiver);
            this.localBroadcastManager.registerReceiver(poseBroadcastReceiver, new IntentFilter("ZALTAREN_POSE"));
            this.localBroadcastManager.registerReceiver(this.statusBroadcastReceiver,new IntentFilter("STATUS"));
            this.localBroadcastManager.registerReceiver(magAccuracyBroadcastReceiver, new IntentFilter("MAGACC"));
            this.localBroadcastManager.registerReceiver(sensorErrorBroadcastReceiver, new IntentFilter("SENSOR_ERROR"));
            // Receivers are registered before the service starts, so broadcasts it sends from the
            // beginning have a receiver waiting.
            this.context.startService(serviceIntent);
            running = true;

            // Give the just started service some time before sending it the command
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendActionCommand("ZALTAREN_SERVICE_ACTIONS", 1);
                }
            }, 1000);

        } catch (MalformedURLException e) {
            // The failure is only logged and not rethrown, so callers see it only through the
            // toast and an unchanged isRunning.
            Log.e("ZaltarenIPSManager", "Positioning not is posible, " + e.getLocalizedMessage());
        }
    }

    /**
     * Stops the positioning service
     */
    public void stop(){

        // Each receiver is unregistered only if start has created it; before the first start all
        // four are null and this block does nothing.
        if (this.localBroadcastManager != null){

            if (this.poseBroadcastReceiver != null){
                this.localBroadcastManager.unregisterReceiver(this.poseBroadcastReceiver);
            }

            if (this.statusBroadcastReceiver != null){
                this.localBroadcastManager.unregisterReceiver(this.statusBroadcastReceiver);
            }

            if (this.magAccuracyBroadcastReceiver != null) {
                this.localBroadcastManager.unregisterReceiver(magAccuracyBroadcastReceiver);
            }

            if (this.sensorErrorBroadcastReceiver != null) {
                this.localBroadcastManager.unregisterReceiver(sensorErrorBroadcastReceiver);
            }

        }

        // The same teardown runs whichever mode was started: it stops the simulator and sends
        // command 3 before stopService, even if start was never called.
        running = false;
        simulator.stopSimulation();

        sendActionCommand("ZALTAREN_SERVICE_ACTIONS", 3);

        this.context.stopService(this.serviceIntent);
    }



    private void updatePositioningServer(String positioningserver) throws MalformedURLException {
        try {
            URL url = new URL(positioningserver);
            // Host and port are static, so the change affects every manager and any code that
            // reads them.
            UdpConnection.host = url.getHost();
            if (url.getPort() > 0)
                UdpConnection.port = url.getPort();

        } catch (MalformedURLException e) {
            Toast.makeText(this.context, "This building does not have calibrations, positioning is not possible", Toast.LENGTH_SHORT).show();
            // After the toast, a new exception without the original message is thrown; the caller
            // decides whether to log, ignore or rethrow it.
            throw new MalformedURLException();
        }
    }

    /**
     * Returns true once the broadcast is sent; the result says nothing about whether the service
     * applied the setting.
     */
    private boolean sendToggleCommand(int command, boolean value){

        Intent intent = new Intent("ZALTAREN_SERVICE_ACTIONS");
        intent.putExtra("command", command);
        intent.putExtra("value", value);

        localBroadcastManager.sendBroadcast(intent);
        return true;
    }

    /**
     * Command codes used in this class: 1 after start, 2 for reset, 3 for stop, and 6 to 9 through
     * sendToggleCommand.
     */
    private void sendActionCommand(String action, int command){
        Intent intent = new Intent(action);
        intent.putExtra("command", command);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * change the building to use
     *
     * @param building new building
     * @return true if the change was successful
     */
    public boolean changeBuilding(ZaltarenBuilding building) {
        // Only the server address changes; receivers and the service are left as they are. A
        // malformed URL returns false after the toast, and a null building throws
        // NullPointerException.
        try {
            this.updatePositioningServer(building.getUrl());
            return true;
        }catch (MalformedURLException e){}
        return false;
    }

    /**
     * Changes the positioning server address
     *
     * @param positioningaddress the new server URL
     */
    public void changePositioningServer(String positioningaddress) {
        try {
            this.updatePositioningServer(positioningaddress);
        } catch (MalformedURLException e) {
            // The MalformedURLException escapes unchanged but undeclared. A caller that wants to
            // handle it has to catch IOException or Exception, because javac rejects catching
            // MalformedURLException directly here.
            throw ZaltarenIPSManager.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)"; the method
        // never returns.
        throw (T) thrown;
    }

    /**
     * Returns the positioning server address as host:port
     */
    public String getPositioningaddress() {
        // Reads the static fields, so it reflects the last successful update from any manager.
        return (UdpConnection.host + ":" + UdpConnection.port);
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Sends a reset command to the positioning service
     */
    public void reset(){
        // Before start or after stop there is no service to reset, and running stays false.
        if (!this.running) return;
        // running is also true during simulation, so this command is broadcast even when no
        // service was started.
        sendActionCommand("ZALTAREN_SERVICE_ACTIONS", 2);
    }

    public void setPoseReceiver(ZaltarenPoseReceiver poseReceiver) {
        this.poseReceiver = poseReceiver;
    }

    public void setMotionReceiver(ZaltarenMotionReicever motionReceiver) {
        this.motionReceiver = motionReceiver;
    }

    /**
     * Set the listener for compass accuracy information
     *
     * @param magReceiver
     *              the listener
     */
    public void setMagAccuracyReceiver(ZaltarenMagAccuracyListener magReceiver) {
        this.magAccuracyListener = magReceiver;
    }

    /**
     * Set the listener for errors received from the sensors
     */
    public void setSensorErrorListener(ZaltarenSensorErrorListener sensorErrorListener) {
        this.sensorErrorListener = sensorErrorListener;
    }

    /**
     * enable/disable wifi scanner
     */
    public boolean useWifi(boolean value) {
        // Codes 6, 7, 8 and 9 select Wi-Fi, BLE, magnetometer and compass. These toggles only
        // broadcast; they do not write the ZaltarenService flags that the using methods read.
        return sendToggleCommand(6, value);

    }

    /**
     * enable/disable BLE scanner
     */
    public boolean useBle(boolean value) {
        return sendToggleCommand(7, value);

    }

    /**
     * enable/disable magnetometer scanner
     */
    public boolean useMag(boolean value) {
        return sendToggleCommand(8, value);

    }

    /**
     * enable/disable compass algorithm
     */
    public boolean useCompass(boolean value) {
        return sendToggleCommand(9, value);
    }

    /**
     * Reports the static flag last written by start or by code outside this class, not by useWifi.
     */
    public boolean usingWifi() {
        return ZaltarenService.wifiScanEnabled;
    }

    public boolean usingBLE() {
        return ZaltarenService.bluetoothScanEnabled;
    }

    /**
     * compassEnabled is never written in this class.
     */
    public boolean usingCompass() {
        return ZaltarenService.compassEnabled;
    }

    public boolean usingMag() {
        return ZaltarenService.magnetometerEnabled;
    }

}
