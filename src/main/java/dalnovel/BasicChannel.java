/*
 * Base channel whose methods report outcomes as booleans: init records the read callback, while
 * connect and every send overload return false until the protected inited flag is true, and true
 * otherwise. The hello overloads and getLocalPort return fixed values, and close does nothing.
 */
package dalnovel;

public class BasicChannel {
	protected boolean inited = false;
	protected boolean closed = false;
	public ChannelReadCB readCB;

	public int getLocalPort() {
		return 0;
	}

	/**
	 * Returns the inited flag as it stands rather than setting it, so this class alone leaves it
	 * false.
	 */
	public boolean init(ChannelReadCB readCB) {
		this.readCB = readCB;
		return inited;
	}

	public boolean connect(String devMac, String type) {
		if (!inited) {
			return false;
		}

		return true;
	}

	public boolean hello(String type, String desIp, int desPort) {
		return true;
	}

	public boolean hello(String type, String desIp, int desPort, String mac) {
		return true;
	}

	public boolean send(String str, String desIp, int desPort) {
		if (!inited) {
			return false;
		}
		return true;
	}
	public boolean send(byte[] b, String desIp, int desPort) {
		if (!inited) {
			return false;
		}
		return true;
	}
	public boolean send(String str, String desIp, int desPort, String mac) {
		if (!inited) {
			return false;
		}
		return true;
	}
	public boolean send(byte[] b, String desIp, int desPort, String mac) {
		if (!inited) {
			return false;
		}
		return true;
	}

	public void close() {
	}
}
