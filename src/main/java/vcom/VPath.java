package vcom;

import java.nio.ByteBuffer;

import device.Device;
import device.SockSetup;

import util.EUtil;

// A virtual path to a module: a virtual COM port (Vcom) or a pass-through socket (Vthrough).
public abstract class VPath {
	public static final String PATH_VCOM = "VCOM";
	public static final String PATH_VTHROUGH = "VTHROUGH";

	public String type;
	public long lastBeatTime; // last time the module was heard on the path

	public abstract void connected();

	public abstract void disConnected();

	public abstract void doRecvFromModule(ByteBuffer buffer);

	// the module's socket of a path, sending to this program's address (protocol and ports are the path's)
	static SockSetup moduleSock(Device dev, String name, String rout) {
		SockSetup sock = dev.findSockSetup(name);
		if (sock == null) {
			sock = new SockSetup(name, null);
		}

		String servIp = (dev.udpIp != null && dev.udpIp.equals("") == false) ? dev.udpIp : dev.status.ipAddress;
		servIp = EUtil.getServerIp(servIp);
		if(servIp==null || dev.isLocal==false) {
			servIp = "0.0.0.0";
		}
		sock.servAddress = servIp;
		sock.bufSize = 1500;
		sock.vcomEn = 1;
		sock.rout = rout;
		return sock;
	}
}
