/*
 * Stand-in for the Wi-Fi module (part of stub.DeviceStub): one device, its settings in memory and its answers.
 * The settings are kept as the Jcmd JSON itself (SYS object, one UART object per UART, SOCK list), with the
 * keys of the 10003/10005 payloads (device/Jcmd.java), so a value set by 10005 or by an XML import is what a
 * later 10003, 10001 or 10007 returns. Answers: {"CID": request+1, "RC": 0, "PL": {...}}, "Remain": 1 while
 * more UART pages follow (the program then asks {"CID": request, "Remain": 1}).
 */
package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import device.DevType;
import util.AESCrypt;
import util.EUtil;

class StubDevice {
	static final byte[] HEAD = "IOTWORKSHOP".getBytes(StandardCharsets.US_ASCII);
	static final ArrayList<StubDevice> ALL = new ArrayList<>();
	static final Timer TIMER = new Timer(true);

	final String mac, type, ip;
	String version = "1.0.0", custId, zone = "EPort";
	boolean udpSupport = true;
	final ArrayList<JSONObject> air = new ArrayList<>(); // Wi-Fi networks around it (besides in-process APs)
	final int uartNum;
	DatagramChannel udp;    // its 127.0.0.N:48899 socket

	JSONObject sys;
	JSONObject[] uart;
	ArrayList<JSONObject> socks;
	private JSONObject factory;                          // 10017 Set snapshot; null = built-in defaults
	private JSONArray flashPara = new JSONArray();
	private byte[] script = new byte[0];
	private long bootTime = System.currentTimeMillis();
	private long downUntil;                              // restarting: silent until then
	private StubLink tcpLink;
	private final HashMap<String, StubLink> udpLinks = new HashMap<>();
	final DeviceVcom vcom = new DeviceVcom(this); // its client sockets (virtual paths)

	StubDevice(String mac, String type, String ip) {
		this.mac = mac.toUpperCase();
		this.type = type;
		this.ip = ip;
		this.custId = type;
		this.uartNum = DevType.getUartNumber(type);
		restore(null);
	}

	void log(String s) {
		System.out.println("[" + mac + " " + ip + "] " + s);
	}

	boolean isWifi() {
		return DevType.isSupportWifi(type);
	}

	// ---------------- settings ----------------

	JSONObject sysDefaults() {
		JSONObject s = new JSONObject();
		s.put("User", "admin").put("Password", "admin").put("HostName", type)
			.put("DhcpEn", 1).put("IpAddr", ip).put("Mask", "255.0.0.0").put("GateWay", "127.0.0.1").put("Dns", "127.0.0.1")
			.put("TelnetEn", 1).put("TelnetPort", 23).put("TelnetEcho", 1).put("WebEn", 1).put("WebPort", 80)
			.put("Ipv6En", 0).put("Ipv6Addr", "").put("Ipv6DhcpEn", 1)
			.put("ntpEn", 0).put("ntpServer", "pool.ntp.org").put("ntpPort", 123).put("ntpGmt", 8)
			.put("NetworkMode", "Router").put("WiFiMode", isWifi() ? "AP" : "")
			.put("WiFiAPSSID", isWifi() ? type + "_" + mac.substring(8) : "").put("WiFiAPKey", "")
			.put("WiFiSTASSID", "").put("WiFiSTAKey", "").put("WiFiHideSSID", 0)
			.put("LanIpAddress", "10.10.100.254").put("LanMarsk", "255.255.255.0").put("LanDhcpEn", 1)
			.put("APN", "").put("APNUser", "").put("APNPasswd", "")
			.put("VPN", 0).put("PptpServer", "").put("PptpUser", "").put("PptpPasswd", "")
			.put("PortForward", 0).put("PortForwardRules", "").put("EthernetMode", "WAN")
			.put("WiFiRoamingEn", 0).put("ScanRSSIThreshold", 50).put("ConnectRSSIThreshold", 70);
		return s;
	}

