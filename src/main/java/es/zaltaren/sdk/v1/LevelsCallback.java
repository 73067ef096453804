/*
 * Follows the same flow as FloorsCallback, but the parsed levels go to the narrower
 * ZaltarenLevelsResponseHandler through onLevelsReceived. Request failures go to onErrorReceived
 * with null as the second argument.
 */
package es.zaltaren.sdk.v1;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

final class LevelsCallback extends AsyncHttpResponseHandler {
    private RestClient restClient;
    private ZaltarenLevelsResponseHandler handler;

    LevelsCallback(RestClient restClient, final ZaltarenLevelsResponseHandler handler) {
        this.restClient = restClient;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
        // An unparsable body still ends in onLevelsReceived, with an empty or truncated list.
        List levels = restClient.parseLevels(responseBody);
        handler.onLevelsReceived(levels);
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        handler.onErrorReceived(responseCode, null, responseBody, error);
    }
}
