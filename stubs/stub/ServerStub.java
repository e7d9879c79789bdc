/*
 * Stand-in for the remote IoT server (DALNOVEL_ADDRESS in res/ep_tool.properties, dalnovel.MainChannel) that
 * main.IOTService registers with. UDP, every datagram AES-encrypted (util.AESCrypt), JSON as in dalnovel.IotCmd:
 *   20010 heartbeat -> 20011 {SerialId (kept, or a new one), PL{WanIP, WanPort}}
 *   20012 device list -> 20013 PL.DeviceList; 20014 add (PL.MacList) -> 20015 PL.DeviceList; 20016 remove -> 20017
 *   20020 new versions (PL.ModuleTypeList) -> 20021 PL.NewVersionList, from the fw= entries
 *   20022 upgrade (PL.MacList, PL.Type APP|Web) -> 20023; passes {"CID":20005,"JCMD":1,"PL":{"URL","Type"}} to
 *         each device at <device ip>:48899
 *   22020 path (PL.DevMac, PL.Type) -> 22021 {DevMac, WanIP, WanPort, Type, PeerIP, PeerPort, IsLocal 0}: the peer
 *         is a relay socket of this server for that device (plain, no AES). The program sends it 'M' + MAC + data;
 *         a hello 22026 is answered with 22028 (and 22028 is sent every 10 s), the rest goes to the device at
 *         <ip>:48899, and what the device answers goes back to the program.
 * The devices: the ones given at start (MAC:type:ip, or MAC:type:ip:Country/City for the place the server
 * reports in Address) are this service's list; the server learns the state of every device
 * (type, version, host name, online) from a scan it sends to the broadcast address :48899 every 5 s, as if the
 * devices reported to it; a device that answered in the last 15 s is online.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=stub.ServerStub \
 *       -Dexec.args="<ip> [port] [MAC:type:ip[:Country/City] ...] [fw=TYPE:VERSION:URL ...] [web=TYPE:VERSION:URL ...] [bc=ADDR]"
 * port: default 48899 (MainChannel.dalnoVelPort); bc: default 127.255.255.255.
 */
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AESCrypt;

public class ServerStub {
	static final int DEV_PORT = 48899;

	static class Dev {
		String mac, type = "", ip = "", version = "", cust = "", host = "", place = "";
		long seen;
		DatagramSocket relay;       // path to this device, or null
		SocketAddress pathPeer;     // the program's end of the path
		String pathType = "";
	}

