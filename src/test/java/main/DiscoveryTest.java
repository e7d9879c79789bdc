package main;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalnovel.Channel;
import dalnovel.ChannelManager;
import dalnovel.MainChannel;
import device.DevHelper;
import device.Device;
import device.DeviceManager;
import stub.DeviceStub;

// Local discovery (the "main" channel's scan to the loopback broadcast) and Jcmd status against the
// device stand-in (stub.DeviceStub) in this JVM on 127.0.0.50-52.
public class DiscoveryTest {
	static final String MAC_UDP = "ACCF23500A01", MAC_TCP = "ACCF23500A02", MAC_GONE = "ACCF23500A03";
	static int timeoutBefore;

	@BeforeAll
	static void standInsAndChannels() throws Exception {
		TestChannels.start();
		Prof prof = Prof.sharedInstance();
		prof.udpPort = 48899; // the stand-ins' port
		timeoutBefore = prof.deviceTimeout;
		prof.deviceTimeout = 5000; // scans come every 2-3 s
		// the "Force" scan names prof.jcmdTcpPort: the port of the jcmdtcp channel in use
		prof.jcmdTcpPort = (Integer) field(Channel.class, "localPort").get(DalnoVelHelper.getChannel("jcmdtcp"));
		prof.save(); // into the temp res/: loaded settings, so the offline mail keeps them (MailSend)
		((MainChannel) ChannelManager.sharedInstance().findChannel("main").channel).setScan(true);
		DeviceManager.sharedInstance().startTimer();
		Thread th = new Thread(() -> {
			try {
				// Arguments are groups of MAC, type and IP, each with optional options. With no
				// ver= the device reports 1.0.0, and udp=0 makes udpJcmdSupport false, as the
				// assertions below expect.
				DeviceStub.main(new String[] { MAC_UDP, "HF2211", "127.0.0.50", "ver=1.2.3",
						MAC_TCP, "HF5122", "127.0.0.51", "udp=0", MAC_GONE, "E10", "127.0.0.52" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so the stub devices never keep the JVM alive.
		th.setDaemon(true);
		th.start();
	}

	@AfterAll
	static void quiet() throws Exception {
		// The channels live for the whole JVM, so all three stub devices are silenced to stop them
		// answering the scans of other test classes.
		for (String mac : new String[] { MAC_UDP, MAC_TCP, MAC_GONE })
			silence(mac);
		Prof.sharedInstance().deviceTimeout = timeoutBefore;
	}

	@Test
	void scanFindsTheStandInsAndOneGoesOfflineWhenItStops() throws Exception {
		DeviceManager devMan = DeviceManager.sharedInstance();
		// Scans come every 2-3 s, so a device shows up within one or two scans; the wait allows 15
		// s.
		waitFor(() -> online(MAC_UDP) && online(MAC_TCP) && online(MAC_GONE));
		Device udp = devMan.findByMac(MAC_UDP), tcp = devMan.findByMac(MAC_TCP);
		assertEquals("HF2211 1.2.3 127.0.0.50 48899 true", udp.status.productID + " " + udp.status.swVer + " "
				+ udp.udpIp + " " + udp.udpPort + " " + udp.udpJcmdSupport);
		assertEquals("HF5122 1.0.0 127.0.0.51 false", tcp.status.productID + " " + tcp.status.swVer + " "
				+ tcp.udpIp + " " + tcp.udpJcmdSupport);

		silence(MAC_GONE);
		Device gone = devMan.findByMac(MAC_GONE);
		// With no replies, the device must go offline after deviceTimeout (5 s here) and move to
		// position "Remote".
		waitFor(() -> !gone.isOnline);
		assertEquals("Remote", gone.status.position);
		// silence acts on the matching MAC only.
		assertTrue(online(MAC_UDP) && online(MAC_TCP));
	}

	// DlgStatus / DlgStatusWifi: 10001 over the jcmdudp channel, and over the TCP link the device opens
	// to jcmdtcp after the "Force" scan (two UART pages for the HF5122)
	@Test
	void statusRoundTripOverUdpAndTcp() throws Exception {
		waitFor(() -> online(MAC_UDP) && online(MAC_TCP));
		for (String mac : new String[] { MAC_UDP, MAC_TCP }) {
			Device dev = DeviceManager.sharedInstance().findByMac(mac);
			// Capacity 1: a second callback would make add throw. If no callback arrives, poll
			// returns null after 25 s and the assertion fails.
			BlockingQueue<Integer> done = new ArrayBlockingQueue<>(1);
			DevHelper.doGetStatus(dev, (state, obj) -> done.add(state));
			assertEquals(0, done.poll(25, TimeUnit.SECONDS), mac);
			assertEquals(mac + " " + dev.udpIp, dev.status.mac + " " + dev.status.ipAddress);
			// The HF5122 has two UART pages, so the last entry is checked.
			assertEquals("115200,8,1,NONE,NONE", dev.status.uartStatus[dev.status.uartStatus.length - 1].uartCfg);
			assertEquals("netp", dev.status.sockStatusList.get(0).name);
		}
	}

	private static boolean online(String mac) {
		Device dev = DeviceManager.sharedInstance().findByMac(mac);
		return dev != null && dev.isOnline && dev.isLocal;
	}

	// the stand-in stops answering (as if switched off)
	private static void silence(String mac) throws Exception {
		Class<?> c = Class.forName("stub.StubDevice");
		Field down = field(c, "downUntil"), m = field(c, "mac");
		for (Object d : (List<?>) field(c, "ALL").get(null)) {
			if (mac.equals(m.get(d))) {
				synchronized (d) {
					// A downUntil of Long.MAX_VALUE keeps the device silent for good.
					down.setLong(d, Long.MAX_VALUE);
				}
			}
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// 150 × 100 ms = 15 s. The condition is checked once more after the loop, so a late
		// success still passes.
		for (int i = 0; i < 150 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean(), "timed out");
	}
}
