package es.zaltaren.sdk.v1;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase que define un edificio en el sistema de Zaltaren.
 *
 */
public class ZaltarenBuilding implements Parcelable {
	
	/**
	 * Building identification
	 */
	private int id;
	/**
	 * Name of the building
	 */
	private String name;
	/**
	 * Registered address of the building
	 */
	private String address;
	/**
	 * Date of last update
	 */
	private String lastupdated;
	/**
	 * Latitud
	 */
	private double latitud;
	/**
	 * Longitud
	 */
	private double longitud;
	/**
	 * URL
	 */
	private String url;
	/**
	 * Width in Meters
	 */
	private double width;
	/**
	 * Height in Meters
	 */
	private double height;
	/**
	 * Url of the image thumbnail
	 */
	private String picture_thumb_url;
	/**
	 * Url of the image
	 */
	private String picture_url;
	/**
	 * Rotation (in radians)
	 */
	private double rotation;
	/**
	 * SDK custom id
	 */
	private String customId;
	
	/**
	 * Constructor
	 */
	public ZaltarenBuilding(){

	}
	
	/**
	 * Constructor
	 * @param in parcel to read the building from
	 */
	private ZaltarenBuilding(Parcel in) {
		// Read order must match writeToParcel field for field. customId is neither written nor
		// read, so it is null after unparceling.
		name = in.readString();
		address = in.readString();
		lastupdated = in.readString();
		latitud = in.readDouble();
		longitud = in.readDouble();
		url = in.readString();
		id = in.readInt();
		width = in.readDouble();
		height = in.readDouble();
		picture_url = in.readString();
		picture_thumb_url = in.readString();
		rotation = in.readDouble();
	}
	
	/**
	 * Android finds this creator by the static field name CREATOR.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
       
		public ZaltarenBuilding createFromParcel(Parcel in) {
            return new ZaltarenBuilding(in);
        }

        public ZaltarenBuilding[] newArray(int size) {
            return new ZaltarenBuilding[size];
        }
    };
    
    
	/**
	 * Converts an angle in degrees relative to the building into an angle relative to the earth
	 *
	 * @param degreesAngle angle in degrees
	 * @return building rotation in degrees minus the given angle
	 */
	public double toEarthAngle(float degreesAngle) {
    	// Example: rotation π/2 and degreesAngle 30 give 90 − 30 = 60.
    	return rotation * 180.0 / Math.PI - degreesAngle;
    }
    
	/**
	 * Converts metric coordinates in the building into longitud, latitud
	 *
	 * @param meterX x in meters
	 * @param meterY y in meters
	 * @return point with longitud as x and latitud as y
	 */
	public Point2f toEarthCoordinates(double meterX,double meterY){
    	Point2f result = new Point2f(meterX,meterY);
    	Matrix matrix = new Matrix();
    	float[] pts = new float[2];		
		matrix.reset();		
		// Matrix angles are in degrees. Example: rotation π/2 gives 360 − 90 = 270.
		float angle = 360.0F - (float) (rotation * 180.0 / Math.PI);
		// The pivot is the building's own longitud/latitud in meters, which works out to about
		// (width/2, height/2).
		Point2f center = this.coordinatesToMeters(this.longitud, this.latitud);
		matrix.setRotate(angle, (float) center.x, (float) center.y);		
		// Matrix works on floats, so the point loses double precision before it is rotated.
		pts[0] = (float) result.x;
		pts[1] = (float) result.y;
		matrix.mapPoints(pts);		
		Point2f rotated = new Point2f(pts[0],pts[1]);
		// Rotation is done in meters, and only the rotated point is converted to longitud,
		// latitud.
		result = this.metersToCoordinates(rotated.x,rotated.y);
    	return result;    	
    }
	
