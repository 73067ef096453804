/*
 * Holds a timestamp and a copy of three float values. writeTo emits them as a 20-byte big-endian
 * record: an 8-byte long followed by three 4-byte floats.
 */
package es.zaltaren.sdk.v1;

import java.io.DataOutputStream;
import java.io.IOException;

final class MagneticSample {
  private long timestamp;
  private float[] values = new float[3];

  protected MagneticSample(long timestamp, float[] values) {
    this.timestamp = timestamp;
    // An input longer than three values throws ArrayIndexOutOfBoundsException.
    System.arraycopy(values, 0, this.values, 0, values.length);
  }

  public final void writeTo(DataOutputStream stream) throws IOException {
    stream.writeLong(this.timestamp);
    stream.writeFloat(this.values[0]);
    stream.writeFloat(this.values[1]);
    stream.writeFloat(this.values[2]);
  }
}
