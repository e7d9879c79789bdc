package vcom;

/*
 * Messages of the virtual COM paths.
 *
 * 1) Driver messages: UDP between this program (127.0.0.1:28988) and the virtual-COM
 *    driver (127.0.0.1:28989), one message per datagram, integers big endian:
 *
 *      offset size
 *        0     1   type     0 = control, 1 = data
 *        1     2   comNo    COM number (COM3 -> 3); 0 when no port is meant
 *        3     1   method   control: 0 heartbeat, 1 enumerate, 2 add, 3 delete,
 *                                    4 connect, 5 disconnect, 6 setup; data: 0
 *        4     1   status   0 = OK; the program always sends 0
 *        5     2   N        payload length
 *        7     N   payload
 *
 *    Program -> driver: heartbeat every 5 s, enumerate, add, delete (no payload);
 *                       data (payload = bytes the module sent, to be read from COMn).
 *    Driver -> program: heartbeat (answer, keeps the driver "connected");
 *                       enumerate answer, payload = entries of 3 bytes:
 *                         comNo (2), kind (1: 0 physical port, 1 virtual port);
 *                       add / delete answers; connect / disconnect (an application
 *                       opened / closed COMn);
 *                       setup (an application set COMn), payload = 7 bytes:
 *                         baud rate (4), data bits (1), stop bits (1),
 *                         parity (1: 0 NONE, 1 EVEN, 2 ODD);
 *                       data (payload = bytes written to COMn, for the module).
 *
 * 2) Module messages: sent to the module on the path's socket (channel "vcomudp" or
 *    "vcomtcp") between the raw serial data:
 *      heartbeat: FF FA 00 00           (every 10 s; the module answers with the same
 *                                        4 bytes, which the program does not pass on)
 *      setup:     FF FA 01 07 baud(4) databits(1) stopbits(1) parity(1, as above)
 *    Everything else on the socket is serial data.
 */

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class VcomCmd {
	public static final int TYPE_CONTROL = 0;
	public static final int TYPE_DATA = 1;
	public static final int HEAD_LEN = 7;
	public static final String[] METHODS = {
		"heartbeat", "enumerate", "add", "delete", "connect", "disconnect", "setup" };
	public static final String[] PARITIES = { "NONE", "EVEN", "ODD" };
	public static final byte[] MODULE_BEAT = { (byte)0xFF, (byte)0xFA, 0, 0 };

	public int state = 0; // 0 OK, -1 bad message, else the driver's status
	public int comNo = 0;
	public int type = TYPE_CONTROL;
	public String method = "heartbeat";
	public ArrayList<VcomEnum> vcomEnumList = new ArrayList<VcomEnum>();
	public ByteBuffer dataToSend;

	public int baudrate = 115200;
	public int databits = 8;
	public int stopbits = 1;
	public String parity = "NONE";

	// module heartbeat, built by dataToModule()
	public VcomCmd() {
	}

	// control message to the driver
	public VcomCmd(int comNo, String method) {
		this.comNo = comNo;
		this.method = method;
		int code = 0;
		for (int i = 0; i < METHODS.length; i++) {
			if (METHODS[i].equals(method)) {
				code = i;
			}
		}
		dataToSend = toDriver(TYPE_CONTROL, comNo, code, new byte[0], 0);
	}

	// data message to the driver
	public VcomCmd(int comNo, byte[] data, int len) {
		this.comNo = comNo;
		this.type = TYPE_DATA;
		this.method = "data";
		dataToSend = toDriver(TYPE_DATA, comNo, 0, data, len);
	}

	// message from the driver
	public VcomCmd(ByteBuffer buf, int len) {
		state = -1;
		if (len < HEAD_LEN || buf.remaining() < len) {
			return;
		}
		type = buf.get() & 0xFF;
		comNo = buf.getShort() & 0xFFFF;
		int code = buf.get() & 0xFF;
		int status = buf.get() & 0xFF;
		int n = buf.getShort() & 0xFFFF;
		if (n > len - HEAD_LEN || (type == TYPE_CONTROL && code >= METHODS.length) || type > TYPE_DATA) {
			return;
		}
		byte[] payload = new byte[n];
		buf.get(payload);
		if (type == TYPE_DATA) {
			method = "data";
			dataToSend = ByteBuffer.wrap(payload);
		} else {
			method = METHODS[code];
			if (method.equals("enumerate")) {
				for (int i = 0; i + 3 <= n; i += 3) {
					int no = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
					vcomEnumList.add(new VcomEnum(no, payload[i + 2] & 0xFF));
				}
			} else if (method.equals("setup")) {
				if (n < 7) {
					return;
				}
				ByteBuffer p = ByteBuffer.wrap(payload);
				baudrate = p.getInt();
				databits = p.get() & 0xFF;
				stopbits = p.get() & 0xFF;
				int par = p.get() & 0xFF;
				parity = par < PARITIES.length ? PARITIES[par] : PARITIES[0];
			}
		}
		state = status;
	}

	// turns this command into the message for the module: its setup, else a heartbeat
	public void dataToModule() {
		if (method.equals("setup")) {
			ByteBuffer b = ByteBuffer.allocate(11);
			b.put((byte)0xFF).put((byte)0xFA).put((byte)1).put((byte)7);
			b.putInt(baudrate).put((byte)databits).put((byte)stopbits);
			int par = 0;
			for (int i = 0; i < PARITIES.length; i++) {
				if (PARITIES[i].equalsIgnoreCase(parity)) {
					par = i;
				}
			}
			b.put((byte)par);
			b.flip();
			dataToSend = b;
		} else {
			dataToSend = ByteBuffer.wrap(MODULE_BEAT.clone());
		}
	}

	public static boolean isModuleBeat(byte[] b) {
		return Arrays.equals(b, MODULE_BEAT);
	}

	private static ByteBuffer toDriver(int type, int comNo, int code, byte[] data, int len) {
		ByteBuffer b = ByteBuffer.allocate(HEAD_LEN + len);
		b.put((byte)type).putShort((short)comNo).put((byte)code).put((byte)0).putShort((short)len);
		b.put(data, 0, len);
		b.flip();
		return b;
	}
}
