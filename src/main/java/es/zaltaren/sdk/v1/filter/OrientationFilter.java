/*
 * Estimates device orientation as a quaternion with the scalar at index 3, plus an optional
 * gyroscope bias, from gyroscope, accelerometer and magnetometer samples. resetState must run
 * before any sensor call, because it allocates the readiness flags and accumulators. Early samples
 * only feed accumulateSensorSampleSimple, which averages them and then builds the initial
 * quaternion and covariances. After that, predict propagates the quaternion and a 6x6 covariance,
 * held as four 3x3 blocks, with each gyro rate. updateByAccel and updateByHeading correct the
 * quaternion through applyKalmanUpdate, against the gravity reference gRef and the heading
 * reference mRef.
 */
package es.zaltaren.sdk.v1.filter;

final class OrientationFilter {
    private static float decayFactor = 0.981f;

    // Mpu parameters
    private int[] readyFlags;  // heading, acc, gyro

    /**
     * Accelerometer samples whose norm falls outside roughly 0.962 (0.981 × 0.981) to 11 are
     * dropped, both during initialization and during filtering.
     */
    private static float minMagnitude =0.981f*decayFactor ;
    private static float maxMagnitude =11f;

    /**
     * updateByHeading drops magnetometer samples whose norm lies outside 20 to 70.
     */
    private static float maxMagneticNorm =70;
    private static float minMagneticNorm =20;

    /**
     * These two values are used only when the process covariance Q and the starting covariance are
     * built at initialization.
     */
    private float processNoiseAngle = 0.0000001f; //Process noise angle
    private float processNoiseRate = 0.00000001f;  //Process noise rate
    private float stepNoise = 0.05f; //accelerometer update noise
    private float headingNoise = 0.7f;//heading update noise

    // Aux params Mpu
    private float gyroDt;
    /**
     * Both arrays are indexed by sensor: 0 heading, 1 accelerometer, 2 gyroscope.
     */
    private int[] currentNumSamples;
    private float[][] currentValues;

    // Filter state
    private float[] offset, orientation, bias;

    /**
     * The x blocks cover the three orientation-error components, and the v blocks cover the three
     * components coupled to the gyro bias; predict joins them into one 6x6 matrix and splits it
     * again.
     */
    private float[][] Pxx, Pxv, Pvx, Pvv;

    // Noise covariance matrix
    private float[][] QBlockxx, QBlockvx, QBlockxv, QBlockvv, Q;

    private float[] gRef, mRef;

    /**
     * epsilon2 is 1e-6 and is compared with a squared norm, so no square root is needed.
     */
    private static float epsilon = 0.001f; // threshold of norm of cross product
    private static float epsilon2 = epsilon * epsilon;

    /**
     * This flag makes a heading sample a requirement for readiness, turns on bias subtraction in
     * predict, and turns on the bias correction in applyKalmanUpdate.
     */
    private boolean useGyroBias;


    /**
     * @param processNoise Accelerometer update noise
     *
     * @param headingNoise Heading noise
     * @param useGyroBias Whether to use gyroscope bias
     */
    protected OrientationFilter(float processNoise,
                                float headingNoise, boolean useGyroBias) {
        // Zero and identity blocks of the state transition matrix
        this.stepNoise = processNoise;
        this.headingNoise = headingNoise;
        Z = new float[][]{{0,0,0},{0,0,0},{0,0,0}};
        I = new float[][]{{1,0,0},{0,1,0},{0,0,1}};

        // Matrices, quaternions and vectors used in Kalman filter
        gRef = new float[]{0,0,1};mRef = new float[]{0,1,0}; //Initial gravity (g) and magnetic field (m) references vectors.
        // This all-zero quaternion stays in place until initialization finishes, so getOrientation
        // returns zeros before then.
        orientation = new float[]{0, 0, 0, 0};  //This is the current orientation quaternion.
        bias = new float[]{0, 0, 0};

        // Kalman process covariance Q
        Q = new float[9][9];

        this.useGyroBias = useGyroBias;

    }

