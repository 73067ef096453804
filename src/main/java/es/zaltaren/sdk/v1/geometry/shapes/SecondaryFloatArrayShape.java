package es.zaltaren.sdk.v1.geometry.shapes;

public final class SecondaryFloatArrayShape extends FloatArrayShape {

    /**
     * Only forwards the values to the FloatArrayShape constructor.
     */
    public SecondaryFloatArrayShape(float[] values){
        super(values);
    }
}
