/*
 * Picks the media server that answers a small UDP probe first and reports all candidates to its
 * listener as one "ip=" string with the winner first. start binds a random local port, starts a
 * receiver thread, arms a timeout on the main looper and hands each send to TaskExecutor. A reply,
 * the timeout, a setup failure or a short list then calls finish. finish runs once, closes the
 * socket and builds the result.
 */
package com.beltanex.sdk.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.sdk.RtcLog;
import com.beltanex.sdk.task.TaskExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * Probe media server, return the best media server ip after probe finished.
 */
class MediaServerProbe {

    private ProbeListener listener;

    /**
     * Fixed first four bytes of every probe packet; the next four bytes carry the target IP.
     */
    private final byte[] probeHeader = { (byte) 0x81, 0x00, 0x00, 0x01 };

    private final int packetSize = 16;
    private final int timeoutWhat = 102;
    private DatagramSocket socket;
    private int probePort; // 服务器接收端口
    private ArrayList<String> ipList = new ArrayList<String>();
    private String bestIp;
    private long startMillis;

    /**
     * Cleared by the timeout; the receiver checks it only once, before it blocks on receive.
     */
    private volatile boolean probing = true;
    private Handler timeoutHandler;

    MediaServerProbe(ProbeListener listener) {
        this.listener = listener;
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == timeoutWhat) {
                    onTimeout();
                }
            }
        };

        // The SIP address must be in host:port form; for example, "h:5060" gives a probe port of
        // 5060.
        String portStr = EngineConfig.sipAddress.split(":")[1];
        probePort = Integer.parseInt(portStr);
        RtcLog.notice("MSProbe, Get MediaServer probe port=" + probePort);
    }

    void start(String[] ipArray) {
        // Null or empty input finishes at once with no winner, which reports "ip=".
        if(ipArray == null || ipArray.length == 0) {
            finish();
            return;
        }

        ipList = new ArrayList<String>();
        Collections.addAll(ipList, ipArray);

        // A single candidate wins without any network traffic.
        if(ipList.size() == 1) {
            bestIp = ipList.get(0);
            RtcLog.debug("msIpList.size=1, set bestIp=" + bestIp);
            finish();
            return;
        }

        try {
            // 最多重试3次, 找到可用端口
            int attempt = 1;
            Random r = new Random();
            // The first bind and up to three retries each pick a port in 5000–8999. A fourth
            // failure logs and finishes without probing.
            while(true) {
                int probeSourcePort = 5000 + r.nextInt(4000); // 5000~8999
                try {
                    socket = new DatagramSocket(probeSourcePort);
                    RtcLog.debug("Get probe socket random local port=" + probeSourcePort);
                    break;
                } catch (Exception e) {
                    if(attempt <= 3) {
                        RtcLog.warn("Get probe socket random port count:" + attempt,
                                e);
                        attempt++;
                        continue;
                    }
                    RtcLog.error("MSProbe, Probe socket init error:"
                            + e.getMessage());
                    finish();
                    return; // 多次出错, 取消当前探测
                }
            }

            sendProbes();

        } catch (Exception e) {
            RtcLog.info("MSProbe, startProbe error",
                    e);
            finish();
        }
    }

    private void sendProbes() {
        // finish may take the best ip out of ipList while the probes are still being sent.
        final ArrayList<String> ips = new ArrayList<String>(ipList);
        ProbeReceiver receiver = new ProbeReceiver();
        // The receiver is started before any probe goes out, so an early reply is already being
        // awaited.
        receiver.start();

        // 设置超时
        startMillis = System.currentTimeMillis();
        // If no reply arrives within udpProbeTimeout ms, the main-looper handler calls onTimeout.
        timeoutHandler.sendEmptyMessageDelayed(timeoutWhat, EngineConfig.udpProbeTimeout);

        // A separate thread posts one TaskExecutor task per IP instead of sending inline.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(final String ip : ips) {
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            sendProbe(ip);
                        }
                    });
                }
            }
        }).start();
    }


    private void sendProbe(String ip) {
        try {
            ByteBuffer bb = ByteBuffer.allocate(packetSize);
            bb.put(probeHeader);
            String[] atoms = ip.split("\\.");

            for (int i = 0; i < atoms.length; i++) {
                String ipComponentString = atoms[i];
                if(ipComponentString != null && ipComponentString.length() > 0) {
                    byte ipComponent = (byte) Integer.parseInt(ipComponentString);
                    bb.put(ipComponent);
                }
            }

            for (int i = 8; i < packetSize; i++) {
                bb.put((byte) 0);
            }
            DatagramPacket dp = new DatagramPacket(bb.array(), packetSize,
                    InetAddress.getByName(ip), probePort);
            socket.send(dp);
        } catch (Exception e) {
            RtcLog.error("MSProbe, Probe udp send error:" + e.getMessage());
        }
    }

    interface ProbeListener {
        void onProbeResult(String result);
    }


    private class ProbeReceiver extends Thread {

        @Override
        public void run() {
            byte[] result = new byte[packetSize];
            try {
                if (probing) {
                    DatagramPacket dp = new DatagramPacket(result,
                            result.length);
                    socket.receive(dp);

                    ByteBuffer bb = ByteBuffer.wrap(result);
                    // Bytes 4 to 7 of the reply hold the winning server's IP, read as unsigned
                    // values.
                    String ip1 = String.valueOf(bb.get(4) & 0xFF);
                    String ip2 = String.valueOf(bb.get(5) & 0xFF);
                    String ip3 = String.valueOf(bb.get(6) & 0xFF);
                    String ip4 = String.valueOf(bb.get(7) & 0xFF);
                    bestIp = ip1 + "." + ip2 + "." + ip3 + "." + ip4;

                    RtcLog.debug("ProbeDatagramReceiver, receive:" + bestIp);
                    finish();
                }
            } catch (Throwable e) {
                // When finish closes the socket, the blocked receive throws and ends here, so the
                // thread also exits after a timeout.
                RtcLog.error("MSProbe, Probe recv udp error:" + e.getMessage());
            }
        }
    }

    private void onTimeout() {
        RtcLog.error("MSProbe, Probe media server timeout");
        probing = false;
        finish();
    }

    private synchronized void finish() {
        // The timeout and the receiver may both get here; the handler is dropped by the first.
        if (timeoutHandler == null) {
            return;
        }
        cancelTimeout();

        long endMillis = System.currentTimeMillis();
        RtcLog.info("Probe end, duration=" + (endMillis - startMillis));

        if (socket != null) {
            if (!socket.isClosed()) {
                socket.close();
            }
            socket = null;
        }

        RtcLog.notice("MSProbe, Get best media server ip=" + bestIp);

        // Puts the winner first and then the rest in list order. For example, list [a, b, c] with
        // winner b gives "ip=b,a,c", no winner gives "ip=a,b,c", and a single candidate a gives
        // "ip=a".
        StringBuilder sb = new StringBuilder("ip=");
        if(!TextUtils.isEmpty(bestIp)) {
            sb.append(bestIp);
            // The comma is added before the winner is removed from the list, so this size test
            // still counts the winner.
            if(ipList.size() > 1) {
                sb.append(",");
            }
            if(ipList.contains(bestIp)) {
                ipList.remove(bestIp);
            }
        }

        for (Iterator<String> iterator = ipList.iterator(); iterator.hasNext();) {
            String ip = iterator.next();
            sb.append(ip);
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }

        // Runs on whichever thread reached finish: the main thread after a timeout, the receiver
        // thread after a reply, or the caller of start.
        listener.onProbeResult(sb.toString());
    }

    /**
     * The handler is dropped after the first call, so later calls do nothing, and finish runs once.
     */
    private void cancelTimeout() {
        if(timeoutHandler != null) {
            if(timeoutHandler.hasMessages(timeoutWhat)) {
                timeoutHandler.removeMessages(timeoutWhat);
            }
            this.timeoutHandler = null;
        }
    }

}