	/**
	 * Converts longitud, latitud into metric coordinates in the building
	 *
	 * @param longitud longitud
	 * @param latitud latitud
	 * @return point in meters
	 */
	public Point2f toMetricCoordinates(double longitud,double latitud){
    	Point2f result = this.coordinatesToMeters(longitud, latitud);
    	Matrix matrix = new Matrix();
    	float[] pts = new float[2];		
		matrix.reset();
		float angle = 360.0F - (float) (rotation * 180.0 / Math.PI);
		Point2f center = this.coordinatesToMeters(this.longitud, this.latitud);
		// Rotates by the opposite angle about the same pivot as toEarthCoordinates, and converts
		// before rotating, so the two undo each other.
		matrix.setRotate(-angle, (float) center.x, (float) center.y);		
		pts[0] = (float) result.x;
		pts[1] = (float) result.y;
		matrix.mapPoints(pts);		
		result = new Point2f(pts[0],pts[1]);
    	return result;    	
    }
	
	/**
	 * @return the four corners of the building in longitud, latitud
	 */
	public Point2f[] getDrawingPoints(){
		// Order is (0,0), (w,h), (0,h), (w,0), with the diagonal corners first. The corners are
		// not rotated by rotation.
		Point2f[] result = new Point2f[4];
		result[0] = this.metersToCoordinates(0, 0);
		result[1] = this.metersToCoordinates(this.width, this.height);
		result[2] = this.metersToCoordinates(0, this.height);
		result[3] = this.metersToCoordinates(this.width, 0);
		return result;
	}
	
	/**
	 * Convert coordinates x,y in the model to longitud, latitud
	 * 
	 * @param meterX x in meters
	 * @param meterY y in meters
	 * @return point with longitud as x and latitud as y
	 */
	private Point2f metersToCoordinates(double meterX,double meterY){
    	// Both scale factors are evaluated at the building's latitude, not the point's. At
    	// latitude 0 they are about 110574 m per degree of latitude and 111319 m per degree of
    	// longitude.
    	double latitudiCent = Math.toRadians(this.latitud);
    	double metersPerDegreeLat = 111132.92 - (559.82*Math.cos(2*latitudiCent)) + (1.175*Math.cos(4*latitudiCent)) - (0.0023*Math.cos(6*latitudiCent));
    	double metersPerDegreeLon = (111412.84*Math.cos(latitudiCent)) - (93.5*Math.cos(3*latitudiCent)) + (0.118*Math.cos(5*latitudiCent));
    	double topHeightMeters = this.height/2;
    	double topDegrees = (topHeightMeters/metersPerDegreeLat);
    	// Model origin (0,0) lies half the height south of the building's reference point in
    	// latitude and half the width west of it in longitude.
    	double top = this.latitud - topDegrees;
    	double widthMeters = this.width/2;
    	// cos(topDegrees) is close to 1 for building-sized offsets, so this is about half the
    	// width in degrees of longitude.
    	double leftDegrees = (widthMeters/(metersPerDegreeLon * Math.cos(topDegrees)));
    	double left = this.longitud - leftDegrees;
    	
    	// Example at the equator: meterX 100 adds about 100 / 111319 ≈ 0.0009 degrees.
    	double x= left + (meterX/metersPerDegreeLon);
    	double y = top + (meterY/metersPerDegreeLat);
    	
    	return new Point2f(x,y);		
	}
	
