/*
 * Adapts the HTTP library's two callbacks for the exterior POI request. The success path always
 * calls onListReceived. A failed request reaches onErrorReceived with its status, body and error,
 * and null as the second argument.
 */
package es.zaltaren.sdk.v1;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

/**
 * Parses exterior POIs into ZaltarenOutdoorPOI objects and delivers them through the generic list
 * callback.
 */
final class ExteriorPoisCallback extends AsyncHttpResponseHandler {
    private RestClient restClient;
    private ZaltarenResponseHandler handler;

    ExteriorPoisCallback(RestClient restClient, final ZaltarenResponseHandler handler) {
        this.restClient = restClient;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
        // Parse errors are logged inside parseExteriorPois, so a malformed reply yields an empty
        // list, or the POIs read before the bad element, instead of an error call.
        List pois = restClient.parseExteriorPois(responseBody);
        handler.onListReceived(pois);
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        handler.onErrorReceived(responseCode, null, responseBody, error);
    }
}
