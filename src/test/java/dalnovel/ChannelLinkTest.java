package dalnovel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import device.Device;
import device.DeviceManager;
import main.TestChannels;

// The path channels on loopback: a TCP path whose connect can't start, and the delayed read of a UDP path.
public class ChannelLinkTest {

	@Test
	void tcpPathRecoversWhenItsConnectCannotStartAndClosesUnused() throws Exception {
		TcpChannel unused = new TcpChannel(TestChannels.freeTcp(), 0);
		assertTrue(unused.init(null));
		Thread loop = new Thread(unused);
		loop.start();
		// Closing a channel that never connected must still end its run loop, which is checked
		// within 3 s.
		unused.close(); // never connected
		loop.join(3000);
		assertFalse(loop.isAlive());

		String mac = "0A1B2C3D4E77";
		// The device is registered so that connect can find it by its MAC.
		DeviceManager.sharedInstance().add(new Device(mac, "HF2211", "", "1.0", true, "127.0.0.1", "", ""));
		int port = TestChannels.freeTcp();
		BlockingQueue<Integer> states = new ArrayBlockingQueue<>(10);
		TcpChannel ch = new TcpChannel(port, port + 10);
		assertTrue(ch.init((state, buf, ip, p, devMac) -> {
			states.offer(state);
			return null;
		}));
		new Thread(ch).start();
		// The socket is held only across the connect attempt and released before the listen check.
		try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress(port + 1))) {
			assertTrue(ch.connect(mac, "vcomtcp")); // its UDP port is taken
			assertEquals(ChannelReadCB.STATE_CONNECT_FAIL, states.poll(3, TimeUnit.SECONDS));
		}
		try {
			new Socket("127.0.0.1", port).close(); // it listens again
			assertEquals(ChannelReadCB.STATE_TCPCONNECT, states.poll(3, TimeUnit.SECONDS));
		} finally {
			// The device is removed in finally because DeviceManager is shared with other tests.
			DeviceManager.sharedInstance().removeByMac(mac);
			ch.close();
		}
	}

	@Test
	void delayedUdpDataReachesTheCallbackOnceQuiet() throws Exception {
		// A shared static, so it is restored in finally.
		String serverIp = MainChannel.dalnoVelIp;
		MainChannel.dalnoVelIp = "127.0.0.1"; // plain data from the server's address on another port
		int port = TestChannels.freeUdp();
		BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
		UdpChannel ch = new UdpChannel(port);
		assertTrue(ch.init((state, buf, ip, p, devMac) -> {
			got.offer(new String(buf, StandardCharsets.UTF_8));
			return null;
		}));
		new Thread(ch).start();
		try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			ch.delayRead("127.0.0.1", peer.getLocalPort());
			// what the reader (Device.channelRead) takes in time stays its own
			send(peer, port, "first");
			Thread.sleep(100);
			assertEquals("first", read(ch, peer));
			Thread.sleep(150);
			send(peer, port, "second");
			Thread.sleep(350);
			assertEquals("second", read(ch, peer));
			// what it leaves goes to the callback
			send(peer, port, "left over");
			assertEquals("left over", got.poll(3, TimeUnit.SECONDS));
			// Data read in time never reaches the callback: only the left-over text arrived.
			assertTrue(got.isEmpty());
		} finally {
			MainChannel.dalnoVelIp = serverIp;
			ch.close();
		}
	}

	private static void send(DatagramSocket peer, int port, String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		peer.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", port)));
	}

	/**
	 * Null when nothing is held for that peer.
	 */
	private static String read(UdpChannel ch, DatagramSocket peer) {
		ByteBuffer b = ch.readClient("127.0.0.1", peer.getLocalPort());
		return b == null ? null : StandardCharsets.UTF_8.decode(b).toString();
	}
}
