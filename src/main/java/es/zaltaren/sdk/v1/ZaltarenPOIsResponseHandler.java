package es.zaltaren.sdk.v1;

import java.util.List;

import org.apache.http.Header;

/**
 * Use to receive the response from an online request of the POIs of the buildings
 */
@Deprecated
public interface ZaltarenPOIsResponseHandler {

    /**
     * This method is called when the poi was successfully received, the POIS contains all info about the POIs of the building
     * @param pois the POIS of the buildings
     */
    public void onPOIsReceived(List pois);

    /**
     * Called when the request to the server has failed
     * @param statusCode the status of the request
     * @param headers the headers of the request
     * @param responseBody the response of the request
     * @param error the exception of the request
     */
    public void onErrorReceived(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

}
