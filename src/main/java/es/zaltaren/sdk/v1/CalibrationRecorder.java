/*
 * Records a calibration walk and turns it into zip files that can be uploaded. Each addPosition
 * call closes the previous segment and opens a new one. While recording, each sensor sample is
 * attached to the newest segment. stopAndSave drops the segment that is still open, writes the
 * rest as five binary files named after the session id, zips them and deletes the raw files. The
 * static upload methods group the zips in the files directory by the integer before their first
 * dash. Each group is sent as one JSON request with Base64 attachments, and its zips are deleted
 * only after the server reports success.
 */
package es.zaltaren.sdk.v1;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CalibrationRecorder {
  private final ArrayList<CalibrationPoint> points = new ArrayList<>();
  private final String sessionId;
  private int floorId = -1;
  private float widthMeters = 10.f;
  private float heightMeters = 10.f;
  private boolean recording = false;
  /**
   * This field is static and each constructor overwrites it. Batch upload names therefore carry
   * the device id of the most recently built recorder, whichever instance saved the files.
   */
  private static String deviceId;
  /**
   * Holds the latest value from setMovingProbability. It is copied into each inertial sample when
   * the sample is added, not when it is saved.
   */
  private float movingProbability = 0.0f;


  protected CalibrationRecorder(String deviceAddress, int floorIdentifier, float widthMeters, float heightMeters) {
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
    deviceId = deviceAddress.replace(":", "").toUpperCase();
    StringBuilder stringBuilder = new StringBuilder();
    // The session id joins the floor id, the creation time as dd-MM-yyyy-HH-mm-ss and the device
    // id with dashes. An address such as a1:b2 becomes A1B2. The upload code parses the first
    // field of this id as the batch id.
    stringBuilder.append(floorIdentifier).append("-").append(format.format(new Date())).append("-").append(deviceId).trimToSize();
    sessionId = stringBuilder.toString().replace(" ", "-");
    this.floorId = floorIdentifier;
    this.widthMeters = widthMeters;
    this.heightMeters = heightMeters;
  }

  protected static void uploadPending(Context context) {
    List<String> fileNames = new ArrayList<>();
    for (String name : context.getFilesDir().list()) {
      if (name.endsWith(".zip")) fileNames.add(name);
    }
    uploadZipBatches(context, fileNames);
  }

  private static void uploadZipBatches(Context context, List<String> fileNames) {
    ArrayList<Integer> batchIds = new ArrayList<>(0);

    // The batch id is the floor id prefix of each file name
    int id = -1;
    for (String nameFile : fileNames) {
      // Each distinct floor id is collected once, in the order first seen: names 3-a.zip, 5-b.zip,
      // 3-c.zip give batches 3 then 5. A name that does not start with an integer and a dash makes
      // parseInt throw NumberFormatException, which is not caught here.
      int newID =  Integer.parseInt(nameFile.split("-")[0]);
      if (newID != id && !batchIds.contains(newID)) {
        batchIds.add(newID);
      }
      id = newID;
    }

    for (Integer batchId : batchIds) {
      try {
        JSONObject json = new JSONObject();
        JSONObject bulkUpload = new JSONObject();
        json.put("bulk_upload", bulkUpload);
        JSONArray list = new JSONArray();
        bulkUpload.put("calibrations_attributes", list);
        for (String name : fileNames) {
          if (Integer.parseInt(name.split("-")[0]) == batchId) {
            BufferedInputStream fis = null;
            JSONObject calibration = null;
            File f = new File(context.getFilesDir(), name);
            try {
              fis = new BufferedInputStream(new FileInputStream(f));
              // Each whole zip is read into memory and Base64-encoded, so the request is about
              // four thirds of the total zip size.
              byte[] buffer = new byte[(int) f.length()];
              fis.read(buffer, 0, buffer.length);
              fis.close();
              calibration = new JSONObject();
              // upload's success handler reads filename back from this attachment to delete the
              // file.
              JSONObject attachment = new JSONObject();
              attachment.put("file_data", Base64.encodeToString(buffer, Base64.DEFAULT));
              attachment.put("content_type", "application/zip");
              attachment.put("filename", f.getName());
              calibration.put("attachment", attachment);
            } catch (IOException e) {
              Log.e("", "Failed to convert file for uploading");
            }
            list.put(calibration);
          }
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
        // upload reads only the first dash-separated field of this name. The full name is passed
        // along unchanged on each retry.
        upload(context, json, String.format("%s-%s-%s", batchId, format.format(new Date()), deviceId));
      } catch (JSONException e) {
        // A JSON error is rethrown unchecked, which also stops any remaining batches.
        throw new IllegalStateException(e);
      }
    }
  }

  protected static void uploadSelected(Context ctx, List selected) {
    if (selected == null || selected.isEmpty()) return;
    List<String> fileNames = new ArrayList<>();
    for (String name : ctx.getFilesDir().list()) {
      if (name.endsWith(".zip")) {
        // A file is sent only if it is on disk as a .zip and also listed in selected. A name
        // listed twice is added twice, so it is attached twice.
        for (String sel : (List<String>) selected) {
          if (sel.equals(name)) fileNames.add(name);
        }
      }
    }
    uploadZipBatches(ctx, fileNames);
  }

  protected final void startRecording() {
    // Recording can start before any position is marked, but the sample adders still need at least
    // one point before they keep anything.
    this.recording = true;
  }

  protected final boolean stopAndSave(Context ctx) {
    this.recording = false;
    // saveToDisk drops the newest point even when it then saves nothing, so a second call loses
    // another point.
    return this.saveToDisk(ctx);
  }

  protected final void pauseRecording() {
    // All points are kept, so a later startRecording adds samples to the same newest segment.
    this.recording = false;
  }

  protected final boolean addPosition(Point2f position) {
    if (!this.recording) return false;
    //Invert coordinate
    position.y = heightMeters - position.y;

    // The flip above changes the caller's Point2f in place: with height 10, y 2.5 becomes 7.5.
    // That one object then serves as both the previous segment's end and the new segment's start.
    long now = System.currentTimeMillis();
    if (this.points.size() > 0) {
      CalibrationPoint calibrationPoint = this.points.get(this.points.size() - 1);
      calibrationPoint.endPosition = position;
      calibrationPoint.endTime = now;
    }
    CalibrationPoint calibrationPoint = new CalibrationPoint();
    calibrationPoint.startTime = now;
    calibrationPoint.startPosition = position;
    this.points.add(calibrationPoint);
    return true;
  }

  protected final void addMagneticSample(float[] magneticSample) {
    if (this.points.size() > 0 && this.recording) {
      // Each sample goes to the newest segment and is stamped with the time of this call.
      this.points.get(this.points.size() - 1).magneticSamples.add(new MagneticSample(System.currentTimeMillis(), magneticSample));
    }
  }

  protected final void addBeaconScans(Collection beaconPackets) {
    if (this.points.size() > 0 && this.recording) {
      this.points.get(this.points.size() - 1).beaconScans.add(new BeaconPacket(System.currentTimeMillis(), beaconPackets));
    }
  }

  protected final void addWifiScans(final List list) {
    if (this.points.size() > 0 && this.recording) {
      this.points.get(this.points.size() - 1).wifiScans.add(new WifiScanPacket(System.currentTimeMillis(), list));
    }
  }


  protected final void setMovingProbability(float probability) {
    this.movingProbability = probability;
  }

  protected final void addInertialSample(float nac, float vX, float vY, float heading) {
    if (this.points.size() > 0 && this.recording) {
      this.points.get(this.points.size() - 1).inertialSamples.add(new InertialSample(System.currentTimeMillis(), movingProbability, nac, vX, vY, heading));
    }
  }

  protected final void discardLast() {
    // This also pauses recording. The point before the removed one keeps the end position and time
    // it was given when the removed point was added.
    if (this.points.size() > 0) {
      this.recording = false;
      this.points.remove(this.points.size() - 1);
    }
  }

  protected final String getSessionId() {
    return this.sessionId;
  }

  private boolean saveToDisk(Context context) {
    // The newest point is still open, with endTime 0, so it is never saved.
    if (this.points.size() > 0) {
      this.points.remove(this.points.size() - 1);
    }
    // At least two closed points are needed. Three addPosition calls give three points; the last
    // is dropped and two are written.
    if (!this.points.isEmpty() && this.points.size() != 1) {
      // DataOutputStream over the FileOutputStream from openFileOutput has no buffer, so every
      // write is already in the file when zipFiles reads it. Adding buffering would require
      // flushing before zipping. The streams are closed on the way out of the try, saved or not.
      try (DataOutputStream wifiScansData = new DataOutputStream(context.openFileOutput(sessionId + ".wifi", Context.MODE_PRIVATE));
        DataOutputStream bleScansData = new DataOutputStream(context.openFileOutput(sessionId + ".ble", Context.MODE_PRIVATE));
        DataOutputStream magneticSamples = new DataOutputStream(context.openFileOutput(sessionId + ".mag", Context.MODE_PRIVATE));
        DataOutputStream groundTruth = new DataOutputStream(context.openFileOutput(sessionId + ".gt", Context.MODE_PRIVATE));
        DataOutputStream inertial = new DataOutputStream(context.openFileOutput(sessionId + ".inertial", Context.MODE_PRIVATE))) {

        // Ground truth opens with a 12-byte header: an int floor id and two floats for width and
        // height. One 32-byte record follows per point, so two points give 76 bytes.
        groundTruth.writeInt(this.floorId);
        groundTruth.writeFloat(this.widthMeters);
        groundTruth.writeFloat(this.heightMeters);
        for (CalibrationPoint point : this.points) {
          point.writeTo(wifiScansData, bleScansData, magneticSamples, groundTruth, inertial);
        }

        File zipFile = new File(context.getFilesDir(), sessionId + ".zip");
        String path = context.getFilesDir().getAbsolutePath() + "/";
        // Each entry is named by the part after the last slash, so the zip holds the five session
        // files under their bare names.
        zipFiles(new String[]{path + sessionId + ".wifi", path + sessionId + ".ble", path + sessionId + ".mag", path + sessionId + ".gt", path + sessionId + ".inertial"}, zipFile.getPath());
      } catch (IOException e) {
        Log.e("Calibration", "Error to save calibration data to disk: " + e);
        return false;
      } finally {
        // The raw files are removed whether zipping worked or not. Only the zip, if it was
        // written, stays behind for upload.
        context.deleteFile(sessionId + ".wifi");
        context.deleteFile(sessionId + ".ble");
        context.deleteFile(sessionId + ".mag");
        context.deleteFile(sessionId + ".gt");
        context.deleteFile(sessionId + ".inertial");
      }
      return true;
    }
    return false;
  }

  private static void zipFiles(String[] fileNames, String zipPath) throws IOException {
    final int BUFFER_SIZE = 8192;

    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
    try {
      byte data[] = new byte[BUFFER_SIZE];
      for (String filePath : fileNames) {
        FileInputStream fi = new FileInputStream(filePath);
        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);

        try {
          ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
          out.putNextEntry(entry);
          int count;
          // Each file is copied in 8 KB chunks. The last read may return fewer bytes, so only
          // count bytes are written.
          while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
            out.write(data, 0, count);
          }
        } finally {
          origin.close();
        }
      }
    } finally {
      // Closing the stream writes the zip's central directory, so the archive is incomplete until
      // this runs.
      out.close();
    }
  }

  /**
   * Asynchronous. On success, deletes the zips attached to object. On failure, shows a toast and
   * resends the same payload after 10 s, with no retry limit.
   */
  static void upload(final Context context, final JSONObject object, final String name) {
    String[] data = name.split("-");
    // The batch id is the integer before the first dash of name, and it is passed to
    // uploadCalibrations.
    int batchId = Integer.parseInt(data[0]);

    RestClient.getManager().uploadCalibrations(context, batchId, object, new AsyncHttpResponseHandler() {
      public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
          String str = new String(responseBody, "UTF-8");
          new StringBuilder("upload response: ").append(str);
          JSONArray files = object.getJSONObject("bulk_upload").getJSONArray("calibrations_attributes");
          for (int i = 0; i < files.length(); i++) {
            // deleteFile just returns false for a file that is already gone. A malformed entry
            // throws instead, and the files listed after it are not deleted.
            context.deleteFile(files.getJSONObject(i).getJSONObject("attachment").getString("filename"));
          }
        } catch (Exception e) {
          Log.e("Calibration", "Error: " + e);
        }
      }

      public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        try {
          Toast.makeText(context, "Connection error while uploading calibration data. Retrying in 10 seconds...", Toast.LENGTH_LONG).show();
          // The retry runs on the Looper of the thread that runs this callback, because a
          // no-argument Handler binds to that Looper.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            public final void run() {
              CalibrationRecorder.upload(context, object, name);
            }
          }, 10000L);
        } catch (Exception e) {
          Log.e("Calibration", "Error: " + e);
        }
      }
    });
  }
}
