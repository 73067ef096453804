/*
 * Runs one calibration recording at a time through static state shared by a single instance.
 * forBuilding stores the session name and the building size, then startNewCalibrationAt starts
 * ZaltarenService, sets its scan switches, broadcasts a command and creates a CalibrationRecorder
 * seeded with the first point. addPoint and removeLastPoint act on that recorder only while one
 * exists. stopAndSaveToDisk and cancel drop it and stop the service.
 */
package es.zaltaren.sdk.v1;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

public class ZaltarenCalibrationManager {

    private static final ZaltarenCalibrationManager instance = new ZaltarenCalibrationManager();
    private static String calibrationName = "notprovided";
    private static float buildingWidth = 0, buildingHeight = 0;

    private Intent intent;

    protected static CalibrationRecorder currentCalibration = null;


    private ZaltarenCalibrationManager() {
    }

    /**
     * Overwrites the static name and size for every caller, so it must run before
     * startNewCalibrationAt, and a later call changes what the next recording uses.
     */
    protected static ZaltarenCalibrationManager forBuilding(ZaltarenBuilding b, String name) {
        calibrationName = name;
        buildingWidth = (float) b.getWidth();
        buildingHeight = (float) b.getHeight();
        return instance;
    }

    public void startNewCalibrationAt(Context ctx, ZaltarenFloorPoint sfp, boolean recordingWiFi, boolean recordingBLE) {
        intent = new Intent(ctx, ZaltarenService.class);
        ctx.startService(intent);
        // Scan switches are static fields on ZaltarenService. The magnetometer is always enabled
        // here.
        ZaltarenService.wifiScanEnabled = recordingWiFi;
        ZaltarenService.bluetoothScanEnabled = recordingBLE;
        ZaltarenService.magnetometerEnabled = true;

        LocalBroadcastManager myBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        Intent i = new Intent("ZALTAREN_SERVICE_ACTIONS");
        i.putExtra("command", 10);
        myBroadcastManager.sendBroadcast(i);

        // The recorder takes its floor from the starting point, and that point is added as the
        // first position.
        currentCalibration = new CalibrationRecorder(calibrationName, sfp.getFloor(), buildingWidth, buildingHeight);
        currentCalibration.startRecording();
        currentCalibration.addPosition(sfp);
    }

    public boolean addPoint(ZaltarenFloorPoint sfp) {
        // Returns false when no recording is active, without touching the service.
        if (currentCalibration != null) {
            return currentCalibration.addPosition(sfp);
        }
        return false;
    }

    public void removeLastPoint() {
        if (currentCalibration != null) {
            currentCalibration.discardLast();
        }
    }

    public int getNumberofSavedCalibrations(Context ctx) {
        int num = 0;
        String[] files = ctx.getFilesDir().list();
        // Counts every name ending in ".zip" in the app's files directory, whichever session wrote
        // it.
        for (String file : files) {
            if (file.endsWith(".zip")) {
                num++;
            }
        }
        return num;
    }

    public String getCalibrationName() {
        if (currentCalibration != null) {
            return currentCalibration.getSessionId();
        } else {
            return "unknow";
        }
    }

    public boolean stopAndSaveToDisk(Context ctx) {
        boolean saved = false;
        if (currentCalibration != null) {
            saved = currentCalibration.stopAndSave(ctx);
        }
        // The recorder is dropped even when saving fails, so a failed save cannot be retried
        // through this manager.
        currentCalibration = null;
        // Before the first startNewCalibrationAt there is no service intent to stop.
        if (intent != null) ctx.stopService(intent);
        return saved;
    }

    public void cancel(Context ctx) {
        if (currentCalibration != null) {
            // Pauses the recording without saving it, then drops it.
            currentCalibration.pauseRecording();
        }
        currentCalibration = null;
        if (intent != null) ctx.stopService(intent);
    }

    public void uploadSavedCalibrations(Context ctx) {
        CalibrationRecorder.uploadPending(ctx);
    }

    public void uploadSelectedCalibrations(Context ctx, List filesnames) {
        CalibrationRecorder.uploadSelected(ctx, filesnames);
    }
}
