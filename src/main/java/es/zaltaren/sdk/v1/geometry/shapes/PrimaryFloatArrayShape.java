package es.zaltaren.sdk.v1.geometry.shapes;

public final class PrimaryFloatArrayShape extends FloatArrayShape {

    /**
     * Only forwards the values to the FloatArrayShape constructor.
     */
    public PrimaryFloatArrayShape(float[] values){
        super(values);
    }
}
