package es.zaltaren.sdk.v1;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that contains all data associated to an marketing event
 *
 */

public class ZaltarenEvent {

    /**
     * Bound to the Looper of the thread that creates the event, and all retries run on it.
     * Creating an event on a thread without a Looper throws.
     */
    final Handler handler = new Handler();
    /**
     * Identifier of the event
     */
    private int id;

    /**
     * Floor ID where the event is located
     */
    private int floorId;

    /**
     * X coordinate
     */
    private float x;

    /**
     * Y coordinate
     */
    private float y;

    /**
     * Radius in the map coordinates
     */
    private float radius;

    /**
     * Name of the event
     */
    private String name;

    /**
     * HTML to show in event
     */
    private String html;

    /**
     * Conversion area where the marketing event is converted
     */
    private ZaltarenConversionArea conversionArea = new ZaltarenConversionArea(new Point2f(0, 0), new Point2f(0, 0), new Point2f(0, 0), new Point2f(0, 0), 0);
    /**
     * Server id
     */
    int serverId = -1;
    /**
     * clicked and serverId together gate the click and conversion reports. serverId stays -1 until
     * a notifySeen reply is parsed.
     */
    boolean clicked = false;

    /**
     * Throws JSONException if any required key is missing. When conversion_area is absent or null,
     * the all-zero default area on floor 0 remains.
     */
    protected ZaltarenEvent(JSONObject event) throws JSONException {
        this.id = event.getInt("id");

        JSONObject zaltarenPosition = event.getJSONObject("position");

        this.floorId = zaltarenPosition.getInt("floor_id");

        this.x = (float) zaltarenPosition.getDouble("x");

        this.y = (float) zaltarenPosition.getDouble("y");

        this.radius = (float) zaltarenPosition.getDouble("radius");

        this.name = event.getString("name");

        this.html = event.getString("info");

        if (!event.isNull("conversion_area")) {
            JSONObject ca = event.getJSONObject("conversion_area");
            JSONObject tl = ca.getJSONObject("topleft");
            JSONObject br = ca.getJSONObject("bottomright");
            JSONObject tr = ca.getJSONObject("topright");
            JSONObject bl = ca.getJSONObject("bottomleft");
            // Narrowed to float like x, y and radius before widening back to double.
            Point2f tlp = new Point2f((float) tl.getDouble("x"), (float) tl.getDouble("y"));
            Point2f brp = new Point2f((float) br.getDouble("x"), (float) br.getDouble("y"));
            Point2f trp = new Point2f((float) tr.getDouble("x"), (float) tr.getDouble("y"));
            Point2f blp = new Point2f((float) bl.getDouble("x"), (float) bl.getDouble("y"));
            // Corners are passed in the constructor's tr, tl, bl, br order, not in the order they
            // were read.
            this.conversionArea = new ZaltarenConversionArea(trp, tlp, blp, brp, ca.getInt("floor_id"));
        }
    }

    public boolean notifySeen(final Context context, final String phoneid) {
        // Always returns true once the request is issued. The outcome only shows later in
        // serverId.
        RestClient.getManager().notifyEventSeen(context, id, phoneid, new AsyncHttpResponseHandler() {
            @Override
            public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A successful seen report resets clicked, so a new click can be reported.
                clicked = false;
                try {
                    // The reply must be JSON with an integer "id". If parsing fails, serverId
                    // keeps its previous value.
                    serverId = new JSONObject(new String(responseBody, "UTF-8")).getInt("id");
                } catch (UnsupportedEncodingException e) {
                    Log.e("Evento", "Problema con ocurrencia de eventos:" + e);
                } catch (JSONException e) {
                    Log.e("Evento", "Problema con ocurrencia de eventos:" + e);
                }
            }

            @Override
            public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "Connection timeout! Retrying in later...", Toast.LENGTH_SHORT).show();
                Log.e("Evento", "Can not notify event seen! Retrying later...");
                // Retries every 30 s with no limit until a request succeeds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifySeen(context, phoneid);
                    }
                }, 30000);
            }
        });
        return true;
    }

    public boolean notifyClicked(final Context applicationContext, final String phoneid) {
        // Refuses when the click was already reported or no seen reply has given a server id yet.
        if (clicked || serverId < 0) {
            return false;
        } else {
            // serverId is read when the request is built. A retry goes through notifyClicked
            // again, so it rereads serverId and rechecks the guard.
            RestClient.getManager().notifyEventClicked(applicationContext, serverId, phoneid, new AsyncHttpResponseHandler() {
                @Override
                public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    clicked = true;
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(applicationContext, "Connection timeout! Retrying later...", Toast.LENGTH_SHORT).show();
                    Log.e("Evento", "Can not notify event clicked! Retrying later... " + error);
                    error.printStackTrace();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyClicked(applicationContext, phoneid);
                        }
                    }, 30000);
                }
            });
            return true;
        }
    }

    public boolean notifyConverted(final Context context, final String phoneid) {
        // Conversion is sent only after a successful click report and a known serverId. Otherwise
        // it returns false and nothing is sent.
        if (clicked && serverId >= 0) {
            RestClient.getManager().notifyEventConverted(context, serverId, phoneid, new AsyncHttpResponseHandler() {
                @Override
                public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(context, "Connection timeout! Retrying later...", Toast.LENGTH_SHORT).show();
                    Log.e("Evento", "Can not notify event converted! Retrying later...");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyConverted(context, phoneid);
                        }
                    }, 30000);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the identifier of the Event
     *
     * @return id of the Event
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the id of the floor where Event is located
     *
     * @return id of the floor
     * @see ZaltarenFloor
     */
    public int getFloor_id() {
        return floorId;
    }

    /**
     * Return the x coordinate of the Event
     *
     * @return x coordinate of the event
     */
    public float getX() {
        return x;
    }

    /**
     * Return the y coordinate of the Event
     *
     * @return y coordinate of the event
     */
    public float getY() {
        return y;
    }

    /**
     * Returns radius of the Event in the map coordination
     *
     * @return radius of the Event (in map coordinates)
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Returns the name of the Event
     *
     * @return name of the Event
     */
    public String getName() {
        return name;
    }

    public String getHtml() {
        return html;
    }

    /**
     * Returns the conversion_area of the Event
     *
     * @return conversion area of the Event
     *
     * @see ZaltarenConversionArea
     */
    public ZaltarenConversionArea getConversionArea() {
        return this.conversionArea;
    }


    @Override
    public String toString() {
        // html is left out of the text.
        return "ZaltarenEvent{" +
                "id=" + id +
                ", floor_id=" + floorId +
                ", x=" + x +
                ", y=" + y +
                ", radius=" + radius +
                ", name='" + name + '\'' +
                ", ca=" + conversionArea.toString() +
                '}';
    }
}
