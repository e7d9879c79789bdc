// Stand-in for the I/O module that app.AppIOMain drives: a Modbus RTU slave (unit 1) with 8 digital inputs,
// 8 relays, 8 analog inputs and 8 DI counters, over TCP (as server or client) or a serial pseudo-terminal.
// Coils 0x00-0x07 = DI, 0x10-0x17 = relays (fc 1, 5, 15); input registers 0-7 = AI raw (fc 4);
// holding registers 0x3f auto-report, 0x40 baud index, 0x41 version, 0x44-0x4b counters (fc 3, 6).
//
// Usage: ModbusStub TCPS <port> | TCPC <host> <port> | UART <pty path>
//        [DI=<byte>] [AI=a1,..,a8] [CNT=c1,..,c8] [RATE=r1,..,r8 (counter pulses per second)]
package stub;

import app.io.Modbus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ModbusStub {
	public int di;
	public int relays;
	public int[] ai = new int[8];
	public int[] counters = new int[8];
	public int[] rate = new int[8];
	public int report;
	public int baudIdx = 3;
	public int version = 100;

	public static void main(String[] args) throws Exception {
		ModbusStub s = new ModbusStub();
		for (String a : args) {
			String[] kv = a.split("=", 2);
			if (kv.length < 2)
				continue;
			if (kv[0].equalsIgnoreCase("DI"))
				s.di = Integer.decode(kv[1]) & 0xff;
			else if (kv[0].equalsIgnoreCase("AI"))
				s.ai = ints(kv[1]);
			else if (kv[0].equalsIgnoreCase("CNT"))
				s.counters = ints(kv[1]);
			else if (kv[0].equalsIgnoreCase("RATE"))
				s.rate = ints(kv[1]);
		}
		s.startCounting();
		String mode = args[0].toUpperCase();
		if (mode.equals("TCPS")) {
			s.serveTcp(new ServerSocket(Integer.parseInt(args[1])));
		} else if (mode.equals("TCPC")) {
			while (true) {
				try (Socket sk = new Socket(args[1], Integer.parseInt(args[2]))) {
					System.out.println("stub: connected to " + args[1] + ":" + args[2]);
					s.serve(sk.getInputStream(), sk.getOutputStream());
				} catch (IOException e) {
					Thread.sleep(1000);
				}
			}
		} else if (mode.equals("UART")) {
			s.serve(new FileInputStream(args[1]), new FileOutputStream(args[1]));
		}
	}

	private static int[] ints(String csv) {
		int[] v = new int[8];
		String[] p = csv.split(",");
		for (int i = 0; i < 8 && i < p.length; i++)
			v[i] = Integer.decode(p[i].trim());
		return v;
	}

	public void startCounting() {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (this) {
					for (int i = 0; i < 8; i++)
						counters[i] = (counters[i] + rate[i]) & 0xffff;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// accept masters one after another, each on its own thread
	public void serveTcp(ServerSocket ss) throws IOException {
		System.out.println("stub: listening on " + ss.getLocalPort());
		while (true) {
			Socket sk = ss.accept();
			System.out.println("stub: master connected");
			new Thread(() -> {
				try (Socket c = sk) {
					serve(c.getInputStream(), c.getOutputStream());
				} catch (IOException e) {
					System.out.println("stub: master gone");
				}
			}).start();
		}
	}

	// reads RTU request frames from the stream and writes the answers
	public void serve(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[300];
		int n = 0;
		while (true) {
			int c = in.read();
			if (c < 0)
				return;
			buf[n++] = (byte) c;
			// Requests are cut by byte count rather than by the RTU silent gap: 8 bytes, or for
			// function 15 nine plus the byte count at offset 6 (writing 4 coils with byte count 1
			// takes 10 bytes). A request of any other length is therefore joined with the bytes
			// that follow it.
			int need = 8;
			if (n >= 2 && buf[1] == 15)
				need = n >= 7 ? 9 + (buf[6] & 0xff) : 9;
			if (n < need)
				continue;
			byte[] req = java.util.Arrays.copyOf(buf, n);
			n = 0;
			byte[] rsp = answer(req);
			System.out.println("stub: " + hex(req) + "-> " + (rsp == null ? "(none)" : hex(rsp)));
			if (rsp != null) {
				out.write(rsp);
				out.flush();
			}
		}
	}

	public synchronized byte[] answer(byte[] req) {
		if (Modbus.parseStatckAdd(req) != 1)
			return null; // bad CRC or another unit: a slave keeps silent
		int fc = Modbus.parseCtrlCode(req);
		int reg = Modbus.parseRegAdd(req);
		int val = Modbus.parseRegValue(req);
		switch (fc) {
		case 1: { // coils: DI at 0, relays at 0x10
			int bits = (di & 0xff) | ((relays & 0xff) << 16);
			byte[] data = new byte[(val + 7) / 8];
			for (int i = 0; i < val; i++) {
				if (((bits >> (reg + i)) & 1) != 0)
					data[i / 8] |= (byte) (1 << (i % 8));
			}
			return readAnswer(fc, data);
		}
		case 3:
		case 4: {
			byte[] data = new byte[val * 2];
			for (int i = 0; i < val; i++) {
				int v = fc == 4 ? (reg + i < 8 ? ai[reg + i] : 0) : holding(reg + i);
				data[2 * i] = (byte) (v >> 8);
				data[2 * i + 1] = (byte) v;
			}
			return readAnswer(fc, data);
		}
		case 5:
			if (reg >= 0x10 && reg < 0x18) {
				if (val != 0)
					relays |= 1 << (reg - 0x10);
				else
					relays &= ~(1 << (reg - 0x10));
			}
			return Modbus.writePack(1, 5, reg, val);
		case 6:
			if (reg == 0x3f)
				report = val;
			else if (reg == 0x40)
				baudIdx = val;
			else if (reg >= 0x44 && reg < 0x4c)
				counters[reg - 0x44] = val;
			return Modbus.writePack(1, 6, reg, val);
		case 15:
			for (int i = 0; i < val; i++) {
				int r = reg + i - 0x10;
				if (r < 0 || r >= 8)
					continue;
				if (((req[7 + i / 8] >> (i % 8)) & 1) != 0)
					relays |= 1 << r;
				else
					relays &= ~(1 << r);
			}
			return Modbus.writePack(1, 15, reg, val);
		}
		// An unsupported function code gets no reply here, whereas a Modbus slave answers it with
		// an exception response: the function code with 0x80 set, and exception code 1.
		return null;
	}

	private int holding(int reg) {
		if (reg == 0x3f)
			return report;
		if (reg == 0x40)
			return baudIdx;
		if (reg == 0x41)
			return version;
		if (reg >= 0x44 && reg < 0x4c)
			return counters[reg - 0x44];
		return 0;
	}

	private static byte[] readAnswer(int fc, byte[] data) {
		byte[] b = new byte[3 + data.length + 2];
		b[0] = 1;
		b[1] = (byte) fc;
		b[2] = (byte) data.length;
		System.arraycopy(data, 0, b, 3, data.length);
		int crc = Modbus.crcCalculate(b, b.length - 2);
		b[b.length - 2] = (byte) crc;
		b[b.length - 1] = (byte) (crc >> 8);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X ", x));
		return sb.toString();
	}
}
