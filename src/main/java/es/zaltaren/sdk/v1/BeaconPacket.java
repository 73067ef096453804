package es.zaltaren.sdk.v1;

import java.io.DataOutputStream;
import java.util.Collection;

import lombok.SneakyThrows;

import org.altbeacon.beacon.Beacon;

/**
 * Layout: long timestamp, int count, then for each beacon a long id and an int RSSI, 12 bytes
 * each.
 */
class BeaconPacket {

    private long timestamp;
    private Collection<Beacon> beacons;

    protected BeaconPacket(long timestamp, Collection<Beacon> beacons){
        this.timestamp = timestamp;
        this.beacons = beacons;
    }

    /**
     * SneakyThrows rethrows a checked IOException without declaring it, so callers receive it
     * unchecked.
     */
    @SneakyThrows
    public final void writeTo(DataOutputStream out) {

        // timestamp, beacon count, then id and RSSI of each beacon
        out.writeLong(timestamp);
        out.writeInt(beacons.size());
        for (Beacon b : beacons) {
            long beaconId = b.getId2().toInt() * 10000 + b.getId3().toInt();
            out.writeLong(beaconId);
            out.writeInt(b.getRssi());
        }
    }

}
