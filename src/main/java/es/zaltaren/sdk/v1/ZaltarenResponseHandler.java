package es.zaltaren.sdk.v1;

import java.util.List;

import org.apache.http.Header;

/**
 * Callback for list results. The List is raw, so its element type is not stated.
 */
public interface ZaltarenResponseHandler {

	public void onListReceived(List zaltarenResponse);

	/**
	 * Method that listens for errors of the server
	 */
	@Deprecated
	public void onErrorReceived(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error);

}
