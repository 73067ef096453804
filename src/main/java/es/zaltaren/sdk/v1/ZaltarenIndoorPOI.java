/*
 * Indoor point of interest with x/y plan coordinates, a level, an optional custom id and a fixed
 * radius. Static helpers filter raw POI lists by level or type and pick out the main entrance. The
 * filters return new lists in input order and leave the input list untouched.
 */
package es.zaltaren.sdk.v1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every element passed to these static filters is cast to ZaltarenPOI or ZaltarenIndoorPOI, so a list of
 * any other type throws ClassCastException.
 */
public class ZaltarenIndoorPOI extends ZaltarenPOI {
	protected String customId;
	protected boolean hasShifts;
	/**
	 * No code in this class changes it, so getRadius returns 5 for every instance.
	 */
	private float radius = 5;
    
    public static List filterByLevelId(List indoor_pois, int levelid) {
        List pois = new ArrayList();
		for (Iterator iterator = indoor_pois.iterator(); iterator.hasNext();) {
			// Cast to the base class, so outdoor POIs pass this filter too.
			ZaltarenPOI zaltarenPOI = (ZaltarenPOI) iterator.next();
			if (zaltarenPOI.getLevelid() == levelid)
				pois.add(zaltarenPOI);
		}
		return pois;
	}

    public static ZaltarenFloorPoint getMainEntrance(List indoor_pois) {
        ZaltarenFloorPoint main = null;
        boolean exit = false;
        // Stops at the first POI whose type is "Acceso principal", so when several match, the
        // first in list order wins. null is returned when none matches, and a POI with a null type
        // throws NullPointerException.
        for(Iterator iterator = indoor_pois.iterator(); iterator.hasNext() && !exit;) {
            ZaltarenIndoorPOI poi = (ZaltarenIndoorPOI) iterator.next();
            String type = poi.getType();
            if (type.equals("Acceso principal")) {
                exit = true;
                // Coordinates are narrowed from double to float.
                main = new ZaltarenFloorPoint((float) poi.getX(), (float) poi.getY(), poi.getLevelid());
            }

        }
        return main;
    }

    public static List filterByType(String type, List indoor_pois) {
		List pois = new ArrayList();
		for (Iterator iterator = indoor_pois.iterator(); iterator.hasNext();) {
			ZaltarenIndoorPOI zaltarenPOI = (ZaltarenIndoorPOI) iterator.next();
			// The POI's type is the receiver of equals, so a null type argument matches nothing
			// rather than throwing.
			if (zaltarenPOI.getType().equals(type)) {
				pois.add(zaltarenPOI);
			}
		}
		return pois;
	}

    /**
     * Get the X coordinate of the possition of the POI
     */
	public double getX() {
		return primaryCoordinate;
	}

    /**
     * @exclude
     */
	protected final void setPrimaryCoordinate(double primaryCoordinate) {
		this.primaryCoordinate = primaryCoordinate;
	}

    /**
     * Get the Y coordinate of the possition of the POI
     */
	public double getY() {
		return secondaryCoordinate;
	}

    /**
     * @exclude
     */
	protected final void setSecondaryCoordinate(double secondaryCoordinate) {
		this.secondaryCoordinate = secondaryCoordinate;
	}

	@Override
	public int getLevelid() {
		return super.getLevelid();
	}

    public float getRadius() {
        return radius;
    }

    public String getCustomId() {
        return customId;
    }

    public boolean isHasShifts() {
        return hasShifts;
    }

}
