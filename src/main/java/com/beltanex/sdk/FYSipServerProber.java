/*
 * Picks the fastest reachable SIP server by probing over UDP. start arms a two-second timeout,
 * turns each "ip:port" entry into three probe records, binds a socket on a random local port, then
 * starts a receive thread. That thread launches one sender thread per record and matches echoed
 * replies to records by address, port and sequence number. Selection runs either when the expected
 * number of replies has been counted or when the timeout message reaches the main-thread handler.
 * It closes the socket and reports to the listener.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.sdk.log.FYLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class FYSipServerProber {

	byte[] probeHeader = new byte[] {
			(byte) 0x81, (byte) 0x00, (byte) 0x00, (byte) 0x01
	};

	static int packetLength = 16;
	/**
	 * Number of probe records, each with its own SN, built for every domain.
	 */
	private static int retryCount = 3;

	private FYSipServerProberListener listener;
	private Context context;
	private Timer timer;
	DatagramSocket socket = null;

	private ArrayList<SipServer> servers = new ArrayList<SipServer>();
	private ReceiveThread receiveThread = null;
	private String[] sipDomains;
	private int pendingCount = 0;

	private Handler handler;

	public FYSipServerProber(FYSipServerProberListener listener, Context contxt) {
		this.listener = listener;
		context = contxt;
		// Bound to the main looper, so the timeout path runs selectBestServer on the main thread
		// while the all-replies path runs it on the receive thread; listener callbacks can arrive
		// on either.
		handler = new Handler(context.getMainLooper()) {

			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1: {
					timer = null;
					FYSipServerProber.this.selectBestServer();
				}
					break;
				default:
					break;
				}
			}
		};

	}

	private final class ReceiveThread extends Thread {
		
		private boolean running = true;

		public final void run() {

			// One fixed 16-byte buffer is reused for every reply.
			byte[] result = new byte[packetLength];
			try {

				int size = servers.size();

				for (int i = 0; i < size; i++) {

					final SipServer sender = servers.get(i);
					// Each probe goes out on its own thread, so the name lookup and send for one
					// record do not hold up the others or the receive loop.
					new Thread() {
						@Override
						public final void run() {
							try {
								ByteBuffer buffer = ByteBuffer
										.allocate(packetLength);
								buffer.put(probeHeader);

								// Writes the dotted-decimal octets as bytes 4 to 7; a non-numeric
								// part makes parseInt throw, which is logged, and that probe is
								// never sent.
								String[] strIPs = sender.ip.split("\\.");
								for (int i = 0; i < strIPs.length; i++) {
									String ipString = strIPs[i];
									if (ipString != null
											&& ipString.length() > 0)
										buffer.put((byte) Integer
												.parseInt(ipString));
								}

								// set port
								buffer.putShort((short) sender.port);

								// set SN
								buffer.put((byte) sender.sn);
								
								// zero padding
								for (int i = 0; i < packetLength - 11 - 1; i++) {
									buffer.put((byte) 0);
								}

								DatagramPacket dp = new DatagramPacket(buffer
										.array(), packetLength, InetAddress
										.getByName(sender.ip), sender.port);

								sender.sendTime = System.nanoTime();
								socket.send(dp);
							} catch (Exception e) {
								FYLog.logException(FYLog.LogType.Error, "prober", "prober udp send error", e);
							}
						}
					}.start();
				}

				// Ends when the counter runs out; if the timeout path closes the socket first, the
				// blocked receive throws and the catch below ends the thread.
				while (running) {
					DatagramPacket dp = new DatagramPacket(result,
							result.length);
					socket.receive(dp);
					ByteBuffer bb = ByteBuffer.wrap(result);

					// Address, port and SN are read back from the same offsets the probe wrote
					// them to.
					String ip1 = String.valueOf(bb.get(4) & 0xFF);
					String ip2 = String.valueOf(bb.get(5) & 0xFF);
					String ip3 = String.valueOf(bb.get(6) & 0xFF);
					String ip4 = String.valueOf(bb.get(7) & 0xFF);
					String ip = ip1 + "." + ip2 + "." + ip3 + "." + ip4;

					// The port is an unsigned 16-bit value.
					int port = bb.getShort(8) & 0xFFFF;
					int sn = bb.get(10) & 0xFF;

					SipServer server = null;
					for (SipServer tmpServer : servers) {
						if (tmpServer.ip.compareTo(ip) == 0
								&& tmpServer.port == port && tmpServer.sn == sn) {
							server = tmpServer;
							break;
						}
					}

					if (server != null) {
						server.recvTime = System.nanoTime();
						FYLog.log(FYLog.LogType.Info, "prober", "SipServer:" + server);
					}

					// Zeroing keeps a shorter next reply from carrying stale bytes from this one.
					Arrays.fill(result, (byte) 0);

					// Every datagram counts, matched or not, so with two domains (6 records) the
					// sixth datagram of any kind triggers selection.
					pendingCount--;
					if (pendingCount <= 0) {
						if (timer != null) {
							timer.cancel();
						}

						selectBestServer();
						break;
					}
				}

			} catch (Throwable e) {
				FYLog.log(FYLog.LogType.Error, "prober", "receive udp error" + e);
			}
		}
	}

	private final class ProbeTask extends TimerTask {

		public final void run() {
			pendingCount = 0;

			// Selection is handed to the main-thread handler as message 1.
			handler.sendEmptyMessage(1);
		}
	}

	private void addServers(String[] sipDomains) {
		this.sipDomains = sipDomains;

		for (String sipDomain : sipDomains) {
			if (TextUtils.isEmpty(sipDomain)) {
				continue;
			}
			String[] sipDomainInfo = sipDomain.split(":");
			if (sipDomainInfo.length != 2) {
				continue;
			}

			String ip = sipDomainInfo[0];
			String port = sipDomainInfo[1];

			int sn = 0;
			for (int i = 1; i <= retryCount; i++) {
				sn = i;
				servers.add(new SipServer(ip, Integer.valueOf(port), sn));
			}
		}

		// One reply is expected per record.
		pendingCount = servers.size();
	}

	public final void start(final String[] sipDomains) {
		try {
			// The timeout is armed before records are built and the socket is bound, so setup time
			// counts against the two seconds.
			timer = new Timer();
			ProbeTask probeTask = new ProbeTask();
			timer.schedule(probeTask, 2L * 1000L);

			addServers(sipDomains);
			
			Random r = new Random();
			int getRandomPortCount = 1;
			while (true) {
				// Ports are drawn from 5000 to 8999; with the counter starting at 1, up to four
				// binds are tried before failing with 300201.
				int index = 5000 + r.nextInt(4000);
				try {
					this.socket = new DatagramSocket(index);
				} catch (Exception e1) {
					if (getRandomPortCount <= 3) {
						getRandomPortCount++;
						continue;
					}
					FYLog.logException(FYLog.LogType.Error, "prober", "init prober socket error", e1);
					listener.proberFailed(300201, e1.getMessage());
					timer.cancel();
					return;
				}
				break;
			}

			// The receive thread reads servers and socket, so it starts only after both are ready.
			receiveThread = new ReceiveThread();
			receiveThread.start();
		} catch (Exception e) {
			FYLog.logException(FYLog.LogType.Error, "prober", "startProber error", e);
			// Other setup failures, such as a non-numeric port reaching Integer.valueOf, are
			// reported as 300200.
			listener.proberFailed(300200, e.getMessage());
		}
	}

	private void selectBestServer() {
		// Closing also unblocks the receive thread when selection came from the timeout.
		if (this.socket != null && this.socket.isClosed() == false) {
			 this.socket.close();
			 this.socket = null;
		}
		long bestDelay = Long.MAX_VALUE;
		SipServer bestServer = null;

		// Each domain scores its slowest probe with a positive getDelay, and the lowest score
		// wins: delays 10, 30, 20 score 30 and beat a domain scoring 40; domains with no positive
		// delay drop out.
		for (String sipDomain : sipDomains) {
			// get max delay among the probes of current sip domain
			long delay = 0;
			SipServer fastestServer = null;

			List<SipServer> pingServers = new ArrayList<SipServer>();

			for (SipServer server : servers) {
				// Records are regrouped by rebuilding the "ip:port" string and comparing it with
				// the entry.
				if (sipDomain.equals(server.ip + ":" + server.port)) {
					pingServers.add(server);
				}
			}

			for (SipServer pingServer : pingServers) {
				long delay1 = pingServer.getDelay();
				if (delay1 > 0 && delay1 > delay) {
					delay = delay1;
					fastestServer = pingServer;

				}
			}

			if (delay > 0 && delay < bestDelay) {
				bestDelay = delay;
				bestServer = fastestServer;
			}
		}

		// Reached when no probe has a positive delay or no entry was valid.
		if (bestServer == null) {
			FYLog.log(FYLog.LogType.Error, "prober", "Best server not found");
			listener.proberFailed(300204, "");
			return;
		}

		FYLog.log(FYLog.LogType.Info, "prober", "Found best server:" + bestServer);
		listener.proberSuccessful(bestServer);
	}

}
