/*
 * Base class for the SDK's REST calls. It owns one static AsyncHttpClient shared by every
 * instance, builds endpoint URLs from a base prefix, and pairs each request with a callback class
 * that later calls back into the parse methods here. Sign-in stores the user's email and token as
 * default headers, which then go with later requests on that client. The list parsers decode UTF-8
 * JSON arrays, log errors and return whatever was parsed; subclasses supply building loading and
 * the indoor POI mapping.
 */
package es.zaltaren.sdk.v1;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class RestClient {
    /**
     * The single BuildingsRestClient returned by getManager. It is created at class load before
     * client below is initialised, so its constructor must not use client.
     */
    private static final BuildingsRestClient manager = new BuildingsRestClient();

    /**
     * Shared by every request and every instance, so headers and the timeout set through
     * setDefaultHeader apply to all later calls.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static final String PREFIX = "https://dashboard.example/api/v1/";

    protected static BuildingsRestClient getManager() {
        return manager;
    }

    /**
     * Each call also resets the timeout to 10 seconds; until the first call, the library's default
     * timeout applies.
     */
    protected static void setDefaultHeader(String headerName, String headerValue) {
        client.addHeader(headerName, headerValue);
        client.setTimeout(1000 * 10);                           // 10s
    }

    /**
     * For example, "sign_in" becomes PREFIX + "sign_in". Paths are passed without a leading slash.
     * The system property "es.zaltaren.sdk.v1.api" replaces PREFIX, with its trailing slash.
     */
    private static String buildUrl(final String method) {
        return System.getProperty("es.zaltaren.sdk.v1.api", PREFIX) + method;
    }

    protected final void get(String url, RequestParams params,
                             final AsyncHttpResponseHandler handler) {
        // An exception thrown while starting the request is only logged, and in that case the
        // handler is never called.
        try {
            client.get(buildUrl(url), params, handler);
        } catch (Exception e) {
            Log.e("RestClient", "Connection error!" + e.getMessage());
        }
    }

    private void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        try {
            client.post(buildUrl(url), params, handler);
        } catch (Exception e) {
            Log.e("RestClient", "Connection error!" + e.getMessage());
        }
    }

    /**
     * The email header is set before posting, while the token header is added only by
     * LoginCallback once a successful reply is parsed. The token header therefore reflects the
     * last successful sign-in.
     */
    protected final void signIn(String email, String passwd, final ZaltarenLoginResponseHandler handler) {
        setDefaultHeader("X-API-EMAIL", email);

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", passwd);

        post("sign_in", params, new LoginCallback(this, handler));
    }

    /**
     * Sends the given values both as headers and as form fields; the reply, success or failure, is
     * ignored.
     */
    protected final void signOut(String email, String passwd) {
        setDefaultHeader("X-API-EMAIL", email);
        setDefaultHeader("X-API-TOKEN", passwd);

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", passwd);

        post("sign_out", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {}
        });
    }

    protected abstract void getBuildings(ZaltarenResponseHandler handler);

    @Deprecated
    protected abstract void getBuildingsLegacy(ZaltarenBuildingsResponseHandler handler);

    protected final void getFloors(ZaltarenBuilding building, ZaltarenResponseHandler handler) {
        // For a building whose getId() is 12, this requests PREFIX + "projects/12/floors";
        // FloorsCallback parses the reply.
        String url = "projects/" + building.getId() + "/floors";
        get(url, new RequestParams(), new FloorsCallback(this, handler));
    }

    /**
     * Obtaining all levels from a building.
     *
     * @param building The building for which we want to download the levels.
     * @param handler  Callback being informed about the status of the synchronization.
     */
    @Deprecated
    protected final void getLevels(ZaltarenBuilding building,
                                   ZaltarenLevelsResponseHandler handler) {
        // Same endpoint as getFloors; only the callback differs, delivering the result to
        // onLevelsReceived.
        String url = "projects/" + building.getId() + "/floors";
        get(url, new RequestParams(), new LevelsCallback(this, handler));
    }

    /**
     * After the HTTP request, JSON levels are parsed as ZaltarenLevel objects
     *
     * @param response The response is the byte data from which we can obtain JSON levels.
     * @return the list of levels of the selected building.
     */
    protected final List parseLevels(byte[] response) {
        // Errors are logged, not thrown: an undecodable body gives an empty list, and a bad
        // element keeps the levels added before it.
        List levels = new ArrayList<ZaltarenLevel>();
        try {
            String responseStr = new String(response, "UTF-8");
            JSONArray arrayFloors = new JSONArray(responseStr);
            addLevels(levels, arrayFloors);
        } catch (Exception e) {
            Log.e("RestClient", "Error obtaining levels: " + e);
        }

        return levels;
    }

    /**
     * Each element needs an integer id and level, a string updated_at, and a maps object holding
     * map_url and scale. The first element missing one of these throws JSONException and stops the
     * loop, with earlier levels already in outList.
     */
    protected static void addLevels(List outList, JSONArray arrayFloors) throws JSONException {
        for (int i = 0; i < arrayFloors.length(); i++) {
            ZaltarenLevel level = new ZaltarenLevel();

            level.setLevelId(arrayFloors.getJSONObject(i).getInt("id"));
            level.setLevel(arrayFloors.getJSONObject(i).getInt("level"));
            level.setUpdatedAt(arrayFloors.getJSONObject(i).getString("updated_at"));

            JSONObject maps = arrayFloors.getJSONObject(i).getJSONObject("maps");
            level.setMapUrl(maps.getString("map_url"));
            level.setScale(maps.getDouble("scale"));

            outList.add(level);
        }
    }

    protected final void downloadMap(ZaltarenLevel floor, FileAsyncHttpResponseHandler handler) {
        // The level's map URL is used as given, not passed through buildUrl, so it must be
        // absolute; the client's default headers still go with the request.
        String url = floor.getMap_url();
        try {
            client.get(url, handler);
        } catch (Exception e) {
            Log.e("RestClient", "Error while downloading file:" + e.getMessage());
        }
    }

    protected final void getPointsOfInterest(ZaltarenBuilding building, ZaltarenResponseHandler handler) {
        String url = "projects/" + building.getId() + "/points_of_interest";
        get(url, new RequestParams(), new IndoorPoisCallback(this, handler));
    }

    protected final List parseIndoorPois(byte[] response) {
        // Same error handling as parseLevels; the subclass's addIndoorPois decides what each
        // element becomes.
        List pois = new ArrayList<ZaltarenPOI>();
        try {
            String responseStr = new String(response, "UTF-8");
            JSONArray pois_array = new JSONArray(responseStr);
            addIndoorPois(pois, pois_array);
        } catch (Exception e) {
            Log.e("RestClient", "Error obtaining indoor POIs: " + e);
        }
        return pois;
    }

    protected abstract void addIndoorPois(List outList, JSONArray pois_array) throws JSONException;

    /**
     * Used by both exterior POI parsers. A type that is absent or JSON null gives type id 0 and an
     * empty name; otherwise the nested type object must hold id and name.
     */
    protected static void parsePoiType(ZaltarenPOI outPoi, JSONObject poi) throws JSONException {
        if (poi.isNull("type")) {
            outPoi.setTypeId(0);
            outPoi.setType("");
        } else {
            JSONObject type = poi.getJSONObject("type");

            outPoi.setTypeId(type.getInt("id"));
            outPoi.setType(type.getString("name"));
        }
    }

    @Deprecated
    protected abstract void getOutdoorPois(ZaltarenBuilding building,
                                           ZaltarenPOIsResponseHandler handler);

    protected final void getExteriorPois(ZaltarenBuilding building,
                                           ZaltarenResponseHandler handler) {
        // getExteriorPois and getExteriorPoisLegacy hit the same exterior_pois endpoint. The first
        // delivers a list through ExteriorPoisCallback; the legacy one goes through
        // OutdoorPoisCallback, which reports parse errors instead of returning a partial list.
        String url = "projects/" + building.getId() + "/" + "exterior_pois";
        get(url, new RequestParams(), new ExteriorPoisCallback(this, handler));
    }

    @Deprecated
    protected final void getExteriorPoisLegacy(ZaltarenBuilding building,
                                               ZaltarenPOIsResponseHandler handler) {
        String url = "projects/" + building.getId() + "/" + "exterior_pois";
        get(url, new RequestParams(), new OutdoorPoisCallback(this, handler));
    }

    protected final List parseExteriorPois(byte[] response) {
        List pois = new ArrayList<ZaltarenOutdoorPOI>();
        try {
            String responseStr = new String(response, "UTF-8");
            JSONArray pois_array = new JSONArray(responseStr);
            addExteriorPois(pois, pois_array);
        } catch (Exception e) {
            Log.e("RestClient", "Error obtaining outodoor POIs: " + e);
        }
        return pois;
    }

    /**
     * Uses the same field rules as OutdoorPoisCallback.onSuccess: id, name, info and location
     * lat/lng are required, while type is optional through parsePoiType.
     */
    protected final void addExteriorPois(List pois, JSONArray pois_array) throws JSONException {
        for (int i = 0; i < pois_array.length(); i++) {
            ZaltarenOutdoorPOI otdPoi = new ZaltarenOutdoorPOI();

            otdPoi.setPoiId(pois_array.getJSONObject(i).getInt("id"));
            otdPoi.setName(pois_array.getJSONObject(i).getString("name"));
            otdPoi.setHtmlDescription(pois_array.getJSONObject(i).getString("info"));

            JSONObject location = pois_array.getJSONObject(i).getJSONObject("location");
            otdPoi.setPrimaryCoordinate(location.getDouble("lat"));
            otdPoi.setSecondaryCoordinate(location.getDouble("lng"));

            parsePoiType(otdPoi, pois_array.getJSONObject(i));

            pois.add(otdPoi);
        }
    }

    protected final void getRouteCalculator(ZaltarenBuilding building,
                                            ZaltarenRouteCalculatorResponseHandler handler) {
        String url = "projects/" + building.getId() + "/paths";
        get(url, new RequestParams(), new RouteCalculatorCallback(this, handler));
    }

    /**
     * Unlike the list parsers, this rethrows after logging, so RouteCalculatorCallback can report
     * the failure; the whole JSON object is handed to PathGraphs.
     */
    static ZaltarenRouteCalculator parseRouteCalculator(byte[] response) throws Exception {
        ZaltarenRouteCalculator navigator = new ZaltarenRouteCalculator();
        try {
            String responseStr = new String(response, "UTF-8");
            navigator.setGraphs(new PathGraphs(new JSONObject(responseStr)));
        } catch (Exception e) {
            Log.e("RestClient", "Error obtaining route calculator: " + e);
            throw e;
        }

        return navigator;
    }

    /**
     * Obtaining all events from a building.
     *
     * @param building The building for which we want to download events.
     * @param handler  Callback being informed about the status of the synchronization.
     */
    protected final void getEvents(ZaltarenBuilding building, ZaltarenResponseHandler handler) {
        String url = "projects/" + building.getId() + "/" + "events";
        get(url, new RequestParams(), new EventsCallback(this, handler));
    }

    /**
     * After the HTTP request, JSON events are parsed as ZaltarenEvent objects
     *
     * @param response The response is the byte data from which we can obtain JSON
     *                 events.
     * @return the list of events of the selected building.
     */
    List parseEvents(byte[] response) {
        // Errors are logged and swallowed; the list holds every event built before the first
        // failing element.
        List events = new ArrayList<ZaltarenEvent>();

        try {
            String responseStr = new String(response, "UTF-8");
            JSONArray array = new JSONArray(responseStr);
            addEvents(events, array);
        } catch (Exception e) {
            Log.e("RestClient", "Error downloading events:" + e);
        }

        return events;
    }

    /**
     * Each element is passed whole to the ZaltarenEvent constructor. An element that is not an object
     * throws and ends the loop.
     */
    protected static void addEvents(List events, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            ZaltarenEvent event = new ZaltarenEvent(array.getJSONObject(i));
            events.add(event);
        }
    }

    /**
     * Performs an HTTP POST with the mapping between a device address and
     * a phone number.
     *
     * @param deviceMac The MAC Address associated with the device
     * @param phoneNumber The phone number associated to the mac address.
     */
    protected final void notifyIdentifier(Context context, final String deviceMac, Long phoneNumber, final AsyncHttpResponseHandler handler) {
        try {
            // Builds the body {"mac_address_mapping": {"encoded_macaddr": deviceMac, "msisdn":
            // phoneNumber}}. The address is sent as the given string, whereas the event calls send
            // it as a number.
            JSONObject mappingJson = new JSONObject();
            mappingJson.put("encoded_macaddr", deviceMac);
            mappingJson.put("msisdn", phoneNumber);

            JSONObject macAddressMapping = new JSONObject();
            macAddressMapping.put("mac_address_mapping", mappingJson);

            // Passing an entity and content type sends raw JSON rather than form fields; the
            // failure comment below also covers exceptions from starting the request.
            client.post(context, buildUrl("mac_address_mappings"), new StringEntity(macAddressMapping.toString()), "application/json", handler);
        } catch (Exception e) {
            // errors are not reported
        }
    }

    /**
     * Performs an HTTP POST registering an occurrence of the given event
     * for the given device address.
     *
     * @param event_id  The ID of the event that has triggered this notification.
     * @param mac_addr  The MAC Address associated with the device
     */
    protected final void notifyEventSeen(Context context, int event_id, String mac_addr, final AsyncHttpResponseHandler handler) {
        try {
            // Colons are removed and the address is read as a base-16 number, so
            // "00:00:00:00:01:0A" becomes 0x10A = 266. A non-hex character or a value too large
            // for a long throws; the exception is swallowed and nothing is posted.
            final JSONObject occurrence = new JSONObject()
                    .put("occurrence",
                            new JSONObject().put("encoded_macaddr", Long.parseLong(mac_addr.replace(":", ""), 16)));

            client.post(context, buildUrl("events/" + event_id + "/occurrences"), new StringEntity(occurrence.toString()), "application/json", handler);
        } catch (Exception e) {
            // errors are not reported
        }
    }

    protected final void notifyEventClicked(Context context, int event_id, String mac_addr, final AsyncHttpResponseHandler handler) {
        try {
            // Uses the device's default time zone and locale, with Z written as a numeric offset
            // such as +0200.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            String date = sdf.format(new Date());
            final JSONObject occurrence = new JSONObject()
                    .put("occurrence",
                            new JSONObject().put("encoded_macaddr", Long.parseLong(mac_addr.replace(":", ""), 16))
                                    .put("clicked_at", date));

            // Sent as a PUT, not a POST, to occurrences/{event_id}/click, carrying the encoded
            // address and clicked_at.
            client.put(context, buildUrl("occurrences/" + event_id + "/click"), new StringEntity(occurrence.toString()), "application/json", handler);
        } catch (Exception e) {
            // errors are not reported
        }
    }

    protected final void notifyEventConverted(Context context, int event_id, String mac_addr, final AsyncHttpResponseHandler handler) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            String date = sdf.format(new Date());
            final JSONObject occurrence = new JSONObject()
                    .put("occurrence",
                            new JSONObject().put("encoded_macaddr", Long.parseLong(mac_addr.replace(":", ""), 16))
                                    .put("conversion_at", date));

            // Mirrors notifyEventClicked, but targets the conversion path and sends the time as
            // conversion_at.
            client.put(context, buildUrl("occurrences/" + event_id + "/conversion"), new StringEntity(occurrence.toString()), "application/json", handler);
        } catch (Exception e) {
            // errors are not reported
        }
    }

    protected final void uploadCalibrations(Context context, int floorId, JSONObject jsonObject, final AsyncHttpResponseHandler handler) {
        try {
            // The caller's JSON is sent unchanged as the body. Any exception, including one raised
            // when the request starts, is swallowed, and the handler may then never be called.
            StringEntity entityJson = new StringEntity(jsonObject.toString());
            client.post(context, buildUrl("floors/" + floorId + "/calibrations/bulk_upload"), entityJson, "application/json", handler);
        } catch (Exception e) {
            // errors are not reported
        }
    }
}
