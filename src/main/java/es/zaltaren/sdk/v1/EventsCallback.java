/*
 * Adapts the HTTP library's two callbacks for the events request. The success path never reports
 * an error, because RestClient handles parse problems itself. The failure path forwards the
 * status, body and error to onErrorReceived, with null as the second argument.
 */
package es.zaltaren.sdk.v1;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

/**
 * Parses an events reply into ZaltarenEvent objects and delivers them through the generic list
 * callback.
 */
final class EventsCallback extends AsyncHttpResponseHandler {
    private RestClient restClient;
    private ZaltarenResponseHandler handler;

    EventsCallback(RestClient restClient, final ZaltarenResponseHandler handler) {
        this.restClient = restClient;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
        // parseEvents logs and swallows parse errors, so a malformed body arrives here as an empty
        // or partial list rather than as an error call.
        List events = restClient.parseEvents(responseBody);
        handler.onListReceived(events);
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        handler.onErrorReceived(responseCode, null, responseBody, error);
    }
}
