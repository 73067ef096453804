package es.zaltaren.sdk.v1;

/**
 * Clase que define un punto en un piso con un ID de piso concreto.
 *
 */
public class ZaltarenFloorPoint extends Point2f {

    /**
     * The -1 default is always replaced, since the only constructor sets floor.
     */
    private int floor = -1;

    /**
     * Constructor
     *
     * @param x floor coordinate
     * @param y floor coordinate
     * @param f floor identificator
     */
    public ZaltarenFloorPoint(float x, float y, int f) {
        // Float coordinates are widened to double in Point2f.
        super(x, y);
        floor = f;
    }

    /**
     * Method that obtains the floor identificator of the point
     *
     * @return floor identificator
     */
    public int getFloor() {
        return floor;
    }

    @Override
    public String toString() {
        return "ZaltarenFloorPoint{" +
                "x=" + x +
                ", y=" + y +
                ", floorId=" + floor +
                '}';
    }
}
