/*
 * Stand-in for the virtual serial-port driver (a Windows device driver) that vcom.VcomDriverService talks to over
 * UDP 127.0.0.1:28988 (program) <-> 127.0.0.1:28989 (driver), in the message format of vcom.VcomCmd.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=stub.VcomDriverStub [-Dexec.args="dir=/tmp/vcom phys=1,2"]
 *
 * Options: dir=D     where the COM ports appear (default /tmp/vcom): COMn is a symlink to a pseudo-terminal
 *          phys=1,2  COM numbers it reports as physical ports (enumerate kind 0; default none)
 *          port=P peer=Q  its UDP port (default 28989) and the program's (default 28988)
 *
 * It answers heartbeat and enumerate (the physical ports, then the virtual ports it holds), and "add COMn" starts
 * `socat PTY,link=D/COMn STDIO`: what an application writes to D/COMn goes to the program as data messages of COMn,
 * and data messages of COMn from the program come out of D/COMn. "delete COMn" ends that socat.
 * An application opening the port is told to the program as "connect" on the first bytes written to the port
 * (after an add or a disconnect). Commands on its standard input stand for the rest of what an application does:
 *   connect N | disconnect N | setup N <baud> <databits> <stopbits> <NONE|EVEN|ODD> | list
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

public class VcomDriverStub {
	static final String[] METHODS = { "heartbeat", "enumerate", "add", "delete", "connect", "disconnect", "setup" };
	static final String[] PARITIES = { "NONE", "EVEN", "ODD" };

	final File dir;
	final ArrayList<Integer> phys = new ArrayList<>();
	final DatagramSocket sock;
	final InetSocketAddress program;
	final TreeMap<Integer, Port> ports = new TreeMap<>();

	// one virtual COM: its socat and whether an application is on it
	class Port {
		final int no;
		final Process socat;
		final OutputStream toPty;
		boolean connected;

		Port(int no) throws IOException {
			this.no = no;
			File link = link(no);
			link.delete();
			socat = new ProcessBuilder("socat", "PTY,raw,echo=0,link=" + link, "STDIO")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			toPty = socat.getOutputStream();
			for (int i = 0; i < 50 && !Files.isSymbolicLink(link.toPath()); i++)
				sleep(50);
			Thread th = new Thread(this::fromPty, "pty-COM" + no);
			th.setDaemon(true);
			th.start();
		}

		// bytes the application wrote to COMn -> data messages
		void fromPty() {
			byte[] b = new byte[1024];
			try {
				InputStream in = socat.getInputStream();
				int n;
				while ((n = in.read(b)) > 0) {
					if (!connected) {
						connected = true;
						control(no, "connect", new byte[0]);
					}
					send(1, no, 0, 0, Arrays.copyOf(b, n));
				}
			} catch (IOException e) {
				// socat ended
			}
		}
	}

	public VcomDriverStub(File dir, int port, int peer) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		sock = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		program = new InetSocketAddress("127.0.0.1", peer);
		Runtime.getRuntime().addShutdownHook(new Thread(this::close));
		Thread th = new Thread(this::receive, "driver-udp");
		th.setDaemon(true);
		th.start();
	}

	public static void main(String[] args) throws Exception {
		File dir = new File("/tmp/vcom");
		int port = 28989, peer = 28988;
		ArrayList<Integer> phys = new ArrayList<>();
		for (String a : args) {
			String[] kv = a.split("=", 2);
			if (kv.length == 2 && kv[0].equals("dir")) {
				dir = new File(kv[1]);
			} else if (kv.length == 2 && kv[0].equals("port")) {
				port = Integer.parseInt(kv[1]);
			} else if (kv.length == 2 && kv[0].equals("peer")) {
				peer = Integer.parseInt(kv[1]);
			} else if (kv.length == 2 && kv[0].equals("phys")) {
				for (String s : kv[1].split(","))
					phys.add(Integer.parseInt(s.trim()));
			} else {
				System.err.println("usage: VcomDriverStub [dir=/tmp/vcom] [phys=1,2] [port=28989] [peer=28988]");
				System.exit(2);
			}
		}
		VcomDriverStub d = new VcomDriverStub(dir, port, peer);
		d.phys.addAll(phys);
		d.log("up on 127.0.0.1:" + port + ", program at 127.0.0.1:" + peer + ", ports in " + dir);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String r = d.command(line.trim().split("\\s+"));
			if (r != null)
				System.out.println(r);
		}
		Thread.currentThread().join(); // no console: keep serving
	}

	void log(String s) {
		System.out.println("[vcom driver] " + s);
	}

	File link(int no) {
		return new File(dir, "COM" + no);
	}

	// a command of the console; returns what to print
	public synchronized String command(String[] w) {
		if (w[0].equals("list")) {
			StringBuilder sb = new StringBuilder();
			for (Port p : ports.values())
				sb.append("COM").append(p.no).append(' ').append(link(p.no)).append(p.connected ? " connected\n" : "\n");
			return sb.append(ports.size()).append(" virtual port(s)").toString();
		}
		Port p = w.length > 1 ? ports.get(parseInt(w[1])) : null;
		if (p == null)
			return "usage: connect N | disconnect N | setup N baud databits stopbits NONE|EVEN|ODD | list (N: a virtual COM)";
		if (w[0].equals("connect") || w[0].equals("disconnect")) {
			p.connected = w[0].equals("connect");
			control(p.no, w[0], new byte[0]);
			return "COM" + p.no + " " + w[0] + " sent";
		}
		int par = w.length == 6 ? Arrays.asList(PARITIES).indexOf(w[5].toUpperCase()) : -1;
		if (w[0].equals("setup") && par >= 0) {
			ByteBuffer b = ByteBuffer.allocate(7);
			b.putInt(parseInt(w[2])).put((byte) parseInt(w[3])).put((byte) parseInt(w[4])).put((byte) par);
			control(p.no, "setup", b.array());
			return "COM" + p.no + " setup " + w[2] + "," + w[3] + "," + w[4] + "," + PARITIES[par] + " sent";
		}
		return "setup N baud databits stopbits NONE|EVEN|ODD";
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.toUpperCase().replace("COM", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	void control(int no, String method, byte[] payload) {
		send(0, no, Arrays.asList(METHODS).indexOf(method), 0, payload);
	}

	// type(1) comNo(2) method(1) status(1) N(2) payload(N)
	synchronized void send(int type, int no, int method, int status, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(7 + payload.length);
		b.put((byte) type).putShort((short) no).put((byte) method).put((byte) status).putShort((short) payload.length).put(payload);
		try {
			sock.send(new DatagramPacket(b.array(), b.capacity(), program));
		} catch (IOException e) {
			log("send: " + e);
		}
	}

	void receive() {
		byte[] b = new byte[65536];
		while (!sock.isClosed()) {
			DatagramPacket pk = new DatagramPacket(b, b.length);
			try {
				sock.receive(pk);
			} catch (IOException e) {
				continue;
			}
			ByteBuffer m = ByteBuffer.wrap(b, 0, pk.getLength());
			if (m.remaining() < 7)
				continue;
			int type = m.get() & 0xFF, no = m.getShort() & 0xFFFF, method = m.get() & 0xFF;
			m.get();
			int n = Math.min(m.getShort() & 0xFFFF, m.remaining());
			byte[] payload = new byte[n];
			m.get(payload);
			if (type == 1)
				toPort(no, payload);
			else if (type == 0 && method < METHODS.length)
				request(no, METHODS[method]);
		}
	}

	synchronized void toPort(int no, byte[] data) {
		Port p = ports.get(no);
		if (p == null)
			return;
		try {
			p.toPty.write(data);
			p.toPty.flush();
		} catch (IOException e) {
			log("COM" + no + ": " + e);
		}
	}

	synchronized void request(int no, String method) {
		int status = 0;
		byte[] payload = new byte[0];
		if (method.equals("enumerate")) {
			ByteBuffer b = ByteBuffer.allocate(3 * (phys.size() + ports.size()));
			for (int c : phys)
				b.putShort((short) c).put((byte) 0);
			for (int c : ports.keySet())
				b.putShort((short) c).put((byte) 1);
			payload = b.array();
		} else if (method.equals("add")) {
			if (no <= 0 || phys.contains(no)) {
				status = 1;
			} else if (!ports.containsKey(no)) {
				try {
					ports.put(no, new Port(no));
					log("add COM" + no + ": " + link(no) + " -> " + Files.readSymbolicLink(link(no).toPath()));
				} catch (IOException e) {
					log("add COM" + no + " failed: " + e);
					status = 1;
				}
			}
		} else if (method.equals("delete")) {
			Port p = ports.remove(no);
			if (p != null) {
				p.socat.destroy();
				link(no).delete();
				log("delete COM" + no);
			} else {
				status = 1;
			}
		} else if (!method.equals("heartbeat")) {
			return; // connect / disconnect / setup come from this side only
		}
		send(0, no, Arrays.asList(METHODS).indexOf(method), status, payload);
	}

	public synchronized void close() {
		for (Port p : ports.values()) {
			p.socat.destroy();
			link(p.no).delete();
		}
		ports.clear();
		sock.close();
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
