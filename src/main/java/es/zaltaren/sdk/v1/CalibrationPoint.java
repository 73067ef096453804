/*
 * Holds the readings recorded between one marked position and the next. writeTo spreads them over
 * five output streams: each reading list goes to its own stream in insertion order, and one
 * ground-truth record then closes the segment.
 */
package es.zaltaren.sdk.v1;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class CalibrationPoint {
  /**
   * writeTo reads x and y from this, so it must be set before writing.
   */
  Point2f startPosition;
  long startTime = 0;
  /**
   * Stays (0,0) with endTime 0 until the next marked position closes this segment.
   */
  Point2f endPosition = new Point2f(0.0, 0.0);
  long endTime = 0;
  final ArrayList<WifiScanPacket> wifiScans = new ArrayList<>();
  final ArrayList<BeaconPacket> beaconScans = new ArrayList<>();
  final ArrayList<MagneticSample> magneticSamples = new ArrayList<>();
  final ArrayList<InertialSample> inertialSamples = new ArrayList<>();


  public final void writeTo(DataOutputStream wifiScansData,
                            DataOutputStream bleScansData,
                            DataOutputStream magneticSamples,
                            DataOutputStream groundTruth,
                            DataOutputStream inertial) throws IOException {
    for (WifiScanPacket packet : this.wifiScans) {
      packet.writeTo(wifiScansData);
    }

    for (BeaconPacket packet : this.beaconScans) {
      packet.writeTo(bleScansData);
    }

    for (MagneticSample sample : this.magneticSamples) {
      sample.writeTo(magneticSamples);
    }

    for (InertialSample sample : this.inertialSamples) {
      sample.writeTo(inertial);
    }

    // The ground-truth record is 32 bytes: an 8-byte start time, two 4-byte floats, an 8-byte end
    // time and two more floats. Coordinates narrow to float.
    groundTruth.writeLong(this.startTime);
    groundTruth.writeFloat((float) this.startPosition.x);
    groundTruth.writeFloat((float) this.startPosition.y);
    groundTruth.writeLong(this.endTime);
    groundTruth.writeFloat((float) this.endPosition.x);
    groundTruth.writeFloat((float) this.endPosition.y);
  }
}
