/*
 * Parses a stream of colon-separated lines into simulated locations and replays them to a listener
 * in an endless loop, one every simul_delay_ms. startSimulation reads and checks the whole stream
 * before posting anything, so a bad line aborts before any location is delivered. A single
 * self-reposting runnable on the handler then walks the shared index through the list, and
 * stopSimulation removes it to end the loop.
 */
package es.zaltaren.sdk.v1;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class LocationSimulator {
    private final ReadingBuffer buffer;
    private final Handler handler;
    private int index;

    public LocationSimulator(){
        buffer = new ReadingBuffer();
        handler = new Handler();
        index = 0;
    }

    public final void startSimulation(final long simul_delay_ms, final InputStream is, final LocationListener listener) {

        String string;
        String [] splitted_string;
        final ArrayList<ZaltarenLocation> locations = new ArrayList<>();
        BufferedReader in = null;
        // A new simulation replays its own list from the start.
        index = 0;
        try {

            in = new BufferedReader(new InputStreamReader(is));

            while ((string = in.readLine()) != null) {

                splitted_string = string.split(":");

                // Each line needs exactly eight fields, e.g. "a:1.5:2:90:0:1:3:1". Field 0 is read
                // past, and fields 1 to 7 fill x, y, yaw, level, validTransition, radius and
                // hasorientation. Any other field count throws.
                if (splitted_string.length == 8){

                    ZaltarenLocation location = new ZaltarenLocation("zaltaren_simulated_data");
                    // The time is stamped while parsing, so replayed locations carry the load time
                    // rather than the delivery time.
                    location.setTime(System.currentTimeMillis());
                    location.x = Float.parseFloat(splitted_string[1].trim());
                    location.y = Float.parseFloat(splitted_string[2].trim());
                    location.yaw = Float.parseFloat(splitted_string[3].trim());
                    location.level = Integer.parseInt(splitted_string[4].trim());
                    location.validTransition = Integer.parseInt(splitted_string[5].trim());
                    location.radius = Float.parseFloat(splitted_string[6].trim());
                    location.hasorientation = Integer.parseInt(splitted_string[7].trim());

                    locations.add(location);

                } else {
                    throw new IllegalArgumentException("The string format is not the correct");
                }
            }

            in.close();

            // Handler() binds to the looper of the thread that built the simulator, so onLocation
            // runs on that thread. An empty stream posts nothing.
            if (!locations.isEmpty()) handler.post(new Runnable()
            {
                @Override
                public void run() {
                    if (locations.get(index).hasPosition()){
                        listener.onLocation(locations.get(index), true);
                    } else {
                        listener.onLocation(locations.get(index), false);
                    }

                    // Wraps to 0 after the last entry, e.g. with 3 locations the index runs 0, 1,
                    // 2, 0.
                    index = (index < locations.size()-1) ? index+1 : 0;
                    // Reposting the same runnable keeps the loop going until stopSimulation clears
                    // the handler.
                    handler.postDelayed(this, simul_delay_ms);
                }
            });


        } catch (IOException e) {
            Log.e("location_simulator", "" + e);
            if(in != null){
                try {
                    in.close();
                    // Passing null removes every callback and message queued on this handler,
                    // including a loop left by an earlier start.
                    handler.removeCallbacksAndMessages(null);
                } catch (IOException ex) {
                    // nothing more to clean up
                }
            }
        } catch (IllegalArgumentException e) {
            // A malformed line or number still throws, after the stream is closed.
            try {
                // NumberFormatException extends IllegalArgumentException, so an unparseable number
                // also lands in this branch.
                in.close();
            } catch (IOException ex) {
                // nothing more to clean up
            }
            throw e;
        }

    }

    public final void stopSimulation() {
        // The null token removes every queued runnable, so the replay stops before its next step;
        // with nothing posted it does nothing.
        handler.removeCallbacksAndMessages(null);
    }

    public interface LocationListener {
        void onLocation(ZaltarenLocation location, boolean hasPosition);
    }
}
