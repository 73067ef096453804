/*
 * Exchanges positioning data with a server over one UDP socket. Sensor callbacks store the latest
 * pedometer pose, yaw, magnetic field, Wi-Fi and beacon scans through setters, and each fresh
 * reading raises a has-flag. The 1 Hz loop in run() packs the current state into one datagram to
 * host:port and lowers the flags it used. start() launches that loop, which opens the socket and
 * starts PoseReceiver on it; the receiver turns each reply into a pose broadcast and a STATUS
 * broadcast. stop() ends both loops and closes the socket, while stopSending() only pauses
 * outgoing packets.
 */
package es.zaltaren.sdk.v1;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Sends one sensor packet per second to host:port over UDP, and a second thread on the same socket
 * turns each incoming pose datagram into "ZALTAREN_POSE" and "STATUS" broadcasts.
 */
final class UdpConnection implements Runnable {

    /**
     * Static, so every instance targets the same port; it is read on each send, so a change
     * applies from the next packet.
     */
    public static int port;

    /**
     * Resolved with InetAddress.getByName on every send; a lookup failure is an IOException, which
     * is logged, and the loop tries again a second later.
     */
    public static String host;

    private long sessionId;

    /**
     * Shared by the sender and receiver loops; both keep going while it is true.
     */
    protected boolean running;

    /**
     * Sent in each packet and echoed in every STATUS broadcast as "motionprob".
     */
    protected float motionProb;

    protected float nac = 0.0f;

    private float pedometerX, pedometerY, pedometerYaw, yaw;

    private float magneticX, magneticY, magneticZ;

    private long wifiTimestamp;

    /**
     * sending gates packet building. hasYaw, hasMagneticField, hasWifi and hasBeacons mark data
     * newer than the last packet. firstPacket makes the next packet open with 1 instead of 0.
     */
    private boolean sending = false, hasYaw, hasMagneticField, hasWifi, hasBeacons, firstPacket = false;

    /**
     * wifiScans is the list last sent, and it is repeated in each packet until a fresher pending
     * list replaces it.
     */
    private List<ScanResult> wifiScans = new ArrayList<ScanResult>(), pendingWifiScans = new ArrayList<ScanResult>();

    /**
     * Swapped the same way as the Wi-Fi lists, but the sent collection is cleared after each
     * packet, so each beacon set goes out once.
     */
    private Collection<Beacon> beaconScans = new ArrayList<Beacon>(), pendingBeaconScans = new ArrayList<Beacon>();

    private DatagramSocket socket;

    private LocalBroadcastManager broadcastManager;

    private PoseReceiver receiver;

    public UdpConnection(long sessionId, LocalBroadcastManager broadcastManager){
        this.sessionId = sessionId;
        this.running = false;
        this.magneticX = 0.0f;
        this.magneticY = 0.0f;
        this.magneticZ = 0.0f;
        this.pedometerX = 0.0f;
        this.pedometerY = 0.0f;
        this.pedometerYaw = 0.0f;
        this.hasMagneticField = false;
        this.hasWifi = false;
        this.broadcastManager = broadcastManager;
        this.receiver = new PoseReceiver();
    }

    // works as a server listening for incoming pose packets
    final class PoseReceiver implements Runnable{
        protected boolean active;

        private PoseReceiver(){
            this.active = false;
        }