	/**
	 * Convert coordinates longitud, latitud to x,y in the model
	 * 
	 * @param longitud longitud
	 * @param latitud latitud
	 * @return point in meters
	 */
	private Point2f coordinatesToMeters(double longitud,double latitud){
    	// Same scale factors and origin as metersToCoordinates. The two must change together to
    	// stay inverses.
    	double latitudiCent = Math.toRadians(this.latitud);
    	double metersPerDegreeLat = 111132.92 - (559.82*Math.cos(2*latitudiCent)) + (1.175*Math.cos(4*latitudiCent)) - (0.0023*Math.cos(6*latitudiCent));
    	double metersPerDegreeLon = (111412.84*Math.cos(latitudiCent)) - (93.5*Math.cos(3*latitudiCent)) + (0.118*Math.cos(5*latitudiCent));
    	
    	double topHeightMeters = this.height/2;
    	
    	double topDegrees = (topHeightMeters/metersPerDegreeLat);
    	
    	double top = this.latitud - topDegrees;
    	
    	double widthMeters = this.width/2;
    	
    	double leftDegrees = (widthMeters/(metersPerDegreeLon * Math.cos(topDegrees)));
    	
    	double left = this.longitud - leftDegrees;
    	// Subtracts the origin and scales back to meters, the reverse of metersToCoordinates.
    	double x= (longitud - left)*metersPerDegreeLon;
    	double y= (latitud - top)*metersPerDegreeLat;
    	return new Point2f(x,y);	
	}


	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name
	 */
	protected final void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}
	/**
	 * @param address
	 */
	protected final void setAddress(String address) {
		this.address = address;
	}
	/**
	 * @return the lastupdated
	 */
	public String getLastupdated() {
		return lastupdated;
	}
	/**
	 * @param lastupdated
	 *            the lastupdated to set
	 */
	protected final void setLastupdated(String lastupdated) {
		this.lastupdated = lastupdated;
	}
	/**
	 * @return the latitud
	 */
	public double getLatitud() {
		return latitud;
	}
	/**
	 * @param latitud
	 *            the latitud to set
	 */
	protected final void setLatitud(double latitud) {
		this.latitud = latitud;
	}
	/**
	 * @return the longitud
	 */
	public double getLongitud() {
		return longitud;
	}
	/**
	 * @param longitud
	 *            the longitud to set
	 */
	protected final void setLongitud(double longitud) {
		this.longitud = longitud;
	}
	/**
	 * @return the url
	 */
	protected final String getUrl() {
		return url;
	}
	
	/**
	 * Valid only when split(":") yields exactly three pieces. "a:b:c" passes. "a:b", null and
	 * "a:b:" fail, since split drops trailing empty strings.
	 */
	public boolean isValidURL(){
		boolean valid = false;
		if(url != null){
			String[] puntos = url.split(":");
			if(puntos.length == 3){
				valid = true;
			}
		}
		return valid;
		
	}
	
	/**
	 * @param url
	 *            the url to set
	 */
	protected final void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id
	 *            the id to set
	 */
	protected final void setId(int id) {
		this.id = id;
	}
	/**
	 * @return the picture url
	 */
	public String getPicture_url() {
		return picture_url;
	}
	/**
	 * @param picture_url
	 */
	protected final void setPicture_url(String picture_url) {
		this.picture_url = picture_url;
	}
	/**
	 * @return the picture thumbnail url
	 */
	public String getPicture_thumb_url() {
		return picture_thumb_url;
	}
	/**
	 * @param picture_thumb_url
	 */
	protected final void setPicture_thumb_url(String picture_thumb_url) {
		this.picture_thumb_url = picture_thumb_url;
	}
	/**
	 * @return the rotation in radians
	 */
	public double getRotation() {
		return rotation;
	}
	/**
	 * @param rotation
	 */
	protected final void setRotation(double rotation) {
		this.rotation = rotation;
	}
	/**
	 * @return the width in meters
	 */
	public double getWidth() {
		return width;
	}
	/**
	 * @param width
	 */
	protected final void setWidth(double width) {
		this.width = width;
	}
	/**
	 * @return the height in meters
	 */
	public double getHeight() {
		return height;
	}
	/**
	 * @param height
	 */
	protected final void setHeight(double height) {
		this.height = height;
	}
	public String getCustomId() {
		return customId;
	}
	protected final void setCustomId(String customId) {
		this.customId = customId;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is what the Parcel constructor reads. Change both together.
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(lastupdated);
		dest.writeDouble(latitud);
		dest.writeDouble(longitud);
		dest.writeString(url);
		dest.writeInt(id);
		dest.writeDouble(width);
		dest.writeDouble(height);
		dest.writeString(picture_url);
		dest.writeString(picture_thumb_url);
		dest.writeDouble(rotation);
	}

}