	JSONObject uartDefaults() {
		JSONObject u = new JSONObject();
		u.put("Baudrate", 115200).put("Databits", 8).put("Stopbits", 1).put("Parity", "NONE").put("FlowCtrl", 0)
			.put("BufSize", 512).put("UartProto", "NONE").put("FrameLen", 64).put("FrameTime", 100)
			.put("TagEnable", 0).put("TagHead", "00").put("TagTail", "00")
			.put("SoftwareFlowCtrl", 0).put("Xon", "11").put("Xoff", "13")
			.put("CliGetIn", "Serial-String").put("SerailString", "+++").put("CliWaitTime", 300).put("GapTime", 50);
		return u;
	}

	JSONObject sockDefaults(String name, int uartNo) {
		JSONObject k = new JSONObject();
		k.put("Name", name).put("Protocol", "TCP-SERVER").put("Server", "127.0.0.1").put("ServerPort", 8899)
			.put("LocalPort", 8899 + uartNo).put("KeepAlive", 60).put("Timeout", 300)
			.put("Rout", uartNum > 1 ? "uart" + (uartNo + 1) : "uart").put("BufSize", 512)
			.put("Security", "Disable").put("SecuKey", "").put("ConnectMode", "Always").put("StopSerial", "")
			.put("VcomEn", 0).put("HeartBeatEn", 0).put("HeartBeatCode", "")
			.put("maxAccept", DevType.maxSockClientNum(type));
		return k;
	}

	private JSONObject snapshot() {
		JSONArray u = new JSONArray();
		for (JSONObject o : uart)
			u.put(new JSONObject(o.toString()));
		return new JSONObject().put("SYS", new JSONObject(sys.toString())).put("UART", u)
			.put("SOCK", new JSONArray(socks.toString()));
	}

	// Back to a snapshot (10017 Set), or to the built-in defaults when null
	private void restore(JSONObject snap) {
		sys = snap != null ? new JSONObject(snap.getJSONObject("SYS").toString()) : sysDefaults();
		uart = new JSONObject[uartNum];
		socks = new ArrayList<>();
		for (int i = 0; i < uartNum; i++) {
			uart[i] = snap != null ? new JSONObject(snap.getJSONArray("UART").getJSONObject(i).toString()) : uartDefaults();
			if (snap == null)
				socks.add(sockDefaults(i == 0 ? "netp" : "netp" + (i + 1), i));
		}
		if (snap != null)
			for (Object o : snap.getJSONArray("SOCK"))
				socks.add(new JSONObject(o.toString()));
		vcom.update(socks);
	}

	private JSONObject findSock(String name) {
		for (JSONObject k : socks)
			if (k.getString("Name").equals(name))
				return k;
		return null;
	}

	private static void merge(JSONObject to, JSONObject from, String skip) {
		for (String key : from.keySet())
			if (!key.equals(skip))
				to.put(key, from.get(key));
	}

	// 10005: returns the RC
	private int applySet(JSONObject pl) {
		if (pl.has("SYS"))
			merge(sys, pl.getJSONObject("SYS"), "");
		if (pl.has("UART")) {
			JSONObject u = pl.getJSONObject("UART");
			int no = u.optInt("UartID", 0);
			if (no < 0 || no >= uartNum)
				return 1;
			merge(uart[no], u, "UartID");
		}
		if (pl.has("SOCK")) {
			Object o = pl.get("SOCK");
			JSONArray list = o instanceof JSONArray ? (JSONArray) o : new JSONArray().put(o);
			for (int i = 0; i < list.length(); i++) {
				JSONObject k = list.getJSONObject(i);
				if (!k.has("Name"))
					return 3;
				JSONObject cur = findSock(k.getString("Name"));
				if (k.optInt("Delete", 0) == 1) {
					if (cur == null)
						return 1;
					socks.remove(cur);
				} else if (cur != null) {
					merge(cur, k, "Name");
				} else {
					cur = sockDefaults(k.getString("Name"), 0);
					merge(cur, k, "");
					socks.add(cur);
				}
			}
			vcom.update(socks);
		}
		return 0;
	}

