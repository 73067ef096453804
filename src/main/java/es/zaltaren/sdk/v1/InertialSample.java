/*
 * Holds one inertial estimate, set once in the constructor with no setters, and writes it as a
 * fixed binary record, so writing the same sample twice gives the same bytes.
 */
package es.zaltaren.sdk.v1;

import java.io.DataOutputStream;
import java.io.IOException;

final class InertialSample {
  private long timestamp;
  private float movingProbability;
  private float nac;
  private float vX;
  private float vY;
  private float heading;

  /**
   * Values are stored as given, with no range checks.
   */
  protected InertialSample(long timestamp, float movingProbability, float nac, float vX, float vY, float heading) {
    this.timestamp = timestamp;
    this.movingProbability = movingProbability;
    this.nac = nac;
    this.vX = vX;
    this.vY = vY;
    this.heading = heading;
  }

  /**
   * Fixed 28-byte record: long timestamp, then moving probability, nac, x, y and heading as
   * floats.
   */
  public final void writeTo(DataOutputStream stream) throws IOException {
    stream.writeLong(this.timestamp);
    stream.writeFloat(this.movingProbability);
    stream.writeFloat(this.nac);
    stream.writeFloat(this.vX);
    stream.writeFloat(this.vY);
    stream.writeFloat(this.heading);
  }
}
