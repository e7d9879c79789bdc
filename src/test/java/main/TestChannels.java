package main;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;

import dalnovel.MainChannel;

// The program's channels for the tests: a temporary work home (res/), the scan broadcast and the remote server on
// loopback so that no test sends off this machine, and free ports. The channels start once per test JVM.
public class TestChannels {
	public static final String BROADCAST = "127.255.255.255";
	private static String home;

	public static void start() throws Exception {
		home();
		// Runs only once per JVM, since a second start would bind the same ports again.
		if (DalnoVelHelper.getChannel("main") == null) {
			freePorts();
			if (!DalnoVelHelper.start()) throw new IllegalStateException("channels not started");
		}
	}

	public static void home() throws Exception {
		// One temp home shared by every test in the JVM. The trailing "/" is there because resFold
		// is used as a path prefix.
		if (home == null) home = Files.createTempDirectory("iothome") + "/";
		Resource.resFold = home;
		Prof prof = Prof.sharedInstance();
		prof.iotServiceIp = "127.0.0.1";
		prof.dalnoVelAddress = "127.0.0.59";
		prof.dalnoVelEnable = false;
		// Both the profile and MainChannel's static must point at loopback, or the scan goes off
		// this machine.
		prof.broadcastIp = MainChannel.broadcastIp = BROADCAST;
	}

	public static void freePorts() throws Exception {
		Prof prof = Prof.sharedInstance();
		prof.udpLocalPort = freeUdp();
		prof.jcmdUdpPort = freeUdp();
		prof.vcomDataUdpPort = freeUdp();
		prof.jcmdTcpPort = freeTcp();
		// Only the first port of each 10-port TCP range is checked free.
		prof.jcmdTcpPortEnd = prof.jcmdTcpPort + 10;
		prof.vcomDataTcpPort = freeTcp();
		prof.vcomDataTcpPortEnd = prof.vcomDataTcpPort + 10;
	}

	/**
	 * The socket is closed at once, so the port is only likely to still be free when a channel
	 * binds it.
	 */
	public static int freeUdp() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static int freeTcp() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
