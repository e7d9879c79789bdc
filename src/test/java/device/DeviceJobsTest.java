package device;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalnovel.Channel;
import dalnovel.MainChannel;
import main.BCDevice;
import main.BroadCastUdp;
import main.DalnoVelHelper;
import main.Prof;
import main.TestChannels;
import stub.DeviceStub;
import ui.DlgAlert;
import ui.DlgBroadCastEdit;
import util.AESCrypt;

// The device jobs of the settings dialogs, called through DevHelper and the channels as the dialogs call
// them, against the device stand-in (stub.DeviceStub) in this JVM on 127.0.0.60-62: a Wi-Fi module that
// speaks Jcmd over its TCP link, a mobile-net module over UDP, and an E10 for the broadcast search.
public class DeviceJobsTest {
	/**
	 * One MAC for each module started below.
	 */
	static final String MAC_TCP = "ACCF23600A01", MAC_UDP = "ACCF23600A02", MAC_BC = "ACCF23600A03";
	static Path dir;
	static Device tcp, udp;

	@BeforeAll
	static void standInsAndChannels() throws Exception {
		// Holds the exported XML and the script files.
		dir = Files.createTempDirectory("devjobs");
		TestChannels.start(); // temp res/, loopback broadcast and server, free ports
		Prof prof = Prof.sharedInstance();
		prof.udpPort = 48899; // the stand-ins' port
		// the "Force" scan names prof.jcmdTcpPort: the port of the jcmdtcp channel in use
		prof.jcmdTcpPort = (Integer) field(Channel.class, "localPort").get(DalnoVelHelper.getChannel("jcmdtcp"));
		((MainChannel) DalnoVelHelper.getChannel("main").channel).setScan(true);
		// DeviceStub.main keeps running, so it is on a daemon thread that cannot keep the JVM
		// alive.
		Thread th = new Thread(() -> {
			try {
				// The "ap=" entry is the network that wifiScanList expects to find.
				DeviceStub.main(new String[] { MAC_TCP, "HF2211", "127.0.0.60", "udp=0", "ap=LABNET:3:66:1",
						MAC_UDP, "HF2421", "127.0.0.61", MAC_BC, "E10", "127.0.0.62" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		th.setDaemon(true);
		th.start();
		DeviceManager devMan = DeviceManager.sharedInstance();
		// The modules are listed only after they answer the scan.
		waitFor(() -> devMan.findByMac(MAC_TCP) != null && devMan.findByMac(MAC_UDP) != null);
		tcp = devMan.findByMac(MAC_TCP);
		udp = devMan.findByMac(MAC_UDP);
	}

	// DlgEdit / DlgEditWifi: Confirm sends what changed (10005), a later load (10003, two UART pages) shows it
	@Test
	void configSetThenGet() throws Exception {
		assertEquals(0, call(cb -> DevHelper.doGetConfig(udp, cb)));
		// The clone carries the edits, while udp keeps the loaded config that doUpdate compares
		// against.
		Device newDev = Device.clone(udp);
		newDev.sysSetup.hostName = "Lab61";
		newDev.uartSetup[1].baudrate = 9600;
		assertEquals(0, call(cb -> DevHelper.doUpdate(udp, cb, newDev)));
		// Blanked so the assertion proves the next load read the values back from the module.
		udp.sysSetup.hostName = "";
		udp.uartSetup[1].baudrate = 0;
		assertEquals(0, call(cb -> DevHelper.doGetConfig(udp, cb)));
		// The first UART keeps the 115200 it had, because only the second was changed.
		assertEquals("Lab61 115200 9600", udp.sysSetup.hostName + " " + udp.uartSetup[0].baudrate + " "
				+ udp.uartSetup[1].baudrate);
	}

	// DlgNewSock then SOCKET Del, over the TCP link the module opens after the "Force" scan
	@Test
	void socketAddThenDelete() throws Exception {
		assertEquals(0, call(cb -> DevHelper.doGetConfig(tcp, cb)));
		Device before = Device.clone(tcp); // a settings dialog opened before the new socket
		SockSetup sock = new SockSetup("s2", "HF2211");
		sock.localPort = 9000;
		assertEquals(0, call(cb -> DevHelper.doAddSock(tcp, cb, sock)));
		tcp.deleteSocket();
		assertEquals(0, call(cb -> DevHelper.doGetConfig(tcp, cb)));
		assertEquals(9000, tcp.findSockSetup("s2").localPort);
		assertEquals(8, call(cb -> DevHelper.doUpdate(tcp, cb, before))); // its Confirm: nothing changed
		assertEquals(0, call(cb -> DevHelper.doDelSock(tcp, cb, "s2")));
		tcp.deleteSocket();
		assertEquals(0, call(cb -> DevHelper.doGetConfig(tcp, cb)));
		assertNull(tcp.findSockSetup("s2"));
		// The socket that was already there survives the delete of s2.
		assertNotNull(tcp.findSockSetup("netp"));
	}

	// Export (10007, the raw XML read by Device.channelRead) and Import (10009) over TCP; the link stays usable
	@Test
	void xmlExportThenImport() throws Exception {
		File file = dir.resolve("cfg.xml").toFile();
		assertEquals(0, call(cb -> DevHelper.doGetConfigXml(tcp, cb, file.getPath())));
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<HostName>HF2211</HostName>"), xml);
		// The non-ASCII name checks that the import and the later load keep the UTF-8 text.
		Files.write(file.toPath(), xml.replace("<HostName>HF2211<", "<HostName>FromXmlé<").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, call(cb -> DevHelper.doSetConfigXml(tcp, cb, file.getPath())));
		assertEquals(0, call(cb -> DevHelper.doGetConfig(tcp, cb)));
		assertEquals("FromXmlé", tcp.sysSetup.hostName);
	}

	// DlgWifiScan lists what the module sees (10011)
	@Test
	void wifiScanList() throws Exception {
		assertEquals(0, call(cb -> DevHelper.doWifiScan(tcp, cb)));
		// get() throws if LABNET is missing, which fails the test.
		WifiScanItem lab = tcp.wifiScanList.stream().filter(w -> w.ssid.equals("LABNET")).findFirst().get();
		assertEquals("3 66 true", lab.channel + " " + lab.rssi + " " + lab.security);
	}

	// DlgPortForward rows (PnlPortForward) go out as PortForwardRules (10005) and come back on the next load
	@Test
	void portForwardRules() throws Exception {
		assertEquals(0, call(cb -> DevHelper.doGetConfig(udp, cb)));
		Device newDev = Device.clone(udp);
		newDev.sysSetup.portForwardEn = true;
		newDev.sysSetup.portForwardList = new ArrayList<>(Arrays.asList(
				rule("192.168.1.10", 8080, 80, PortForwardInfo.PROTO_TCP, "web"),
				rule("192.168.1.12", 2222, 22, PortForwardInfo.PROTO_TCPUDP, "ssh")));
		assertEquals(0, call(cb -> DevHelper.doUpdatePortForward(udp, cb, newDev)));
		// Reset so the assertion proves the next load rebuilt the rules.
		udp.sysSetup.portForwardEn = false;
		udp.sysSetup.portForwardList = new ArrayList<>();
		assertEquals(0, call(cb -> DevHelper.doGetConfig(udp, cb)));
		StringBuilder got = new StringBuilder(udp.sysSetup.portForwardEn + ";");
		for (PortForwardInfo i : udp.sysSetup.portForwardList)
			got.append(i.strIp).append(',').append(i.srcPort).append(',').append(i.desPort).append(',')
					.append(i.protocal).append(',').append(i.comments).append(';');
		// Protocols come back as their numbers: PROTO_TCP is 1 and PROTO_TCPUDP is 3.
		assertEquals("true;192.168.1.10,8080,80,1,web;192.168.1.12,2222,22,3,ssh;", got.toString());
	}

	// DlgHisPara Confirm (10019, answered by 10020) and Read Script Para (10021)
	@Test
	void flashParaSetThenGet() throws Exception {
		JSONArray paras = new JSONArray().put(new JSONObject().put("Key", "baud").put("Type", 1).put("Value", "9600"));
		assertEquals(0, call(cb -> DevHelper.doSetFlashPara(udp, cb, paras)));
		// Cleared so the check reads what the module sent back.
		udp.flashPara = null;
		assertEquals(0, call(cb -> DevHelper.doGetFlashPara(udp, cb)));
		assertEquals(paras.toString(), new JSONArray(udp.flashPara).toString());
	}

	// DlgHisPara Update Script (10015 + raw chunks), Load Script (10014 + raw bytes over TCP), Delete Script
	@Test
	void scriptSetThenGet() throws Exception {
		// 1300 bytes of a repeating 11-character text.
		byte[] script = new byte[1300];
		for (int i = 0; i < script.length; i++)
			script[i] = (byte) ("AT+SCRIPT\r\n".charAt(i % 11));
		Path in = Files.write(dir.resolve("in.dat"), script), out = dir.resolve("out.dat");
		assertEquals(0, call(cb -> DevHelper.doSetConfigScript(tcp, cb, in.toString())));
		tcp.scriptFileName = out.toString();
		assertEquals(0, call(cb -> DevHelper.doGetConfigScript(tcp, cb)));
		// The bytes arrive after the callback, so the test waits for the full length and for
		// reading to end.
		waitFor(() -> out.toFile().length() == script.length && !Jcmd.isReadingScript);
		assertArrayEquals(script, Files.readAllBytes(out));

		// A null file deletes the script, so the next load reads nothing and creates no file.
		assertEquals(0, call(cb -> DevHelper.doSetConfigScript(tcp, cb, null)));
		tcp.scriptFileName = dir.resolve("none.dat").toString();
		assertEquals(0, call(cb -> DevHelper.doGetConfigScript(tcp, cb)));
		assertFalse(Jcmd.isReadingScript || new File(tcp.scriptFileName).exists());
	}

	// DlgBroadCast lists the module (BroadCastUdp skips the ones the scan shows online); DlgBroadCastEdit sends
	// it a static address
	@Test
	void broadcastSearchAndSetIp() throws Exception {
		BroadCastUdp bc = BroadCastUdp.sharedInstance();
		field(BroadCastUdp.class, "remoteIp").set(bc, "127.255.255.255"); // whoever loaded the class first
		field(BroadCastUdp.class, "remotePort").set(bc, 48899);
		// The search's receive loop runs on a daemon thread.
		Thread th = new Thread(bc);
		th.setDaemon(true);
		th.start();
		BCDevice found = search(bc);
		assertEquals("E10 127.0.0.62 127.0.0.62 255.0.0.0 true", found.type + " " + found.strIp + " "
				+ found.setIpAddr + " " + found.setMask + " " + found.setDhcpEn);

		// an answer with more after the network settings is listed too
		byte[] type = "E10".getBytes(StandardCharsets.US_ASCII);
		// answer[5] gives the MAC 000000000077 looked for below. The last 4 bytes are the extra
		// data after the network settings.
		byte[] answer = new byte[6 + 1 + type.length + 2 + 1 + 17 + 4];
		answer[5] = 0x77;
		answer[6] = (byte) type.length;
		System.arraycopy(type, 0, answer, 7, type.length);
		answer[7 + type.length + 2] = 17;
		// The header goes in plain text, followed by the encrypted answer.
		byte[] head = "IOTWORKSHOP".getBytes(StandardCharsets.US_ASCII), enc = AESCrypt.HFEncrypt(answer);
		byte[] packet = Arrays.copyOf(head, head.length + enc.length);
		System.arraycopy(enc, 0, packet, head.length, enc.length);
		DatagramChannel bcChannel = (DatagramChannel) field(BroadCastUdp.class, "udpChannel").get(bc);
		try (DatagramSocket dev = new DatagramSocket(new InetSocketAddress("127.0.0.63", 0))) {
			dev.send(new DatagramPacket(packet, packet.length, new InetSocketAddress("127.0.0.1",
					((InetSocketAddress) bcChannel.getLocalAddress()).getPort())));
			waitFor(() -> bc.findBCDevice("000000000077") != null);
		}

		// a malformed address is refused in the dialog: the module keeps its settings
		DlgBroadCastEdit edit = new DlgBroadCastEdit(new Rectangle(0, 0, 800, 600), found);
		((JComboBox<?>) field(DlgBroadCastEdit.class, "combDhcpEn").get(edit)).setSelectedIndex(1);
		((JTextField) field(DlgBroadCastEdit.class, "txtIpAddr").get(edit)).setText("127.0.0");
		// Clicked off the test thread because the modal alert blocks the click until it is hidden.
		Thread confirm = new Thread(((JButton) edit.getRootPane().getDefaultButton())::doClick);
		confirm.start();
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof DlgAlert && w.isShowing()));
		Arrays.stream(Window.getWindows()).filter(w -> w instanceof DlgAlert).forEach(w -> w.setVisible(false));
		confirm.join(3000);
		// Address and DHCP are unchanged: nothing was sent.
		assertEquals("127.0.0.62 true", found.setIpAddr + " " + found.setDhcpEn);

		found.setDhcpEn = false;
		found.setIpAddr = "127.0.0.162";
		// getUpdateCmd is called directly so that a valid static setting is sent without going
		// through the dialog.
		Method cmd = DlgBroadCastEdit.class.getDeclaredMethod("getUpdateCmd", BCDevice.class);
		cmd.setAccessible(true);
		bc.send((byte[]) cmd.invoke(new DlgBroadCastEdit(new Rectangle(0, 0, 800, 600), found), found));
		found = search(bc);
		// The new address and DHCP off, with the mask kept.
		assertEquals("127.0.0.162 255.0.0.0 false", found.setIpAddr + " " + found.setMask + " " + found.setDhcpEn);
	}

	// searches until the answer comes while the scan's answers do not show the module online
	private static BCDevice search(BroadCastUdp bc) throws InterruptedException {
		// Cleared so the entry found comes from this search.
		bc.clearBCDevList();
		waitFor(() -> {
			Device dev = DeviceManager.sharedInstance().findByMac(MAC_BC);
			// The scan keeps marking the module online, and the search skips online modules, so
			// the flag is reset before each send.
			if (dev != null)
				dev.isOnline = false;
			bc.send(null);
			return bc.findBCDevice(MAC_BC) != null;
		});
		Thread.sleep(300); // the answers to the other searches
		return bc.findBCDevice(MAC_BC);
	}

	private static PortForwardInfo rule(String ip, int src, int des, int proto, String comments) {
		PortForwardInfo i = new PortForwardInfo();
		i.strIp = ip;
		i.srcPort = src;
		i.desPort = des;
		i.protocal = proto;
		i.comments = comments;
		return i;
	}

	// the state the request's callback gets (0 ok, 6 disconnected, 7 timeout), -1 when none comes
	private static int call(Consumer<JcmdCB> request) {
		BlockingQueue<Integer> done = new ArrayBlockingQueue<>(1);
		// With room for one, a second callback is dropped, and only the first state counts.
		request.accept((state, obj) -> done.offer(state));
		try {
			// Waits at most 25 s for the callback.
			Integer state = done.poll(25, TimeUnit.SECONDS);
			return state == null ? -1 : state;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// Up to 150 x 100 ms (15 s).
		for (int i = 0; i < 150 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean(), "timed out");
	}
}
