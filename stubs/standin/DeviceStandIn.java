package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import es.zaltaren.sdk.v1.ZaltarenService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Stand-in for the phone and for Android's part as the SDK's host, under Robolectric. The phone
 * lies flat with an accelerometer, gyroscope, magnetometer and light sensor, a Wi-Fi radio and a
 * beacon service that accepts the SDK's binding. Android's part: it creates the ZaltarenService
 * that the SDK asks to start, destroys it when the SDK stops it, and runs the main looper. live()
 * lets time pass in real time, with the sensors reading every 20 ms (gyroscope), 60 ms
 * (accelerometer), 100 ms (magnetometer) and second (light).
 */
public final class DeviceStandIn {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The phone's heading in radians, turning at turnRate rad/s. */
    public double yaw = 0;
    public double turnRate = 0;
    /** While walking, the vertical acceleration swings with a 0.6 s step, and the phone sways. */
    public boolean walking = false;
    private int magnetometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final ShadowSensorManager sensors = shadowOf(sensorManager);
    private ServiceController<ZaltarenService> service;
    private long nanos = 0;

    public DeviceStandIn() {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    }

    /** The service Android created, or null. */
    public ZaltarenService service() {
        return service == null ? null : service.get();
    }

    /** Lets the given real and main-looper time pass, in steps of 20 ms of sensor readings. */
    public void live(long millis) {
        long start = System.currentTimeMillis();
        for (long elapsed = 20; elapsed <= millis; elapsed += 20) {
            hostService();
            nanos += 20_000_000L;
            yaw += turnRate * 0.02;
            read(Sensor.TYPE_GYROSCOPE, 3, 0, 0, (float) turnRate);
            if (nanos % 60_000_000L == 0) {
                double step = walking ? 2 * Math.PI * nanos / 600_000_000.0 : 0;
                read(Sensor.TYPE_ACCELEROMETER, 3, (float) (0.6 * Math.sin(step / 2)), (float) (0.6 * Math.cos(step)),
                        (float) (9.81 + Math.sin(step)));
            }
            if (nanos % 100_000_000L == 0) {
                read(Sensor.TYPE_MAGNETIC_FIELD, magnetometerAccuracy, (float) (30 * Math.sin(yaw)), (float) (30 * Math.cos(yaw)), -30);
            }
            if (nanos % 1_000_000_000L == 0) {
                read(Sensor.TYPE_LIGHT, 3, 200, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            long ahead = elapsed - (System.currentTimeMillis() - start);
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Hosts ZaltarenService; the beacon service's intents are answered by its binder. */
    private void hostService() {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (isZaltarenService(intent) && service != null) {
                service.destroy();
                service = null;
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (isZaltarenService(intent)) {
                if (service == null) {
                    service = Robolectric.buildService(ZaltarenService.class, intent).create();
                }
                service.startCommand(0, 1);
            }
        }
    }

    private static boolean isZaltarenService(Intent intent) {
        return intent.getComponent().getClassName().equals(ZaltarenService.class.getName());
    }

    private void read(int type, int accuracy, float x, float y, float z) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, z}).setTimestamp(nanos).setAccuracy(accuracy).build(), sensor);
    }

    /** The magnetometer's accuracy changes, as its listeners are told. */
    public void magnetometerAccuracy(int accuracy) {
        magnetometerAccuracy = accuracy;
        for (SensorEventListener listener : sensors.getListeners()) {
            listener.onAccuracyChanged(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), accuracy);
        }
    }

    /** A Wi-Fi scan finds these access points at these levels (dBm). */
    public void wifi(String[] bssids, int[] levels) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < bssids.length; i++) {
            results.add(ShadowScanResult.newInstance("stand-in", bssids[i], "", levels[i], 2412));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** While bound, the beacon service ranges these beacons (major, minor, RSSI) for every range notifier. */
    public void beacons(int[]... majorMinorRssi) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        if (!beaconManager.isAnyConsumerBound()) {
            return;
        }
        List<Beacon> beacons = new ArrayList<>();
        for (int[] b : majorMinorRssi) {
            beacons.add(new Beacon.Builder().setId1("73697475-6d73-6974-756d-736974756d15")
                    .setId2(String.valueOf(b[0])).setId3(String.valueOf(b[1])).setRssi(b[2]).build());
        }
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(new ArrayList<>(beacons), new Region("stand-in", null, null, null));
        }
    }
}
