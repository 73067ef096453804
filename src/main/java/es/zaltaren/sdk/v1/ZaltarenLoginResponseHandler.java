package es.zaltaren.sdk.v1;

/**
 * Standard handler to receive the response from a login Action
 */
public interface ZaltarenLoginResponseHandler {

	/**
	 * This is called if login is successful. The ZaltarenDataManager is created
	 * with the access-token created from the login
	 * 
	 * @param dataManager
	 *            The dataManager is already created with the correct access
	 *            token
	 */
    public void onLogin(ZaltarenDataManager dataManager);

	/**
	 * This is called if the user types wrong credentials on the login
	 */
    public void onWrongLogin();

	/**
	 * This is called if an error ocurred while sending the credentials, for
	 * example, no internet
	 */
    public void onConnectionError();
}
