/*
 * Outdoor point of interest that reads the inherited primary and secondary coordinates as latitude
 * and longitude, with final protected setters for both.
 */
package es.zaltaren.sdk.v1;

public  class ZaltarenOutdoorPOI extends ZaltarenPOI {

    public double getLatitude() {
        return primaryCoordinate;
    }

    protected final void setPrimaryCoordinate(double primaryCoordinate) {
        this.primaryCoordinate = primaryCoordinate;
    }

    public double getLongitude() {
        return secondaryCoordinate;
    }

    protected final void setSecondaryCoordinate(double secondaryCoordinate) {
        this.secondaryCoordinate = secondaryCoordinate;
    }
}
