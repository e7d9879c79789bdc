package util;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import javax.swing.JTextField;

public class EUtil {
	private static Random rand = new Random();

	public static String getWorkHome() {
		return System.getProperty("user.dir");
	}

	public static long getNowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Surrounding spaces are trimmed. Null, non-numeric or out-of-range text gives 0, which looks
	 * the same as a real 0: " 42 " gives 42, "4.2" gives 0.
	 */
	public static int strToInt(String str) {
		if (str == null) return 0;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int strToi(String str) {
		return strToInt(str);
	}

	/**
	 * An interrupt ends the sleep early, and the interrupt status is not restored.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void textDisable(JTextField text) {
		text.setEnabled(false);
		text.setEditable(false);
	}

	public static void textEnable(JTextField text) {
		text.setEnabled(true);
		text.setEditable(true);
	}

	/**
	 * Centres r on (cx, cy) and keeps its size. For example, a 462x342 box centred on (400, 300)
	 * gets its origin at (169, 129).
	 */
	public static Rectangle uiBoundFit(double cx, double cy, Rectangle r) {
		return new Rectangle((int) (cx - r.width / 2.0), (int) (cy - r.height / 2.0), r.width, r.height);
	}

	// local IPv4 address through which peerIp is reached; with null any local IPv4 (non-loopback first)
	public static String getServerIp(String peerIp) {
		try {
			if (peerIp != null) {
				InetAddress addr;
				try (DatagramSocket sock = new DatagramSocket()) {
					// Connecting a UDP socket sends nothing. It only makes the system choose the
					// route and the local address for the peer.
					sock.connect(InetAddress.getByName(peerIp), 48899);
					addr = sock.getLocalAddress();
				}
				// If no route was chosen, the wildcard address comes back, and that is reported as
				// null.
				if (addr instanceof Inet4Address && !addr.isAnyLocalAddress()) return addr.getHostAddress();
				return null;
			}
			String loop = null;
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp()) continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!(addr instanceof Inet4Address)) continue;
					// The first non-loopback IPv4 address on an interface that is up wins. A
					// loopback address is kept only as a fallback.
					if (!addr.isLoopbackAddress()) return addr.getHostAddress();
					loop = addr.getHostAddress();
				}
			}
			return loop;
		} catch (IOException | UncheckedIOException e) {
			return null;
		}
	}

	/**
	 * Adds the unsigned values of the first len bytes to prev and keeps 32 bits, so chunks can be
	 * chained. Bytes FF 01 with prev 0 give 256. len must not exceed b.length.
	 */
	public static long checkSum32(byte[] b, int len, long prev) {
		long sum = prev;
		for (int i = 0; i < len; i++) {
			sum += b[i] & 0xFF;
		}
		return sum & 0xFFFFFFFFL;
	}

	public static String printByte(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two upper-case hex digits plus a space, trailing space included:
			// {0x0A, (byte) 0xFF} gives "0A FF ".
			sb.append(String.format("%02X ", b[i]));
		}
		return sb.toString();
	}

	// split back-to-back top-level JSON objects, braces inside strings do not count
	public static ArrayList<String> splitJsonString(String str) {
		ArrayList<String> list = new ArrayList<String>();
		int depth = 0, start = -1;
		boolean inStr = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (inStr) {
				// A backslash skips the next character, so an escaped quote does not end the
				// string.
				if (c == '\\') i++;
				else if (c == '"') inStr = false;
			} else if (c == '"') {
				inStr = true;
			} else if (c == '{') {
				if (depth++ == 0) start = i;
			} else if (c == '}' && depth > 0) {
				// A '}' at depth 0 is ignored, and an object still open at the end is dropped.
				if (--depth == 0) list.add(str.substring(start, i + 1));
			}
		}
		return list;
	}

	public static int random(int min, int max) {
		// Both bounds are inclusive. max below min makes nextInt throw IllegalArgumentException.
		return min + rand.nextInt(max - min + 1);
	}

	public static boolean isHexByte(String str) {
		return str != null && str.matches("[0-9a-fA-F]{1,2}");
	}

	public static boolean isNumber(String str) {
		return str != null && str.matches("[0-9]+");
	}

	public static boolean isMac(String str) {
		return str != null && str.matches("[0-9a-fA-F]{12}");
	}

	public static boolean isIpAddress(String str) {
		return str != null && str.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	public static String getTimeString(Date date) {
		// Null formats the current time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date == null ? new Date() : date);
	}

	public static void createPath(String path) {
		new File(path).mkdirs();
	}

	public static void createDocumentPath(String path) {
		new File(path).mkdirs();
	}

	public static boolean fileExist(String fileName) {
		return fileName != null && new File(fileName).exists();
	}

	// false when nothing was copied
	public static boolean copyFile(String src, String dst, boolean overwrite) {
		try {
			// Without overwrite, an existing dst makes the copy throw, and false is returned.
			if (overwrite) Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
			else Files.copy(Paths.get(src), Paths.get(dst));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
