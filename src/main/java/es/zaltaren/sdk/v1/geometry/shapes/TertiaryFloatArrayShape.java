package es.zaltaren.sdk.v1.geometry.shapes;

public final class TertiaryFloatArrayShape extends FloatArrayShape {

    /**
     * Only forwards the values to the FloatArrayShape constructor.
     */
    public TertiaryFloatArrayShape(float[] values){
        super(values);
    }
}
