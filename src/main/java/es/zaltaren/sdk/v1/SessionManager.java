/*
 * Offers two sign-in routes: an asynchronous signIn that reports to a handler, or storing email
 * and key as default X-API headers and returning the shared data manager.
 */
package es.zaltaren.sdk.v1;

class SessionManager{

	public static void login(String email, String apikey, ZaltarenLoginResponseHandler responseHandler){
		RestClient.getManager().signIn(email, apikey, responseHandler);
	}

	public static ZaltarenDataManager login(String email, String apikey) {
		RestClient.getManager().setDefaultHeader("X-API-EMAIL", email);
		RestClient.getManager().setDefaultHeader("X-API-KEY", apikey);
		
		return ZaltarenDataManager.getInstance();
	}

	public static void logout(String email, String apikey) {
		RestClient.getManager().signOut(email, apikey);
	}
}
