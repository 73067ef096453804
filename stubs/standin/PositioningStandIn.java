package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UDP positioning server that a building's server_url names, which can't be had
 * here. It listens on a free port of 127.0.0.1 (url() is the server_url to give) and answers each
 * packet, in the layout UdpConnection.run writes, to its sender with one pose in the layout
 * UdpConnection.PoseReceiver reads. The pose is computed from the packet: the dead-reckoned x and
 * y it carries, offset from a start point; its compass yaw when it has one (hasorientation 1),
 * else its pedometer yaw; validTransition 3 outside the building, 4 within a metre of its walls,
 * else 2 with Wi-Fi or beacon readings and 0 without; a radius of 10 m divided by one more than the
 * number of readings.
 */
public final class PositioningStandIn implements Runnable {

    /** One packet as the SDK sent it. */
    public static final class Packet {
        public int firstPacket;
        public long sessionId;
        public long time;
        public float motionProb;
        public float nac;
        public float pedometerX;
        public float pedometerY;
        public float pedometerYaw;
        /** null when the packet has no yaw block */
        public Float yaw;
        /** null when the packet has no magnetic field block */
        public float[] magneticField;
        public long wifiTimestamp;
        /** BSSID as a number to level */
        public final Map<Long, Integer> wifi = new LinkedHashMap<>();
        /** beacon id to RSSI */
        public final Map<Long, Integer> beacons = new LinkedHashMap<>();
    }

    public final List<Packet> packets = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;
    private final float startX;
    private final float startY;
    private final int level;
    private final float width;
    private final float height;

    /**
     * Starts listening at once.
     *
     * @param startX where the walk starts, in metres
     * @param startY where the walk starts, in metres
     * @param level the level the poses report
     * @param width the building's size in metres
     * @param height the building's size in metres
     */
    public PositioningStandIn(float startX, float startY, int level, float width, float height) throws IOException {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        this.startX = startX;
        this.startY = startY;
        this.level = level;
        this.width = width;
        this.height = height;
        new Thread(this, "positioning-stand-in").start();
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                Packet packet = read(new DataInputStream(new ByteArrayInputStream(datagram.getData(), 0, datagram.getLength())));
                packets.add(packet);
                byte[] pose = pose(packet);
                socket.send(new DatagramPacket(pose, pose.length, datagram.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("positioning stand-in: " + e);
                }
            }
        }
    }

    private static Packet read(DataInputStream in) throws IOException {
        Packet p = new Packet();
        p.firstPacket = in.readInt();
        p.sessionId = in.readLong();
        p.time = in.readLong();
        p.motionProb = in.readFloat();
        p.nac = in.readFloat();
        p.pedometerX = in.readFloat();
        p.pedometerY = in.readFloat();
        p.pedometerYaw = in.readFloat();
        if (in.readInt() == 1) {
            p.yaw = in.readFloat();
        }
        if (in.readInt() == 1) {
            p.magneticField = new float[]{in.readFloat(), in.readFloat(), in.readFloat()};
        }
        p.wifiTimestamp = in.readLong();
        for (int n = in.readInt(); n > 0; n--) {
            p.wifi.put(in.readLong(), in.readInt());
        }
        for (int n = in.readInt(); n > 0; n--) {
            p.beacons.put(in.readLong(), in.readInt());
        }
        return p;
    }

    private byte[] pose(Packet p) throws IOException {
        float x = startX + p.pedometerX;
        float y = startY + p.pedometerY;
        int readings = p.wifi.size() + p.beacons.size();
        int validTransition;
        if (x < 0 || y < 0 || x > width || y > height) {
            validTransition = 3;
        } else if (x < 1 || y < 1 || x > width - 1 || y > height - 1) {
            validTransition = 4;
        } else {
            validTransition = readings > 0 ? 2 : 0;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(p.time);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(p.yaw != null ? p.yaw : p.pedometerYaw);
        out.writeInt(level);
        out.writeInt(validTransition);
        out.writeFloat(10f / (1 + readings));
        out.writeInt(p.yaw != null ? 1 : 0);
        return bytes.toByteArray();
    }

    /**
     * Runs the stand-in alone: java standin.PositioningStandIn [startX startY level width height].
     */
    public static void main(String[] args) throws IOException {
        PositioningStandIn server = args.length == 5
                ? new PositioningStandIn(Float.parseFloat(args[0]), Float.parseFloat(args[1]), Integer.parseInt(args[2]),
                Float.parseFloat(args[3]), Float.parseFloat(args[4]))
                : new PositioningStandIn(10, 20, 0, 60, 40);
        System.out.println("positioning stand-in at " + server.url());
    }
}
