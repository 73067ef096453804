package es.zaltaren.sdk.v1.geometry.shapes;

public final class TertiaryFloatArrayShape extends FloatArrayShape {

    /**
     * Only forwards the points to the FloatArrayShape constructor.
     */
    public TertiaryFloatArrayShape(float[] points){
        super(points);
    }
}
