/*
 * Runs ZaltarenIPSManager end to end under Robolectric. Most tests start positioning against a
 * local server object and advance the device's clock with device.live(ms), while feeding it
 * walking, turning, Wi-Fi and beacon readings. They then check the packets the server recorded and
 * what the shared Listeners object heard. setUp builds a fresh device, server, building and
 * manager for every test and wires one Listeners into all four receiver slots. tearDown stops the
 * manager before the server and turns the four static ZaltarenService switches back on.
 */
package es.zaltaren.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;
import standin.PositioningStandIn;

@RunWith(RobolectricTestRunner.class)
public class PositioningJobsTest {

    /**
     * sensorSwitches expects every packet sent after Wi-Fi is switched off to still hold these
     * three entries, from the last scan made before the switch.
     */
    static final String[] BSSIDS = {"00:00:00:00:01:0a", "00:00:00:00:02:0b", "00:00:00:00:03:0c"};

    /** Everything the listeners hear. */
    static final class Listeners implements ZaltarenPoseReceiver, ZaltarenMotionReicever, ZaltarenMagAccuracyListener,
            ZaltarenSensorErrorListener {
        /**
         * Each list is a synchronizedList, so single add and get calls are atomic. Iterating one
         * still needs a lock on the list itself, which errorIds takes.
         */
        final List<ZaltarenLocation> poses = Collections.synchronizedList(new ArrayList<>());
        final List<ZaltarenLocation> invalidPoses = Collections.synchronizedList(new ArrayList<>());
        final List<Float> motion = Collections.synchronizedList(new ArrayList<>());
        final List<float[]> accuracies = Collections.synchronizedList(new ArrayList<>());
        final List<ZaltarenError> errors = Collections.synchronizedList(new ArrayList<>());

        public void onPoseReceived(ZaltarenLocation location) { poses.add(location); }
        public void onInvalidPoseReceived(ZaltarenLocation location) { invalidPoses.add(location); }
        public void onStatusReceived(float motionProb, float nac) { motion.add(motionProb); }
        /**
         * Stores only the accuracy (widened to float) and the strength, and drops the declination.
         * The walk test looks for accuracy 3 with strength near 42.43.
         */
        public void onAccuracyReceived(int accuracy, float declination, float strength) { accuracies.add(new float[]{accuracy, strength}); }
        public void onError(ZaltarenError error) { errors.add(error); }

        List<Integer> errorIds() {
            synchronized (errors) {
                // The collected copy lets callers use the ids after the lock is released, even
                // while callbacks keep adding errors.
                return errors.stream().map(e -> e.errorId).collect(Collectors.toList());
            }
        }
    }

    private DeviceStandIn device;
    private PositioningStandIn server;
    private ZaltarenBuilding building;
    private ZaltarenIPSManager ips;
    /**
     * JUnit 4 makes a new test-class instance for each test method, so these lists start empty in
     * every test.
     */
    private final Listeners listeners = new Listeners();

