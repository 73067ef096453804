package es.zaltaren.sdk.v1;

/*
Listener notified when there is no network connectivity.
 */

interface ConnectivityListener {
  /**
   * Called when no network connectivity is available.
   */
  public void noConnectivity();
}
