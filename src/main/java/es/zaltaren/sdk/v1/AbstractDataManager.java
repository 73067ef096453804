package es.zaltaren.sdk.v1;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrappers that forward each request to the shared BuildingsRestClient. Results arrive only
 * through the handler passed in.
 */
abstract class AbstractDataManager {

    protected AbstractDataManager() {
    }

    //NEW METHODS
    public void fetchBuildings(final ZaltarenResponseHandler response){
        RestClient.getManager().getBuildings(response);

    }

    public void fetchLevelsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler response){
        RestClient.getManager().getFloors(building, response);
    }

    public void fetchIndoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler response){
        RestClient.getManager().getPointsOfInterest(building, response);
    }

    public void fetchOutdoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler response){
        RestClient.getManager().getExteriorPois(building, response);
    }

    //OLD DEPRECATED METHODS

    /**
     * Fetches the user's buildings into the given handler.
     */
    @Deprecated
    public void fetchBuildings(final ZaltarenBuildingsResponseHandler responseHandler){
        RestClient.getManager().getBuildingsLegacy(responseHandler);
    }

    @Deprecated
    public void fetchLevelsForBuilding(ZaltarenBuilding building, ZaltarenLevelsResponseHandler responseHandler){
        RestClient.getManager().getLevels(building, responseHandler);
    }

    @Deprecated
    public void fetchIndoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenPOIsResponseHandler responseHandler) {
        RestClient.getManager().getOutdoorPois(building, responseHandler);
    }

    @Deprecated
    public void fetchOutdoorPOIsForBuilding(ZaltarenBuilding building, ZaltarenPOIsResponseHandler responseHandler) {
        RestClient.getManager().getExteriorPoisLegacy(building, responseHandler);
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
        RestClient.getManager().getRouteCalculator(building, responseHandler);
    }

    public void fetchRouteCalculatorForBuilding(ZaltarenBuilding building, ZaltarenRouteCalculatorResponseHandler responseHandler) {
        RestClient.getManager().getRouteCalculator(building, responseHandler);
    }

    /**
     * The map arrives as a file through the FileAsyncHttpResponseHandler.
     */
    public void fetchMapForLevel(ZaltarenLevel level, FileAsyncHttpResponseHandler responseHandler) {
        RestClient.getManager().downloadMap(level, responseHandler);

    }

    /**
     * Built per call for the given building and phone id, without going through the REST client.
     */
    public ZaltarenCalibrationManager getCalibrationManager(ZaltarenBuilding building, String phoneId) {
        return ZaltarenCalibrationManager.forBuilding(building, phoneId);
    }

    public void fetchEventsForBuilding(ZaltarenBuilding building, ZaltarenResponseHandler responseHandler) {
            RestClient.getManager().getEvents(building, responseHandler);

    }

    /**
     * Fetches levels, indoor and outdoor POIs, events and the route calculator in one request.
     */
    public abstract void fetchBuildingInfo(ZaltarenBuilding building, ZaltarenBuildingInfoCallback callback);

    public void notifyPhoneNumber(Context context, String phoneId, Long phoneNumber, AsyncHttpResponseHandler responseHandler){
        RestClient.getManager().notifyIdentifier(context, phoneId, phoneNumber, responseHandler);
    }


}