	// ---------------- status ----------------

	private String upTime() {
		long s = (System.currentTimeMillis() - bootTime) / 1000;
		return String.format("%d Days %02d:%02d:%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
	}

	private String ipNow() {
		return sys.getInt("DhcpEn") == 1 ? ip : sys.getString("IpAddr");
	}

	private JSONObject sysStatus() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(java.util.TimeZone.getTimeZone(String.format("GMT%+d", sys.getInt("ntpGmt"))));
		JSONObject s = new JSONObject();
		s.put("RunTime", upTime()).put("SystemTime", f.format(new Date())).put("SoftwareVer", version)
			.put("TotalFreeMem", 40960 - 2048 * socks.size()).put("MaxBlockSize", 16384).put("MAC", mac)
			.put("IpAddress", ipNow()).put("GateWay", sys.getString("GateWay")).put("HostName", sys.getString("HostName"))
			.put("DhcpEn", sys.getInt("DhcpEn")).put("DNS", sys.getString("Dns")).put("CfgProtected", 0);
		if (isWifi()) {
			String mode = sys.getString("WiFiMode");
			JSONObject ap = null;
			if (mode.contains("STA"))
				for (Object o : wifiScanList())
					if (((JSONObject) o).getString("SSID").equals(sys.getString("WiFiSTASSID"))
						&& (((JSONObject) o).getInt("Security") == 0 || !sys.getString("WiFiSTAKey").equals("")))
						ap = (JSONObject) o;
			String st = mode.equals("OFF") ? "OFF" : mode.equals("AP") ? "AP " + sys.getString("WiFiAPSSID")
				: ap != null ? "STA connected " + ap.getString("SSID") : "STA disconnected";
			s.put("WiFiState", st).put("WiFiRssi", ap != null ? ap.getInt("RSSI") : 0);
		}
		return s;
	}

	private JSONObject uartStatus(int no) {
		JSONObject u = uart[no];
		String cfg = u.getInt("Baudrate") + "," + u.getInt("Databits") + "," + u.getInt("Stopbits") + ","
			+ u.getString("Parity") + "," + new String[] { "NONE", "FlowCtrl", "Half-Duplex" }[u.getInt("FlowCtrl") % 3];
		return new JSONObject().put("UartID", no).put("Config", cfg).put("RecvBytes", 0).put("RecvFrames", 0)
			.put("SendBytes", 0).put("SentFrames", 0).put("FailedBytes", 0).put("FailedFrames", 0);
	}

	private JSONArray sockStatus() {
		JSONArray a = new JSONArray();
		for (JSONObject k : socks) {
			String p = k.getString("Protocol");
			a.put(new JSONObject().put("SockName", k.getString("Name")).put("Protocol", p)
				.put("State", p.endsWith("SERVER") ? "Listening" : "Disconnect").put("ClientIP", "")
				.put("RecvBytes", 0).put("RecvFrames", 0).put("SendBytes", 0).put("SentFrames", 0)
				.put("FailedBytes", 0).put("FailedFrames", 0));
		}
		return a;
	}

	// 10011: the networks around it plus the APs of the other stand-ins of this process
	private JSONArray wifiScanList() {
		JSONArray list = new JSONArray();
		for (JSONObject a : air)
			list.put(a);
		synchronized (ALL) {
			for (StubDevice d : ALL) {
				if (d == this || !d.isWifi() || !d.sys.getString("WiFiMode").contains("AP") || d.sys.getInt("WiFiHideSSID") == 1)
					continue;
				list.put(new JSONObject().put("Channel", 1 + Integer.parseInt(d.mac.substring(10), 16) % 11)
					.put("SSID", d.sys.getString("WiFiAPSSID")).put("MAC", d.mac)
					.put("RSSI", 90 - Math.abs(d.ip.hashCode() - ip.hashCode()) % 50)
					.put("Security", d.sys.getString("WiFiAPKey").equals("") ? 0 : 1));
			}
		}
		return list;
	}

