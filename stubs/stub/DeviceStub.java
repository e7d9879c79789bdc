/*
 * Stand-in for the Wi-Fi / Ethernet serial module (the "device") that main.IOTService manages: it answers the
 * scan, the "Force" connect, every Jcmd the program sends (over TCP and over UDP) and the BroadCastUdp search
 * and set-IP packets, from settings it keeps in memory (StubDevice, StubLink, StubXml).
 *
 *   mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.DeviceStub \
 *       -Dexec.args="<MAC> <type> <127.0.0.N> [options] [<MAC> <type> <127.0.0.M> [options]] ..."
 *
 * type is a DevType product id (E10, HF2211, HF5122, ...). Options (key=value) apply to the device before them:
 *   udp=0|1        UdpSupport in the scan answer: 1 (default) Jcmd over UDP, 0 Jcmd over the TCP link
 *   ver=V          software version (default 1.0.0)      cust=ID  CustomerID (default: the type)
 *   zone=Z         Zone in the scan answer (default EPort)
 *   ap=SSID[:channel[:rssi[:security]]]   a Wi-Fi network it sees in 10011 (repeatable); it also sees the
 *                  APs of the other Wi-Fi stand-ins of the same process
 *
 * Binding: each device binds its own UDP socket 127.0.0.N:48899 (SO_REUSEADDR). It receives the unicast
 * packets for that address (the "Force" scan, Jcmd over UDP, the upgrade program's commands) and sends every
 * answer, so the program sees each device at its own address and port 48899 (Device.udpIp/udpPort). Linux does
 * not hand a broadcast (127.255.255.255 or 255.255.255.255) to a socket bound to 127.0.0.N, only to sockets bound
 * to the wildcard address, so each process also binds 0.0.0.0:48899 once with SO_REUSEADDR and passes what it
 * receives there (the scan and BroadCastUdp search / set-IP) to all its devices, which answer from their own
 * sockets. With SO_REUSEADDR on all of them, several processes can run side by side: every wildcard socket gets
 * each broadcast. Point the program's broadcast at 127.255.255.255 (res/ep_tool.properties UDP_BROADCAST_IP).
 * A unicast to 127.0.0.x where no stand-in lives also lands on a wildcard socket; such a scan is answered by the
 * devices of one process, as if broadcast.
 */
package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.json.JSONObject;

public class DeviceStub {
	static final int PORT = 48899;

	public static void main(String[] args) throws Exception {
		StubDevice last = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			int eq = a.indexOf('=');
			if (eq > 0 && last != null) {
				option(last, a.substring(0, eq), a.substring(eq + 1));
				continue;
			}
			if (i + 2 >= args.length || !a.matches("[0-9A-Fa-f]{12}") || !args[i + 2].startsWith("127.")) {
				System.err.println("usage: DeviceStub <MAC> <type> <127.0.0.N> [udp=0|1 ver=V cust=ID zone=Z ap=SSID[:ch[:rssi[:sec]]]] ...");
				System.exit(2);
			}
			last = new StubDevice(a, args[i + 1], args[i + 2]);
			StubDevice.ALL.add(last);
			i += 2;
		}
		if (last == null) {
			System.err.println("usage: DeviceStub <MAC> <type> <127.0.0.N> [options] ...");
			System.exit(2);
		}
		for (StubDevice d : StubDevice.ALL) {
			if (d.air.isEmpty() && d.isWifi()) {
				d.air.add(new JSONObject().put("Channel", 6).put("SSID", "IOT-LAB").put("MAC", "02" + d.mac.substring(2, 10) + "01")
					.put("RSSI", 72).put("Security", 1));
				d.air.add(new JSONObject().put("Channel", 11).put("SSID", "GUEST").put("MAC", "02" + d.mac.substring(2, 10) + "02")
					.put("RSSI", 41).put("Security", 0));
			}
			d.udp = open(d.ip);
			receive(d.udp, d, d.mac);
			d.log("up: type " + d.type + ", version " + d.version + ", UdpSupport " + (d.udpSupport ? 1 : 0)
				+ ", " + d.uartNum + " UART(s), on " + d.ip + ":" + PORT);
		}
		receive(open("0.0.0.0"), null, "broadcast");
		Thread.currentThread().join();
	}

	private static void option(StubDevice d, String key, String v) {
		switch (key) {
		case "udp":
			d.udpSupport = v.equals("1");
			break;
		case "ver":
			d.version = v;
			break;
		case "cust":
			d.custId = v;
			break;
		case "zone":
			d.zone = v;
			break;
		case "ap": {
			String[] p = v.split(":");
			d.air.add(new JSONObject().put("SSID", p[0]).put("Channel", p.length > 1 ? Integer.parseInt(p[1]) : 1)
				.put("RSSI", p.length > 2 ? Integer.parseInt(p[2]) : 60).put("Security", p.length > 3 ? Integer.parseInt(p[3]) : 1)
				.put("MAC", String.format("02%02X%s", d.air.size(), d.mac.substring(4))));
			break;
		}
		default:
			System.err.println("unknown option " + key);
			System.exit(2);
		}
	}

	private static DatagramChannel open(String ip) throws IOException {
		DatagramChannel ch = DatagramChannel.open(StandardProtocolFamily.INET);
		ch.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		ch.setOption(StandardSocketOptions.SO_BROADCAST, true);
		ch.bind(new InetSocketAddress(ip, PORT));
		return ch;
	}

	// One thread per socket; dev == null: the wildcard socket, every device gets the packet
	private static void receive(DatagramChannel ch, StubDevice dev, String name) {
		Thread th = new Thread(() -> {
			ByteBuffer buf = ByteBuffer.allocate(65536);
			while (true) {
				try {
					buf.clear();
					InetSocketAddress from = (InetSocketAddress) ch.receive(buf);
					byte[] b = new byte[buf.position()];
					buf.flip();
					buf.get(b);
					if (dev != null) {
						dev.datagram(b, b.length, from, true);
					} else {
						for (StubDevice d : StubDevice.ALL)
							d.datagram(b, b.length, from, false);
					}
				} catch (Exception e) {
					System.out.println("[" + name + "] " + e);
				}
			}
		}, "udp-" + name);
		th.start();
	}
}
