/*
 * Receives compass accuracy, declination and strength forwarded from "MAGACC" broadcasts.
 */
package es.zaltaren.sdk.v1;

public interface ZaltarenMagAccuracyListener {
    public void onAccuracyReceived(int accuracy, float declination, float strength);
}
