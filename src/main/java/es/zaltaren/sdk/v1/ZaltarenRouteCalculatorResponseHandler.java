package es.zaltaren.sdk.v1;

import org.apache.http.Header;

/**
 * Callback that hands over a ZaltarenRouteCalculator or reports a server error.
 */
public interface ZaltarenRouteCalculatorResponseHandler {

	public void onRouteCalculatorReceived(ZaltarenRouteCalculator routeCalculator);

	/**
	 * Method that listens for errors of the server
	 */
	@Deprecated
	public void onErrorReceived(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error);
}
