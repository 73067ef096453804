/*
 * Receives motion probability and nac values forwarded from "STATUS" broadcasts.
 */
package es.zaltaren.sdk.v1;

public interface ZaltarenMotionReicever {
    public void onStatusReceived(float motionProb, float nac);
}
