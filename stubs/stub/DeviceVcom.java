/*
 * Stand-in for the Wi-Fi module (part of stub.DeviceStub): its client sockets, i.e. what the module does with a
 * SOCK of Protocol UDP-CLIENT or TCP-CLIENT (the "vcom" / "vthrough" sockets that main.IOTService adds with 10005).
 * It opens each one from the device's own address (UDP: LocalPort; TCP: connects to Server:ServerPort and connects
 * again 3 s after a failure or a close), and its UART is looped back: what arrives is sent back to Server:ServerPort.
 * The virtual path messages of vcom.VcomCmd are taken off first: the heartbeat FF FA 00 00 is answered with itself,
 * a setup FF FA 01 07 ... is logged.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class DeviceVcom {
	final StubDevice dev;
	private final HashMap<String, Client> open = new HashMap<>(); // key: the socket's settings

	DeviceVcom(StubDevice dev) {
		this.dev = dev;
	}

	// The device's sockets now: open the new client sockets, close the ones gone or changed
	synchronized void update(List<JSONObject> socks) {
		HashMap<String, JSONObject> want = new HashMap<>();
		for (JSONObject k : socks) {
			String p = k.optString("Protocol");
			if (p.equals("UDP-CLIENT") || p.equals("TCP-CLIENT"))
				want.put(k.optString("Name") + " " + p + " " + k.optInt("LocalPort") + " -> " + k.optString("Server") + ":"
					+ k.optInt("ServerPort"), k);
		}
		for (String key : open.keySet().toArray(new String[0])) {
			if (!want.containsKey(key)) {
				open.remove(key).close();
				dev.log("socket closed: " + key);
			}
		}
		for (String key : want.keySet()) {
			if (!open.containsKey(key)) {
				JSONObject k = want.get(key);
				Client c = new Client(key, k.optString("Protocol").startsWith("UDP"), k.optInt("LocalPort"),
					new InetSocketAddress(k.optString("Server"), k.optInt("ServerPort")));
				open.put(key, c);
				Thread th = new Thread(c::run, "sock-" + dev.mac + "-" + k.optString("Name"));
				th.setDaemon(true);
				th.start();
			}
		}
	}

	class Client {
		final String key;
		final boolean udp;
		final int localPort;
		final InetSocketAddress server;
		volatile boolean closed;
		DatagramSocket us;
		Socket ts;

		Client(String key, boolean udp, int localPort, InetSocketAddress server) {
			this.key = key;
			this.udp = udp;
			this.localPort = localPort;
			this.server = server;
		}

		void run() {
			byte[] b = new byte[2048];
			while (!closed) {
				try {
					if (udp) {
						us = new DatagramSocket(new InetSocketAddress(dev.ip, localPort));
						dev.log("socket open: " + key + " from " + us.getLocalSocketAddress());
						while (!closed) {
							DatagramPacket p = new DatagramPacket(b, b.length);
							us.receive(p);
							arrived(Arrays.copyOf(b, p.getLength()));
						}
					} else {
						ts = new Socket();
						ts.bind(new InetSocketAddress(dev.ip, 0));
						ts.connect(server, 3000);
						dev.log("socket connected: " + key + " from " + ts.getLocalSocketAddress());
						InputStream in = ts.getInputStream();
						int n;
						while ((n = in.read(b)) > 0)
							arrived(Arrays.copyOf(b, n));
						dev.log("socket closed by the server: " + key);
					}
				} catch (IOException e) {
					if (!closed)
						dev.log("socket " + key + ": " + e.getMessage());
				}
				close(false);
				for (int i = 0; i < 30 && !closed; i++)
					sleep(100);
			}
		}

		// bytes from the server: path messages, then serial data, which the looped-back UART returns
		void arrived(byte[] b) throws IOException {
			int pos = 0;
			while (b.length - pos >= 4 && (b[pos] & 0xFF) == 0xFF && (b[pos + 1] & 0xFF) == 0xFA) {
				if (b[pos + 2] == 0) {
					send(Arrays.copyOfRange(b, pos, pos + 4));
					pos += 4;
				} else if (b[pos + 2] == 1 && b.length - pos >= 11) {
					ByteBuffer s = ByteBuffer.wrap(b, pos + 4, 7);
					dev.log("UART setup from " + key + ": " + s.getInt() + "," + s.get() + "," + s.get() + ","
						+ new String[] { "NONE", "EVEN", "ODD" }[s.get() % 3]);
					pos += 11;
				} else {
					break;
				}
			}
			if (pos < b.length)
				send(Arrays.copyOfRange(b, pos, b.length));
		}

		void send(byte[] b) throws IOException {
			if (udp)
				us.send(new DatagramPacket(b, b.length, server));
			else
				ts.getOutputStream().write(b);
		}

		void close() {
			close(true);
		}

		void close(boolean forGood) {
			closed |= forGood;
			try {
				if (us != null)
					us.close();
				if (ts != null)
					ts.close();
			} catch (IOException e) {
			}
		}
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