        @Override
        public final void run() {
            // The fields read below take 36 bytes. A longer datagram is cut to 40 bytes; a shorter
            // one leaves the rest of the fresh array as zeros, which read back as 0.
            int PACKET_SIZE = 40;
            active = true;

            while (running) {
                    try {
                        byte[] receivedData = new byte[PACKET_SIZE];
                        DatagramPacket recvPacket = new DatagramPacket(receivedData, receivedData.length);
                        // Blocks with no timeout (SoTimeout 0), so running is checked again
                        // only after a datagram arrives or receive throws.
                        socket.receive(recvPacket);
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(receivedData));

                        Intent intent = new Intent("ZALTAREN_POSE");
                        ZaltarenLocation location = new ZaltarenLocation("ZALTAREN_PROVIDER");

                        long ts = in.readLong();
                        float x = in.readFloat();
                        float y = in.readFloat();
                        float t = in.readFloat();
                        // Converts radians to degrees, e.g. -1.5707964 becomes -90, which the
                        // check below lifts to 270.
                        t = t * 180.0f / 3.1415927f;
                        int level = in.readInt();
                        int validTransition = in.readInt();
                        float radius = in.readFloat();
                        int hasorientation = in.readInt();


                        if (t < 0) t += 360.0f;

                        long now = System.currentTimeMillis();
                        // The gap between the local clock at receipt and the packet's ts field.
                        location.ping = now - ts;

                        location.x = x;
                        location.y = y;
                        location.yaw = t;
                        location.level = level;
                        location.validTransition = validTransition;
                        location.radius = radius;
                        location.hasorientation = hasorientation;
                        location.yawchange = 0.0f;
                        location.setTime(System.currentTimeMillis());
                        location.saveToExtras();


                        intent.putExtra("ZALTAREN_LOCATION", location);

                        // Listeners registered for ZALTAREN_POSE read the location from the
                        // "ZALTAREN_LOCATION" extra.
                        broadcastManager.sendBroadcast(intent);

                        Intent status = new Intent("STATUS");

                        status.putExtra("motionprob", motionProb);
                        status.putExtra("nac", nac);
                        broadcastManager.sendBroadcast(status);

                    } catch (IOException e) {
                        // A failed receive, including the one caused by stop() closing the socket,
                        // is logged, and the loop then rechecks running.
                        Log.e("PositioningServer Connection", "Error while receiving data: " + e);
                    }
            }
            // The receiver closes the socket it shares with the sender once running turns false,
            // and a later start may run a new receiver.
            socket.close();
            active = false;
        }
    }

    @Override
    public final void run() {
        try {
            // The socket is created on the sender thread and shared with the receiver, which
            // starts only after this point.
            this.socket = new DatagramSocket();
            this.socket.setReuseAddress(true);
            this.socket.setSoTimeout(0); //blocking mode
        } catch (SocketException e) {
            Log.e("PositioningServer Connection", "Socket creation failed:" + e);
            // Neither loop can run without a socket; a later start tries again.
            this.running = false;
            return;
        }

        // active is set inside the receiver's own run, so it turns true only once that thread is
        // running; a receiver still live from an earlier start is not doubled.
        if (!receiver.active) new Thread(this.receiver).start();

        // Main localization loop (1Hz)
        while (this.running) {

            long now = System.currentTimeMillis();

            ByteArrayOutputStream packet;

            try {

                // Each packet holds an int first flag, a long session id, a long timestamp and
                // five floats. The yaw and magnetic sections are an int 1 followed by their
                // floats, or -1 alone. Then come the Wi-Fi timestamp, count and BSSID/level pairs,
                // and the beacon count with id/RSSI pairs. With no fresh yaw or field and empty
                // lists, a packet is 64 bytes.
                if (sending) {
                    packet = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(packet);

                    // first-packet flag and session id
                    if (firstPacket) {
                        out.writeInt(1);
                        firstPacket = false;
                    } else {
                        out.writeInt(0);
                    }
                    out.writeLong(this.sessionId);

                    // pose packet : timestamp, motion probability, nac, pedometer pose
                    out.writeLong(now);
                    out.writeFloat(this.motionProb);
                    out.writeFloat(this.nac);
                    out.writeFloat(this.pedometerX);
                    out.writeFloat(this.pedometerY);
                    out.writeFloat(this.pedometerYaw);

                    // yaw packet
                    if (hasYaw) {
                        out.writeInt(1);
                        out.writeFloat(yaw);
                        // Lowering the flag means each yaw is sent once; the next packet carries
                        // -1 unless setYaw runs again.
                        setYawValid(false);
                    } else {
                        out.writeInt(-1);
                    }

                    // magnetic field packet
                    if (hasMagneticField) {
                        out.writeInt(1);
                        out.writeFloat(magneticX);
                        out.writeFloat(magneticY);
                        out.writeFloat(magneticZ);
                        setMagneticFieldValid(false);
                    } else {
                        out.writeInt(-1);
                    }

                    // wifi packet
                    if (hasWifi) {
                        // Only the reference swaps; wifiTimestamp keeps the time of the latest
                        // setWifiScans call.
                        wifiScans = pendingWifiScans;
                        setWifiValid(false);
                    }
                    out.writeLong(wifiTimestamp);
                    out.writeInt(wifiScans.size());

                    for (ScanResult r : wifiScans) {
                        out.writeLong(Long.parseLong(r.BSSID.replace(":", ""), 16));
                        out.writeInt(r.level);
                    }

                    // beacon packet
                    if (hasBeacons) {
                        beaconScans = pendingBeaconScans;
                        setBeaconValid(false);
                    }
                    out.writeInt(beaconScans.size());

                    for (Beacon b : beaconScans) {
                        // Combines the second and third identifiers, e.g. 12 and 345 give 120345.
                        // The product is int arithmetic, so it wraps once the second id exceeds
                        // 214748.
                        long beaconId = b.getId2().toInt()*10000 + b.getId3().toInt();
                        out.writeLong(beaconId);
                        out.writeInt(b.getRssi());
                    }

                    // beaconScans is the same collection setBeaconScans stored, so this also
                    // empties the collection the caller passed in.
                    beaconScans.clear();

                    out.flush();
                    byte[] bytes = packet.toByteArray();

                    DatagramPacket p = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port);
                    this.socket.send(p);

                }


            } catch (IOException e) {
                Log.e("PositioningServer Connection", "Error while sending data:" + e);
            }

            // For example, a send taking 120 ms leaves 880 ms of sleep, which holds the period
            // near one second; past 1000 ms the next packet goes at once.
            int elapsed = (int) (System.currentTimeMillis() - now);
            int sleepTime = 1000 - elapsed;

            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public final void start() {
        if (!this.running) {
            // running is set before the thread starts, so its loop does not exit on its first
            // check.
            this.running = true;
            new Thread(this).start();
        }
        // Set on every call, so start() also resumes sending after stopSending() without starting
        // a new thread.
        this.sending = true;
    }

    public final void stopSending(){
        // Both threads and the socket stay up, so poses are still received.
        this.sending = false;
    }

    /**
     * The sender ends after its current sleep. Closing the socket makes the receiver's blocked
     * receive throw, so the receiver ends at once.
     */
    public final void stop(){
        this.sending = false;
        this.running = false;
        // The socket is null until run() has created it.
        if (this.socket != null) this.socket.close();
    }

    /**
     * nac travels with the pose and is also echoed in STATUS broadcasts.
     */
    public final void setPedometerPose(float x, float y, float yaw, float nac){
        this.pedometerX = x;
        this.pedometerY = y;
        this.pedometerYaw = yaw;
        this.nac = nac;
    }

    private synchronized void setMagneticFieldValid(boolean valid){
        this.hasMagneticField = valid;
    }

    private synchronized void setYawValid(boolean valid){
        this.hasYaw = valid;
    }

    public final void setYaw(float y){
        this.yaw = y;
        setYawValid(true);
    }

    public final void setMagneticField(float x, float y, float z){
        this.magneticX = x;
        this.magneticY = y;
        this.magneticZ = z;
        setMagneticFieldValid(true);
    }

    private synchronized void setWifiValid(boolean valid){
        this.hasWifi = valid;
    }

    public final void setWifiScans(List<ScanResult> wifiScans) {

        List<ScanResult> newWifiScans = new ArrayList<ScanResult>();
        // Keeps at most 90 results in iteration order, e.g. 120 scans send the first 90. The copy
        // also keeps the stored list apart from the caller's.
        for (ScanResult r : wifiScans) if (newWifiScans.size() < 90) newWifiScans.add(r);
        wifiTimestamp = System.currentTimeMillis();
        this.pendingWifiScans = newWifiScans;
        setWifiValid(true);
    }

    private synchronized void setBeaconValid(boolean valid){
        this.hasBeacons = valid;
    }

    public final synchronized void setBeaconScans(Collection<Beacon> bcns){
        this.pendingBeaconScans = bcns;
        setBeaconValid(true);
    }


    public final synchronized void flagFirstPacket (){
        // The sender reads and resets this when it builds the next packet.
        this.firstPacket = true;
    }

    public final void setMotionProb(float prob){
        this.motionProb = prob;
    }
}
