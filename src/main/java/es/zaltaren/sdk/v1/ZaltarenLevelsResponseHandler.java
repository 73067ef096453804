package es.zaltaren.sdk.v1;

import java.util.List;

import org.apache.http.Header;

/**
 * Use to receive the response from an online request of the level of the buildings
 */
@Deprecated
public interface ZaltarenLevelsResponseHandler {

    /**
     * This method is called when the level was successfully received, the level contains all info about the level of the building
     * @param levels the level of the buildings
     */
    public void onLevelsReceived(List levels);

    /**
     * Called when the request to the server has failed
     * @param statusCode the status of the request
     * @param headers the headers of the request
     * @param responseBody the response of the request
     * @param error the exception of the request
     */
    public void onErrorReceived(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

}
