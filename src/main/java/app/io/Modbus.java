/*
 * Builds and parses Modbus RTU frames. Request builders fill the header bytes big endian and then
 * append the CRC, low byte first, through setCrc. Each parser first checks the frame's length and
 * trailing CRC with isValid, returning -1 or null on failure, and only then reads fields.
 * crcCalculate is public so callers can check partial buffers.
 */
package app.io;

/**
 * Modbus RTU frames: unit, function code, data, CRC-16/MODBUS (low byte first).
 */
public class Modbus {

	// unit, fc, reg, qty (or value), crc
	public static byte[] readPack(int unit, int fc, int reg, int qty) {
		// Fixed 8-byte request: unit, fc, register high/low, quantity high/low, CRC low/high. For
		// example, unit 1, fc 3, reg 0, qty 2 gives bytes 01 03 00 00 00 02 plus the CRC.
		byte[] b = new byte[8];
		b[0] = (byte) (unit & 0xff);
		b[1] = (byte) (fc & 0xff);
		b[2] = (byte) ((reg >> 8) & 0xff);
		b[3] = (byte) (reg & 0xff);
		b[4] = (byte) ((qty >> 8) & 0xff);
		b[5] = (byte) (qty & 0xff);
		setCrc(b);
		return b;
	}

	public static byte[] writePack(int unit, int fc, int reg, int value) {
		// A single write has the same 8-byte layout as a read, with the value taking the place of
		// the quantity.
		return readPack(unit, fc, reg, value);
	}

	// fc 15: unit, fc, reg, qty, byte count, coil bytes (first coil in bit 0), crc
	public static byte[] writePack(int unit, int fc, int reg, int qty, int value) {
		// Coil bytes are rounded up: qty 10 gives n = 2, so the frame is 7 + 2 + 2 = 11 bytes.
		int n = (qty + 7) / 8;
		byte[] b = new byte[7 + n + 2];
		b[0] = (byte) (unit & 0xff);
		b[1] = (byte) (fc & 0xff);
		b[2] = (byte) ((reg >> 8) & 0xff);
		b[3] = (byte) (reg & 0xff);
		b[4] = (byte) ((qty >> 8) & 0xff);
		b[5] = (byte) (qty & 0xff);
		b[6] = (byte) n;
		for (int i = 0; i < n; i++) {
			b[7 + i] = (byte) ((value >> (8 * i)) & 0xff);
		}
		setCrc(b);
		return b;
	}

	private static void setCrc(byte[] b) {
		// The CRC covers every byte except the last two, which receive it low byte first.
		int crc = crcCalculate(b, b.length - 2);
		b[b.length - 2] = (byte) (crc & 0xff);
		b[b.length - 1] = (byte) ((crc >> 8) & 0xff);
	}

	public static int crcCalculate(byte[] b, int len) {
		// CRC-16/MODBUS: starts at 0xFFFF and shifts each byte in from the low bit, applying the
		// reflected polynomial 0xA001.
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (b[i] & 0xff);
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0)
					crc = (crc >> 1) ^ 0xA001;
				else
					crc = crc >> 1;
			}
		}
		return crc;
	}

	// length and CRC of a whole frame
	private static boolean isValid(byte[] b, int minLen) {
		// Four bytes is the smallest frame with at least a unit, a function code and the two CRC
		// bytes.
		if (b == null || b.length < minLen || b.length < 4) {
			return false;
		}
		int crc = crcCalculate(b, b.length - 2);
		return (b[b.length - 2] & 0xff) == (crc & 0xff) && (b[b.length - 1] & 0xff) == ((crc >> 8) & 0xff);
	}

	public static int parseStatckAdd(byte[] b) {
		if (!isValid(b, 4))
			return -1;
		return b[0] & 0xff;
	}

	public static int parseCtrlCode(byte[] b) {
		if (!isValid(b, 4))
			return -1;
		return b[1] & 0xff;
	}

	// read answers: fc 1/2 one element per data byte, fc 3/4 one per word
	public static Integer[] parseRegList(byte[] b) {
		if (!isValid(b, 5))
			return null;
		// The byte count in b[2] must match the frame exactly. For example, fc 3 with n = 4 needs
		// a 9-byte frame and yields two 16-bit registers.
		int n = b[2] & 0xff;
		if (b.length != 3 + n + 2)
			return null;
		int fc = b[1] & 0xff;
		Integer[] list;
		if (fc == 1 || fc == 2) {
			list = new Integer[n];
			for (int i = 0; i < n; i++) {
				list[i] = b[3 + i] & 0xff;
			}
		} else if (fc == 3 || fc == 4) {
			list = new Integer[n / 2];
			for (int i = 0; i < n / 2; i++) {
				list[i] = ((b[3 + 2 * i] & 0xff) << 8) | (b[4 + 2 * i] & 0xff);
			}
		} else {
			return null;
		}
		return list;
	}

	public static int parseRegAdd(byte[] b) {
		// Write echoes are 8 bytes; register address in bytes 2–3, value in bytes 4–5.
		if (!isValid(b, 8))
			return -1;
		return ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static int parseRegValue(byte[] b) {
		if (!isValid(b, 8))
			return -1;
		return ((b[4] & 0xff) << 8) | (b[5] & 0xff);
	}
}
