package es.zaltaren.sdk.v1;

/**
 * Class that contains all data associated to the conversion area of a event
 *
 */

public class ZaltarenConversionArea {

    private Point2f topRight;

    private Point2f topLeft;

    private Point2f bottomLeft;

    private Point2f bottomRight;

    private int floorId;

    /**
     * Argument order is top-right, top-left, bottom-left, bottom-right. Callers must pass the
     * corners in exactly this order.
     */
    ZaltarenConversionArea(Point2f tr, Point2f tl, Point2f bl, Point2f br, int floor_id) {
        this.topRight = tr;
        this.topLeft = tl;
        this.bottomLeft = bl;
        this.bottomRight = br;
        this.floorId = floor_id;
    }

    /**
     * Returns the top-right corner of the conversion area of a event
     *
     * @return top-right corner of the conversion area of a event
     */
    public Point2f getTopRight() {
        // Returns the stored Point2f itself, so calling set on it changes this area.
        return topRight;
    }

    /**
     * Mutator of the conversion area
     * @param topRight new top-right corner of the conversion area
     */
    public void setTopRight(Point2f topRight) {
        // Stores the given reference without copying it or checking for null. Later set calls on
        // that point change this area.
        this.topRight = topRight;
    }

    /**
     * Returns the top-left corner of the conversion area of a event
     *
     * @return top-left corner of the conversion area of a event
     */
    public Point2f getTopLeft() {
        return topLeft;
    }

    /**
     * Mutator of the conversion area
     *
     * @param topLeft new top-left corner of the conversion area
     */
    public void setTopLeft(Point2f topLeft) {
        this.topLeft = topLeft;
    }

    /**
     * Returns the bottom-left corner of the conversion area of a event
     *
     * @return bottom-left corner of the conversion area of a event
     */
    public Point2f getBottomLeft() {
        return bottomLeft;
    }

    /**
     * Mutator of the conversion area
     *
     * @param bottomLeft new bottom-left corner of the conversion area
     */
    public void setBottomLeft(Point2f bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    /**
     * Returns the bottom-right corner of the conversion area of a event
     *
     * @return bottom-right corner of the conversion area of a event
     */
    public Point2f getBottomRight() {
        return bottomRight;
    }

    /**
     * Mutator of the conversion area
     *
     * @param bottomRight new bottom-right corner of the conversion area
     */
    public void setBottomRight(Point2f bottomRight) {
        this.bottomRight = bottomRight;
    }

    /**
     * Returns the floor id of the conversion area
     * @return the floor id of the conversion area
     */
    public int getFloor_id() {
        return floorId;
    }

    /**
     * Mutator of the floor id of the conversion area
     * @param floor_id floor id of the conversion area
     */
    public void setFloor_id(int floor_id) {
        this.floorId = floor_id;
    }

    /**
     * A null corner prints as "null".
     */
    @Override
    public String toString() {
        return "ZaltarenConversionArea{" +
                "topRight=" + topRight +
                ", topLeft=" + topLeft +
                ", bottomLeft=" + bottomLeft +
                ", bottomRight=" + bottomRight +
                ", floor_id=" + floorId +
                '}';
    }
}
