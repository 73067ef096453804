/*
 * Completes sign-in. On success it reads the user's email and auth token from the JSON reply,
 * installs them as default headers on the shared HTTP client, then reports the login through the
 * handler. A 401 reply becomes a wrong-login report; every other failure, and any reply that
 * cannot be decoded, becomes a connection error.
 */
package es.zaltaren.sdk.v1;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginCallback extends AsyncHttpResponseHandler {
    private RestClient restClient;
    private ZaltarenLoginResponseHandler handler;

    LoginCallback(RestClient restClient, final ZaltarenLoginResponseHandler handler) {
        this.restClient = restClient;
        this.handler = handler;
    }

    @Override
    public void onSuccess(int responseCode, Header[] headers, byte[] responseBody) {
        try {
            String response = new String(responseBody, "UTF-8");

            JSONObject json = new JSONObject(response);
            // The headers are set before onLogin runs, so requests issued from inside onLogin
            // already carry X-API-EMAIL and X-API-TOKEN. A missing user, email or auth_token key
            // throws JSONException and ends in onConnectionError.
            RestClient.setDefaultHeader("X-API-EMAIL", json.getJSONObject("user").getString("email"));
            RestClient.setDefaultHeader("X-API-TOKEN", json.getJSONObject("user").getString("auth_token"));
            handler.onLogin(ZaltarenDataManager.getInstance());
        } catch (JSONException e) {
            Log.e("RestClient", "Exception while parsing response (sign in): " + e);
            handler.onConnectionError();
        } catch (UnsupportedEncodingException e) {
            Log.e("LoginActivity", "" + e);
            handler.onConnectionError();
        }
    }

    @Override
    public void onFailure(int responseCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        switch (responseCode) {
            case 401:
                handler.onWrongLogin();
                break;
            default:
                handler.onConnectionError();
        }
    }
}
