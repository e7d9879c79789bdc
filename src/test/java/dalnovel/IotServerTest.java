package dalnovel;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import device.Device;
import device.DeviceManager;
import main.Lang;
import main.Prof;
import main.Resource;
import main.TestChannels;
import stub.ServerStub;
import ui.DlgAddDevice;

// The remote IoT server jobs against the server stand-in (stub.ServerStub) on 127.0.0.77.
public class IotServerTest {
	/**
	 * All of 127/8 is loopback, so the server gets an address of its own apart from 127.0.0.1.
	 */
	static final String SERVER_IP = "127.0.0.77";
	static final String MAC1 = "0A1B2C3D4E01", MAC2 = "0A1B2C3D4E02";
	static ServerStub server;

	@TempDir
	Path res;

	@BeforeAll
	static void startServerAndChannels() throws Exception {
		// Port 0 takes a free port. The entry is the server's device list, whose product and
		// location are checked below.
		server = new ServerStub(SERVER_IP, 0, MAC1 + ":HF2221:127.0.0.78:Germany/Berlin");
		TestChannels.start();
		((MainChannel) main().channel).setScan(false);
		// Address, IP and port point at the server before any test sends.
		MainChannel.dalnoVelAddr = SERVER_IP;
		MainChannel.dalnoVelIp = SERVER_IP;
		MainChannel.dalnoVelPort = server.getPort();
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@BeforeEach
	void profHome() {
		// Each test gets its own temporary folder, where the profile file is written and then
		// read.
		Resource.resFold = res + "/";
		Prof.sharedInstance().iotServId = "svc-test";
	}

	@Test
	void heartbeatAnswerConnectsAndSavesTheSerialId() throws Exception {
		Prof prof = Prof.sharedInstance();
		// The serial ID is emptied so that the wait sees the server's ID arrive.
		prof.iotSerialId = "";
		MainChannel mCh = (MainChannel) main().channel;
		mCh.send(IotCmd.cmdServHeartBeatReq(mCh.getLocalPort()), MainChannel.dalnoVelAddr, MainChannel.dalnoVelPort);
		// The bridge state and the ID are set on the channel thread, so they are polled.
		waitFor(() -> mCh.isBridgeConnected() && !prof.iotSerialId.equals(""));
		assertEquals(server.serialId, prof.iotSerialId);
		// The ID must also be saved to the properties file, not only kept in memory.
		String saved = Files.readString(res.resolve("ep_tool.properties"));
		assertTrue(saved.contains("IOTSERIAL_ID=" + server.serialId), saved);
	}

	@Test
	void deviceListOfTheServerGoesIntoDeviceManagerAsRemote() throws Exception {
		main().channelSend(IotCmd.cmdGetDeviceListReq().getBytes("utf-8"), null); // PopMenu "Refresh"
		DeviceManager devMan = DeviceManager.sharedInstance();
		waitFor(() -> devMan.findByMac(MAC1) != null);
		Device dev = devMan.findByMac(MAC1);
		assertEquals("HF2221", dev.status.productID);
		assertEquals("Remote", dev.status.position);
		// The '/' in the server's location becomes '.'.
		assertEquals("Germany.Berlin", dev.location_en);
		// Devices from the server list are neither local nor online.
		assertFalse(dev.isLocal || dev.isOnline);
	}

	@Test
	void addThenDeleteChangesTheServerList() throws Exception {
		ArrayList<String> macs = new ArrayList<>(Arrays.asList(MAC2));
		main().channelSend(IotCmd.cmdAddDeviceReq(macs), null); // FrameMain "Add Device"
		waitFor(() -> DeviceManager.sharedInstance().findByMac(MAC2) != null);
		assertTrue(server.listed.contains(MAC2));

		main().channelSend(IotCmd.cmdRemvoeDeviceReq(macs), null); // FrameMain.deleteSelDevice
		waitFor(() -> !server.listed.contains(MAC2));
		// Delete removes only the given MAC, and the other entries stay.
		assertTrue(server.listed.contains(MAC1));
	}

	@Test
	void addDeviceDialogTakesOnlyAValidMac() {
		// A real dialog needs a display, so this test is skipped when headless.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		DlgAddDevice dlg = new DlgAddDevice(new Rectangle(0, 0, 800, 600));
		try {
			JTextField txt = find(dlg.getContentPane(), JTextField.class, null);
			JButton add = find(dlg.getContentPane(), JButton.class, Lang.ADD[Lang.lang]);
			// 'G' is not a hex digit, so nothing is added. The next text, all hex, is accepted.
			txt.setText("ACCF2300000G");
			add.doClick();
			assertTrue(dlg.macList.isEmpty());
			txt.setText("ACCF23000001");
			add.doClick();
			assertEquals(Arrays.asList("ACCF23000001"), dlg.macList);
		} finally {
			dlg.dispose();
		}
	}

	private static Channel main() {
		return ChannelManager.sharedInstance().findChannel("main");
	}

	private static <T> T find(Container c, Class<T> cls, String text) {
		for (Component comp : c.getComponents()) {
			// The JButton cast is reached only when text is given, so a text must always go with
			// the JButton class.
			if (cls.isInstance(comp) && (text == null || text.equals(((JButton) comp).getText()))) {
				return cls.cast(comp);
			}
			if (comp instanceof Container) {
				T t = find((Container) comp, cls, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Up to 50 x 100 ms (5 s).
		for (int i = 0; i < 50 && !cond.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(cond.getAsBoolean(), "timed out");
	}


}
