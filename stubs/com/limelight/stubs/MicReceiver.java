package com.limelight.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the mic receiver on a shop PC: UDP 127.0.0.1:50555. It answers C1MP with C1MR and
 * a JSON object naming its audio cable, and each C1MA audio packet with C1ML and that packet's
 * peak level (32-bit little-endian). It keeps each audio packet's sequence number and peak.
 */
public final class MicReceiver implements AutoCloseable {

    public static final int PORT = 50555;

    private final DatagramSocket socket;
    private final String cable;
    private final Thread thread;
    /** {sequence number, peak level} of each audio packet received, in order. */
    public final List<int[]> audio = new CopyOnWriteArrayList<>();
    public volatile int pings;

    public MicReceiver(String cable) throws SocketException {
        this.cable = cable;
        socket = new DatagramSocket(PORT, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "mic-receiver");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                int n = p.getLength();
                if (n < 4 || buf[0] != 'C' || buf[1] != '1' || buf[2] != 'M') continue;
                byte[] out;
                if (buf[3] == 'P') {
                    pings++;
                    out = ("C1MR{\"cable\":\"" + cable + "\"}").getBytes(StandardCharsets.UTF_8);
                } else if (buf[3] == 'A' && n >= 6) {
                    int peak = 0;
                    for (int i = 6; i + 1 < n; i += 2) {
                        peak = Math.max(peak, Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8))));
                    }
                    audio.add(new int[]{(buf[4] & 0xff) | ((buf[5] & 0xff) << 8), peak});
                    out = new byte[]{'C', '1', 'M', 'L', (byte) peak, (byte) (peak >> 8), (byte) (peak >> 16), (byte) (peak >> 24)};
                } else {
                    continue;
                }
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** Returns once the port is free again (the socket closes when its receive loop ends). */
    @Override public void close() {
        socket.close();
        try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
