/*
 * Tests the calibration recorder end to end on a simulated device: a walk is started, fed motion
 * and scans, marked with points and saved as a zip whose entries are parsed here byte by byte.
 * Short, emptied and cancelled walks must leave no file, and saved zips are uploaded to a local
 * API server and then deleted. setUp signs in with an API key and binds the manager to a 60 × 40
 * building and the "ab:cd:ef" device id, and tearDown cancels any walk so no service outlives a
 * test.
 */
package es.zaltaren.sdk.v1;

import static es.zaltaren.sdk.v1.Recorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CalibrationJobsTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private DeviceStandIn device;
    private ZaltarenCalibrationManager calibration;

    @Before
    public void setUp() {
        device = new DeviceStandIn();
        ZaltarenBuilding building = new ZaltarenBuilding();
        building.setWidth(60);
        building.setHeight(40);
        // The 60 and 40 set above reappear as width and height in the saved "gt" header.
        calibration = ZaltarenLogin.login(DataJobsTest.EMAIL, "key-1234").getCalibrationManager(building, "ab:cd:ef");
    }

    @After
    public void tearDown() {
        calibration.cancel(device.app);
        device.live(100);
        // The scan switches are static, so they are set back to true for the next test whatever
        // the last walk left.
        ZaltarenService.wifiScanEnabled = true;
        ZaltarenService.bluetoothScanEnabled = true;
    }

    /**
     * Keys each entry by the text after its last dot, so "x.gt" becomes "gt" and a name with no
     * dot keeps its whole name; two entries with the same ending keep only the later one.
     */
    private static Map<String, byte[]> unzip(File zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName().substring(entry.getName().lastIndexOf('.') + 1), in.readAllBytes());
            }
        }
        return entries;
    }

    /** Each packet: long time, int count, count × (long id, int level); gives "id=level" of them all. */
    private static List<String> readings(byte[] packets) throws IOException {
        List<String> readings = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packets));
        // Stops when the bytes run out; a packet cut short throws EOFException from the reads.
        while (in.available() > 0) {
            // The packet time is skipped.
            in.readLong();
            for (int n = in.readInt(); n > 0; n--) {
                readings.add(in.readLong() + "=" + in.readInt());
            }
        }
        return readings;
    }

    @Test
    public void aWalkIsRecordedAndSaved() throws Exception {
        List<Integer> commands = new ArrayList<>();
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { commands.add(intent.getIntExtra("command", 0)); }
        }, new IntentFilter("ZALTAREN_SERVICE_ACTIONS"));

        // Start at (5, 10) on floor 11; both flags are true here, and this walk's zip does get
        // wifi and ble entries.
        calibration.startNewCalibrationAt(device.app, new ZaltarenFloorPoint(5, 10, 11), true, true);
        String name = calibration.getCalibrationName();
        // The name starts with the floor, 11, and ends with the device id in capitals without
        // colons; the digit groups between are not fixed by this test.
        assertTrue(name, name.matches("11-\\d\\d-\\d\\d-\\d{4}-\\d\\d-\\d\\d-\\d\\d-ABCDEF"));
        device.walking = true;
        device.live(1500);
        // Exactly one broadcast, with command 10, reached the service-actions channel within 1.5
        // s.
        assertEquals(List.of(10), commands);
        assertNotNull(device.service());
        device.wifi(PositioningJobsTest.BSSIDS, new int[]{-60, -30, -70});
        device.beacons(new int[]{12, 34, -70});
        device.live(1500);
        assertTrue(calibration.addPoint(new ZaltarenFloorPoint(10, 10, 11)));
        device.live(1500);
        assertTrue(calibration.addPoint(new ZaltarenFloorPoint(15, 10, 11)));
        device.live(500);
        assertTrue(calibration.addPoint(new ZaltarenFloorPoint(15, 15, 11)));
        assertTrue(calibration.stopAndSaveToDisk(device.app));
        device.live(100);
        assertNull(device.service());
        assertEquals(1, calibration.getNumberofSavedCalibrations(device.app));

        Map<String, byte[]> entries = unzip(new File(device.app.getFilesDir(), name + ".zip"));
        // Five entries: gt, mag, inertial, wifi and ble.
        assertEquals(5, entries.size());
        DataInputStream gt = new DataInputStream(new ByteArrayInputStream(entries.get("gt")));
        assertEquals(11, gt.readInt());
        assertEquals(60, gt.readFloat(), 0);
        assertEquals(40, gt.readFloat(), 0);
        // A 12-byte header (int floor, float width, float height) plus 32 bytes for each of the
        // three added points; each 32 bytes reads as two timestamp, x, y triples, the start and
        // end of one leg.
        assertEquals(12 + 3 * 32, entries.get("gt").length);
        long start = gt.readLong();
        // y is stored flipped against the building height: 40 - 10 = 30, so the start (5, 10)
        // reads back as (5, 30) and the first leg ends at (10, 30).
        assertEquals(5, gt.readFloat(), 0);
        assertEquals(30, gt.readFloat(), 0);
        assertTrue(gt.readLong() >= start);
        assertEquals(10, gt.readFloat(), 0);
        assertEquals(30, gt.readFloat(), 0);

        // Magnetometer records are 20 bytes (long time, three floats); at least 30 of them are
        // expected.
        assertTrue(entries.get("mag").length >= 20 * 30 && entries.get("mag").length % 20 == 0);
        DataInputStream mag = new DataInputStream(new ByteArrayInputStream(entries.get("mag")));
        mag.readLong();
        // x and y only need to lie within 30 of zero, while z must be exactly -30.
        assertEquals(0, mag.readFloat(), 30);
        assertEquals(0, mag.readFloat(), 30);
        assertEquals(-30, mag.readFloat(), 0);
        byte[] inertial = entries.get("inertial");
        // Records are 28 bytes, the layout InertialSample.writeTo writes; at least six are
        // expected.
        assertTrue(inertial.length >= 28 * 6 && inertial.length % 28 == 0);
        // Only the final record is checked, after the walk has gone on for a while.
        DataInputStream last = new DataInputStream(new ByteArrayInputStream(inertial, inertial.length - 28, 28));
        last.readLong();
        // After walking, the moving probability is above 0 and the next two values above 0.5.
        assertTrue(last.readFloat() > 0);
        assertTrue(last.readFloat() > 0.5);
        assertTrue(last.readFloat() > 0.5);
        // Every scan the service starts finds the same access points.
        assertEquals(Set.of("266=-60", "780=-70"), new HashSet<>(readings(entries.get("wifi"))));
        // The one beacon given as 12, 34 at -70 gives exactly one reading.
        assertEquals(List.of("120034=-70"), readings(entries.get("ble")));
    }

    @Test
    public void shortRemovedAndCancelledWalksSaveNothing() {
        calibration.startNewCalibrationAt(device.app, new ZaltarenFloorPoint(1, 1, 11), false, false);
        device.live(500);
        assertTrue(calibration.addPoint(new ZaltarenFloorPoint(2, 2, 11)));
        calibration.removeLastPoint();
        // Once the only added point is removed, the walk refuses further points and saving it
        // gives false.
        assertFalse(calibration.addPoint(new ZaltarenFloorPoint(3, 3, 11)));
        assertFalse(calibration.stopAndSaveToDisk(device.app));
        device.live(100);

        calibration.startNewCalibrationAt(device.app, new ZaltarenFloorPoint(1, 1, 11), false, false);
        assertTrue(calibration.addPoint(new ZaltarenFloorPoint(2, 2, 11)));
        device.live(300);
        calibration.cancel(device.app);
        // After cancel the name reads back as "unknow" and the manager takes no points.
        assertEquals("unknow", calibration.getCalibrationName());
        assertFalse(calibration.addPoint(new ZaltarenFloorPoint(3, 3, 11)));
        assertFalse(calibration.stopAndSaveToDisk(device.app));
        device.live(200);
        // No service is left running and neither walk wrote a zip.
        assertNull(device.service());
        assertEquals(0, calibration.getNumberofSavedCalibrations(device.app));
    }

    @Test
    public void savedAndSelectedCalibrationsAreUploaded() throws Exception {
        ApiStandIn api = new ApiStandIn(Paths.get("stubs/api-data.json"), uploads.getRoot().toPath(), "http://127.0.0.1:9");
        System.setProperty("es.zaltaren.sdk.v1.api", api.url());
        // Hand-made files named like saved calibrations, each holding 'P', 'K', its index, 0, 1 so
        // every file can be told apart on the server.
        String[] names = {"11-01-12-2026-10-00-00-ABCDEF.zip", "12-01-12-2026-10-05-00-ABCDEF.zip", "11-01-12-2026-10-10-00-ABCDEF.zip"};
        for (int i = 0; i < names.length; i++) {
            Files.write(new File(device.app.getFilesDir(), names[i]).toPath(), new byte[]{'P', 'K', (byte) i, 0, 1});
        }
        try {
            calibration.uploadSelectedCalibrations(device.app, List.of(names[1]));
            // The lambda yields null until one upload has arrived, which await waits past.
            await(() -> api.uploadFloors.size() == 1 ? true : null);
            assertEquals(List.of(names[1]), List.of(uploads.getRoot().list()));
            // The server records the floor number that leads the name, 12 for the selected file.
            assertEquals(List.of(12), api.uploadFloors);
            // An uploaded zip is deleted, so it is not sent again.
            await(() -> calibration.getNumberofSavedCalibrations(device.app) == 2 ? true : null);

            calibration.uploadSavedCalibrations(device.app);
            await(() -> calibration.getNumberofSavedCalibrations(device.app) == 0 ? true : null);
            // The floors list ends as 12 then 11 after the two remaining files go up.
            assertEquals(List.of(12, 11), api.uploadFloors);
            for (int i = 0; i < names.length; i++) {
                // All three files reach the upload folder byte for byte under their own names.
                assertArrayEquals(new byte[]{'P', 'K', (byte) i, 0, 1}, Files.readAllBytes(new File(uploads.getRoot(), names[i]).toPath()));
            }
        } finally {
            // In finally so a failed assertion still stops the server and clears the property.
            api.stop();
            System.clearProperty("es.zaltaren.sdk.v1.api");
        }
    }
}