	// ---------------- input ----------------

	// A datagram on its own socket (fromOwn) or on the shared broadcast socket
	synchronized void datagram(byte[] b, int n, InetSocketAddress from, boolean fromOwn) {
		if (System.currentTimeMillis() < downUntil)
			return;
		if (fromOwn && DeviceUpgrade.datagram(this, b, n, from))
			return;
		if (n >= HEAD.length && startsWithHead(b)) {
			broadcastUdp(b, n, from);
			return;
		}
		String key = from.toString();
		StubLink link = udpLinks.get(key);
		if (link == null) {
			link = new StubLink(this, from);
			if (fromOwn)
				udpLinks.put(key, link);
		}
		if (fromOwn || link.mode == StubLink.MODE_JSON)
			link.feed(b, n);
	}

	private static boolean startsWithHead(byte[] b) {
		for (int i = 0; i < HEAD.length; i++)
			if (b[i] != HEAD[i])
				return false;
		return true;
	}

	// BroadCastUdp (main/BroadCastUdp.java, ui/DlgBroadCastEdit.java): a bare head is a search, answered with
	// head + AES(MAC[6] | n | type[n] | 0 0 | L | ip gw dns dhcp mask); head + AES(MAC[6] | 1 0 | L | ip gw dns dhcp
	// [mask]) sets the address of the device with that MAC.
	private void broadcastUdp(byte[] b, int n, InetSocketAddress from) {
		if (n == HEAD.length) {
			byte[] t = type.getBytes(StandardCharsets.US_ASCII);
			ByteBuffer p = ByteBuffer.allocate(6 + 1 + t.length + 3 + 17);
			p.put(macBytes()).put((byte) t.length).put(t).put((byte) 0).put((byte) 0).put((byte) 17);
			p.put(ipBytes(sys.getString("IpAddr"))).put(ipBytes(sys.getString("GateWay"))).put(ipBytes(sys.getString("Dns")))
				.put((byte) sys.getInt("DhcpEn")).put(ipBytes(sys.getString("Mask")));
			byte[] enc = AESCrypt.HFEncrypt(p.array());
			ByteBuffer out = ByteBuffer.allocate(HEAD.length + enc.length).put(HEAD).put(enc);
			sendUdp(out.array(), from);
			log("broadcast search from " + from + " answered");
			return;
		}
		byte[] enc = new byte[n - HEAD.length];
		System.arraycopy(b, HEAD.length, enc, 0, enc.length);
		byte[] d = AESCrypt.HFDecrypt(enc);
		if (d == null || d.length < 22 || !java.util.Arrays.equals(java.util.Arrays.copyOf(d, 6), macBytes()))
			return;
		if (d[6] != 1) {
			log("broadcast command " + d[6] + " not known");
			return;
		}
		sys.put("IpAddr", ipText(d, 9)).put("GateWay", ipText(d, 13)).put("Dns", ipText(d, 17)).put("DhcpEn", d[21] == 1 ? 1 : 0);
		if ((d[8] & 0xff) >= 17 && d.length >= 26)
			sys.put("Mask", ipText(d, 22));
		log("broadcast set address: ip " + sys.getString("IpAddr") + " mask " + sys.getString("Mask") + " gw "
			+ sys.getString("GateWay") + " dns " + sys.getString("Dns") + " dhcp " + sys.getInt("DhcpEn"));
	}

