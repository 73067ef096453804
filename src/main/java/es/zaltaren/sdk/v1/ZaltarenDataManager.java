/*
 * Singleton that passes building-info requests unchanged to RestClient's manager; the result
 * reaches the caller only through the given callback.
 */
package es.zaltaren.sdk.v1;

public final class ZaltarenDataManager extends AbstractDataManager {

    private static final ZaltarenDataManager instance = new ZaltarenDataManager();

    private ZaltarenDataManager() {
    }

    /**
     * Obtiene la instancia única del ZaltarenDataManager
     *
     * @return Instancia del ZaltarenDataManager
     */
    protected static ZaltarenDataManager getInstance() {
        return instance;
    }

    @Override
    public final void fetchBuildingInfo(ZaltarenBuilding building, ZaltarenBuildingInfoCallback callback) {
        RestClient.getManager().fetchBuildingInfo(building, callback);
    }
}
