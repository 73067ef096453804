/*
 * Parses a building's exterior POI array inline and delivers it to a ZaltarenPOIsResponseHandler
 * through onPOIsReceived. ExteriorPoisCallback relies on RestClient.parseExteriorPois and always
 * delivers a list; here, by contrast, any decoding or field error goes to onErrorReceived with the
 * caught exception. Request failures reach onErrorReceived as well, with null as the second
 * argument.
 */
package es.zaltaren.sdk.v1;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OutdoorPoisCallback extends AsyncHttpResponseHandler {
    private RestClient restClient;
    private ZaltarenPOIsResponseHandler handler;

    OutdoorPoisCallback(RestClient restClient, final ZaltarenPOIsResponseHandler handler) {
        this.restClient = restClient;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
        // On any parse error the list is built up but never delivered. The error is logged and
        // reaches onErrorReceived; no partial list is given.
        try {
            String responseStr = new String(responseBody, "UTF-8");
            JSONArray pois_array = new JSONArray(responseStr);
            List pois = new ArrayList<ZaltarenOutdoorPOI>();

            for (int i = 0; i < pois_array.length(); i++) {
                ZaltarenOutdoorPOI otdPoi = new ZaltarenOutdoorPOI();

                // id, name and info are required on each element; a missing key throws
                // JSONException and turns the whole reply into an error.
                otdPoi.setPoiId(pois_array.getJSONObject(i).getInt("id"));
                otdPoi.setName(pois_array.getJSONObject(i).getString("name"));
                otdPoi.setHtmlDescription(pois_array.getJSONObject(i).getString("info"));

                JSONObject location = pois_array.getJSONObject(i).getJSONObject("location");
                // lat is stored as the primary coordinate and lng as the secondary one, both read
                // from the nested location object.
                otdPoi.setPrimaryCoordinate(location.getDouble("lat"));
                otdPoi.setSecondaryCoordinate(location.getDouble("lng"));

                // A type that is absent or JSON null gives type id 0 and an empty type name rather
                // than an error.
                RestClient.parsePoiType(otdPoi, pois_array.getJSONObject(i));

                pois.add(otdPoi);
            }

            handler.onPOIsReceived(pois);
        } catch (Exception e) {
            Log.e("RestClient", "Error obtaining outodoor POIs: " + e);
            handler.onErrorReceived(responseCode, null, responseBody, e);
        }
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        handler.onErrorReceived(responseCode, null, responseBody, error);
    }
}