	private byte[] macBytes() {
		byte[] m = new byte[6];
		for (int i = 0; i < 6; i++)
			m[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
		return m;
	}

	private static byte[] ipBytes(String s) {
		byte[] r = new byte[4];
		String[] p = s.split("\\.");
		for (int i = 0; i < 4 && i < p.length; i++)
			r[i] = (byte) EUtil.strToInt(p[i]);
		return r;
	}

	private static String ipText(byte[] d, int pos) {
		return (d[pos] & 0xff) + "." + (d[pos + 1] & 0xff) + "." + (d[pos + 2] & 0xff) + "." + (d[pos + 3] & 0xff);
	}

	private void sendUdp(byte[] b, InetSocketAddress to) {
		try {
			udp.send(ByteBuffer.wrap(b), to);
		} catch (IOException e) {
			log("udp send failed: " + e);
		}
	}

	synchronized void jsonReceived(String text, StubLink link) {
		JSONObject req;
		try {
			req = new JSONObject(text);
		} catch (Exception e) {
			log("bad JSON from " + link.name() + ": " + text);
			return;
		}
		if (!req.has("CID")) {
			if (req.has("Agent"))
				scan(req, link);
			return;
		}
		if (link.peer != null && !udpLinks.containsValue(link))
			return; // Jcmd only on its own address
		log("recv " + link.name() + ": " + text);
		try {
			jcmd(req, link);
		} catch (Exception e) {
			log("cannot answer " + text + ": " + e);
			reply(link, new JSONObject().put("CID", req.optInt("CID") + 1).put("RC", 1));
		}
	}

	// Scan (Jcmd.cmdUdpBroadCast): answer the sender; "Force" with its MAC: connect by TCP to ServAddr:ServPort
	private void scan(JSONObject req, StubLink link) {
		JSONObject a = new JSONObject();
		a.put("Agent", 0).put("Type", type).put("MAC", mac).put("CustomerID", custId).put("HostName", sys.getString("HostName"))
			.put("Version", version).put("Uptime", upTime()).put("State", tcpLink != null ? "Connected" : "Disconnected")
			.put("Zone", zone).put("UdpSupport", udpSupport ? 1 : 0);
		sendUdp(a.toString().getBytes(StandardCharsets.UTF_8), link.peer);
		if ("Force".equals(req.optString("ConnectMode")) && mac.equalsIgnoreCase(req.optString("DevMac")))
			connect(req.optString("ServAddr"), req.optInt("ServPort"));
	}

	private void connect(String addr, int port) {
		if (tcpLink != null) {
			tcpLink.close();
			tcpLink = null;
		}
		Thread th = new Thread(() -> {
			StubLink link = null;
			try {
				Socket s = new Socket();
				s.bind(new InetSocketAddress(ip, 0));
				s.connect(new InetSocketAddress(addr, port), 3000);
				s.setTcpNoDelay(true);
				link = new StubLink(this, s);
				synchronized (this) {
					tcpLink = link;
				}
				log("Jcmd TCP connected to " + addr + ":" + port + " from " + s.getLocalSocketAddress());
				byte[] b = new byte[8192];
				int n;
				while ((n = s.getInputStream().read(b)) > 0) {
					synchronized (this) {
						link.feed(b, n);
					}
				}
			} catch (IOException e) {
				log("Jcmd TCP to " + addr + ":" + port + ": " + e.getMessage());
			}
			synchronized (this) {
				if (link != null) {
					link.close();
					if (tcpLink == link)
						tcpLink = null;
					log("Jcmd TCP closed");
				}
			}
		});
		th.setDaemon(true);
		th.start();
	}

	private void reply(StubLink link, JSONObject ans) {
		log("send " + link.name() + ": " + ans);
		link.send(ans.toString());
	}

	private static JSONObject ok(int cid) {
		return new JSONObject().put("CID", cid).put("RC", 0);
	}

	// Raw bytes after an answer: a little later, so that the program's reader is in place; in one write on TCP,
	// in datagrams of 1 KB sent back to back on UDP
	private void sendRawLater(StubLink link, byte[] data) {
		TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				int step = link.sock != null ? data.length : 1024;
				for (int off = 0; off < data.length; off += step)
					link.send(java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + step)));
				log("sent " + data.length + " raw bytes to " + link.name());
			}
		}, 300);
	}

	private void jcmd(JSONObject req, StubLink link) throws Exception {
		int cid = req.getInt("CID");
		JSONObject pl = req.optJSONObject("PL");
		switch (cid) {
		case 10001:
		case 10003: {
			int page = 0;
			if (req.optInt("Remain", 0) == 1 && link.pageCid == cid && link.pageNext < uartNum)
				page = link.pageNext;
			JSONObject out = new JSONObject();
			if (page == 0) {
				out.put("SYS", cid == 10001 ? sysStatus() : sys);
				out.put("SOCK", cid == 10001 ? sockStatus() : new JSONArray(socks));
			}
			out.put("UART", cid == 10001 ? uartStatus(page)
				: new JSONObject(uart[page].toString()).put("UartID", page));
			JSONObject ans = ok(cid + 1).put("PL", out);
			link.pageCid = cid;
			link.pageNext = page + 1;
			if (page + 1 < uartNum)
				ans.put("Remain", 1);
			reply(link, ans);
			break;
		}
		case 10005: {
			int rc = applySet(pl);
			reply(link, new JSONObject().put("CID", 10006).put("RC", rc));
			break;
		}
		case 10007:
			reply(link, ok(10008));
			sendRawLater(link, ("xml start\r\n" + StubXml.toXml(this) + "xml end").getBytes(StandardCharsets.UTF_8));
			break;
		case 10009:
			link.expect(StubLink.MODE_XML, 0, 0);
			reply(link, ok(10010));
			break;
		case 10011:
			reply(link, ok(10012).put("PL", new JSONObject().put("List", wifiScanList())));
			break;
		case 10013:
			reply(link, ok(10014).put("PL", new JSONObject().put("Length", script.length)
				.put("CheckSum", EUtil.checkSum32(script, script.length, 0))));
			if (script.length > 0)
				sendRawLater(link, script);
			break;
		case 10015: {
			int len = pl.getInt("Length");
			if (len > 0) {
				link.expect(StubLink.MODE_SCRIPT, len, pl.getLong("CheckSum"));
			} else {
				script = new byte[0];
				log("script deleted");
			}
			reply(link, ok(10016));
			break;
		}
		case 10017:
			factory = pl.getString("Action").equals("Set") ? snapshot() : null;
			log("factory setting " + (factory != null ? "saved" : "cleared"));
			reply(link, ok(10018));
			break;
		case 10019:
			flashPara = pl.getJSONArray("ParaList");
			reply(link, ok(10020));
			break;
		case 10021:
			reply(link, ok(10022).put("PL", new JSONObject().put("ParaList", flashPara)));
			break;
		case 20001:
			reply(link, ok(20002));
			restore(factory);
			restart();
			break;
		case 20003:
			reply(link, ok(20004));
			restart();
			break;
		default:
			log("Jcmd " + cid + " not known");
			reply(link, new JSONObject().put("CID", cid + 1).put("RC", 1));
		}
	}

	// After the answer has gone: drop the Jcmd links, be silent for 2 s, count the uptime from 0
	private void restart() {
		TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (StubDevice.this) {
					log("restart");
					if (tcpLink != null)
						tcpLink.close();
					tcpLink = null;
					udpLinks.clear();
					bootTime = System.currentTimeMillis();
					downUntil = bootTime + 2000;
				}
			}
		}, 200);
	}

	synchronized void scriptReceived(byte[] data, long sum) {
		long cs = EUtil.checkSum32(data, data.length, 0);
		if (cs != sum) {
			log("script of " + data.length + " bytes: checksum " + cs + " != " + sum + ", not kept");
			return;
		}
		script = data;
		log("script of " + data.length + " bytes kept");
		DeviceUpgrade.scriptDone(this);
	}

	synchronized void xmlReceived(String xml, StubLink link) {
		try {
			StubXml.fromXml(this, xml);
			log("config XML imported (" + xml.length() + " chars, " + socks.size() + " sockets)");
			if (DeviceUpgrade.cfgDone(this))
				factory = snapshot();
		} catch (Exception e) {
			log("config XML not imported: " + e);
		}
	}
}
