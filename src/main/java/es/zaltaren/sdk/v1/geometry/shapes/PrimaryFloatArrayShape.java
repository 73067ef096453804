package es.zaltaren.sdk.v1.geometry.shapes;

public final class PrimaryFloatArrayShape extends FloatArrayShape {

    /**
     * Only forwards the points to the FloatArrayShape constructor.
     */
    public PrimaryFloatArrayShape(float[] points){
        super(points);
    }
}
