package app.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ModbusTest {

	/**
	 * Lets frames be written as hex without casts. Values above 0x7F wrap to negative bytes.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	@Test
	void packsGiveTheModuleFrames() {
		assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x00, 0x00, 0x08, 0x3D, 0xCC), Modbus.readPack(1, 1, 0, 8));
		assertArrayEquals(bytes(0x01, 0x0F, 0x00, 0x10, 0x00, 0x08, 0x01, 0xFF, 0x7F, 0x16),
				Modbus.writePack(1, 15, 0x10, 8, 255));
	}

	@Test
	void parsersCheckTheCrcAndRejectBadFrames() {
		// 01 03 04 000A 0102 + CRC: a read answer of two words
		byte[] ans = bytes(0x01, 0x03, 0x04, 0x00, 0x0A, 0x01, 0x02, 0, 0);
		int crc = Modbus.crcCalculate(ans, 7);
		// The CRC is appended low byte first.
		ans[7] = (byte) crc;
		ans[8] = (byte) (crc >> 8);
		assertEquals(1, Modbus.parseStatckAdd(ans));
		assertEquals(3, Modbus.parseCtrlCode(ans));
		assertArrayEquals(new Integer[] { 10, 258 }, Modbus.parseRegList(ans));

		byte[] echo = Modbus.writePack(1, 5, 0x12, 0xFF00);
		assertEquals(0x12, Modbus.parseRegAdd(echo));
		assertEquals(0xFF00, Modbus.parseRegValue(echo));

		// Flipping one data bit breaks the CRC, so the parsers return -1 or null.
		ans[4] ^= 1;
		assertEquals(-1, Modbus.parseStatckAdd(ans));
		assertNull(Modbus.parseRegList(ans));
		assertEquals(-1, Modbus.parseCtrlCode(new byte[0]));
		// Three bytes are too short to hold a register address.
		assertEquals(-1, Modbus.parseRegAdd(bytes(0x01, 0x05, 0x00)));
	}
}
