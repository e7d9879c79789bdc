package app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import stub.ModbusStub;
import ui.DlgAlert;

// DevIO against the Modbus stand-in over TCP (AppIOMain's TCPC form).
class DevIOTest {

	/**
	 * Waits up to 150 x 20 ms (3 s) for the pending command to be cleared, which means its answer
	 * was handled. Every step below relies on this before it reads results.
	 */
	private static void answered(DevIO devIO) throws InterruptedException {
		for (int i = 0; i < 150 && devIO.cmdWait != null; i++)
			Thread.sleep(20);
		assertNull(devIO.cmdWait);
	}

	@Test
	void readsInputsAndSetsRelaysOnTheModule() throws Exception {
		ModbusStub module = new ModbusStub();
		// 0x81 sets the first and last of eight inputs, which are checked as DIList[0] and
		// DIList[7].
		module.di = 0x81;
		module.version = 203;
		module.ai = new int[] { 1000, 0, 0, 0, 4000, 0, 0, 0 };
		// Port 0 lets the system choose a free port.
		ServerSocket ss = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				module.serveTcp(ss);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();

		DevIO devIO = new DevIO();
		devIO.protocol = "Modbus RTU";
		devIO.setFMAppIO(new FMAppIO(devIO, true));
		devIO.setAdaptTCPClient("127.0.0.1", ss.getLocalPort(), 0);
		try {
			devIO.initData(); // the connect sequence ends with the version
			// Polled because the connect sequence runs on the link's own thread.
			for (int i = 0; i < 150 && devIO.version != 203; i++)
				Thread.sleep(20);
			assertEquals(203, devIO.version);
			answered(devIO);

			devIO.doGetDigital(false);
			answered(devIO);
			assertTrue(devIO.DIList[0] && devIO.DIList[7]);
			assertFalse(devIO.DIList[1]);

			devIO.doGetAIAll();
			answered(devIO);
			assertEquals(1000, devIO.AIList[0]);
			assertEquals(4000, devIO.AIList[4]);

			devIO.doSetDO(18, true); // RL3
			answered(devIO);
			assertTrue(devIO.DOList[2]);
			// The module's state changes on its serving thread, so it is read under the module's
			// lock.
			synchronized (module) {
				assertEquals(0x04, module.relays);
			}

			devIO.doSetDO(0xF0); // RL5-RL8 on, the others off
			answered(devIO);
			synchronized (module) {
				assertEquals(0xF0, module.relays);
			}
			// DOList is cleared first, so the values read back must come from the module and not
			// from the earlier writes.
			Arrays.fill(devIO.DOList, false);
			devIO.doGetDigital(true);
			answered(devIO);
			assertFalse(devIO.DOList[2]);
			assertTrue(devIO.DOList[4] && devIO.DOList[7]);
		} finally {
			// The link is closed before the listening socket.
			devIO.adapt.doRemove();
			ss.close();
		}
	}

	private static void serveOnce(ModbusStub module, Socket s) {
		Thread t = new Thread(() -> {
			try (Socket c = s) {
				module.serve(c.getInputStream(), c.getOutputStream());
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	void tcpLinksSeeThePeerClose() throws Exception {
		DevIO devIO = new DevIO();
		devIO.protocol = "Modbus RTU";
		devIO.setFMAppIO(new FMAppIO(devIO, true));

		// as client: the module closing its end is a disconnect
		try (ServerSocket ss = new ServerSocket(0)) {
			devIO.setAdaptTCPClient("127.0.0.1", ss.getLocalPort(), 0);
			// The connection is accepted and closed at once, so the client link sees the peer
			// close.
			ss.accept().close();
			for (int i = 0; i < 150 && devIO.isConnect(); i++)
				Thread.sleep(20);
			assertFalse(devIO.isConnect());
			devIO.adapt.doRemove();
		}

		// as server: a module that goes away leaves room for the next one
		int port;
		// Takes a free port number and releases it for the server adapter to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		devIO.setAdaptTCPServer(port);
		try {
			new Socket("127.0.0.1", port).close();
			// No state changes here to wait on, so a fixed sleep gives the server time to see the
			// close.
			Thread.sleep(300);
			assertFalse(devIO.isConnect());
			ModbusStub module = new ModbusStub();
			module.di = 0x81;
			serveOnce(module, new Socket("127.0.0.1", port));
			for (int i = 0; i < 150 && !devIO.isConnect(); i++)
				Thread.sleep(20);
			devIO.doGetDigital(false);
			answered(devIO);
			assertTrue(devIO.DIList[0] && devIO.DIList[7]);
		} finally {
			devIO.adapt.doRemove();
		}
	}

	@Test
	void rtuFrameIsReadWithNoProtocolSet() {
		DevIO devIO = new DevIO();
		devIO.setFMAppIO(new FMAppIO(devIO, true));
		ModbusStub module = new ModbusStub();
		module.di = 0x81;
		// The pending command is set by hand to match the read frame below, because no request is
		// sent. The answer goes straight into didReceive with no link.
		devIO.cmdWait = new CmdWait(1, 0x0);
		devIO.didReceive(module.answer(Modbus.readPack(1, 1, 0x0, 8)));
		assertTrue(devIO.DIList[0] && devIO.DIList[7]);
	}

	@Test
	void connectWithABadPortKeepsTheDialogOpen() throws Exception {
		DevIO devIO = new DevIO();
		FMAppIO fm = new FMAppIO(devIO, false);
		DlgItfSetup dlg = new DlgItfSetup(fm.getBounds(), fm, devIO);
		((JTextField) field(dlg, "txtTcpsLocalPort")).setText("abc");
		// The click runs on its own thread because the modal alert blocks it until the alert is
		// hidden.
		Thread click = new Thread(((JButton) field(dlg, "btnConnect"))::doClick);
		click.start();
		DlgAlert alert = null;
		// Looks for a showing DlgAlert for up to 3 s.
		for (int i = 0; i < 150 && alert == null; i++) {
			Thread.sleep(20);
			for (Window w : Window.getWindows())
				if (w instanceof DlgAlert && w.isShowing())
					alert = (DlgAlert) w;
		}
		assertTrue(alert != null, "the error is shown");
		alert.setVisible(false);
		click.join(3000);
		// Nothing was confirmed and no adapter was made: the bad port never started a connection.
		assertEquals(0, dlg.isOK);
		assertNull(devIO.adapt);
	}

	/**
	 * Reads a private field by reflection.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
