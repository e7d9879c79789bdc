package upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import main.Lang;
import main.Prof;
import stub.DeviceStub;

public class UpgradeTest {
	static final String TYPE = "HF2421";

	// Upload's result (an image under the web root and its DBFirmware row), then the program's own scan and App
	// upgrade: the stand-in downloads the image from Jetty and reports its version, and the device ends finished.
	@Test
	void appUpgradeThroughJettyEndsFinished() throws Exception {
		String mac = "ACCF23990001", cust = "UPTEST";
		Prof.sharedInstance().broadcastIp = "127.0.0.201"; // the scan goes to this stand-in only
		UpgradeSock sock = UpgradeSock.sharedInstance();
		// made ends as the topmost directory that did not exist yet, so the cleanup removes only
		// what this test creates.
		Path dir = Paths.get("ews/webRoot/FWUpgrade", TYPE, cust), made = dir;
		while (!Files.exists(made.getParent()))
			made = made.getParent();
		Files.createDirectories(dir);
		// The device is expected to end at 3.0.1, the version in this image and in its DBFirmware
		// row.
		Files.write(dir.resolve("app.bin"), "IMAGE VERSION=3.0.1\n".getBytes());
		Thread th = new Thread(() -> {
			try {
				DeviceStub.main(new String[] { mac, TYPE, "127.0.0.201", "ver=3.0.0", "cust=" + cust });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		th.setDaemon(true);
		th.start();
		UpDeviceList list = UpDeviceList.sharedInstance();
		try {
			Upgrade.main(new String[0]);
			DBFirmware.addUpdate(TYPE, cust, "3.0.1", "app.bin", null, null, null, null, null);
			URL url = new URL("http://127.0.0.1:8080/FWUpgrade/" + TYPE + "/" + cust + "/app.bin");
			// Waits up to 50 × 200 ms = 10 s for Jetty to serve the image before the upgrade
			// starts.
			for (int i = 0; i < 50; i++) {
				try {
					if (((HttpURLConnection) url.openConnection()).getResponseCode() == 200)
						break;
				} catch (java.io.IOException e) {
				}
				Thread.sleep(200);
			}
			list.actAppUpgrade = true;
			list.upgradeType = TYPE;
			list.upgradeCust = cust;
			list.setAutoStart();
			UpDevice dev = null;
			// Allows up to 100 × 200 ms = 20 s for the download and the report back.
			for (int i = 0; i < 100 && dev == null; i++) {
				Thread.sleep(200);
				dev = list.findDeviceFinished(mac);
			}
			assertNotNull(dev, "device not finished");
			assertEquals("3.0.1", dev.version);
			assertTrue(dev.appFinished);
			assertEquals(UpDevice.STATE_FINISHED, dev.status);
			assertEquals(1, DBResult.getSuccessNum(TYPE, cust));

			// Cfg with no cfg file recorded for the product sends the device nothing
			try (DatagramSocket other = new DatagramSocket(null)) {
				// Reuse must be set before bind, so this socket can share port 48899 with the stub
				// devices.
				other.setReuseAddress(true);
				other.bind(new InetSocketAddress("127.0.0.203", 48899));
				// Nothing arriving within 500 ms counts as nothing sent.
				other.setSoTimeout(500);
				new UpDevice(true, TYPE, cust, "ACCF23990003", "127.0.0.203", "1.0", "").doCfgUpgrade();
				assertThrows(SocketTimeoutException.class, () -> other.receive(new DatagramPacket(new byte[1500], 1500)));
			}

			// Clear for another product leaves this row as it was
			DBResult.addUpdate("ACCF23990002", "E10", cust, 1, 0, 0, 0, 0);
			DBResult.clear("E10", cust);
			assertEquals(0, DBResult.getSuccessNum("E10", cust));
			assertEquals(1, DBResult.getSuccessNum(TYPE, cust));
		} finally {
			// Stops the scan and the auto upgrade so the stub device is not picked up by other
			// tests.
			sock.autoScan = false;
			list.setAutoStop();
			DBFirmware.delete(TYPE, cust);
			DBHelper.sharedInstance().update("delete from DBResult where DevMac in ('" + mac + "','ACCF23990002')");
			Files.delete(dir.resolve("app.bin"));
			// Deletes from the deepest directory up to and including made.
			for (Path p = dir; p.startsWith(made); p = p.getParent())
				Files.delete(p);
		}
	}

	// A second upload for the same product and customer fills the same row; delete removes it.
	@Test
	void firmwareRowsAddListDelete() {
		String cust = "UPTEST2";
		DBFirmware.createTable();
		DBFirmware.addUpdate(TYPE, cust, "1.0", "app.bin", null, null, null, null, null);
		// A second add for the same product and customer with null app fields keeps app.bin in the
		// same row.
		DBFirmware.addUpdate(TYPE, cust, null, null, "1.0w", "web.bin", null, null, null);
		FirmwareInfo[] rows = DBFirmware.getFirmwares().stream().filter(f -> f.custId.equals(cust)).toArray(FirmwareInfo[]::new);
		assertEquals(1, rows.length);
		assertEquals("app.bin", rows[0].appFile);
		assertEquals("web.bin", DBFirmware.getFile(TYPE, cust, "web"));
		assertTrue(Arrays.asList(DBFirmware.getCustIDListByDevType(TYPE)).contains(cust));
		DBFirmware.delete(TYPE, cust);
		assertNull(DBFirmware.getAppVersion(TYPE, cust));
	}

	// With only a customer chosen, that customer's devices are listed and another customer's are not
	@Test
	void customerFilterAlone() {
		UpDeviceList list = UpDeviceList.sharedInstance();
		// An empty type sets no product filter, so only the customer filters.
		list.upgradeType = "";
		list.upgradeCust = "ACME";
		try {
			assertTrue(list.addDevice(new UpDevice(true, TYPE, "ACME", "ACCF23990011", "127.0.0.211", "1.0", "")));
			assertNotNull(list.findDeviceReachable("ACCF23990011"));
			assertFalse(list.addDevice(new UpDevice(true, TYPE, "OTHER", "ACCF23990012", "127.0.0.212", "1.0", "")));
			assertNull(list.findDevice("ACCF23990012"));
		} finally {
			list.setAutoStop();
		}
	}

	// Upload: a version with one hyphen names the customer after it; Confirm stores the image and closes
	@Test
	void uploadTakesTheCustomerFromTheVersionAndCloses() throws Exception {
		Path image = Files.createTempFile("fw", ".bin");
		Files.write(image, "IMAGE".getBytes());
		Path dir = Paths.get("ews/webRoot/FWUpgrade", TYPE, "ACME");
		// The type directory is removed afterwards only if this test created it.
		boolean typeDir = Files.exists(dir.getParent());
		DBFirmware.createTable();
		Upload upload = new Upload(new Rectangle(0, 0, 800, 600));
		((JComboBox<?>) field(upload, "combProductType")).setSelectedItem(TYPE);
		((JTextField) field(upload, "txtVersion")).setText("2.0-ACME");
		((JTextField) field(upload, "txtFileName")).setText(image.toString());
		// setVisible runs on its own thread, and that thread ending is how the test sees the
		// dialog close.
		Thread shown = new Thread(() -> upload.setVisible(true));
		shown.start();
		try {
			for (int i = 0; i < 50 && !upload.isShowing(); i++)
				Thread.sleep(100);
			// The button is found by its label in the current language.
			JButton confirm = button(upload.getContentPane(), Lang.CONFIRM[Lang.lang]);
			// The click runs on the event dispatch thread.
			SwingUtilities.invokeAndWait(confirm::doClick);
			shown.join(3000);
			assertFalse(shown.isAlive(), "the dialog stays open");
			assertTrue(upload.confirm);
			assertEquals("2.0-ACME", DBFirmware.getAppVersion(TYPE, "ACME"));
			assertTrue(Files.exists(dir.resolve(image.getFileName())));
		} finally {
			upload.dispose();
			DBFirmware.delete(TYPE, "ACME");
			Files.deleteIfExists(dir.resolve(image.getFileName()));
			Files.deleteIfExists(dir);
			if (!typeDir)
				Files.deleteIfExists(dir.getParent());
			Files.delete(image);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Depth-first search; returns the first button with that text, or null.
	 */
	private static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container) {
				JButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
