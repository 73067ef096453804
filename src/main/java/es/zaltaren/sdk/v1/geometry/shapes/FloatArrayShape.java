package es.zaltaren.sdk.v1.geometry.shapes;

/**
 * Common base of the float-array shape classes. It declares no members.
 */
abstract class FloatArrayShape {

    // The values are not stored.
    protected FloatArrayShape(float[] values){
    }

}
