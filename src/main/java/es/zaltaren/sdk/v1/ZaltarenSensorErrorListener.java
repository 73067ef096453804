package es.zaltaren.sdk.v1;

/**
 * <p>Interface to receive sensor error callbacks from the SDK</p>
 *
 */
public interface ZaltarenSensorErrorListener {

	/**
	 * <p>Method called when this SDK has detected a problem.</p>
	 *
	 * @param error Error that has happened
	 *
	 */
    void onError(ZaltarenError error);

}
