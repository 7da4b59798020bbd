/*
 * Stand-in for the media servers' probe port (see STUBS in README): UDP responders on
 * 127.0.0.1, 127.0.0.2, ... at one port; each answers a 16-byte probe with 16 bytes that name
 * itself in bytes 4-7.
 */
package com.beltanex.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaProbeResponders {
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
    private final int port;
    /** Probes received so far. */
    public final AtomicInteger received = new AtomicInteger();

    /** Starts responders on 127.0.0.1 up to 127.0.0.count. */
    public MediaProbeResponders(int count) throws Exception {
        int p = 0;
        for (int i = 1; i <= count; i++) {
            final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0." + i), p));
            p = socket.getLocalPort();
            sockets.add(socket);
            Thread t = new Thread(() -> answer(socket), "probe-responder");
            t.setDaemon(true);
            t.start();
        }
        port = p;
    }

    public int port() {
        return port;
    }

    private void answer(DatagramSocket socket) {
        try {
            while (true) {
                DatagramPacket probe = new DatagramPacket(new byte[16], 16);
                socket.receive(probe);
                received.incrementAndGet();
                byte[] reply = new byte[16];
                System.arraycopy(socket.getLocalAddress().getAddress(), 0, reply, 4, 4);
                socket.send(new DatagramPacket(reply, 16, probe.getSocketAddress()));
            }
        } catch (Exception e) {
            // closed
        }
    }

    public void stop() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }
}
