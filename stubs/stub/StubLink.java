/*
 * Stand-in for the Wi-Fi module (part of stub.DeviceStub): one Jcmd link of a stand-in device, i.e. the
 * TCP connection it opened to the program after a "Force" scan, or one UDP peer (address:port) that sends
 * to its 127.0.0.N:48899 socket. It cuts the byte stream into JSON objects, and after a 10009 / 10015 answer
 * it takes the raw XML ("xml start\r\n" ... "xml end") or script bytes that follow.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

class StubLink {
	static final int MODE_JSON = 0, MODE_XML = 1, MODE_SCRIPT = 2;

	final StubDevice dev;
	final Socket sock;              // TCP link, or null
	final InetSocketAddress peer;   // UDP peer, or null
	private OutputStream out;
	private byte[] buf = new byte[0];
	int mode = MODE_JSON;
	int expectLen;
	long expectSum;
	private long modeSince;
	// Remain paging of 10001 / 10003 on multi-UART types: request CID and next UART to send
	int pageCid;
	int pageNext;

	StubLink(StubDevice dev, Socket sock) throws IOException {
		this.dev = dev;
		this.sock = sock;
		this.peer = null;
		this.out = sock.getOutputStream();
	}

	StubLink(StubDevice dev, InetSocketAddress peer) {
		this.dev = dev;
		this.sock = null;
		this.peer = peer;
	}

	String name() {
		return sock != null ? "tcp " + sock.getRemoteSocketAddress() : "udp " + peer;
	}

	void send(String s) {
		send(s.getBytes(StandardCharsets.UTF_8));
	}

	synchronized void send(byte[] b) {
		try {
			if (sock != null) {
				out.write(b);
				out.flush();
			} else {
				dev.udp.send(ByteBuffer.wrap(b), peer);
			}
		} catch (IOException e) {
			dev.log("send failed on " + name() + ": " + e);
		}
	}

	void expect(int newMode, int len, long sum) {
		mode = newMode;
		expectLen = len;
		expectSum = sum;
		modeSince = System.currentTimeMillis();
	}

	// Takes the bytes that came in (a TCP read or one UDP datagram) and handles every complete part.
	void feed(byte[] data, int n) {
		if (mode != MODE_JSON && System.currentTimeMillis() - modeSince > 15000) {
			dev.log("gave up waiting for " + (mode == MODE_XML ? "xml" : "script") + " data");
			mode = MODE_JSON;
			buf = new byte[0];
		}
		byte[] nb = new byte[buf.length + n];
		System.arraycopy(buf, 0, nb, 0, buf.length);
		System.arraycopy(data, 0, nb, buf.length, n);
		buf = nb;
		int used;
		while (buf.length > 0 && (used = takeOne()) > 0) {
			byte[] rest = new byte[buf.length - used];
			System.arraycopy(buf, used, rest, 0, rest.length);
			buf = rest;
		}
		if (sock == null && mode == MODE_JSON)
			buf = new byte[0]; // a datagram holds whole objects: drop what is left
	}

	// Handles one part at the start of buf; returns the bytes used, 0 when more are needed.
	private int takeOne() {
		if (mode == MODE_SCRIPT) {
			if (buf.length < expectLen)
				return 0;
			byte[] script = new byte[expectLen];
			System.arraycopy(buf, 0, script, 0, expectLen);
			mode = MODE_JSON;
			dev.scriptReceived(script, expectSum);
			return expectLen;
		}
		if (mode == MODE_XML) {
			String s = new String(buf, StandardCharsets.ISO_8859_1);
			int end = s.indexOf("xml end");
			if (end < 0)
				return 0;
			int start = s.indexOf("xml start\r\n");
			start = (start >= 0 && start < end) ? start + "xml start\r\n".length() : 0;
			mode = MODE_JSON;
			dev.xmlReceived(new String(buf, start, end - start, StandardCharsets.UTF_8), this);
			return end + "xml end".length();
		}
		int i = 0;
		while (i < buf.length && buf[i] != '{')
			i++;
		if (i == buf.length)
			return buf.length;
		int depth = 0;
		boolean inStr = false;
		for (int j = i; j < buf.length; j++) {
			byte c = buf[j];
			if (inStr) {
				if (c == '\\')
					j++;
				else if (c == '"')
					inStr = false;
			} else if (c == '"') {
				inStr = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				dev.jsonReceived(new String(buf, i, j + 1 - i, StandardCharsets.UTF_8), this);
				return j + 1;
			}
		}
		return i; // incomplete object: keep it from its '{'
	}

	void close() {
		try {
			if (sock != null)
				sock.close();
		} catch (IOException e) {
		}
	}
}