    // Restart the collection of the initial references
    protected final void resetState() {
        // resetState clears the readiness data but leaves the orientation and covariance as they
        // are; they are rebuilt only when readiness is reached again.
        readyFlags = new int[]{0, 0, 0};
        gyroDt = 0;
        headingDt = 0;
        accelDt = 0;

        currentNumSamples = new int[]{0, 0, 0};
        currentValues = new float[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};

        if (!useGyroBias) {readyFlags[0] = 1;} // without gyro bias estimation, no heading sample is awaited
    }

    // Whether all initial references have been collected
    protected final boolean isReady() {
        return readyFlags[0]==1&&readyFlags[1]==1&&readyFlags[2]==1;
    }

    /**
     * Returns true only once the filter is ready. Every sample taken during collection returns
     * false, including the one that completes it, so that sample is never used for filtering.
     * Heading and accelerometer samples are summed as unit vectors, so their averages are mean
     * directions; gyro samples are summed as rate × dt.
     */
    private boolean accumulateSensorSampleSimple(int type, float[] values, float dt) {
        if (isReady()) {
            return true;
        }

        float norm = SensorFusion.norm(values);
        switch (type) {
            case 0: {  // heading
                this.headingDt = dt;
                // Each sample is normalized first, so a reading of (0,0,9.81) adds (0,0,1).
                currentValues[0][0] += values[0] * (1 / norm);
                currentValues[0][1] += values[1] * (1 / norm);
                currentValues[0][2] += values[2] * (1 / norm);
                currentNumSamples[0]++;
                // A single heading sample is enough to set its flag, and the same holds for the
                // accelerometer.
                readyFlags[0] = 1;
                break;
            }
            case 1: {  // acc
                accelDt = dt;
                currentValues[1][0] += values[0] * (1 / norm);
                currentValues[1][1] += values[1] * (1 / norm);
                currentValues[1][2] += values[2] * (1 / norm);
                currentNumSamples[1]++;
                readyFlags[1] = 1;
                break;
            }
            case 2: {  // gyro
                gyroDt = dt;
                currentValues[2][0] += values[0] * (dt);
                currentValues[2][1] += values[1] * (dt);
                currentValues[2][2] += values[2] * (dt);
                currentNumSamples[2]++;
                // Wait for a minimum number of gyro samples
                if (currentNumSamples[2] == 64) {
                    // The test for equality works because the counter starts at zero after
                    // resetState, and accumulation stops once readiness is reached.
                    readyFlags[2] = 1;
                }
                break;
            }
        }

        if (isReady()) {
            // Average the accumulated references
            currentValues[1][0] /= currentNumSamples[1]; // No need to check for 0 since the flag is only set on accumulation
            currentValues[1][1] /= currentNumSamples[1];
            currentValues[1][2] /= currentNumSamples[1];

            // When resetState set the heading flag without any heading sample, (0,1,0) stands in
            // as the heading reference.
            if (currentNumSamples[0] == 0) {
                // No magnetometer
                currentValues[0] = new float[]{0, 1, 0};
            } else  {
                currentValues[0][0] /= currentNumSamples[0];
                currentValues[0][1] /= currentNumSamples[0];
                currentValues[0][2] /= currentNumSamples[0];
            }


            // Average of the gyro accumulation
            currentValues[2][0] /= currentNumSamples[2];
            currentValues[2][1] /= currentNumSamples[2];
            currentValues[2][2] /= currentNumSamples[2];


            // Transform refs into predefined rotation matrix
            // Rotation Matrix Calculation
            float[] xc = SensorFusion.divideVector(SensorFusion.cross(currentValues[0], currentValues[1]), SensorFusion.norm(SensorFusion.cross(currentValues[0], currentValues[1])));
            float[] yc = SensorFusion.cross(currentValues[1], xc);
            float[] zc = currentValues[1];

            float[][] R = new float[][]{{xc[0], xc[1], xc[2]},
                    {yc[0], yc[1], yc[2]},
                    {zc[0], zc[1], zc[2]}};


            // Transform to quaternion (initial orientation)
            final float[] quaternion = new float[]{0, 0, 0, 0};
            // Each magnitude comes from a diagonal combination of R, and a negative radicand
            // caused by rounding is clamped to 0 to avoid NaN. For R = I, the four values come out
            // as 0, 0, 0 and 1.
            quaternion[0] = (float) Math.sqrt(
                    R[0][0] - R[1][1] - R[2][2] + 1 < 0 ? 0 : R[0][0] - R[1][1] - R[2][2] + 1) / 2f;
            quaternion[1] = (float) Math.sqrt(
                    -R[0][0] + R[1][1] - R[2][2] + 1 < 0 ? 0 : -R[0][0] + R[1][1] - R[2][2] + 1) / 2f;
            quaternion[2] = (float) Math.sqrt(
                    -R[0][0] - R[1][1] + R[2][2] + 1 < 0 ? 0 : -R[0][0] - R[1][1] + R[2][2] + 1) / 2f;
            quaternion[3] = (float) Math.sqrt(
                    R[0][0] + R[1][1] + R[2][2] + 1 < 0 ? 0 : R[0][0] + R[1][1] + R[2][2] + 1) / 2f;
            // The signs of the vector part are taken from differences of off-diagonal entries,
            // while the scalar at index 3 stays non-negative.
            quaternion[0] = Math.copySign(quaternion[0], R[2][1] - R[1][2]);
            quaternion[1] = Math.copySign(quaternion[1], R[0][2] - R[2][0]);
            quaternion[2] = Math.copySign(quaternion[2], R[1][0] - R[0][1]);

            // Set initial orientation
            this.orientation = quaternion;
            this.bias = new float[]{0, 0, 0};

            // Start from the given offset, if any
            if (offset != null) {
                // offset.length elements are copied into a three-element array, so an offset set
                // through setOffset must hold at most three values.
                System.arraycopy(offset, 0, bias, 0, offset.length);
            }

            // Set initial covariance matrices
            float dtdt = gyroDt * gyroDt;
            float dtdtdt = dtdt * gyroDt;
            positionVariance = processNoiseAngle * gyroDt + (0.33333f) * processNoiseRate * dtdtdt;
            velocityVariance = processNoiseRate * gyroDt;

            halfCrossVariance = (0.5f) * processNoiseRate * dtdt ;
            crossVariance = halfCrossVariance;

            QBlockxx = SensorFusion.scaledIdentity( positionVariance,3);
            QBlockxv = SensorFusion.scaledIdentity(-halfCrossVariance,3);
            QBlockvx = SensorFusion.scaledIdentity(-crossVariance,3);
            QBlockvv = SensorFusion.scaledIdentity( velocityVariance,3);
            Q = SensorFusion.blockMatrix(QBlockxx, QBlockxv, QBlockvx, QBlockvv);

            Pxx = SensorFusion.scaledIdentity( positionVariance,3);
            Pxv = SensorFusion.scaledIdentity(-halfCrossVariance,3);
            Pvv = SensorFusion.scaledIdentity( velocityVariance,3);
            Pvx = SensorFusion.scaledIdentity(-crossVariance,3);

            // Avoid division by zero in the bias update
            if (headingDt==0) {headingDt=1;}
            if (accelDt==0) {accelDt=1;}
        }
        return false;
    }

