package es.zaltaren.sdk.v1.filter;

import android.hardware.SensorManager;

/**
 * Joins two orientation filters and a turn detector. Both filters take the gyroscope and the
 * accelerometer; the one that estimates the gyro bias also takes the magnetometer and gives the
 * magnetic yaw, the other gives the inertial heading. Quaternions are [x, y, z, w], and the
 * rotation matrices they give map the phone's axes onto the world's (x east, y north, z up).
 */
public final class SensorFusion {

    private final OrientationFilter magneticFilter = new OrientationFilter(0.05f, 0.7f, true);
    private final OrientationFilter inertialFilter = new OrientationFilter(0.05f, 0.7f, false);
    private final TurnDetector turnDetector = new TurnDetector();
    private float magneticYaw = 0;
    private float inertialYaw = 0;
    private boolean yawsTakenReady = false;

    public SensorFusion() {
        magneticFilter.resetState();
        inertialFilter.resetState();
    }

    /**
     * Gyroscope sample: the rates of its first three values, in rad/s, over dt seconds.
     */
    public void onGyroscopeEvent(float[] values, int sensorType, float dt) {
        float[] rates = new float[]{values[0], values[1], values[2]};
        magneticFilter.predict(rates, dt);
        inertialFilter.predict(rates, dt);
    }

    /**
     * Magnetometer sample, in µT; an unreliable one is left out of the heading.
     */
    public void onMagnetometerEvent(float[] values, float dt, int accuracy) {
        if (accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
            magneticFilter.updateByHeading(values, dt);
        }
    }

    /**
     * Accelerometer sample, in m/s². Once the previous sample's yaws were taken with both filters
     * ready, each one's yaw change since then goes to the turn detector.
     */
    public void onAccelerometerEvent(float[] values, float dt) {
        magneticFilter.updateByAccel(values, dt);
        inertialFilter.updateByAccel(values, dt);
        float newMagneticYaw = yaw(magneticFilter.getOrientation());
        float newInertialYaw = yaw(inertialFilter.getOrientation());
        if (yawsTakenReady) {
            turnDetector.appendInertial(angleDifference(newInertialYaw, inertialYaw), dt);
            turnDetector.appendMagnetic(angleDifference(newMagneticYaw, magneticYaw), dt);
        }
        magneticYaw = newMagneticYaw;
        inertialYaw = newInertialYaw;
        yawsTakenReady = magneticFilter.isReady() && inertialFilter.isReady();
    }

    /**
     * Yaw of the magnetic filter at the last accelerometer sample, in radians counter-clockwise
     * from east.
     */
    public float getMagneticYaw() {
        return magneticYaw;
    }

    /**
     * Heading of the inertial filter at the last accelerometer sample, in radians.
     */
    public float getInertialYaw() {
        return inertialYaw;
    }

    /**
     * True once the magnetic filter is initialised, while the two yaws turn alike.
     */
    public boolean isOrientationValid() {
        return magneticFilter.isReady() && turnDetector.isStraight();
    }

    /**
     * a - b wrapped into (-pi, pi].
     */
    public static float angleDifference(float a, float b) {
        float pi = (float) Math.PI;
        float d = (a - b) % (2 * pi);
        if (d > pi) {
            d -= 2 * pi;
        } else if (d <= -pi) {
            d += 2 * pi;
        }
        return d;
    }

    private static float yaw(float[] quaternion) {
        float[][] r = quaternionToMatrix(quaternion);
        return (float) Math.atan2(r[1][0], r[0][0]);
    }

    static float norm(float[] v) {
        return (float) Math.sqrt(dot(v, v));
    }

    static float dot(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static float[] scaleVector(float[] v, float factor) {
        float[] result = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            result[i] = v[i] * factor;
        }
        return result;
    }

    static float[] divideVector(float[] v, float divisor) {
        return scaleVector(v, 1f / divisor);
    }

    static float[] addVectors(float[] a, float[] b) {
        float[] result = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] + b[i];
        }
        return result;
    }

    static float[] subtractVectors(float[] a, float[] b) {
        return addVectors(a, negate(b));
    }

    static float[] negate(float[] v) {
        return scaleVector(v, -1);
    }

    static float[][] scaledIdentity(float value, int size) {
        float[][] result = new float[size][size];
        for (int i = 0; i < size; i++) {
            result[i][i] = value;
        }
        return result;
    }

    /**
     * [[a, b], [c, d]] from four blocks of the same size.
     */
    static float[][] blockMatrix(float[][] a, float[][] b, float[][] c, float[][] d) {
        int n = a.length;
        float[][] result = new float[2 * n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, result[i], 0, n);
            System.arraycopy(b[i], 0, result[i], n, n);
            System.arraycopy(c[i], 0, result[n + i], 0, n);
            System.arraycopy(d[i], 0, result[n + i], n, n);
        }
        return result;
    }

    static float[][] multiply(float[][] a, float[][] b) {
        float[][] result = new float[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                for (int k = 0; k < b.length; k++) {
                    result[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return result;
    }

    /**
     * m · v over the first v.length columns of m.
     */
    static float[] multiplyMatrixVector(float[][] m, float[] v) {
        float[] result = new float[m.length];
        for (int i = 0; i < m.length; i++) {
            result[i] = dot(v, m[i]);
        }
        return result;
    }

    /**
     * vᵀ · m, which is mᵀ · v.
     */
    static float[] multiplyVectorMatrix(float[] v, float[][] m) {
        return multiplyMatrixVector(transpose(m), v);
    }

    static float[][] addMatrices(float[][] a, float[][] b) {
        float[][] result = new float[a.length][];
        for (int i = 0; i < a.length; i++) {
            result[i] = addVectors(a[i], b[i]);
        }
        return result;
    }

    static float[][] subtractMatrices(float[][] a, float[][] b) {
        return addMatrices(a, scaleMatrix(b, -1));
    }

    static float[][] scaleMatrix(float[][] m, float factor) {
        float[][] result = new float[m.length][];
        for (int i = 0; i < m.length; i++) {
            result[i] = scaleVector(m[i], factor);
        }
        return result;
    }

    static float[][] transpose(float[][] m) {
        float[][] result = new float[m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {
                result[j][i] = m[i][j];
            }
        }
        return result;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting; a singular matrix gives non-finite values.
     */
    static float[][] invert(float[][] m) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                a[i][j] = m[i][j];
            }
            a[i][n + i] = 1;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            double p = a[col][col];
            for (int j = 0; j < 2 * n; j++) {
                a[col][j] /= p;
            }
            for (int row = 0; row < n; row++) {
                if (row != col) {
                    double f = a[row][col];
                    for (int j = 0; j < 2 * n; j++) {
                        a[row][j] -= f * a[col][j];
                    }
                }
            }
        }
        float[][] result = new float[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                result[i][j] = (float) a[i][n + j];
            }
        }
        return result;
    }

    /**
     * Every entry finite and no variance below -tolerance.
     */
    static boolean isValidCovariance(float[][] m, float tolerance) {
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[i].length; j++) {
                if (Float.isNaN(m[i][j]) || Float.isInfinite(m[i][j])) {
                    return false;
                }
            }
            if (m[i][i] < -tolerance) {
                return false;
            }
        }
        return true;
    }

    static float[] normalizeQuaternion(float[] q) {
        return divideVector(q, norm(q));
    }

    /**
     * Rotation matrix of a quaternion [x, y, z, w]; the all-zero quaternion gives the identity.
     */
    static float[][] quaternionToMatrix(float[] q) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        return new float[][]{
                {1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w)},
                {2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w)},
                {2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)}};
    }
}
