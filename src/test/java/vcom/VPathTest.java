package vcom;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import dalnovel.Channel;
import device.Device;
import device.DeviceManager;
import main.DalnoVelHelper;
import main.Prof;
import main.Resource;
import main.TestChannels;
import stub.VcomDriverStub;
import ui.DlgAlert;
import ui.DlgVcomEdit;
import ui.DlgVcomList;

public class VPathTest {

	// the devices made here have no type: later tests in this JVM must not meet them
	@AfterEach
	void forgetDevices() {
		// Keep this list in step with the MACs that the tests pass to device().
		for (String mac : new String[] { "F0FE6B3A5C11", "F0FE6B3A5C20", "F0FE6B3A5C21", "F0FE6B3A5C22" })
			DeviceManager.sharedInstance().removeByMac(mac);
	}

	// A COM port added while the driver is away reaches it with the driver's heartbeat; bytes written to the
	// port reach the module's socket, the module's answer comes out of the port, its heartbeat does not, and a
	// setup of the port goes to the module.
	@Test
	void vcomJoinsTheDriversComPortToTheModule(@TempDir Path tmp) throws Exception {
		Channel udpCh = channels();
		int progPort = TestChannels.freeUdp(), drvPort = TestChannels.freeUdp();
		VcomDriverService service = VcomDriverService.sharedInstance();
		field(service, "udpLocalPort").set(service, progPort);
		field(service, "udpRemotePort").set(service, drvPort);
		assertTrue(service.init());
		Thread th = new Thread(service);
		// A daemon, so the endless service loop does not keep the JVM alive after the tests.
		th.setDaemon(true);
		th.start();

		VcomManager vcomMan = VcomManager.sharedInstance();
		String mac = "F0FE6B3A5C11";
		try (DatagramSocket module = new DatagramSocket(0, InetAddress.getByName("127.0.0.9"))) {
			device(mac, "127.0.0.9");
			Vcom vcom = new Vcom("COM7", mac, "UDP", "127.0.0.9", module.getLocalPort(), true);
			vcomMan.add(vcom);
			// No driver is listening yet; the port must reach the driver once the driver's
			// heartbeat is heard.
			vcom.doDriverSendAdd();
			VcomDriverStub driver = new VcomDriverStub(tmp.toFile(), drvPort, progPort);
			File com = tmp.resolve("COM7").toFile();
			try {
				waitFor(com::exists);
				udpCh.channelConnect(mac);
				assertEquals(2, vcom.vcomState);
				try (FileOutputStream out = new FileOutputStream(com); FileInputStream in = new FileInputStream(com)) {
					// Neither payload starts with FF FA, so neither is taken for a path message.
					byte[] ping = { 0, 1, 'p', 'i', 'n', 'g' }, pong = { 0, 2, 'p', 'o', 'n', 'g' };
					out.write(ping);
					DatagramPacket p = receive(module);
					assertArrayEquals(ping, Arrays.copyOf(p.getData(), p.getLength()));
					// The heartbeat goes before the answer; read() then expects exactly the
					// answer's 6 bytes, so the heartbeat must not come out of the port.
					module.send(new DatagramPacket(VcomCmd.MODULE_BEAT, 4, p.getSocketAddress()));
					module.send(new DatagramPacket(pong, pong.length, p.getSocketAddress()));
					assertArrayEquals(pong, read(in, pong.length));
					// Each counter holds the 6 bytes of one payload; the heartbeat is not counted.
					assertEquals("6 6 6 6", vcom.statRecvFromDriver + " " + vcom.statSendToDev + " "
							+ vcom.statRecvFromDev + " " + vcom.statSendToDriver);

					driver.command(new String[] { "setup", "7", "9600", "7", "2", "EVEN" });
					p = receive(module);
					// After FF FA 01 07 come 00 00 25 80 (0x2580 = 9600), then 7 data bits, 2 stop
					// bits and 1 for EVEN.
					assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xFA, 1, 7, 0, 0, 0x25, (byte)0x80, 7, 2, 1 },
							Arrays.copyOf(p.getData(), p.getLength()));
					assertEquals("9600 7 2 EVEN", vcom.baudrate + " " + vcom.databits + " " + vcom.stopbits + " " + vcom.parity);
				}
				vcom.doDriverSendRemove();
				// Removing the port makes the driver delete its file.
				waitFor(() -> !com.exists());
			} finally {
				driver.close();
				vcomMan.remove(vcom);
			}
		}
	}

	// Bytes from the module go to the local peer and back, for each kind of pass-through
	@ParameterizedTest
	@ValueSource(strings = { "TCP-SERVER", "TCP-CLIENT", "UDP" })
	void vthroughPassesBytesBetweenALocalPeerAndTheModule(String type) throws Exception {
		Channel udpCh = channels();
		InetSocketAddress prog = new InetSocketAddress("127.0.0.1", Prof.sharedInstance().vcomDataUdpPort);
		// Each kind has its own MAC, and all of them are dropped again in forgetDevices.
		String mac = type.equals("UDP") ? "F0FE6B3A5C22" : type.equals("TCP-CLIENT") ? "F0FE6B3A5C21" : "F0FE6B3A5C20";
		byte[] toPeer = "from module".getBytes(StandardCharsets.UTF_8), toModule = "from peer".getBytes(StandardCharsets.UTF_8);
		VcomManager vcomMan = VcomManager.sharedInstance();
		try (DatagramSocket module = new DatagramSocket(0, InetAddress.getByName("127.0.0.10"));
				ServerSocket server = new ServerSocket(0);
				DatagramSocket udpPeer = new DatagramSocket(0)) {
			device(mac, "127.0.0.10");
			// For TCP-SERVER the program listens on destPort, so it must be a free port; for
			// TCP-CLIENT it connects to our server; for UDP it sends to udpPeer.
			int destPort = type.equals("UDP") ? udpPeer.getLocalPort() : type.equals("TCP-CLIENT") ? server.getLocalPort() : TestChannels.freeTcp();
			Vthrough vth = new Vthrough(mac, type, "127.0.0.1", destPort, "127.0.0.10", module.getLocalPort(), true);
			vcomMan.add(vth);
			try {
				udpCh.channelConnect(mac);
				assertEquals(2, vth.state);
				if (type.equals("UDP")) {
					udpPeer.setSoTimeout(500);
					DatagramPacket p = new DatagramPacket(new byte[100], 100);
					// The path may not be ready for the first datagrams, so send again until the
					// peer receives one (the length is no longer 100), giving up after 10 tries.
					for (int i = 0; p.getLength() == 100; i++) {
						assertTrue(i < 10, "nothing reached the peer");
						module.send(new DatagramPacket(toPeer, toPeer.length, prog));
						try {
							udpPeer.receive(p);
						} catch (java.net.SocketTimeoutException e) {
						}
					}
					assertArrayEquals(toPeer, Arrays.copyOf(p.getData(), p.getLength()));
					// Answer to the address the data came from, which is the program's end of the
					// pass-through.
					udpPeer.send(new DatagramPacket(toModule, toModule.length, p.getSocketAddress()));
					p = receive(module);
					assertArrayEquals(toModule, Arrays.copyOf(p.getData(), p.getLength()));
				} else {
					server.setSoTimeout(5000);
					// For TCP-SERVER the peer connects to the program; for TCP-CLIENT the program
					// connects to the peer.
					try (Socket peer = type.equals("TCP-CLIENT") ? server.accept() : new Socket("127.0.0.1", destPort)) {
						peer.getOutputStream().write(toModule);
						DatagramPacket p = receive(module);
						assertArrayEquals(toModule, Arrays.copyOf(p.getData(), p.getLength()));
						module.send(new DatagramPacket(toPeer, toPeer.length, prog));
						peer.setSoTimeout(5000);
						assertArrayEquals(toPeer, read(peer.getInputStream(), toPeer.length));
					}
				}
			} finally {
				vcomMan.remove(vth);
			}
		}
	}

	@Test
	void vcomsXmlKeepsThePathsForTheNextStart(@TempDir Path tmp) throws Exception {
		VcomManager vcomMan = VcomManager.sharedInstance();
		Vcom vcom = new Vcom("COM12", "F0FE6B3A5C31", "UDP", "127.0.0.11", 40001, true);
		vcom.rout = "uart2";
		Vthrough vth = new Vthrough("F0FE6B3A5C32", "UDP", "127.0.0.1", 40002, "127.0.0.12", 40003, false);
		String res = Resource.resFold;
		// save() writes into tmp, not into the real res folder.
		Resource.resFold = tmp + "/";
		vcomMan.add(vcom);
		vcomMan.add(vth);
		try {
			vcomMan.save();
			// A second manager built through the private constructor reads the saved file, and the
			// shared instance is left as it is.
			Constructor<VcomManager> c = VcomManager.class.getDeclaredConstructor();
			c.setAccessible(true);
			VcomManager loaded = c.newInstance();
			Vcom v = (Vcom)loaded.find("F0FE6B3A5C31");
			assertEquals("COM12 UDP 127.0.0.11 40001 uart2 true",
					v.com + " " + v.devSockType + " " + v.devIp + " " + v.devPort + " " + v.rout + " " + v.isLocal);
			Vthrough t = (Vthrough)loaded.find("F0FE6B3A5C32");
			// The pass-through had no rout set, and it comes back as "uart".
			assertEquals("UDP 127.0.0.1 40002 127.0.0.12 40003 uart false",
					t.sockType + " " + t.destAddr + " " + t.destPort + " " + t.srcAddr + " " + t.srcPort + " " + t.rout + " " + t.isLocal);
			loaded.remove(t);
		} finally {
			Resource.resFold = res;
			vcomMan.remove(vcom);
			vcomMan.remove(vth);
		}
	}

	// DlgVcomList acts on the port of the row picked, though a pass-through comes first in the manager;
	// DlgVcomEdit takes back a port that the module refuses
	@Test
	void vcomDialogsKeepTheManagerRight(@TempDir Path tmp) throws Exception {
		String res = Resource.resFold;
		Resource.resFold = tmp + "/";
		VcomDriverService service = VcomDriverService.sharedInstance();
		// Start the service only if no earlier test in this JVM did.
		if (field(service, "udpChannel").get(service) == null) {
			field(service, "udpLocalPort").set(service, TestChannels.freeUdp());
			assertTrue(service.init());
		}
		VcomManager vcomMan = VcomManager.sharedInstance();
		Vthrough vth = new Vthrough("F0FE6B3A5C41", "UDP", "127.0.0.1", 40011, "127.0.0.13", 40012, false);
		Vcom first = new Vcom("COM21", "F0FE6B3A5C42", "UDP", "127.0.0.14", 40013, false);
		Vcom picked = new Vcom("COM22", "F0FE6B3A5C43", "UDP", "127.0.0.15", 40014, false);
		picked.vcomState = 2;
		vcomMan.add(vth);
		vcomMan.add(first);
		vcomMan.add(picked);
		try {
			DlgVcomList list = new DlgVcomList(new Rectangle(0, 0, 800, 600));
			JTable table = (JTable)field(list, "mainTable").get(list);
			// Rows are matched by the MAC in column 3, because the table's order is not the
			// manager's order.
			for (int r = 0; r < table.getRowCount(); r++)
				if (picked.devMac.equals(table.getValueAt(r, 3)))
					table.setRowSelectionInterval(r, r);
			Method select = DlgVcomList.class.getDeclaredMethod("doTableSelect", JTable.class);
			select.setAccessible(true);
			select.invoke(list, table);
			((JButton)field(list, "btnDelete").get(list)).doClick(); // no such device: the removal ends at once
			assertNull(vcomMan.find(picked.devMac));
			assertNotNull(vcomMan.find(first.devMac));

			Device dev = new Device("127.0.0.16", 48899);
			dev.status.mac = "F0FE6B3A5C44"; // unknown to the device manager: the module's add fails
			DlgVcomEdit edit = new DlgVcomEdit(new Rectangle(0, 0, 800, 600), dev);
			// The click is made on another thread because it stays blocked while the DlgAlert is
			// showing.
			Thread add = new Thread(((JButton)field(edit, "btnAddDelete").get(edit))::doClick);
			add.start();
			waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof DlgAlert && w.isShowing()));
			// Hiding the alert lets the click return, and join waits for that.
			Arrays.stream(Window.getWindows()).filter(w -> w instanceof DlgAlert).forEach(w -> w.setVisible(false));
			add.join(3000);
			assertNull(vcomMan.find(dev.status.mac));
		} finally {
			Resource.resFold = res;
			vcomMan.remove(vth);
			vcomMan.remove(first);
			vcomMan.remove(picked);
		}
	}

	@Test
	void aPassThroughNeverConnectedEndsItsWorkerWhenDeleted() throws Exception {
		// Threads already running are left out, so the worker found below is the one started by
		// this constructor.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Vthrough vth = new Vthrough("F0FE6B3A5C45", "TCP-CLIENT", "127.0.0.1", TestChannels.freeTcp(), "127.0.0.17", 40015, true);
		// Gives the worker time to start and show VthroughSock in its stack.
		Thread.sleep(300);
		Thread worker = Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(VthroughSock.class.getName())))
				.findFirst().get().getKey();
		VcomManager.sharedInstance().remove(vth);
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	// the "vcomudp" channel of this JVM (started here unless another test did), with Prof on its port
	private static Channel channels() throws Exception {
		Prof prof = Prof.sharedInstance();
		TestChannels.start();
		Channel ch = DalnoVelHelper.getChannel("vcomudp");
		// Prof is pointed at the port the channel actually bound.
		prof.vcomDataUdpPort = (Integer)field(ch, "localPort").get(ch);
		return ch;
	}

	private static void device(String mac, String ip) {
		Device dev = new Device(ip, 48899);
		dev.status.mac = mac;
		dev.isLocal = true;
		dev.isOnline = true;
		DeviceManager.sharedInstance().update(dev);
	}

	// the next datagram to the module that is not the program's heartbeat
	private static DatagramPacket receive(DatagramSocket sock) throws Exception {
		// A missing datagram fails after 5 s instead of hanging the test.
		sock.setSoTimeout(5000);
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		do {
			sock.receive(p);
		} while (VcomCmd.isModuleBeat(Arrays.copyOf(p.getData(), p.getLength())));
		return p;
	}

	private static byte[] read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		int got = 0;
		for (int i = 0; got < n && i < 100; i++) {
			// A FileInputStream on the COM file is read only when bytes are waiting; socket
			// streams block up to their own timeout. After 100 rounds of 50 ms the buffer is
			// returned as it stands, and the caller's comparison fails.
			if (in.available() > 0 || !(in instanceof FileInputStream)) {
				got += in.read(b, got, n - got);
			} else {
				Thread.sleep(50);
			}
		}
		return b;
	}

	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// Up to 100 checks, 100 ms apart, about 10 s in all.
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ok.getAsBoolean(), "timed out");
	}

	private static Field field(Object o, String name) throws Exception {
		// Looks only at fields declared in the object's own class, not in its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}


}
