/*
 * Checks SensorFusion by replaying a phone that lies flat and turns at a known rate.
 * lieFlatAndTurn feeds gyroscope, magnetometer and accelerometer events at fixed rates and carries
 * time and yaw across calls, so each test chains phases. The tests then compare validity and both
 * yaw estimates with what the turn implies.
 */
package es.zaltaren.sdk.v1.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.SensorManager;

import org.junit.Test;

public class SensorFusionTest {

    private final SensorFusion fusion = new SensorFusion();
    private double time = 0;
    /**
     * The simulated yaw starts at -1 rad, so the magnetic field seen at the start does not point
     * along the phone's y axis.
     */
    private double yaw = -1;
    private int magnetometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    /**
     * A phone lying flat turns at rate rad/s for the given seconds: gyroscope at 200 Hz,
     * magnetometer at 10 Hz (north along its y axis at yaw 0, none when magnetometer is false),
     * accelerometer at about 16.7 Hz.
     */
    private void lieFlatAndTurn(double rate, double seconds, boolean magnetometer) {
        // One step per 5 ms of gyroscope time, for example 200 steps for 1 s.
        for (int step = 1; step <= Math.round(seconds / 0.005); step++) {
            time += 0.005;
            yaw += rate * 0.005;
            fusion.onGyroscopeEvent(new float[]{0, 0, (float) rate}, 4, 0.005f);
            // The tick comes from accumulated time, not from step, so the 10 Hz and 16.7 Hz
            // cadences carry on across calls. Rounding absorbs the drift from adding 0.005
            // repeatedly.
            int tick = (int) Math.round(time / 0.005);
            if (magnetometer && tick % 20 == 0) {
                // Horizontal field of strength 30 rotated by yaw, with a vertical component of
                // -30. At yaw 0 it is (0, 30, -30).
                fusion.onMagnetometerEvent(new float[]{(float) (30 * Math.sin(yaw)), (float) (30 * Math.cos(yaw)), -30}, 0.1f, magnetometerAccuracy);
            }
            if (tick % 12 == 0) {
                fusion.onAccelerometerEvent(new float[]{0, 0, 9.81f}, 0.06f);
            }
        }
    }

    @Test
    public void orientationIsValidOnlyOnceTheFiltersAreInitialised() {
        // An unreliable magnetometer gives no heading to initialise from.
        magnetometerAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
        lieFlatAndTurn(0.001, 0.2, true);
        assertFalse(fusion.isOrientationValid());
        lieFlatAndTurn(0.001, 1, true);
        assertFalse(fusion.isOrientationValid());
        magnetometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
        lieFlatAndTurn(0.001, 1, true);
        // Low accuracy is enough: 1 s of it makes the orientation valid after 1.2 s of unreliable
        // readings.
        assertTrue(fusion.isOrientationValid());
    }

    @Test
    public void aKnownTurnChangesBothHeadingsByThatAngle() {
        lieFlatAndTurn(0.001, 1, true);
        float magnetic = fusion.getMagneticYaw();
        float inertial = fusion.getInertialYaw();
        // π/4 rad/s for 2 s turns π/2. The later 0.5 s at 0.001 rad/s adds 0.0005 rad, well inside
        // the 0.02 tolerance.
        lieFlatAndTurn(Math.PI / 4, 2, true);
        lieFlatAndTurn(0.001, 0.5, true);
        assertEquals(Math.PI / 2, SensorFusion.angleDifference(fusion.getMagneticYaw(), magnetic), 0.02);
        assertEquals(Math.PI / 2, SensorFusion.angleDifference(fusion.getInertialYaw(), inertial), 0.02);
        assertTrue(fusion.isOrientationValid());
    }

    @Test
    public void aMagnetometerThatDisagreesWithTheGyroscopeMakesTheOrientationInvalid() {
        lieFlatAndTurn(0.5, 1, true);
        // A minute with gyroscope only lets the inertial heading run on without magnetic
        // correction.
        lieFlatAndTurn(0.5, 60, false);
        boolean invalid = false;
        // Up to 50 rounds of 0.1 s each, so the orientation must turn invalid within 5 s of the
        // field freezing.
        for (int i = 0; i < 50 && !invalid; i++) {
            // The field stops turning with the phone, as near a magnet.
            yaw = 0;
            lieFlatAndTurn(0.5, 0.1, true);
            invalid = !fusion.isOrientationValid();
        }
        assertTrue(invalid);
    }

    @Test
    public void angleDifferenceWrapsAcrossPi() {
        // 3 minus -3 is 6, which wraps to 6 - 2π, about -0.283. The reverse order gives the
        // opposite sign.
        assertEquals(6 - 2 * Math.PI, SensorFusion.angleDifference(3, -3), 1e-6);
        assertEquals(2 * Math.PI - 6, SensorFusion.angleDifference(-3, 3), 1e-6);
        // A difference of exactly π is returned as π, not as -π.
        assertEquals(Math.PI, SensorFusion.angleDifference((float) Math.PI, 0), 1e-6);
    }
}