    protected final void predict(float[] dadt, float dt) {

        // Each gyro sample is offered to the initialization first, and propagation begins with the
        // sample after readiness.
        if (!accumulateSensorSampleSimple(2, dadt, dt)) {
            return;
        }

        final float[] orientation = this.orientation;
        final float[] bias = this.bias;


        float[] biasFreeRotation;
        if (useGyroBias) {
            biasFreeRotation = SensorFusion.subtractVectors(dadt,bias);
        } else {
            biasFreeRotation = dadt;
        }

        // Return if no movement
        if (Math.abs(biasFreeRotation[0]) < 1e-10f && Math.abs(biasFreeRotation[1]) < 1e-10f && Math.abs(biasFreeRotation[2]) < 1e-10f)
            return;

        // Acquire matrices
        float[][] rot = SensorFusion.scaledIdentity(1,3);
        float[][] rot2Int = SensorFusion.scaledIdentity(dt,3);
        float[][] skewAlphak = skewMatrix(biasFreeRotation,0);
        float[][] skewAlphak2 = SensorFusion.multiply(skewAlphak,skewAlphak);
        float theta_i = SensorFusion.norm(biasFreeRotation)*dt;
        float s = (0.5f)*theta_i;
        float multiplier = (1/SensorFusion.norm(biasFreeRotation));
        float multiplier1 = (float) ((1 - Math.cos(theta_i))*(multiplier*multiplier));
        float multiplier2 = (float) Math.sin(theta_i);
        float qs = (float) Math.cos(s);
        // qk has the form [[qs·I + skew(−u), u], [−u, qs]] with u = ω·sin(s)/|ω|; multiplying it
        // by the current quaternion applies the rotation for this step.
        float[][] qw =  skewMatrix(SensorFusion.negate( SensorFusion.scaleVector(biasFreeRotation, (float) (Math.sin(s) * multiplier))), qs);
        float[][] qk = new float[4][4];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(qw[i], 0, qk[i], 0, qw[i].length);
        }
        qk[0][3] = SensorFusion.scaleVector(biasFreeRotation, (float) (Math.sin(s) * multiplier))[0];
        qk[1][3] = SensorFusion.scaleVector(biasFreeRotation, (float) (Math.sin(s) * multiplier))[1];
        qk[2][3] = SensorFusion.scaleVector(biasFreeRotation, (float) (Math.sin(s) * multiplier))[2];
        qk[3][0] = -SensorFusion.scaleVector(biasFreeRotation, (float) (Math.sin(s) * multiplier))[0];
        qk[3][1] = -SensorFusion.scaleVector(biasFreeRotation, (float) (Math.sin(s) * multiplier))[1];
        qk[3][2] = -SensorFusion.scaleVector(biasFreeRotation, (float) (Math.sin(s) * multiplier))[2];
        qk[3][3] = qs;

