package es.zaltaren.sdk.v1;

import android.support.annotation.NonNull;

/**
 * Interface to receive the user's position
 *
 */
public interface ZaltarenPoseReceiver {

    /**
     * This will be called when a new location is available.
     *
     * @param location
     *                  the new location.
     */
    public void onPoseReceived(@NonNull ZaltarenLocation location);

    /**
     * This is called when a new location, that can't be trusted, is received.
     *
     * @param location
     *                  the new location
     */
    public void onInvalidPoseReceived(ZaltarenLocation location);
}
