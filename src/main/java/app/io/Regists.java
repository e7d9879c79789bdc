package app.io;

/**
 * Register values of the I/O module: baud rate index (register 0x40) and AI raw values.
 */
public class Regists {
	public static final int[] BAUD_LIST = { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

	public static int idxToBaud(int idx) {
		if (idx < 0 || idx >= BAUD_LIST.length)
			return 0;
		return BAUD_LIST[idx];
	}

	public static int baudToIdx(int baud) {
		for (int i = 0; i < BAUD_LIST.length; i++) {
			if (BAUD_LIST[i] == baud)
				return i;
		}
		return -1;
	}

	// the module reports AI in mV (voltage inputs) or uA (current inputs)
	public static float valueConvert(int raw, String unit) {
		if ("mA".equalsIgnoreCase(unit))
			return raw / 1000f;
		return raw;
	}
}
