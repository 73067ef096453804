/*
 * Common base for indoor and outdoor points of interest, holding id, name, HTML description, type,
 * type id, level and two coordinates whose meaning each subclass defines. Its setters are
 * protected and final, so only subclasses and package code fill it in. toString shows only name
 * and type.
 */
package es.zaltaren.sdk.v1;

public abstract class ZaltarenPOI {
    private int poiId;
    /**
     * Indoor POIs read this as x and outdoor POIs as latitude; the second coordinate is read as y
     * or longitude in the same way.
     */
    protected double primaryCoordinate;
    protected double secondaryCoordinate;
    private String name;
    private String htmlDescription;
    private String type;
    private int typeId;
    private int levelId;

    @Override
    public String toString() {
        return "ZaltarenPOI{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    protected final void setPoiId(int poiId) {
        this.poiId = poiId;
    }

    public String getName() {
        return name;
    }

    protected final void setName(String name) {
        this.name = name;
    }

    public String getHtmldescription() {
        return this.htmlDescription;
    }

    protected final void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public int getId() {
        return poiId;
    }

    public String getType() {
        return type;
    }

    protected final void setType(String type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    protected final void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * This getter is protected; ZaltarenIndoorPOI makes it public, and the static filters call it.
     */
    protected int getLevelid() {
        return levelId;
    }

    protected final void setLevelId(int levelId) {
        this.levelId = levelId;
    }


}