	public final LinkedHashSet<String> listed = new LinkedHashSet<>(); // this service's device list
	final Map<String, Dev> known = new LinkedHashMap<>();
	final Map<String, String[]> fw = new HashMap<>(); // "APP:TYPE" / "Web:TYPE" -> {version, url}
	public String serialId = "";
	String bcAddr = "127.255.255.255";
	final String ip;
	final DatagramSocket sock;
	final DatagramSocket scanSock;
	private final Timer timer = new Timer(true);
	private int beat;
	private volatile boolean closed;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ServerStub <ip> [port] [MAC:type:ip[:Country/City] ...] [fw=TYPE:VERSION:URL] [web=TYPE:VERSION:URL] [bc=ADDR]");
			System.exit(2);
		}
		int port = DEV_PORT, i = 1;
		if (args.length > 1 && args[1].matches("\\d+")) {
			port = Integer.parseInt(args[1]);
			i = 2;
		}
		String[] rest = new String[args.length - i];
		System.arraycopy(args, i, rest, 0, rest.length);
		new ServerStub(args[0], port, rest);
		Thread.currentThread().join();
	}

	public ServerStub(String ip, int port, String... args) throws IOException {
		this.ip = ip;
		for (String a : args) {
			if (a.startsWith("fw=") || a.startsWith("web=")) {
				String[] p = a.substring(a.indexOf('=') + 1).split(":", 3);
				fw.put((a.startsWith("fw=") ? "APP:" : "Web:") + p[0], new String[] { p[1], p[2] });
			} else if (a.startsWith("bc=")) {
				bcAddr = a.substring(3);
			} else {
				String[] p = a.split(":");
				Dev d = dev(p[0]);
				d.type = p[1];
				d.ip = p[2];
				if (p.length > 3)
					d.place = p[3];
				listed.add(d.mac);
			}
		}
		sock = new DatagramSocket(null);
		sock.setReuseAddress(true); // beside the device stand-ins' 0.0.0.0:48899
		sock.bind(new InetSocketAddress(ip, port));
		scanSock = new DatagramSocket(new InetSocketAddress(ip, 0));
		scanSock.setBroadcast(true);
		loop(sock, this::request, "server");
		loop(scanSock, this::scanAnswer, "scan");
		timer.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, 0, 5000);
		log("up on " + ip + ":" + getPort() + ", devices " + listed + ", firmware " + fw.keySet());
	}

	public int getPort() {
		return sock.getLocalPort();
	}

	public void close() {
		closed = true;
		timer.cancel();
		sock.close();
		scanSock.close();
		for (Dev d : known.values())
			if (d.relay != null)
				d.relay.close();
	}

	interface Handler {
		void handle(byte[] b, SocketAddress from) throws Exception;
	}

	private void loop(DatagramSocket s, Handler h, String name) {
		Thread th = new Thread(() -> {
			byte[] buf = new byte[65536];
			while (!closed && !s.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					byte[] b = new byte[p.getLength()];
					System.arraycopy(buf, 0, b, 0, b.length);
					synchronized (this) {
						h.handle(b, p.getSocketAddress());
					}
				} catch (Exception e) {
					if (!s.isClosed())
						log(name + ": " + e);
				}
			}
		}, "server-" + name);
		th.setDaemon(true);
		th.start();
	}

	private Dev dev(String mac) {
		mac = mac.toUpperCase();
		Dev d = known.get(mac);
		if (d == null) {
			d = new Dev();
			d.mac = mac;
			known.put(mac, d);
		}
		return d;
	}

	private boolean online(Dev d) {
		return d.seen != 0 && System.currentTimeMillis() - d.seen < 15000;
	}

	private synchronized void tick() {
		JSONObject scan = new JSONObject().put("Agent", 0).put("Type", "IOT_Server").put("ServAddr", ip)
			.put("ServPort", sock.getLocalPort()).put("ConnectMode", "Forbidden");
		send(scanSock, scan.toString().getBytes(StandardCharsets.UTF_8), new InetSocketAddress(bcAddr, DEV_PORT));
		if (++beat % 2 == 0) {
			for (Dev d : known.values())
				if (d.relay != null && d.pathPeer != null)
					send(d.relay, heartbeat(d, 0).getBytes(StandardCharsets.UTF_8), d.pathPeer);
		}
	}

	private void scanAnswer(byte[] b, SocketAddress from) {
		JSONObject a = new JSONObject(new String(b, StandardCharsets.UTF_8));
		if (!a.has("MAC") || a.has("CID")) {
			if (a.has("CID"))
				log("device answered: " + a);
			return;
		}
		Dev d = dev(a.getString("MAC"));
		boolean was = online(d);
		d.ip = ((InetSocketAddress) from).getAddress().getHostAddress();
		d.type = a.optString("Type", d.type);
		d.version = a.optString("Version", d.version);
		d.cust = a.optString("CustomerID", d.cust);
		d.host = a.optString("HostName", d.host);
		d.seen = System.currentTimeMillis();
		if (!was && listed.contains(d.mac))
			log(d.mac + " online (" + d.type + " " + d.version + ")");
	}

	private void request(byte[] b, SocketAddress from) {
		byte[] plain = AESCrypt.HFDecrypt(b);
		if (plain == null) {
			log("cannot decrypt " + b.length + " bytes from " + from);
			return;
		}
		JSONObject req = new JSONObject(new String(plain, StandardCharsets.UTF_8));
		int cid = req.getInt("CID");
		if (cid != 20010)
			log("recv " + req + " from " + from);
		JSONObject pl = req.optJSONObject("PL");
		JSONObject rsp = new JSONObject().put("CID", cid + 1).put("SN", req.optInt("SN")).put("RC", 0);
		InetSocketAddress sa = (InetSocketAddress) from;
		switch (cid) {
		case 20010:
			if (!req.optString("SerialId").equals(""))
				serialId = req.getString("SerialId");
			else
				serialId = String.format("%08X", (int) (Math.random() * Integer.MAX_VALUE));
			if (!from.equals(lastService))
				log("service " + req.optString("ServId") + " (" + pl.optString("ServName") + ") at " + from + ", serial " + serialId);
			lastService = from;
			rsp.put("SerialId", serialId).put("PL", new JSONObject().put("WanIP", sa.getAddress().getHostAddress())
				.put("WanPort", sa.getPort()));
			break;
		case 20012:
			rsp.put("PL", new JSONObject().put("DeviceList", deviceList()));
			break;
		case 20014:
		case 20016:
			for (Object m : pl.getJSONArray("MacList")) {
				String mac = m.toString().toUpperCase();
				if (cid == 20014) {
					dev(mac);
					listed.add(mac);
				} else {
					listed.remove(mac);
				}
			}
			log("device list now " + listed);
			if (cid == 20014)
				rsp.put("PL", new JSONObject().put("DeviceList", deviceList()));
			break;
		case 20020: {
			JSONArray list = new JSONArray();
			for (Object t : pl.getJSONArray("ModuleTypeList")) {
				String[] f = fw.get("APP:" + t);
				if (f != null)
					list.put(new JSONObject().put("ModuleType", t.toString()).put("Version", f[0]));
			}
			rsp.put("PL", new JSONObject().put("NewVersionList", list));
			break;
		}
		case 20022: {
			String type = pl.getString("Type");
			JSONArray done = new JSONArray();
			for (Object m : pl.getJSONArray("MacList")) {
				Dev d = known.get(m.toString().toUpperCase());
				String[] f = d == null ? null : fw.get(type + ":" + d.type);
				if (f == null || !online(d) || !listed.contains(d.mac)) {
					log("no " + type + " upgrade for " + m);
					continue;
				}
				JSONObject up = new JSONObject().put("CID", 20005).put("JCMD", 1)
					.put("PL", new JSONObject().put("URL", f[1]).put("Type", type));
				send(scanSock, up.toString().getBytes(StandardCharsets.UTF_8), new InetSocketAddress(d.ip, DEV_PORT));
				log("to " + d.mac + " at " + d.ip + ":" + DEV_PORT + ": " + up);
				done.put(d.mac);
			}
			rsp.put("RC", done.length() > 0 ? 0 : -1).put("PL", new JSONObject().put("MacList", done));
			break;
		}
		case 22020: {
			Dev d = known.get(pl.getString("DevMac").toUpperCase());
			if (d == null || !online(d) || !listed.contains(d.mac)) {
				rsp.put("RC", -1);
				break;
			}
			try {
				if (d.relay == null) {
					final Dev dd = d;
					d.relay = new DatagramSocket(new InetSocketAddress(ip, 0));
					loop(d.relay, (b2, f2) -> relay(dd, b2, f2), "path-" + d.mac);
				}
			} catch (IOException e) {
				rsp.put("RC", -1);
				break;
			}
			d.pathType = pl.optString("Type");
			rsp.put("PL", new JSONObject().put("DevMac", pl.getString("DevMac")).put("WanIP", sa.getAddress().getHostAddress())
				.put("WanPort", sa.getPort()).put("Type", d.pathType).put("PeerIP", ip).put("PeerPort", d.relay.getLocalPort())
				.put("IsLocal", 0));
			break;
		}
		default:
			rsp.put("RC", -1);
		}
		if (cid != 20010)
			log("send " + rsp);
		byte[] out = AESCrypt.HFEncrypt(rsp.toString().getBytes(StandardCharsets.UTF_8));
		send(sock, out, from);
	}

	private SocketAddress lastService;

	private JSONArray deviceList() {
		JSONArray list = new JSONArray();
		for (String mac : listed) {
			Dev d = known.get(mac);
			list.put(new JSONObject().put("DevMac", mac).put("ModuleType", d.type).put("Version", d.version)
				.put("Online", online(d) ? 1 : 0).put("WanIP", d.ip).put("CustomerID", d.cust).put("HostName", d.host));
			if (d.place.contains("/")) {
				String[] p = d.place.split("/", 2);
				JSONArray addr = new JSONArray();
				for (String lang : new String[] { "en", "zh-CN" })
					addr.put(new JSONObject().put("Language", lang).put("Country", p[0]).put("City", p[1]));
				list.getJSONObject(list.length() - 1).put("Address", addr);
			}
		}
		return list;
	}

	private String heartbeat(Dev d, int sn) {
		return new JSONObject().put("CID", 22028).put("SN", sn).put("DevMac", d.mac)
			.put("PL", new JSONObject().put("Type", d.pathType)).toString();
	}

	// A datagram on the path of device d: from the device (back to the program) or from the program
	private void relay(Dev d, byte[] b, SocketAddress from) throws Exception {
		InetSocketAddress sa = (InetSocketAddress) from;
		if (sa.getAddress().getHostAddress().equals(d.ip) && sa.getPort() == DEV_PORT) {
			if (d.pathPeer != null)
				send(d.relay, b, d.pathPeer);
			return;
		}
		int skip = (b.length >= 13 && b[0] == 'M') ? 13 : 0;
		byte[] data = new byte[b.length - skip];
		System.arraycopy(b, skip, data, 0, data.length);
		String s = new String(data, StandardCharsets.UTF_8);
		int cid = 0;
		try {
			cid = new JSONObject(s).optInt("CID");
		} catch (Exception e) {
		}
		d.pathPeer = from;
		if (cid == 22026 || cid == 22028) {
			if (cid == 22026) {
				log("path " + d.mac + ": hello from " + from);
				send(d.relay, heartbeat(d, new JSONObject(s).optInt("SN")).getBytes(StandardCharsets.UTF_8), from);
			}
			return;
		}
		send(d.relay, data, new InetSocketAddress(InetAddress.getByName(d.ip), DEV_PORT));
	}

	private void send(DatagramSocket s, byte[] b, SocketAddress to) {
		try {
			s.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			log("send to " + to + ": " + e);
		}
	}

	private static void log(String s) {
		System.out.println("[server] " + s);
	}
}
