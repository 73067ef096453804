/*
 * Fetches building ("projects") data through the inherited get and turns the JSON responses into
 * SDK model objects, handing them to callbacks instead of returning them. getBuildings and
 * getBuildingsLegacy request the project list and map each array element to a ZaltarenBuilding;
 * they differ only in which handler method gets the list. getOutdoorPois requests one project's
 * points of interest. fetchBuildingInfo requests one project and gathers its levels, indoor POIs,
 * events, outdoor POIs and a route calculator into a keyed table. Each success handler decodes the
 * body as UTF-8 before parsing, each failure handler forwards status, body and error, and every
 * error callback receives null in place of the headers.
 */
package es.zaltaren.sdk.v1;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BuildingsRestClient extends RestClient {

	/**
	 * Issues one GET on "projects" with empty parameters and returns at once; the outcome arrives
	 * later through one of the handler's two callbacks.
	 */
	@Override
	protected final void getBuildings(final ZaltarenResponseHandler rh) {

		RequestParams params = new RequestParams();
		get("projects", params, new AsyncHttpResponseHandler() {

			@Override
			public final void onSuccess(final int statusCode,
					final Header[] headers, final byte[] responseBody) {

				// Any parse error aborts the whole list and reaches rh.onErrorReceived. A missing
				// required key such as "id", "server_url", "rotation" or "sergas_properties" is
				// one such error. "updated_at" is optional.
				try {
					String AnsiiResponse = new String(responseBody, "UTF-8");

					List<ZaltarenBuilding> buildings = new ArrayList<ZaltarenBuilding>();

					// The body must be a top-level JSON array, so an object or malformed text
					// throws here; an empty array "[]" skips the loop and delivers an empty list.
					JSONArray jZaltarenBuilding = new JSONArray(AnsiiResponse);

					for (int i = 0; i < jZaltarenBuilding.length(); i++) {
						ZaltarenBuilding aux = new ZaltarenBuilding();
						aux.setName(jZaltarenBuilding.getJSONObject(i).getString(
								"name"));
						aux.setAddress(jZaltarenBuilding.getJSONObject(i)
								.getString("description"));
						// A missing "updated_at" leaves the value null instead of failing, unlike
						// the required "name" and "description" read just above.
						aux.setLastupdated(jZaltarenBuilding.getJSONObject(i)
								.optString("updated_at", null));

						// isNull is true both when "location" is absent and when it is JSON null,
						// so either case leaves latitude and longitude unset; when it is present,
						// both "lat" and "lng" are required.
						if (!jZaltarenBuilding.getJSONObject(i).isNull("location")) {
							JSONObject jsonLocation = jZaltarenBuilding
									.getJSONObject(i).getJSONObject("location");
							aux.setLatitud(jsonLocation.getDouble("lat"));
							aux.setLongitud(jsonLocation.getDouble("lng"));
						}

						if (!jZaltarenBuilding.getJSONObject(i).isNull("dimensions")) {
							JSONObject jsonDimensions = jZaltarenBuilding
									.getJSONObject(i)
									.getJSONObject("dimensions");

							aux.setWidth(jsonDimensions.getDouble("width"));
							// The JSON "length" becomes the height: {"width": 20, "length": 35}
							// gives width 20 and height 35.
							aux.setHeight(jsonDimensions.getDouble("length"));
						}

						// "id" and "server_url" are required even though they are read after the
						// optional blocks, so lacking either still fails the whole response.
						aux.setId(jZaltarenBuilding.getJSONObject(i).getInt("id"));
						aux.setUrl(jZaltarenBuilding.getJSONObject(i).getString(
								"server_url"));

						// Both picture URLs are optional; an absent or null value leaves the
						// matching setter uncalled.
						if (!jZaltarenBuilding.getJSONObject(i).isNull(
								"picture_url")) {
							aux.setPicture_url(jZaltarenBuilding.getJSONObject(i)
									.getString("picture_url"));
						}

						if (!jZaltarenBuilding.getJSONObject(i).isNull(
								"picture_thumb_url")) {
							aux.setPicture_thumb_url(jZaltarenBuilding.getJSONObject(i)
									.getString("picture_thumb_url"));
						}
						aux.setRotation(jZaltarenBuilding.getJSONObject(i).getDouble("rotation"));
						
						// The "sergas_properties" object itself is required, while its "custom_id"
						// may be absent or null.
						JSONObject sergasProperties = jZaltarenBuilding.getJSONObject(i).getJSONObject("sergas_properties");
						
						if (! sergasProperties.isNull("custom_id")){
							aux.setCustomId(sergasProperties.getString("custom_id"));
						}

						buildings.add(aux);
					}

					// Called once with the full list, only after every element has been mapped.
					rh.onListReceived(buildings);
				} catch (Exception e) {
					Log.e("RestClient", "Error obtaining buildings: " + e);
					rh.onErrorReceived(statusCode, null, responseBody, e);
				}
			}

			// Transport or HTTP failures skip parsing entirely and go straight to
			// rh.onErrorReceived.
			@Override
			public final void onFailure(final int statusCode,
					final Header[] headers, final byte[] responseBody,
					final Throwable error) {
				rh.onErrorReceived(statusCode, null, responseBody,
						error);
			}
		});
	}
	
	/**
	 * Sends the same request and maps each element by the same rules as getBuildings, but hands
	 * the list to onBuildingsReceived on the older handler type; a change to the mapping in one
	 * method does not reach the other.
	 */
	@Override
	protected final void getBuildingsLegacy(final ZaltarenBuildingsResponseHandler rh) {

		RequestParams params = new RequestParams();
		get("projects", params, new AsyncHttpResponseHandler() {

			@Override
			public final void onSuccess(final int statusCode,
					final Header[] headers, final byte[] responseBody) {

				try {
					String AnsiiResponse = new String(responseBody, "UTF-8");

					List<ZaltarenBuilding> buildings = new ArrayList<ZaltarenBuilding>();

					JSONArray jZaltarenBuilding = new JSONArray(AnsiiResponse);

					for (int i = 0; i < jZaltarenBuilding.length(); i++) {
						ZaltarenBuilding aux = new ZaltarenBuilding();
						aux.setName(jZaltarenBuilding.getJSONObject(i).getString(
								"name"));
						aux.setAddress(jZaltarenBuilding.getJSONObject(i)
								.getString("description"));
						aux.setLastupdated(jZaltarenBuilding.getJSONObject(i)
								.optString("updated_at", null));

						if (!jZaltarenBuilding.getJSONObject(i).isNull("location")) {
							JSONObject jsonLocation = jZaltarenBuilding
									.getJSONObject(i).getJSONObject("location");
							aux.setLatitud(jsonLocation.getDouble("lat"));
							aux.setLongitud(jsonLocation.getDouble("lng"));
						}

						if (!jZaltarenBuilding.getJSONObject(i).isNull("dimensions")) {
							JSONObject jsonDimensions = jZaltarenBuilding
									.getJSONObject(i)
									.getJSONObject("dimensions");

							aux.setWidth(jsonDimensions.getDouble("width"));
							aux.setHeight(jsonDimensions.getDouble("length"));
						}

						aux.setId(jZaltarenBuilding.getJSONObject(i).getInt("id"));
						aux.setUrl(jZaltarenBuilding.getJSONObject(i).getString(
								"server_url"));

						if (!jZaltarenBuilding.getJSONObject(i).isNull(
								"picture_url")) {
							aux.setPicture_url(jZaltarenBuilding.getJSONObject(i)
									.getString("picture_url"));
						}

						if (!jZaltarenBuilding.getJSONObject(i).isNull(
								"picture_thumb_url")) {
							aux.setPicture_thumb_url(jZaltarenBuilding.getJSONObject(i)
									.getString("picture_thumb_url"));
						}
						aux.setRotation(jZaltarenBuilding.getJSONObject(i).getDouble("rotation"));
						
						JSONObject sergasProperties = jZaltarenBuilding.getJSONObject(i).getJSONObject("sergas_properties");
						
						if (! sergasProperties.isNull("custom_id")){
							aux.setCustomId(sergasProperties.getString("custom_id"));
						}
						
						buildings.add(aux);
					}

					rh.onBuildingsReceived(buildings);
				} catch (Exception e) {
					Log.e("RestClient", "Error obtaining buildings: " + e);
					rh.onErrorReceived(statusCode, null, responseBody, e);
				}
			}

			@Override
			public final void onFailure(final int statusCode,
					final Header[] headers, final byte[] responseBody,
					final Throwable error) {
				rh.onErrorReceived(statusCode, null, responseBody,
						error);
			}
		});
	}
	
	/**
	 * Appends one ZaltarenIndoorPOI per element to pois, keeping earlier entries, and lets a
	 * JSONException from a missing required key propagate; POIs mapped before the failing element
	 * stay in the list.
	 */
	@Override
	protected final void addIndoorPois(List pois, JSONArray poisObjectList) throws JSONException {
		for (int i =0; i < poisObjectList.length(); i++){
			ZaltarenIndoorPOI auxPOI = new ZaltarenIndoorPOI();
			
			auxPOI.setPoiId(poisObjectList.getJSONObject(i).getInt("id"));
			auxPOI.setName(poisObjectList.getJSONObject(i).getString("name"));
			auxPOI.setHtmlDescription(poisObjectList.getJSONObject(i).getString("info"));

			// "position" is required and supplies the level through "floor_id" plus the x and y
			// coordinates.
			JSONObject jsonposition = poisObjectList.getJSONObject(i).getJSONObject("position");

			auxPOI.setLevelId(jsonposition.getInt("floor_id"));
			auxPOI.setPrimaryCoordinate(jsonposition.getDouble("x"));
			auxPOI.setSecondaryCoordinate(jsonposition.getDouble("y"));
			
			// parsePoiType receives the whole element, not just "position".
			parsePoiType(auxPOI, poisObjectList.getJSONObject(i));

			JSONObject sergasProperties = poisObjectList.getJSONObject(i).getJSONObject("sergas_properties");
						
			if (! sergasProperties.isNull("custom_id")){
				auxPOI.customId = sergasProperties.getString("custom_id");
			}
			
			// Unlike "custom_id", "has_shifts" is required: {"custom_id": null, "has_shifts":
			// true} leaves customId unset and sets hasShifts true, while omitting "has_shifts"
			// throws.
			auxPOI.hasShifts = sergasProperties.getBoolean("has_shifts");
			
			pois.add(auxPOI);
		}
	}
	
	/**
	 * Requests "projects/{id}/points_of_interest", so a building with id 7 gives
	 * "projects/7/points_of_interest"; the elements become ZaltarenIndoorPOI objects.
	 */
	@Override
	protected final void getOutdoorPois(ZaltarenBuilding building, final ZaltarenPOIsResponseHandler rh){
		RequestParams params = new RequestParams();
		get("projects/"+ building.getId() + "/points_of_interest", params, new AsyncHttpResponseHandler() {

			@Override
			public final void onSuccess(final int statusCode,
					final Header[] headers, final byte[] responseBody) {
				try {
					String AnsiiResponse = new String(responseBody, "UTF-8");
					JSONArray poisObjectList = new JSONArray(AnsiiResponse);
					List<ZaltarenIndoorPOI> pois = new ArrayList<ZaltarenIndoorPOI>();
					
					// Each element follows the same key rules as addIndoorPois: "id", "name",
					// "info", "position" and "sergas_properties.has_shifts" required, "custom_id"
					// optional.
					for (int i =0; i < poisObjectList.length(); i++){
						ZaltarenIndoorPOI auxPOI = new ZaltarenIndoorPOI();
						
						auxPOI.setPoiId(poisObjectList.getJSONObject(i).getInt("id"));
						auxPOI.setName(poisObjectList.getJSONObject(i).getString("name"));
						auxPOI.setHtmlDescription(poisObjectList.getJSONObject(i).getString("info"));

						JSONObject jsonposition = poisObjectList.getJSONObject(i).getJSONObject("position");

						auxPOI.setLevelId(jsonposition.getInt("floor_id"));
						auxPOI.setPrimaryCoordinate(jsonposition.getDouble("x"));
						auxPOI.setSecondaryCoordinate(jsonposition.getDouble("y"));

						parsePoiType(auxPOI, poisObjectList.getJSONObject(i));
						
						JSONObject sergasProperties = poisObjectList.getJSONObject(i).getJSONObject("sergas_properties");
						
						if (! sergasProperties.isNull("custom_id")){
							auxPOI.customId = sergasProperties.getString("custom_id");
						}
						
						auxPOI.hasShifts = sergasProperties.getBoolean("has_shifts");
						
						pois.add(auxPOI);
					}
					
					// Reached only if every element parsed. Otherwise the exception is logged and
					// reaches rh.onErrorReceived.
					rh.onPOIsReceived(pois);
				} catch(Exception e){
					Log.e("RestClient", "Error obtaining indoor POIs: " + e);
					rh.onErrorReceived(statusCode, null, responseBody, e);
				}
			}

			@Override
			public final void onFailure(final int statusCode,
					final Header[] headers, final byte[] responseBody,
					final Throwable error) {
				rh.onErrorReceived(statusCode, null, responseBody, error);
			}
		});
	}

	/**
	 * Requests "projects/{id}" and, on success, builds the whole building model in one pass before
	 * calling callback.onSuccess once.
	 */
	@SuppressWarnings("unchecked")
	protected final void fetchBuildingInfo(ZaltarenBuilding building,
			final ZaltarenBuildingInfoCallback callback) {
		RequestParams params = new RequestParams();
		get("projects/" + building.getId(), params,
				new AsyncHttpResponseHandler() {
					@Override
					public final void onSuccess(int i, Header[] headers,
							byte[] bytes) {

						try {

							String response = new String(bytes, "UTF-8");
							JSONObject jsonResponse = new JSONObject(response);

							// All five top-level keys are required. If any is missing, the error
							// is logged and reaches callback.onError.
							JSONArray floorsJA = jsonResponse
									.getJSONArray("floors");
							JSONArray indoorpoisJA = jsonResponse
									.getJSONArray("indoor_pois");
							JSONArray outdoorpoisJA = jsonResponse
									.getJSONArray("outdoor_pois");
							JSONArray eventsJA = jsonResponse
									.getJSONArray("events");
							JSONObject pathsJO = jsonResponse
									.getJSONObject("paths");

							List<ZaltarenLevel> levels = new ArrayList<ZaltarenLevel>();
							// Each helper appends to a freshly created list; a JSONException
							// raised while filling any of them abandons the partly built lists and
							// ends in callback.onError.
							addLevels(levels, floorsJA);

							List<ZaltarenIndoorPOI> indoorPOIs = new ArrayList<ZaltarenIndoorPOI>();
							addIndoorPois(indoorPOIs, indoorpoisJA);

							List<ZaltarenEvent> events = new ArrayList<ZaltarenEvent>();
							addEvents(events, eventsJA);

							List<ZaltarenOutdoorPOI> outdoorPOIs = new ArrayList<ZaltarenOutdoorPOI>();
							addExteriorPois(outdoorPOIs, outdoorpoisJA);

							// The calculator's graphs come from the required "paths" object.
							ZaltarenRouteCalculator r = new ZaltarenRouteCalculator();
							r.setGraphs(new PathGraphs(pathsJO));

							// Construimos y devolvemos el objeto con los
							// datos anteriores
							Hashtable<String, Object> result = new Hashtable<String, Object>();
							// Callers look values up by these keys; "pois" holds the indoor POI
							// list, while outdoor ones sit under "outdoorPOIs".
							result.put("levels",
									levels);
							result.put("pois",
									indoorPOIs);
							result.put("events",
									events);
							result.put(
									"outdoorPOIs",
									outdoorPOIs);
							result.put(
									"routeCalculator",
									r);

							callback.onSuccess(result);

						} catch (UnsupportedEncodingException | JSONException e) {
							 // The catch covers encoding and JSON errors; the status i and raw
							 // bytes go to callback.onError with null headers.
							 Log.e("RestClient", "Error: " + e);
							 callback.onError(i, null, bytes, e);
						}

					}

					// A network or HTTP failure skips parsing and forwards the throwable
					// unchanged.
					@Override
					public final void onFailure(int i, Header[] headers,
							byte[] bytes, Throwable throwable) {
						callback.onError(i, null, bytes, throwable);
					}
				});
	}
}
