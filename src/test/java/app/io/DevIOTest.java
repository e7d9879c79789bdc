package app.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;


import org.junit.jupiter.api.Test;

import stub.ModbusStub;

// DevIO against the Modbus stand-in over TCP (AppIOMain's TCPC form).
class DevIOTest {

	private static void answered(DevIO devIO) throws InterruptedException {
		for (int i = 0; i < 150 && devIO.cmdWait != null; i++)
			Thread.sleep(20);
		assertNull(devIO.cmdWait);
	}

	@Test
	void readsInputsAndSetsRelaysOnTheModule() throws Exception {
		ModbusStub module = new ModbusStub();
		module.di = 0x81;
		module.version = 203;
		module.ai = new int[] { 1000, 0, 0, 0, 4000, 0, 0, 0 };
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
			synchronized (module) {
				assertEquals(0x04, module.relays);
			}

			devIO.doSetDO(0xF0); // RL5-RL8 on, the others off
			answered(devIO);
			synchronized (module) {
				assertEquals(0xF0, module.relays);
			}
			Arrays.fill(devIO.DOList, false);
			devIO.doGetDigital(true);
			answered(devIO);
			assertFalse(devIO.DOList[2]);
			assertTrue(devIO.DOList[4] && devIO.DOList[7]);
		} finally {
			devIO.adapt.doRemove();
			ss.close();
		}
	}
}