        // thetax is I − (sin θ/|ω|)[ω]× + ((1 − cos θ)/|ω|²)[ω]×², and thetav maps the
        // bias-related error into orientation error over dt.
        float[][] thetax = SensorFusion.addMatrices(SensorFusion.subtractMatrices(rot,SensorFusion.scaleMatrix(skewAlphak,multiplier2*multiplier)), SensorFusion.scaleMatrix(skewAlphak2, multiplier1));
        float[][] thetav = SensorFusion.subtractMatrices(SensorFusion.subtractMatrices(SensorFusion.scaleMatrix(skewAlphak,(multiplier1)),rot2Int),SensorFusion.scaleMatrix(skewAlphak2,(multiplier * multiplier * multiplier * (theta_i-multiplier2))));

        // Estimate a posteriori orientation
        // Kalman *predicted* quaternion;
        this.orientation = SensorFusion.multiplyMatrixVector(qk,orientation);
        // Renormalizing each step keeps floating-point drift from growing the quaternion's length.
        this.orientation = SensorFusion.normalizeQuaternion(this.orientation); // Normalize estimate
        // Time update of the covariance matrix

        float[][] A = SensorFusion.blockMatrix( thetax, thetav,  Z , I );

        // Error Covariance Equation below:
        float[][] P = SensorFusion.blockMatrix( Pxx, Pxv, Pvx , Pvv);

        // P = A·P·Aᵀ + Q, computed on the joined 6x6 matrix.
        P = SensorFusion.addMatrices(SensorFusion.multiply(SensorFusion.multiply(A, P), SensorFusion.transpose(A)), Q);

        // half is 3, and the loop splits P back into the four 3x3 blocks.
        int half = P.length / 2;

        float[][] P11 = new float[half][half];
        float[][] P12 = new float[half][half];
        float[][] P21 = new float[half][half];
        float[][] P22 = new float[half][half];

        for (int i = 0; i < half * 2; i++) {
            for (int j = 0; j < half * 2; j++) {
                if (j < half && i < half)
                    P11[i][j] = P[i][j];
                else if (j >= half && i < half)
                    P12[i][j - half] = P[i][j];
                else if (j < half && i >= half)
                    P21[i - half][j] = P[i][j];
                else if (j >= half && i >= half)
                    P22[i - half][j - half] = P[i][j];
            }
        }
        Pxx = P11;
        Pxv = P12;
        Pvx = P21;
        Pvv = P22;

