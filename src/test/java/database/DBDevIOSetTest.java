package database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import app.io.DevIOSetup;

class DBDevIOSetTest {

	@Test
	void deviceSetupIsSavedAndLoadedByMac() {
		// Any old row is deleted first, so the first addUpdate inserts.
		String mac = "TEST00000001";
		DBDevIOSet.createTable();
		DBLiteHelper.sharedInstance().update("delete from DBDevIOSet where mac='" + mac + "'");

		DevIOSetup setup = new DevIOSetup();
		setup.refreshTimer = 3;
		setup.AISetupList[0].maxVal = 10000;
		setup.AISetupList[0].formula = "(AI-MIN)*100/(MAX-MIN)";
		setup.DICountIntervalList[4] = 20;
		DBDevIOSet.addUpdate(mac, setup); // insert

		// The second call with the same MAC must update the row, not add another.
		setup.AISetupList[0].unitConvert = "it's %";
		setup.AISetupList[5].unitInput = "mV";
		setup.DICountInitList[4] = 1000;
		DBDevIOSet.addUpdate(mac, setup); // update

		DevIOSetup got = DBDevIOSet.getDevIOSetupByMac(mac);
		assertEquals(3, got.refreshTimer);
		assertEquals(10000f, got.AISetupList[0].maxVal);
		assertEquals("(AI-MIN)*100/(MAX-MIN)", got.AISetupList[0].formula);
		assertEquals("it's %", got.AISetupList[0].unitConvert);
		assertEquals("mV", got.AISetupList[5].unitInput);
		// A unit never set keeps "mA" through the round trip.
		assertEquals("mA", got.AISetupList[6].unitInput);
		assertEquals(1000, got.DICountInitList[4]);
		assertEquals(20, got.DICountIntervalList[4]);
		// An unknown MAC gives null.
		assertNull(DBDevIOSet.getDevIOSetupByMac("NOSUCHMAC000"));

		// Zeros must be saved too, and not skipped as unset.
		setup.DICountIntervalList[4] = 0; // the counter's rate turned off again
		setup.DICountInitList[4] = 0;
		DBDevIOSet.addUpdate(mac, setup);
		got = DBDevIOSet.getDevIOSetupByMac(mac);
		assertEquals(0, got.DICountIntervalList[4]);
		assertEquals(0, got.DICountInitList[4]);
	}
}
