package es.zaltaren.sdk.v1;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase que describe un error o aviso de Zaltaren.
 *
 */
public class ZaltarenError implements Parcelable {

    /**
     * Error: no está disponible la API de bluetooth de este sistema
     */
    public final static int BT_NOT_AVAILABLE = 1001;
    /**
     * Error: no hay conexión a Internet
     */
    public final static int INTERNET_NOT_AVAILABLE = 3001;
    /**
     * Error: el usuario está fuera del plano mostrado (sólo aplica en modo de visualización on)
     */
    public final static int USER_NOT_IN_BUILDING = 5001;
    /**
     * Error: Brújula desorientada por ruido magnético
     */
    public static final int NEED_TO_CALIBRATE_MAG = 6001;
    /**
     * Información: Brújula no requiere calibración
     */
    public static final int NO_NEED_TO_CALIBRATE_MAG = 6002;
    /**
     * Información: Brújula volvió a ser funcional
     */
    public static final int COMPASS_NOT_USED = 6003;
    /**
     * Información: Zaltaren pasó a usar brújula
     */
    public static final int COMPASS_USED = 6004;
    /**
     * Android finds this creator by the static field name CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		/*
         * (non-Javadoc)
		 * 
		 * @see
		 * android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
		 */
        public ZaltarenError createFromParcel(Parcel in) {
            return new ZaltarenError(in);
        }

		/*
         * (non-Javadoc)
		 * 
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
        public ZaltarenError[] newArray(int size) {
            return new ZaltarenError[size];
        }
    };
    /**
     * Identificador del error
     */
    public int errorId;
    /**
     * Tipo del error
     */
    public String type;
    /**
     * Nombre del error
     */
    public String name;
    /**
     * Descripción del error
     */
    public String description;
    /**
     * Extras del error
     */
    public Bundle extras;

    /**
     * Constructor
     */
    public ZaltarenError() {

    }

    /**
     * Constructor
     *
     * @param in
     */
    protected ZaltarenError(Parcel in) {
        // Read order is errorId, type, name, description, extras, mirroring writeToParcel.
        errorId = in.readInt();
        // type is a free String and is not tied to ErrorType.
        type = in.readString();
        name = in.readString();
        description = in.readString();
        extras = in.readBundle();
    }

    /*
     * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor's order. The extras bundle is written last.
        dest.writeInt(errorId);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeBundle(extras);
    }

    /**
     * Tipos de errores
     *
     * @see ErrorType#WARNING ErrorType#CRITICAL
     */
    public static enum ErrorType {
        /**
         * Aviso
         */
        WARNING,
        /**
         * Error
         */
        CRITICAL
    }

}