        // A covariance that fails validation is reset to its initial diagonal blocks.
        refreshMatrices();
    }

    private float halfCrossVariance;
    private float crossVariance;
    private float velocityVariance;
    private float positionVariance;

    private float[][] Z,I;
    /**
     * The measurement noise is stepNoise/norm, so a norm of 9.81 gives about 0.0051, which
     * applyKalmanUpdate then squares.
     */
    protected final void updateByAccel(float[] aA, float dt) {
        float norm = SensorFusion.norm(aA);
        if (norm < minMagnitude) {return;}
        if (norm > maxMagnitude) {return;}
        if (!accumulateSensorSampleSimple(1, aA, dt)) {
            return;
        }
        final float invNorm = 1f / norm;

        applyKalmanUpdate(SensorFusion.scaleVector(aA, invNorm), gRef, stepNoise * invNorm);
    }


    // Heading update
    protected final void updateByHeading(float[] mA, float dt) {
        float norm = (float) Math.sqrt(SensorFusion.dot(mA, mA));
        if (norm > maxMagneticNorm) {return;}
        if (norm < minMagneticNorm) {return;}

        if (!accumulateSensorSampleSimple(0, mA, dt)) return;

        // The quaternion rotates gravity here, not mRef. east equals g×(m×g), which is m|g|² −
        // g(g·m): the part of mA perpendicular to the rotated gravity.
        final float[] magReference = gRef;
        final float[] magReferenceRot = SensorFusion.multiplyVectorMatrix(magReference,
                                                                            SensorFusion.quaternionToMatrix(orientation));
        final float[] mcr = SensorFusion.cross(mA, magReferenceRot);
        final float nsq = SensorFusion.dot(mcr, mcr);
        // A reading nearly parallel to gravity gives a tiny cross product and no usable horizontal
        // direction, so it is skipped.
        if (nsq < epsilon2) return;  // magnetometer oriented close to vertical?
        final float[] east = SensorFusion.cross(magReferenceRot, mcr);
        final float east_norm = 1f / SensorFusion.norm(east);
        // The noise shrinks as the horizontal component grows.
        final float variance_east = headingNoise * east_norm;

        applyKalmanUpdate(SensorFusion.divideVector(east, SensorFusion.norm(east)), mRef, variance_east);
    }

    /**
     * The initial diagonal blocks are restored when SensorFusion.isValidCovariance, with a
     * tolerance of 1e-10, rejects Pxx or Pvv.
     */
    private void refreshMatrices() {
        if (!SensorFusion.isValidCovariance(Pxx,1e-10f) || !SensorFusion.isValidCovariance(Pvv,1e-10f)) {
            Pxx = SensorFusion.scaledIdentity(positionVariance,3);
            Pxv = SensorFusion.scaledIdentity(-halfCrossVariance,3);
            Pvv = SensorFusion.scaledIdentity(velocityVariance,3);
            Pvx = SensorFusion.scaledIdentity(-crossVariance,3);
        }
    }

    /**
     * Returns the live array, which applyKalmanUpdate writes in place before replacing it.
     */
    protected final float[] getOrientation() {
        return orientation;
    }

    /**
     * The reference rotated by the current quaternion is the predicted measurement, and H =
     * skew(predicted). The gains come from S = H·Pxx·Hᵀ + var²·I.
     */
    private void applyKalmanUpdate(float[] vector, float[] rotationReference, float var) {
        final float[] vectorRot = SensorFusion.multiplyVectorMatrix(rotationReference,SensorFusion.quaternionToMatrix(orientation));
        final float[][] H = skewMatrix(vectorRot,0);

        // Measurement noise matrix (n)
        final float[][] N = SensorFusion.scaledIdentity(var*var,3);

        // Innovation covariance
        final float[][] HT = SensorFusion.transpose(H);
        final float[][] S = SensorFusion.addMatrices(SensorFusion.multiply(SensorFusion.multiply(H,Pxx),HT),N);
        final float[][] Sinv = SensorFusion.invert(S);
        final float[][] HTSinv = SensorFusion.multiply(HT,Sinv);

        // Kalman gain: K_n
        final float[][] K_n_theta = SensorFusion.multiply(Pxx, HTSinv);
        final float[][] K_n_nu = SensorFusion.multiply(SensorFusion.transpose(Pxv), HTSinv);

        // Correction matrix: H_n
        final float[][] H_n_theta = SensorFusion.multiply(K_n_theta,H);
        final float[][] H_n_nu = SensorFusion.multiply(K_n_nu,H);

        Pxx = SensorFusion.subtractMatrices(Pxx, SensorFusion.multiply(H_n_theta,Pxx));
        // Pvv must be updated while Pxv still holds its old value. Pxx uses the old Pxx, and Pvx
        // is then set to the transpose of Pxv to keep the matrix symmetric.
        Pvv = SensorFusion.subtractMatrices(Pvv, SensorFusion.multiply(H_n_nu,Pxv));
        Pxv = SensorFusion.subtractMatrices(Pxv, SensorFusion.multiply(H_n_theta,Pxv));
        Pvx = SensorFusion.transpose(Pxv);

        // Innovation: y_n
        final float[] stateUpdateFast = SensorFusion.subtractVectors(vector,vectorRot);
        // The innovation is the measured unit vector minus the predicted one, which K_n_theta and
        // K_n_nu map to corrections.
        final float[] dOrientation = SensorFusion.multiplyMatrixVector(K_n_theta,stateUpdateFast);
        final float[] dPosition = SensorFusion.multiplyMatrixVector(K_n_nu,stateUpdateFast);

        // Only the vector part receives postMatrix·(dOrientation/2); the scalar at index 3 changes
        // only through the normalization that follows.
        final float[] vecPart = new float[]{orientation[0], orientation[1], orientation[2]};
        final float[][] postMatrix = new float[3][4];
        postMatrix[0][0] = orientation[3];
        postMatrix[0][1] = -(orientation[2]);
        postMatrix[0][2] = (orientation[1]);

        postMatrix[1][0] = orientation[2];
        postMatrix[1][1] = orientation[3];
        postMatrix[1][2] = -(orientation[0]);

        postMatrix[2][0] = -(orientation[1]);
        postMatrix[2][1] = orientation[0];
        postMatrix[2][2] = orientation[3];
        final float[] halfDOrientation = SensorFusion.scaleVector(dOrientation, 0.5f);
        final float[] vectorMatmul = SensorFusion.multiplyMatrixVector(postMatrix,halfDOrientation);
        final float[] newVecPart = SensorFusion.addVectors(vecPart, vectorMatmul);

        orientation[0] = newVecPart[0];
        orientation[1] = newVecPart[1];
        orientation[2] = newVecPart[2];
        orientation = SensorFusion.normalizeQuaternion(orientation);

        if (useGyroBias) {
            // Equals dPosition × gyroDt × (1/headingDt + 1/accelDt); 0.01, 1 and 1 give
            // dPosition × 0.02.
            final float[] dBias = SensorFusion.divideVector(dPosition,(1f/ gyroDt/(1f/ headingDt + 1f/ accelDt)));
            this.bias = SensorFusion.addVectors(bias,dBias);
        }


        refreshMatrices();
    }

    private float headingDt, accelDt;

    /**
     * Returns qsOrCero·I + [alphak]×. With a 0 diagonal, the result multiplied by v equals alphak
     * × v.
     */
    private static float[][] skewMatrix(float[] alphak, float qsOrCero) {
        float[][] qw = new float[3][3];
        qw[0][0] = qsOrCero;
        qw[1][1] = qsOrCero;
        qw[2][2] = qsOrCero;
        qw[0][1] = -alphak[2];
        qw[1][0] = alphak[2];
        qw[0][2] = alphak[1];
        qw[2][0] = -alphak[1];
        qw[1][2] = -alphak[0];
        qw[2][1] = alphak[0];
        return qw;
    }

    /**
     * The offset is read only when readiness is next reached, so it takes effect after resetState
     * and a new round of collection.
     */
    protected final void setOffset(float[] offset){
        this.offset = offset;
    }

    /**
     * Initialization overwrites this with zeros or the offset, so a bias set during collection is
     * lost.
     */
    protected final void setBias(float[] bias){
        this.bias = bias;
    }
}
