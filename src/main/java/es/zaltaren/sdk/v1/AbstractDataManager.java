package es.zaltaren.sdk.v1;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrappers that forward each request to the ApiClient singleton. Results arrive only through
 * the handler passed in.
 */
abstract class AbstractDataManager {

    protected AbstractDataManager() {
    }

    //NEW METHODS
    public void fetchBuildings(final ZaltarenResponseHandler response){
        ApiClient.getClient().getBuildings(response);

    }

    public void fetchLevelsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler response){
        ApiClient.getClient().getFloors(building, response);
    }

    public void fetchIndoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler response){
        ApiClient.getClient().getPointsOfInterest(building, response);
    }

    public void fetchOutdoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler response){
        ApiClient.getClient().getExteriorPois(building, response);
    }

    //OLD DEPRECATED METHODS

    /**
     * Fetches the user's buildings into the given handler.
     */
    @Deprecated
    public void fetchBuildings(final ZaltarenBuildingsResponseHandler responseHandler){
        ApiClient.getClient().getBuildingsLegacy(responseHandler);
    }

    @Deprecated
    public void fetchLevelsForBuilding(ZaltarenBuilding building, ZaltarenLevelsResponseHandler responseHandler){
        ApiClient.getClient().getLevels(building, responseHandler);
    }

    @Deprecated
    public void fetchIndoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenPOIsResponseHandler responseHandler) {
        ApiClient.getClient().getOutdoorPois(building, responseHandler);
    }

    @Deprecated
    public void fetchOutdoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenPOIsResponseHandler responseHandler) {
        ApiClient.getClient().getExteriorPoisLegacy(building, responseHandler);
    }

    /**
     * Returns a new list with the POIs whose level id matches, and leaves the input unchanged.
     * Every element must be a ZaltarenPOI, or the cast throws ClassCastException.
     */
    @Deprecated
    public List filterIndoorPOIsbyLevel(List indoor_pois, ZaltarenLevel level){

        ArrayList pois = new ArrayList();
        for (Object aIndoor_pois : indoor_pois) {
            ZaltarenPOI poi = (ZaltarenPOI) aIndoor_pois;
            if (poi.getLevelid() == level.getLevelId()) {
                pois.add(poi);
            }
        }
        return pois;
    }

    @Deprecated
    public void fetchRouteCalculatorForBuilding(ZaltarenBuilding building, ArrayList levels, ZaltarenRouteCalculatorResponseHandler responseHandler) {
        ApiClient.getClient().getRouteCalculator(building, responseHandler);
    }

    public void fetchRouteCalculatorForBuilding(ZaltarenBuilding building, ZaltarenRouteCalculatorResponseHandler responseHandler) {
        ApiClient.getClient().getRouteCalculator(building, responseHandler);
    }

    /**
     * The map arrives as a file through the FileAsyncHttpResponseHandler.
     */
    public void fetchMapForLevel(ZaltarenLevel level, FileAsyncHttpResponseHandler responseHandler) {
        ApiClient.getClient().downloadMap(level, responseHandler);

    }

    /**
     * Built per call for the given building and phone id, without going through ApiClient.
     */
    public ZaltarenCalibrationManager getCalibrationManager(ZaltarenBuilding building, String phoneId) {
        return ZaltarenCalibrationManager.forBuilding(building, phoneId);
    }

    public void fetchEventsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler responseHandler) {
            ApiClient.getClient().getEvents(building, responseHandler);

    }

    public void notifyPhoneNumber(Context context, String phoneId, Long phoneNumber, AsyncHttpResponseHandler responseHandler){
        ApiClient.getClient().notifyIdentifier(context, phoneId, phoneNumber, responseHandler);
    }


}
