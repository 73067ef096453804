/*
 * Drives the SDK through one scripted session against a local API server and positioning server,
 * with the device's motion and radio scans fed in steps. Each asynchronous reply is waited for by
 * advancing the device clock in 100 ms steps until the callback has filled its list, so later
 * steps can read index 0. The order matters: servers first, then the API property, login, building
 * list, positioning start, sensor input, stop, and teardown of the servers.
 */
package example;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import es.zaltaren.sdk.v1.ZaltarenBuilding;
import es.zaltaren.sdk.v1.ZaltarenDataManager;
import es.zaltaren.sdk.v1.ZaltarenIPSManager;
import es.zaltaren.sdk.v1.ZaltarenLocation;
import es.zaltaren.sdk.v1.ZaltarenLogin;
import es.zaltaren.sdk.v1.ZaltarenLoginResponseHandler;
import es.zaltaren.sdk.v1.ZaltarenPoseReceiver;
import es.zaltaren.sdk.v1.ZaltarenResponseHandler;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;
import standin.DeviceStandIn;
import standin.PositioningStandIn;

/**
 * Plays an app, with Robolectric and DeviceStandIn doing Android's part: starts both stand-ins,
 * signs in, lists the buildings, positions the phone in the first one while it walks and turns,
 * prints the poses, and stops. Run it with: mvn -q test -Dtest=PositioningExample
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningExample {

    @Test
    public void run() throws Exception {
        // Created first because the API server below is handed its url.
        PositioningStandIn positioning = new PositioningStandIn(10, 20, 0, 60, 40);
        ApiStandIn api = new ApiStandIn(Paths.get("stubs/api-data.json"), Paths.get("target/uploads"), positioning.url());
        System.setProperty("es.zaltaren.sdk.v1.api", api.url());
        DeviceStandIn device = new DeviceStandIn();

        // A list serves as a holder the anonymous handler can add to; it stays empty until onLogin
        // runs.
        List<ZaltarenDataManager> session = new ArrayList<>();
        ZaltarenLogin.login("walker@example.com", "secret", new ZaltarenLoginResponseHandler() {
            public void onLogin(ZaltarenDataManager dataManager) { session.add(dataManager); }
            public void onWrongLogin() { System.out.println("wrong email or password"); }
            public void onConnectionError() { System.out.println("no connection"); }
        });
        // At most 100 steps of 100 ms, about 10 s; if login never succeeds, session.get(0) below
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < 100 && session.isEmpty(); i++) {
            device.live(100);
        }
        System.out.println("signed in");

        List<ZaltarenBuilding> buildings = new ArrayList<>();
        session.get(0).fetchBuildings(new ZaltarenResponseHandler() {
            public void onListReceived(List list) { buildings.addAll(list); }
            public void onErrorReceived(int status, Header[] headers, byte[] body, Throwable error) { System.out.println("error " + status); }
        });
        // Same bound; an empty list makes buildings.get(0) throw when positioning starts.
        for (int i = 0; i < 100 && buildings.isEmpty(); i++) {
            device.live(100);
        }
        for (ZaltarenBuilding building : buildings) {
            System.out.println("building " + building.getId() + ": " + building.getName() + ", " + building.getAddress());
        }

        ZaltarenIPSManager ips = new ZaltarenIPSManager(device.app);
        ips.setPoseReceiver(new ZaltarenPoseReceiver() {
            public void onPoseReceived(ZaltarenLocation l) {
                System.out.printf("pose x=%.2f m y=%.2f m heading %.0f° level %d radius %.1f m%n", l.x, l.y, l.yaw, l.level, l.radius);
            }
            public void onInvalidPoseReceived(ZaltarenLocation l) { System.out.println("pose without position"); }
        });
        System.out.println("positioning in " + buildings.get(0).getName());
        ips.start(buildings.get(0));
        device.walking = true;
        device.turnRate = 0.2;
        device.live(2000);
        // Addresses and signal levels pair by index: the first address is seen at -60, the second
        // at -75.
        device.wifi(new String[]{"00:00:00:00:01:0a", "00:00:00:00:02:0b"}, new int[]{-60, -75});
        device.beacons(new int[]{12, 34, -70});
        device.live(6000);
        ips.stop();
        // Another half second after stop lets callbacks already queued run before the servers go
        // down.
        device.live(500);
        api.stop();
        positioning.stop();
        System.out.println("stopped");
    }
}
