/*
 * Collects the single answer of an SDK request through whichever handler interface the request
 * uses. A test passes one Recorder as the handler and then calls await() to spin the Robolectric
 * main looper until a result or an error status arrives.
 */
package es.zaltaren.sdk.v1;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Hashtable;
import java.util.List;
import java.util.function.Supplier;

import org.apache.http.Header;

/**
 * Takes every answer the SDK's handlers and callbacks give, and waits for them on the main looper.
 */
class Recorder implements ZaltarenResponseHandler, ZaltarenBuildingsResponseHandler, ZaltarenLevelsResponseHandler,
        ZaltarenPOIsResponseHandler, ZaltarenRouteCalculatorResponseHandler, ZaltarenBuildingInfoCallback,
        ZaltarenLoginResponseHandler {

    /**
     * Success callbacks store their payload here and failure callbacks store the HTTP status in
     * errorStatus. Both are volatile because the test thread polls them.
     */
    volatile Object result;
    volatile Integer errorStatus;

    /** Runs the main looper until value gives non-null, for 15 s at most. */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            // idle() runs the tasks already queued on the paused main looper. The short sleep
            // gives background threads time to post new ones.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Returns null if nothing arrived within the 15 s, so callers see the time-out as a null
        // result.
        return value.get();
    }

    @SuppressWarnings("unchecked")
    <T> T await() {
        // Prefers result over errorStatus when both are set. The unchecked cast fails with
        // ClassCastException only where the caller assigns the value to an incompatible type.
        return (T) await(() -> result != null ? result : errorStatus);
    }

    public void onListReceived(List list) { result = list; }
    public void onBuildingsReceived(List list) { result = list; }
    public void onLevelsReceived(List list) { result = list; }
    public void onPOIsReceived(List list) { result = list; }
    public void onRouteCalculatorReceived(ZaltarenRouteCalculator calculator) { result = calculator; }
    public void onSuccess(Hashtable info) { result = info; }
    public void onLogin(ZaltarenDataManager dataManager) { result = dataManager; }
    /**
     * Both fixed strings act as markers, so a test can tell a rejected login from a connection
     * failure by comparing result.
     */
    public void onWrongLogin() { result = "wrong login"; }
    public void onConnectionError() { result = "connection error"; }
    public void onError(int statusCode, Header[] headers, byte[] body, Throwable error) { errorStatus = statusCode; }
    public void onErrorReceived(int statusCode, Header[] headers, byte[] body, Throwable error) { errorStatus = statusCode; }
}
