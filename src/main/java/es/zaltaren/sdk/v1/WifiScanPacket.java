/*
 * Writes a timestamped Wi-Fi scan to a DataOutputStream in the same layout UdpConnection uses for
 * its Wi-Fi section.
 */
package es.zaltaren.sdk.v1;

import android.net.wifi.ScanResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

final class WifiScanPacket {

    private long timestamp;
    private List<ScanResult> scanResults;

    protected WifiScanPacket(long timestamp, List<ScanResult> scanResults){
        this.timestamp = timestamp;
        this.scanResults = scanResults;
    }

    public final void writeTo(DataOutputStream out) throws IOException{
        // timestamp, scan count, then BSSID and level of each scan
        out.writeLong(timestamp);
        out.writeInt(scanResults.size());
        for (ScanResult r : scanResults) {
            // Stripping the colons leaves a hex MAC, e.g. "00:00:00:00:01:0a" becomes 10a, which
            // parses to 266. Six bytes fit easily in a long.
            out.writeLong(Long.parseLong(r.BSSID.replace(":", ""), 16));
            out.writeInt(r.level);
        }
    }
}
