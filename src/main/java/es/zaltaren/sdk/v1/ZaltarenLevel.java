package es.zaltaren.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable floor description; scale is in meters per pixel.
 */
public class ZaltarenLevel implements Parcelable {
    private int levelId;
    private int level;
    private String updatedAt;
    private String mapUrl;
    private double scale;

    public ZaltarenLevel() {

    }

    @Override
    public String toString() {
        return "ZaltarenLevel{" +
                "id=" + levelId +
                ", level=" + level +
                ", updated_at='" + updatedAt + '\'' +
                ", map_url='" + mapUrl + '\'' +
                ", scale=" + scale +
                '}';
    }

    /**
     * Returns the scale of the level image with a meters/pixel ratio
     *
     * @return
     * the scale in meters/pixel
     */
    public double getScale() {
        return scale;
    }

    /**
     * @exclude
     */
    protected final void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Returns the system identifier for the floor
     */
    public int getLevelId() {
        return levelId;
    }

    /**
     * @exclude
     */
    protected final void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    /**
     * Returns the level number for the floor (0, -1, 1, 2, ...)
     */
    public int getLevel() {
        return level;
    }

    /**
     * @exclude
     */
    protected final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Returns the date of the last update of the map
     *
     * @return the date as String
     */
    public String getUpdated_at() {
        return updatedAt;
    }

    /**
     * @exclude
     */
    protected final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns the URL of the map image
     */
    public String getMap_url() {
        return mapUrl;
    }

    /**
     * @exclude
     */
    protected final void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in ZaltarenLevel(Parcel). Reordering either side
        // mixes up fields of the same type.
        dest.writeInt(this.levelId);
        dest.writeInt(this.level);
        dest.writeString(this.updatedAt);
        dest.writeString(this.mapUrl);
        dest.writeDouble(this.scale);
    }

    private ZaltarenLevel(Parcel in) {
        this.levelId = in.readInt();
        this.level = in.readInt();
        this.updatedAt = in.readString();
        this.mapUrl = in.readString();
        this.scale = in.readDouble();
    }

    /**
     * Android finds this field by name when it unparcels, so it must stay public static final and
     * be named CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
        public ZaltarenLevel createFromParcel(Parcel source) {
            return new ZaltarenLevel(source);
        }

        public ZaltarenLevel[] newArray(int size) {
            return new ZaltarenLevel[size];
        }
    };
}