    /**
     * Sets only the URL. Tests pass "none" to get a building that the manager refuses to start or
     * change to.
     */
    static ZaltarenBuilding building(String url) {
        ZaltarenBuilding building = new ZaltarenBuilding();
        building.setUrl(url);
        return building;
    }

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn();
        // Later assertions show what the first three arguments do. Pose x and y equal 10 and 20
        // plus a packet's pedometer displacement, and a server built with 1 in third place reports
        // level 1.
        server = new PositioningStandIn(10, 20, 0, 60, 40);
        building = building(server.url());
        ips = new ZaltarenIPSManager(device.app);
        ips.setPoseReceiver(listeners);
        ips.setMotionReceiver(listeners);
        ips.setMagAccuracyReceiver(listeners);
        ips.setSensorErrorListener(listeners);
    }

    @After
    public void tearDown() {
        ips.stop();
        // Gives the stop 100 ms of device time to take effect before the server it was sending to
        // goes away.
        device.live(100);
        server.stop();
        // These switches are static, so a test that turned one off would otherwise leave it off
        // for the tests after it.
        ZaltarenService.wifiScanEnabled = true;
        ZaltarenService.bluetoothScanEnabled = true;
        ZaltarenService.magnetometerEnabled = true;
        ZaltarenService.compassEnabled = true;
    }

    private List<PositioningStandIn.Packet> packetsFrom(int index) {
        // Copying matters because subList alone is a view of the live list, which the server keeps
        // appending to while the test iterates.
        return new ArrayList<>(server.packets.subList(index, server.packets.size()));
    }

    @Test
    public void positionsFromTheSensedWalk() {
        ips.start(building);
        device.live(900);
        // No packet may be sent within the first 900 ms after start, even though the manager is
        // already running.
        assertTrue(server.packets.isEmpty());
        device.walking = true;
        device.turnRate = 0.3;
        device.live(2000);
        device.wifi(BSSIDS, new int[]{-60, -30, -100});
        device.beacons(new int[]{12, 34, -70});
        device.live(4000);
        assertTrue(ips.isRunning());

        List<PositioningStandIn.Packet> packets = packetsFrom(0);
        PositioningStandIn.Packet last = packets.get(packets.size() - 1);
        assertEquals(0x7890abcdefL, ips.getID());
        assertEquals(ips.getID(), last.sessionId);
        // Readings at -30 and -100 dBm are left out.
        assertEquals("{266=-60}", last.wifi.toString());
        // Beacons need only appear in some packet, not the last one, so the test searches all of
        // them.
        assertTrue(packets.stream().anyMatch(p -> p.beacons.toString().equals("{120034=-70}")));
        assertEquals(-30, last.magneticField[2], 0);
        assertNotNull(last.yaw);
        assertTrue(last.pedometerX > 1.5);
        assertEquals(1.5, last.pedometerYaw, 0.5);
        assertTrue(last.motionProb > 0.2);

        ZaltarenLocation pose = listeners.poses.get(listeners.poses.size() - 1);
        // The pose must match one packet's pedometer displacement offset by the server's 10, 20.
        // The test does not fix which packet, since poses can lag the newest packet.
        assertTrue(packets.stream().anyMatch(p -> pose.x == 10 + p.pedometerX && pose.y == 20 + p.pedometerY));
        assertEquals(2, pose.validTransition);
        assertEquals(5, pose.radius, 0);
        assertEquals(1, pose.hasorientation);
        assertTrue(listeners.motion.stream().anyMatch(m -> m > 0.2));
        assertTrue(listeners.accuracies.stream().anyMatch(a -> a[0] == 3 && Math.abs(a[1] - 42.43) < 0.01));
        assertTrue(listeners.errorIds().contains(6004));

        ips.stop();
        // After stop, 1.5 s is enough for the manager to report not running and for the device to
        // have no ZaltarenService left.
        device.live(1500);
        assertFalse(ips.isRunning());
        assertNull(device.service());
        int sent = server.packets.size();
        device.live(1500);
        // A second 1.5 s with an unchanged packet count shows that no sending continues after the
        // stop.
        assertEquals(sent, server.packets.size());
    }

    @Test
    public void resetAndServerChanges() throws Exception {
        ips.start(building);
        device.live(2500);
        ips.reset();
        device.live(1500);
        // After reset, at least one later packet carries firstPacket == 1.
        assertTrue(server.packets.stream().anyMatch(p -> p.firstPacket == 1));

        PositioningStandIn upstairs = new PositioningStandIn(30, 10, 1, 60, 40);
        assertTrue(ips.changeBuilding(building(upstairs.url())));
        assertEquals(upstairs.url().substring("http://".length()), ips.getPositioningaddress());
        device.live(2000);
        assertFalse(upstairs.packets.isEmpty());
        // Poses from the new server carry its level, 1, once 2 s have passed after the change.
        assertEquals(1, listeners.poses.get(listeners.poses.size() - 1).level);
        upstairs.stop();

        ips.changePositioningServer(server.url());
        assertFalse(ips.changeBuilding(building("none")));
        // A bad building URL makes changeBuilding return false, but a bad server URL makes
        // changePositioningServer throw. Neither replaces the address set just before, as the next
        // line checks.
        assertThrows(MalformedURLException.class, () -> ips.changePositioningServer("none"));
        assertEquals(server.url().substring("http://".length()), ips.getPositioningaddress());
    }

    @Test
    public void simulatedPositionsInTurn() {
        String data = "1:4.5:6:90:0:2:3:1\n2:0:7:0:0:0:9:0\n3:8:2.5:180:1:2:3:1\n";
        ips.start(building, new ZaltarenPositioningOptions.Builder().setSimulatePositions(true)
                .setSimulatedDataFile(new ByteArrayInputStream(data.getBytes())).setDelayBetweenPositions(500).build());
        device.live(1700);
        assertEquals("[4.5, 8.0, 4.5]", listeners.poses.stream().map(l -> l.x).collect(Collectors.toList()).toString());
        assertEquals(7, listeners.invalidPoses.get(0).y, 0);
        assertEquals(1, listeners.invalidPoses.size());
        assertTrue(ips.isRunning());
        // A simulation counts as running even though no ZaltarenService is started on the device.
        assertNull(device.service());
        ips.stop();
        device.live(1000);
        // No poses arrive in the second after stop, so the count stays at the three from before.
        assertEquals(3, listeners.poses.size());

        // A new simulation with a shorter file replays it from its first line.
        ips.start(building, new ZaltarenPositioningOptions.Builder().setSimulatePositions(true)
                .setSimulatedDataFile(new ByteArrayInputStream("4:1:6:90:0:2:3:1\n".getBytes())).setDelayBetweenPositions(500).build());
        // At 500 ms spacing, 700 ms gives two emissions, at about 0 and 500 ms, both from the
        // file's single line.
        device.live(700);
        assertEquals("[1.0, 1.0]", listeners.poses.subList(3, 5).stream().map(l -> l.x).collect(Collectors.toList()).toString());
    }

    @Test
    public void sensorSwitches() {
        ips.start(building);
        device.live(3000);
        device.wifi(BSSIDS, new int[]{-60, -70, -80});
        device.live(1100);
        assertTrue(listeners.errorIds().contains(6004));
        assertTrue(ips.usingWifi() && ips.usingBLE() && ips.usingMag() && ips.usingCompass());

        ips.useWifi(false);
        ips.useBle(false);
        ips.useMag(false);
        ips.useCompass(false);
        // The switches are given 200 ms to take effect before new readings are fed in.
        device.live(200);
        assertFalse(ips.usingWifi() || ips.usingBLE() || ips.usingMag() || ips.usingCompass());
        int index = server.packets.size();
        device.wifi(new String[]{"00:00:00:00:04:0d"}, new int[]{-50});
        device.beacons(new int[]{7, 8, -60});
        device.live(2500);
        // The first packet may still carry what was read before the switches.
        assertFalse(packetsFrom(index + 1).isEmpty());
        for (PositioningStandIn.Packet p : packetsFrom(index + 1)) {
            // The last scan before Wi-Fi was switched off is sent again.
            assertEquals(3, p.wifi.size());
            // Each packet after the switches carries no beacons, magnetic field or yaw, even
            // though a beacon was fed in after BLE was turned off.
            assertTrue(p.beacons.isEmpty());
            assertNull(p.magneticField);
            assertNull(p.yaw);
        }
        assertTrue(listeners.errorIds().contains(6003));

        // BLE stays off. Only Wi-Fi, magnetometer and compass are turned back on.
        ips.useWifi(true);
        ips.useMag(true);
        ips.useCompass(true);
        device.live(200);
        device.wifi(new String[]{"00:00:00:00:04:0d"}, new int[]{-50});
        device.live(2500);
        PositioningStandIn.Packet last = server.packets.get(server.packets.size() - 1);
        // The newest packet holds only the scan made after Wi-Fi came back, not the three-entry
        // scan sent while it was off.
        assertEquals("{1037=-50}", last.wifi.toString());
        assertNotNull(last.magneticField);
        assertNotNull(last.yaw);
    }

    @Test
    public void deprecatedPositioningManager() {
        ZaltarenPositioningManager manager = new ZaltarenPositioningManager();
        // Before initialize, start and useWifi both return false.
        assertFalse(manager.start());
        assertFalse(manager.useWifi(true));
        manager.setPoseReceiver(listeners);
        manager.setMotionReceiver(listeners);
        manager.setMagAccuracyReceiver(listeners);
        // Initialising with an unusable URL returns false. destroy is then called before the
        // manager is initialised again.
        assertFalse(manager.initialize(device.app, building("none")));
        manager.destroy();
        // The next two assertions show the effect of the three flags: BLE off, Wi-Fi and
        // magnetometer on.
        assertTrue(manager.initialize(device.app, building, true, false, true));
        assertFalse(manager.usingBLE());
        assertTrue(manager.usingWifi() && manager.usingMag() && manager.isRunning());
        assertEquals(server.url().substring("http://".length()), manager.getPositioningaddress());
        device.live(3000);
        assertFalse(listeners.poses.isEmpty());
        assertFalse(listeners.motion.isEmpty());
        assertFalse(listeners.accuracies.isEmpty());

        assertTrue(manager.useCompass(false));
        // useCompass and stop return true once the manager has been initialised.
        assertTrue(manager.stop());
        device.live(200);
        assertFalse(manager.usingCompass() || manager.isRunning());
        int sent = server.packets.size();
        device.live(2000);
        // While the manager is stopped, 2 s of device time add no packets.
        assertEquals(sent, server.packets.size());
        assertTrue(manager.start());
        device.live(2000);
        // start after stop resumes sending on the same manager without a new initialize.
        assertTrue(server.packets.size() > sent);
        assertTrue(manager.reset());
        device.live(1500);
        assertTrue(server.packets.stream().anyMatch(p -> p.firstPacket == 1));
        assertFalse(manager.changeBuilding(building("none")));
        assertTrue(manager.changePositioningServer(server.url()));

        manager.destroy();
        device.live(200);
        // destroy leaves the device with no ZaltarenService.
        assertNull(device.service());
    }

    @Test
    public void magnetometerAccuracyWarningsAndValueChecks() {
        ips.start(building);
        device.live(1500);
        device.magnetometerAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        // Reporting low and then high accuracy is expected to raise 6001 and then 6002, in that
        // order, as asserted below.
        device.magnetometerAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        ZaltarenService service = device.service();
        // Each check accepts an array of exactly three values and rejects any other length. Each
        // rejection is reported as an error named after its sensor.
        assertTrue(service.checkAccelValues(new float[3]) && service.checkGyroValues(new float[3]) && service.checkMagValues(new float[3]));
        assertFalse(service.checkAccelValues(new float[4]));
        assertFalse(service.checkGyroValues(new float[2]));
        assertFalse(service.checkMagValues(new float[0]));
        // Gives the reported errors 100 ms of device time to reach the listener before they are
        // read.
        device.live(100);
        List<Integer> warnings = listeners.errorIds().stream().filter(id -> id == 6001 || id == 6002).collect(Collectors.toList());
        assertEquals(List.of(6001, 6002), warnings);
        List<String> names = listeners.errors.stream().map(e -> e.name).collect(Collectors.toList());
        assertTrue(names.containsAll(List.of("Values of the accel sensor are > 3", "Values of the gyro sensor are > 3",
                "Values of the mag sensor are > 3")));
    }

    @Test
    public void posesOutsideOrAtTheWallsOfTheBuilding() throws Exception {
        PositioningStandIn outside = new PositioningStandIn(-5, 20, 0, 60, 40);
        ips.start(building(outside.url()));
        device.live(2500);
        // A server built with -5 as its first argument makes the manager raise 5001 and report no
        // pose of either kind.
        assertTrue(listeners.errorIds().contains(5001));
        assertTrue(listeners.poses.isEmpty() && listeners.invalidPoses.isEmpty());
        outside.stop();

        PositioningStandIn atTheWall = new PositioningStandIn(0.5f, 20, 0, 60, 40);
        ips.changePositioningServer(atTheWall.url());
        // Clears the errors left by the outside server, so the assertion below counts only errors
        // raised after the switch.
        listeners.errors.clear();
        device.live(2000);
        assertFalse(atTheWall.packets.isEmpty());
        // At 0.5 packets still flow, but nothing comes back: no pose, no invalid pose and no
        // error.
        assertTrue(listeners.poses.isEmpty() && listeners.invalidPoses.isEmpty() && listeners.errors.isEmpty());
        atTheWall.stop();
    }

    @Test
    public void aStoppedConnectionReceivesPosesAgainOnceRestarted() {
        List<Long> poses = Collections.synchronizedList(new ArrayList<>());
        // Counts every "ZALTAREN_POSE" local broadcast, one timestamp per pose, regardless of
        // which connection sent it.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { poses.add(System.currentTimeMillis()); }
        }, new IntentFilter("ZALTAREN_POSE"));
        // Only the server address is set here, with no manager started, so the poses counted below
        // can only come from this connection.
        ips.changePositioningServer(server.url());
        UdpConnection connection = new UdpConnection(5, LocalBroadcastManager.getInstance(device.app));
        connection.start();
        device.live(1500);
        connection.stop();
        device.live(500);
        // The count is taken 500 ms after stop, so late poses from the first run are counted
        // before the restart.
        int received = poses.size();
        connection.start();
        device.live(1500);
        connection.stop();
        // More poses after the second start show that one connection object can be started again
        // after stop.
        assertTrue(received > 0 && poses.size() > received);
    }

    @Test
    public void aBuildingWithABadUrlStartsNothing() {
        ips.start(building("none"));
        device.live(1500);
        // With a bad URL, start creates no service and sends no packet at all.
        assertNull(device.service());
        assertTrue(server.packets.isEmpty());
    }

    @Test
    public void noConnectivityIsReportedAndScanAlwaysAskedForOnce() {
        // Robolectric's WifiManager shadow is set to say scanning-always is unavailable, which is
        // expected to make the manager ask the user for it.
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(false);
        ips.start(building);
        device.live(1500);
        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager report no connection from this point on.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.live(5100);
        assertTrue(listeners.errorIds().contains(3001));
        int requests = 0;
        // Drains every activity the app started. Exactly one scan-always request over the whole
        // 6.6 s shows the request is not repeated.
        for (Intent intent; (intent = shadowOf(device.app).getNextStartedActivity()) != null; ) {
            requests += WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE.equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(1, requests);
    }
}
