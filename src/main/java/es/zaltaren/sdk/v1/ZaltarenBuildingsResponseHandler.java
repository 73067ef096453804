package es.zaltaren.sdk.v1;

import java.util.List;

import org.apache.http.Header;

/**
 * Interface para implementar un receptor de respuestas de obtención de edificios {@link ZaltarenDataManager}
 *
 * @see ZaltarenDataManager
 *
 */
@Deprecated
public interface ZaltarenBuildingsResponseHandler {
    /**
     * Raw List: entries are untyped, so callers cast each element.
     */
    void onBuildingsReceived(List buildingsList);

	void onErrorReceived(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
