package es.zaltaren.sdk.v1.filter;

/**
 * Compares summed heading changes from two sources once both timestep sums reach 0.5.
 */
final class TurnDetector {
    private float inertialChange = 0, magneticChange = 0, inertialTime = 0, magneticTime = 0;
    private float cooldown = 0;
    private float lastHeadingChange;
    private boolean lastWasTurn = false;

    public TurnDetector() {}

    // Acquire new data
    public final void appendInertial(float headingChange, float currTimestep) {
        inertialChange += headingChange;
        inertialTime += currTimestep;
        compute();
    }

    public final void appendMagnetic(float headingChange, float currTimestep) {
        magneticChange += headingChange;
        magneticTime += currTimestep;
        compute();
    }

    private void compute() {
        if (cooldown > 0) {
            // The sums were cleared at the turn, so inertialTime is the time since it: the cooldown
            // lasts that many seconds, and the sums keep growing meanwhile.
            if (inertialTime < cooldown) return;
            cooldown = 0;
        }
        // consolidate
        if (!(magneticTime >= 0.5f && inertialTime >= 0.5f)) {
            return;
        }
        lastHeadingChange = Math.abs(inertialChange - magneticChange);
        // Leaves the previous result unchanged, but the sums are still cleared.
        if (lastHeadingChange < 0.0001) {
            // no heading change
        } else if (lastHeadingChange > 0.10471976f) {
            lastWasTurn = true;
            cooldown = 2;
        } else {
            lastWasTurn =  false;
        }
        inertialChange = 0;
        inertialTime = 0;
        magneticChange = 0;
        magneticTime = 0;
    }

    protected final boolean isStraight() {
        return !lastWasTurn;
    }


}
