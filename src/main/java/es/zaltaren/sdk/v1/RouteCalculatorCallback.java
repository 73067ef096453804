/*
 * Turns a building's paths reply into a ZaltarenRouteCalculator and passes it to
 * onRouteCalculatorReceived. A body that cannot be parsed and a failed request both end at
 * onErrorReceived.
 */
package es.zaltaren.sdk.v1;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Builds a ZaltarenRouteCalculator from the building's paths reply.
 */
final class RouteCalculatorCallback extends AsyncHttpResponseHandler {
    private RestClient restClient;
    private ZaltarenRouteCalculatorResponseHandler handler;

    RouteCalculatorCallback(RestClient restClient, final ZaltarenRouteCalculatorResponseHandler handler) {
        this.restClient = restClient;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
        try {
            // parseRouteCalculator rethrows, so a parse failure reaches onErrorReceived with the
            // success status code and the parse exception in place of a network error. An
            // exception thrown by onRouteCalculatorReceived itself is caught the same way.
            ZaltarenRouteCalculator navigator = RestClient.parseRouteCalculator(responseBody);
            handler.onRouteCalculatorReceived(navigator);
        } catch (Exception e) {
            handler.onErrorReceived(responseCode, null, responseBody, e);
        }

    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        handler.onErrorReceived(responseCode, null, responseBody, error);
    }
}
