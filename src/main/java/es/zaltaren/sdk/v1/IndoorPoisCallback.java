/*
 * Feeds a building's indoor POI reply through RestClient.parseIndoorPois and hands the list to a
 * ZaltarenResponseHandler's onListReceived. Failed requests go to onErrorReceived with null as the
 * second argument.
 */
package es.zaltaren.sdk.v1;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

final class IndoorPoisCallback extends AsyncHttpResponseHandler {
    private RestClient restClient;
    private ZaltarenResponseHandler handler;

    IndoorPoisCallback(RestClient restClient, final ZaltarenResponseHandler handler) {
        this.restClient = restClient;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
        // The subclass's addIndoorPois fills the list; any exception it throws is caught in
        // parseIndoorPois, leaving a possibly partial list.
        List pois = restClient.parseIndoorPois(responseBody);
        handler.onListReceived(pois);
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        handler.onErrorReceived(responseCode, null, responseBody, error);
    }
}
