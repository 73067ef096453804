package es.zaltaren.sdk.v1.geometry.shapes;

public final class SecondaryFloatArrayShape extends FloatArrayShape {

    /**
     * Only forwards the points to the FloatArrayShape constructor.
     */
    public SecondaryFloatArrayShape(float[] points){
        super(points);
    }
}
