package es.zaltaren.sdk.v1;

/**
 * Clase que representa un punto 2D con coordenadas x e y
 *
 */
public class Point2f {

     /**
      * Protected so that subclasses such as ZaltarenFloorPoint read the coordinates directly.
      */
     protected double x;
     protected double y;

    /**
     * Constructor por defecto
     */
    public Point2f(){
        x = 0;
        y = 0;
    }

    /**
     * Constructor con parametros
     *
     * @param _x coordenada x
     * @param _y coordenada y
     */
    public Point2f(double _x, double _y){
        x = _x;
        y = _y;
    }

    /**
     * Función que calcula la distancia entre dos puntos
     *
     * @param p1 punto uno
     * @param p2 punto dos
     * @return distancia entre los dos puntos en float
     */
    public static float dist(Point2f p1, Point2f p2) {
        // Euclidean distance computed in double and then narrowed to float. Example: (0,0) and
        // (3,4) give 5.0f.
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    @Override
    public String toString() {
        return "Point2f{" +
                " x=" + x +
                ", y=" + y +
                '}';
    }

    /**
     * Método que devuelve la coordenada x
     * @return Coordenada x
     */
    public double getX() {
        return x;
    }

     /**
     * Método que devuelve la coordenada y
     * @return Coordenada y
     */
    public double getY() {
        return y;
    }


    /**
     * Método para modificar los valores del punto
     *
     * @param _x nueva coordenada x
     * @param _y nueva coordenada y
     */
    public final void set(double _x,double _y){
    	// Final, so subclasses cannot change how both coordinates are replaced together.
    	x = _x;
    	y = _y;
    }
}
