package es.zaltaren.sdk.v1;

/**
 * Class to manage the user login and all SESSION calls
 */
public final class ZaltarenLogin extends SessionManager {

}
