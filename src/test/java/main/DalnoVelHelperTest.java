package main;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dalnovel.ChannelManager;
import dalnovel.MainChannel;
import device.Device;
import device.DeviceManager;

public class DalnoVelHelperTest {
	@BeforeEach
	void freePorts() throws Exception {
		TestChannels.home();
		TestChannels.freePorts();
		// freePorts leaves udpPort alone. A free port here means no stub device on 48899 answers
		// this test's scan, so only the replies sent below make devices.
		Prof.sharedInstance().udpPort = TestChannels.freeUdp();
	}

	@Test
	void startOpensChannelsAndScanRepliesMakeOneDevice() throws Exception {
		assertTrue(DalnoVelHelper.start());
		ChannelManager chMan = ChannelManager.sharedInstance();
		assertSame(chMan.findChannel("main"), chMan.getMainChannel());
		for (String name : new String[] { "jcmdudp", "jcmdtcp", "vcomudp", "vcomtcp" }) {
			assertNotNull(DalnoVelHelper.getChannel(name), name);
		}
		int mainPort = ((MainChannel)chMan.getMainChannel().channel).getLocalPort();

		String mac = "F0FE6B3A5C01";
		DeviceManager devMan = DeviceManager.sharedInstance();
		try (DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.5"))) {
			reply(sock, mainPort, mac, "1.0.1");
			Device dev = waitFor(() -> devMan.findByMac(mac));
			assertEquals("HF2221", dev.status.productID);
			assertEquals("1.0.1", dev.status.swVer);
			assertEquals(2, dev.uartSetup.length);
			assertTrue(dev.udpJcmdSupport && dev.isLocal && dev.isOnline);
			assertEquals("127.0.0.5", dev.udpIp);
			assertSame(dev, devMan.findByAddr(DeviceManager.getAddr("127.0.0.5", sock.getLocalPort())));

			// A second reply for the same MAC must update the existing Device, not add another
			// one.
			reply(sock, mainPort, mac, "1.0.2");
			waitFor(() -> "1.0.2".equals(dev.status.swVer) ? dev : null);
			assertSame(dev, devMan.findByMac(mac));
		}
	}

	@Test
	void startFailsWhenAPortIsTaken() throws Exception {
		// Holding the jcmdudp port that freePorts picked makes start return false.
		try (DatagramSocket busy = new DatagramSocket(Prof.sharedInstance().jcmdUdpPort)) {
			assertFalse(DalnoVelHelper.start());
		}
	}

	/**
	 * Sends a scan reply as JSON to the main channel's port. "UdpSupport":1 is what the first test
	 * expects to see as udpJcmdSupport.
	 */
	private static void reply(DatagramSocket sock, int port, String mac, String version) throws Exception {
		String json = "{\"Agent\":0,\"Type\":\"HF2221\",\"MAC\":\"" + mac + "\",\"CustomerID\":\"\","
				+ "\"HostName\":\"dev1\",\"Version\":\"" + version + "\",\"Uptime\":\"10\","
				+ "\"State\":\"Idle\",\"Zone\":\"EPort\",\"UdpSupport\":1}";
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		sock.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
	}

	/**
	 * Polls up to 50 × 100 ms, about 5 s, and returns the first non-null value. On timeout, fail
	 * throws, so its return value is never used.
	 */
	private static <T> T waitFor(java.util.function.Supplier<T> s) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			T t = s.get();
			if (t != null) {
				return t;
			}
			Thread.sleep(100);
		}
		return fail("timed out");
	}


}
