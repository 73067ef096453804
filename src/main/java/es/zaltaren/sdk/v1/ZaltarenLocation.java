package es.zaltaren.sdk.v1;

import android.location.Location;
import android.os.Bundle;

/**
 * A data class for the locations from the positioning server. It containts all the information calculated by the
 * SDK for the current location
 *
 */
public class ZaltarenLocation extends Location {


    /**
     * The latency, in milliseconds, between the smartphone and the positioning server
     */
    public long ping;

    /**
     * Last received x value (from the received floor plan)
     */
    public float x;

    /**
     * Last received y value (from the received floor plan)
     */
    public float y;

    /**
     * Last received bearing direction, in degrees
     */
    public float yaw;

    /**
     * Last received floor level
     *
     */
    public int level;

    /**
     * translation probability
     *      - 0 => unknown situation
     *      - 1 => translated, you left the area covered by the calibrations
     *      - 2 => no transition, you stay in the middle of the calibration cloud
     *      - 3 => user left the building
     *      - 4 => entering or leaving the building
     */
    public int validTransition;

    /**
     * Last received float radius indicating estimated error radius of position
     *
     */
    public float radius;

    /**
     * Is the system able to produce directions (bearings) along the floor (floor calibrations OK)
     */
    public int hasorientation;

    /**
     * Last received float from magneticchange field
     *
     * @deprecated
     */
    @Deprecated
    public float yawchange;

    public ZaltarenLocation(String provider) {
        super(provider);
    }

    public ZaltarenLocation(Location l) {
        super(l);
    }

    /**
     * Location's own parcel format does not carry subclass fields, so they are copied into extras
     * before sending. This replaces any extras already set.
     */
    protected final void saveToExtras() {
        Bundle e = new Bundle();

        e.putLong("ping", this.ping);
        e.putFloat("x", this.x);
        e.putFloat("y", this.y);
        e.putFloat("yaw", this.yaw);
        e.putInt("level", this.level);
        e.putInt("validTransition", this.validTransition);
        e.putFloat("radius", this.radius);
        e.putInt("hasorientation", this.hasorientation);
        e.putFloat("yawchange", this.yawchange);
        super.setExtras(e);
    }

    /**
     * With no extras, the fields keep their current values. Missing keys read as 0. The keys must
     * match saveToExtras.
     */
    protected final void loadFromExtras() {
        if (this.getExtras() != null) {
            this.ping = this.getExtras().getLong("ping");
            this.x = this.getExtras().getFloat("x");
            this.y = this.getExtras().getFloat("y");
            this.yaw = this.getExtras().getFloat("yaw");
            this.level = this.getExtras().getInt("level");
            this.validTransition = this.getExtras().getInt("validTransition");
            this.radius = this.getExtras().getFloat("radius");
            this.hasorientation = this.getExtras().getInt("hasorientation");
            this.yawchange = this.getExtras().getFloat("yawchange");
        }
    }

    /**
     * A position with x or y exactly 0 counts as having no position, even if the other axis is
     * set.
     */
    protected final boolean hasPosition(){
        boolean res = false;
        if (this.x != 0 && this.y != 0)
            res = true;

        return res;
    }
}
