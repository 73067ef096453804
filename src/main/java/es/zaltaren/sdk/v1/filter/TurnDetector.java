package es.zaltaren.sdk.v1.filter;

/**
 * Compares summed heading changes from two sources once both timestep sums reach 0.5.
 */
final class TurnDetector {
    private float sA = 0, sM = 0, sA2 = 0, sM2 = 0;
    private float cooldown = 0;
    private float lastHeadingChange;
    private boolean lastWasTurn = false;

    public TurnDetector() {}

    // Acquire new data
    public final void appendA(float va, float currTimestep) {
        sA += va;
        sA2 += currTimestep;
        compute();
    }

    public final void appendM(float norma, float currTimestep) {
        sM += norma;
        sM2 += currTimestep;
        compute();
    }

    private void compute() {
        if (cooldown > 0) {
            // The sums were cleared at the turn, so sA2 is the time since it: the cooldown lasts
            // that many seconds, and the sums keep growing meanwhile.
            if (sA2 < cooldown) return;
            cooldown = 0;
        }
        // consolidate
        if (!(sM2 >= 0.5f && sA2 >= 0.5f)) {
            return;
        }
        lastHeadingChange = Math.abs(sA - sM);
        // Leaves the previous result unchanged, but the sums are still cleared.
        if (lastHeadingChange < 0.0001) {
            // no heading change
        } else if (lastHeadingChange > 0.10471976f) {
            lastWasTurn = true;
            cooldown = 2;
        } else {
            lastWasTurn =  false;
        }
        sA = 0;
        sA2 = 0;
        sM = 0;
        sM2 = 0;
    }

    protected final boolean isStraight() {
        return !lastWasTurn;
    }


}
