/*
 * Tests the data manager against a local API server that serves stubs/api-data.json: sign-in,
 * building, level, point-of-interest and event lists through both the generic and the older typed
 * handlers, level maps, occurrence reporting, route finding, building geometry, entries with
 * missing data, and server errors. Every test signs in with a password first and gets its manager
 * through a Recorder, which stands for each handler type and whose await gives back what the
 * callback received. fetchList and building run one request through a fresh Recorder and return
 * its result, so each building lookup is its own round trip. The API property is set before
 * signing in and cleared after the server stops.
 */
package es.zaltaren.sdk.v1;

import static es.zaltaren.sdk.v1.Recorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * Shared with CalibrationJobsTest, which signs in with the same address.
     */
    static final String EMAIL = "walker@example.com";

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    private ZaltarenDataManager manager;

    @Before
    public void signIn() throws Exception {
        // Uploads go to a per-test temporary folder; the third argument is the positioning url.
        api = new ApiStandIn(Paths.get("stubs/api-data.json"), uploads.getRoot().toPath(), "http://127.0.0.1:9");
        System.setProperty("es.zaltaren.sdk.v1.api", api.url());
        Recorder login = new Recorder();
        ZaltarenLogin.login(EMAIL, "secret", login);
        // await returns whatever the login callback passed, here the manager.
        manager = login.await();
    }

    @After
    public void stop() {
        api.stop();
        System.clearProperty("es.zaltaren.sdk.v1.api");
    }

    /**
     * The result is cast, unchecked, to whatever the caller assigns it to, so a list of the wrong
     * element type fails only when an element is used.
     */
    private <T> T fetchList(java.util.function.Consumer<Recorder> call) {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        return recorder.await();
    }

    private ZaltarenBuilding building(int index) {
        // The cast picks which fetchBuildings overload runs, since a Recorder can be passed as
        // several handler types.
        List<ZaltarenBuilding> buildings = fetchList(r -> manager.fetchBuildings((ZaltarenResponseHandler) r));
        return buildings.get(index);
    }

    @Test
    public void signInOutAndApiKey() {
        Recorder wrong = new Recorder();
        ZaltarenLogin.login(EMAIL, "guess", wrong);
        // A wrong password reaches onWrongLogin, which the Recorder stores as "wrong login".
        assertEquals("wrong login", wrong.await());

        ZaltarenLogin.logout(EMAIL, "secret");
        // The manager signed in earlier is still used below, and after this login with another key
        // its request is refused with 401.
        ZaltarenLogin.login(EMAIL, "not-the-key");
        Recorder refused = new Recorder();
        manager.fetchBuildings((ZaltarenResponseHandler) refused);
        refused.await();
        assertEquals(Integer.valueOf(401), refused.errorStatus);

        // With the right key the list loads again; index 1 is the building with id 2.
        manager = ZaltarenLogin.login(EMAIL, "key-1234");
        assertEquals(2, building(1).getId());
    }

    @Test
    public void noServerGivesConnectionError() throws Exception {
        // With the server stopped before login, the connection error branch runs.
        api.stop();
        Recorder login = new Recorder();
        ZaltarenLogin.login(EMAIL, "secret", login);
        assertEquals("connection error", login.await());
    }

    @Test
    public void buildingsOfBothHandlers() {
        ZaltarenBuilding hospital = building(0);
        assertEquals("General Hospital", hospital.getName());
        assertEquals("1 Main Street", hospital.getAddress());
        assertEquals(42.8782, hospital.getLatitud(), 1e-9);
        assertEquals(40, hospital.getHeight(), 0);
        assertEquals("GH-1", hospital.getCustomId());
        assertEquals("2026-11-05T09:30:00Z", hospital.getLastupdated());
        assertTrue(hospital.getPicture_url().endsWith("/maps/map.png"));
        // The older handler type gets the same data; the second building has no custom id, which
        // reads as null.
        List<ZaltarenBuilding> legacy = fetchList(r -> manager.fetchBuildings((ZaltarenBuildingsResponseHandler) r));
        assertEquals("2026-11-05T09:30:00Z", legacy.get(0).getLastupdated());
        assertEquals("Annex", legacy.get(1).getName());
        assertNull(legacy.get(1).getCustomId());
    }

    @Test
    public void levelsOfBothHandlersAndTheirMap() throws Exception {
        ZaltarenBuilding hospital = building(0);
        List<ZaltarenLevel> levels = fetchList(r -> manager.fetchLevelsForBuilding(hospital, (ZaltarenResponseHandler) r));
        assertEquals(2, levels.size());
        assertEquals(12, levels.get(1).getLevelId());
        assertEquals(0.05, levels.get(1).getScale(), 0);
        List<ZaltarenLevel> legacy = fetchList(r -> manager.fetchLevelsForBuilding(hospital, (ZaltarenLevelsResponseHandler) r));
        // The older level handler also fills a level number, 1 for the second floor.
        assertEquals(1, legacy.get(1).getLevel());

        File[] map = new File[1];
        manager.fetchMapForLevel(levels.get(0), new FileAsyncHttpResponseHandler(context) {
            public void onSuccess(int status, Header[] headers, File file) { map[0] = file; }
            public void onFailure(int status, Header[] headers, Throwable error, File file) { }
        });
        // The map file the handler receives must equal stubs/map.png; await waits until onSuccess
        // has stored it.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/map.png")), Files.readAllBytes(await(() -> map[0]).toPath()));
    }

    @Test
    public void indoorPoisOfBothHandlersAndTheirFilters() {
        ZaltarenBuilding hospital = building(0);
        List<ZaltarenIndoorPOI> pois = fetchList(r -> manager.fetchIndoorPOIsForBuilding(hospital, (ZaltarenResponseHandler) r));
        assertEquals(3, pois.size());
        assertTrue(pois.get(1).isHasShifts());
        assertEquals("E-1", pois.get(0).getCustomId());
        List<ZaltarenIndoorPOI> legacy = fetchList(r -> manager.fetchIndoorPOIsForBuilding(hospital, (ZaltarenPOIsResponseHandler) r));
        assertEquals(20, legacy.get(2).getX(), 0);

        ZaltarenLevel first = new ZaltarenLevel();
        first.setLevelId(12);
        // Filtering by a level with id 12 keeps only Radiology; the level's other fields are left
        // at defaults.
        assertEquals("Radiology", ((ZaltarenPOI) manager.filterIndoorPOIsbyLevel(pois, first).get(0)).getName());
        // Two of the three points of interest lie on level 11.
        assertEquals(2, ZaltarenIndoorPOI.filterByLevelId(pois, 11).size());
        assertEquals(102, ((ZaltarenPOI) ZaltarenIndoorPOI.filterByType("Farmacia", pois).get(0)).getId());
        // The main entrance is picked from the list and returned as a floor point, here on floor
        // 11 at x = 2.
        ZaltarenFloorPoint entrance = ZaltarenIndoorPOI.getMainEntrance(pois);
        assertEquals(11, entrance.getFloor());
        assertEquals(2, entrance.getX(), 0);
    }

    @Test
    public void outdoorPoisOfBothHandlers() {
        ZaltarenBuilding hospital = building(0);
        List<ZaltarenOutdoorPOI> pois = fetchList(r -> manager.fetchOutdoorPOIsForBuilding(hospital, (ZaltarenResponseHandler) r));
        assertEquals(-8.5450, pois.get(0).getLongitude(), 1e-9);
        List<ZaltarenOutdoorPOI> legacy = fetchList(r -> manager.fetchOutdoorPOIsForBuilding(hospital, (ZaltarenPOIsResponseHandler) r));
        assertEquals("Parking", legacy.get(0).getType());
        assertEquals(5, legacy.get(0).getTypeId());
    }

    @Test
    public void eventSeenClickedAndConverted() throws Exception {
        List<ZaltarenEvent> events = fetchList(r -> manager.fetchEventsForBuilding(building(0), r));
        ZaltarenEvent event = events.get(0);
        assertEquals(22, event.getConversionArea().getTopRight().getX(), 0);
        assertEquals(12, event.getConversionArea().getBottomLeft().getY(), 0);
        // Before notifySeen there is no occurrence, so a conversion is refused.
        assertFalse(event.notifyConverted(context, "00:11:22:33:44:55"));
        // No click is reported before the seen reply gives the occurrence's id.
        assertFalse(event.notifyClicked(context, "00:11:22:33:44:55"));

        assertTrue(event.notifySeen(context, "00:11:22:33:44:55"));
        // serverId is filled in from the seen reply; the click below needs it.
        await(() -> event.serverId > 0 ? event : null);
        JSONObject occurrence = api.occurrences.get(event.serverId);
        assertEquals(301, occurrence.getInt("event_id"));
        // The colon-separated address is sent as one number whose hex digits are those of the
        // address.
        assertEquals(0x001122334455L, occurrence.getLong("encoded_macaddr"));
        assertTrue(event.notifyClicked(context, "00:11:22:33:44:55"));
        await(() -> event.clicked ? event : null);
        assertTrue(occurrence.has("clicked_at"));
        // A second click on the same occurrence is refused.
        assertFalse(event.notifyClicked(context, "00:11:22:33:44:55"));
        assertTrue(event.notifyConverted(context, "00:11:22:33:44:55"));
        // The conversion only shows up once its request is done, hence the wait.
        assertTrue(await(() -> occurrence.has("conversion_at") ? true : null));
    }

    @Test
    public void buildingInfoInOneCall() {
        // One call fills levels, pois, events, outdoor POIs and a route calculator under fixed
        // keys.
        Hashtable info = fetchList(r -> manager.fetchBuildingInfo(building(0), r));
        assertEquals(2, ((List) info.get("levels")).size());
        assertEquals(3, ((List) info.get("pois")).size());
        assertEquals(301, ((ZaltarenEvent) ((List) info.get("events")).get(0)).getId());
        assertEquals("Car park", ((ZaltarenPOI) ((List) info.get("outdoorPOIs")).get(0)).getName());
        ZaltarenRouteCalculator routes = (ZaltarenRouteCalculator) info.get("routeCalculator");
        // Four points from (2, 20) to (20, 10) on floor 11.
        assertEquals(4, routes.computeRoute(new ZaltarenFloorPoint(2, 20, 11), new ZaltarenFloorPoint(20, 10, 11), false).size());
    }

    @Test
    public void routesOverBothGraphs() {
        ZaltarenRouteCalculator routes = fetchList(r -> manager.fetchRouteCalculatorForBuilding(building(0), r));
        ZaltarenFloorPoint from = new ZaltarenFloorPoint(2.5f, 20, 11);
        ZaltarenFloorPoint to = new ZaltarenFloorPoint(19, 10, 12);

        ArrayList<ZaltarenFloorPoint> shortest = routes.computeRoute(from, to, false);
        // The route begins at the node nearest the start, (2, 20) for a start at x = 2.5, and ends
        // at the goal itself after the node at (20, 10) on floor 12.
        assertEquals("[2.0/20.0/11, 10.0/20.0/11, 20.0/10.0/11, 20.0/10.0/12, 19.0/10.0/12]", describe(shortest));
        ArrayList<ZaltarenFloorPoint> accessible = routes.computeRoute(from, to, true);
        // The accessible route goes round by (20, 20) instead of straight from (10, 20) to (20,
        // 10).
        assertEquals("[2.0/20.0/11, 10.0/20.0/11, 20.0/20.0/11, 20.0/10.0/11, 20.0/10.0/12, 19.0/10.0/12]", describe(accessible));
        // The first four points give 8 + 10 + 10 = 28: (2, 20) to (10, 20), to (20, 20), to (20,
        // 10).
        assertEquals(28, ZaltarenRouteCalculator.distanceToGoal(new ArrayList<Point2f>(accessible.subList(0, 4))), 1e-4);

        // (19.2, 10.5) snaps to the nearest node, (20, 10), keeping floor 11.
        ZaltarenFloorPoint fitted = routes.fitPositionToNearestPath(new ZaltarenFloorPoint(19.2f, 10.5f, 11));
        assertEquals("20.0/10.0/11", fitted.getX() + "/" + fitted.getY() + "/" + fitted.getFloor());
        // A floor with no path node gives null.
        assertNull(routes.fitPositionToNearestPath(new ZaltarenFloorPoint(1, 1, 99)));
    }

    /**
     * Writes each point as x/y/floor so whole routes compare as one string.
     */
    private static String describe(List<ZaltarenFloorPoint> route) {
        List<String> points = new ArrayList<>();
        for (ZaltarenFloorPoint p : route) {
            points.add(p.getX() + "/" + p.getY() + "/" + p.getFloor());
        }
        return points.toString();
    }

    @Test
    public void phoneNumberMapping() throws Exception {
        boolean[] done = new boolean[1];
        // "AB12" goes through as the address text unchanged, paired with the number as msisdn.
        manager.notifyPhoneNumber(context, "AB12", 34600111222L, new AsyncHttpResponseHandler() {
            public void onSuccess(int status, Header[] headers, byte[] body) { done[0] = true; }
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) { }
        });
        // done is set only on success; a failure leaves await waiting.
        await(() -> done[0] ? true : null);
        assertEquals("AB12", api.phoneMappings.get(0).getString("encoded_macaddr"));
        assertEquals(34600111222L, api.phoneMappings.get(0).getLong("msisdn"));
    }

    @Test
    public void buildingGeometry() {
        ZaltarenBuilding hospital = building(0);
        // Metric coordinates go to earth ones and back, and must agree within 0.01.
        Point2f earth = hospital.toEarthCoordinates(12, 30);
        Point2f back = hospital.toMetricCoordinates(earth.getX(), earth.getY());
        assertEquals(12, back.getX(), 0.01);
        assertEquals(30, back.getY(), 0.01);
        // The building's centre stays where the rotation pivots.
        Point2f centre = hospital.toEarthCoordinates(30, 20);
        assertEquals(-8.5448, centre.getX(), 1e-6);
        assertEquals(42.8782, centre.getY(), 1e-6);

        Point2f[] corners = hospital.getDrawingPoints();
        // Corners 0 and 2 share x, 1 and 2 share y, and corners 0 and 1 average to the centre
        // latitude.
        assertEquals(corners[0].getX(), corners[2].getX(), 0);
        assertEquals(corners[1].getY(), corners[2].getY(), 0);
        assertEquals(42.8782, (corners[0].getY() + corners[1].getY()) / 2, 1e-9);
        // The expected value converts 0.3 rad to degrees and subtracts the input, so 10 maps to
        // about 7.19.
        assertEquals(0.3 * 180 / Math.PI - 10, hospital.toEarthAngle(10), 1e-9);
        assertTrue(hospital.isValidURL());
        // The annex's picture url does not count as valid.
        assertFalse(building(1).isValidURL());
    }

    @Test
    public void incompleteEntries() {
        ZaltarenBuilding annex = building(1);
        // The second floor has no "maps": the list ends before it.
        List<ZaltarenLevel> levels = fetchList(r -> manager.fetchLevelsForBuilding(annex, (ZaltarenResponseHandler) r));
        assertEquals(1, levels.size());

        List<ZaltarenIndoorPOI> pois = fetchList(r -> manager.fetchIndoorPOIsForBuilding(annex, (ZaltarenResponseHandler) r));
        // A point of interest with no type reads as type id 0 and an empty type name, and the
        // annex then has no main entrance.
        assertEquals(0, pois.get(0).getTypeId());
        assertEquals("", pois.get(0).getType());
        assertNull(ZaltarenIndoorPOI.getMainEntrance(pois));

        List<ZaltarenEvent> events = fetchList(r -> manager.fetchEventsForBuilding(annex, r));
        // An event with no conversion area data gets a zeroed area: floor 0 and corners at 0.
        assertEquals(0, events.get(0).getConversionArea().getFloor_id());
        assertEquals(0, events.get(0).getConversionArea().getTopLeft().getX(), 0);

        // Links to a node that is not listed, or whose coordinates are unreadable, are left out.
        ZaltarenRouteCalculator routes = fetchList(r -> manager.fetchRouteCalculatorForBuilding(annex, r));
        // From (0, 0) to (3, 0) the last node and the goal coincide, so (3, 0) appears twice.
        assertEquals("[0.0/0.0/21, 3.0/0.0/21, 3.0/0.0/21]", describe(routes.computeRoute(new ZaltarenFloorPoint(0, 0, 21), new ZaltarenFloorPoint(3, 0, 21), false)));
        // The upper floor has no path node.
        assertNull(routes.computeRoute(new ZaltarenFloorPoint(0, 0, 21), new ZaltarenFloorPoint(1, 1, 22), false));
    }

    @Test
    public void serverErrorReachesTheHandler() {
        ZaltarenBuilding unknown = new ZaltarenBuilding();
        unknown.setId(99);
        Recorder recorder = new Recorder();
        manager.fetchRouteCalculatorForBuilding(unknown, recorder);
        recorder.await();
        // The unknown id 99 gives a 404 that reaches onErrorReceived, both for the route
        // calculator and for building info.
        assertEquals(Integer.valueOf(404), recorder.errorStatus);
        Recorder info = new Recorder();
        manager.fetchBuildingInfo(unknown, info);
        info.await();
        assertEquals(Integer.valueOf(404), info.errorStatus);
    }
}
