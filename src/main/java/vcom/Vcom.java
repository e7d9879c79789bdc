package vcom;

import device.DevHelper;
import device.Device;
import device.DeviceManager;
import device.JcmdCB;
import device.SockSetup;

import dalnovel.Channel;
import dalnovel.ChannelManager;
import dalnovel.Client;

import java.nio.ByteBuffer;

import util.EUtil;

// A virtual COM port (COMn of the virtual-COM driver) joined to a module's socket.
public class Vcom extends VPath {

	public String com = "";         // "COMn"
	public String devMac = "";
	public String devSockType = ""; // "TCP" or "UDP"
	public String devIp;
	public int devPort = 0;         // the module's UDP port
	public String rout = "uart";
	public boolean isLocal = true;
	public int vcomState = -1;      // -1: not connected, 2: connected

	public int baudrate = 115200;
	public int databits = 8;
	public int stopbits = 1;
	public String parity = "NONE";

	public long statRecvFromDev = 0;
	public long statSendToDriver = 0;
	public long statRecvFromDriver = 0;
	public long statSendToDev = 0;
	public int lastSendByte = 0;    // size of the last send to the module

	public Vcom(String com, String devMac, String devSockType,
			String devIp, int devPort, boolean isLocal) {
		type = PATH_VCOM;

		this.com = com;
		this.devMac = devMac;
		this.devSockType = devSockType;
		this.devIp = devIp;
		this.devPort = devPort;
		this.isLocal = isLocal;
		lastBeatTime = EUtil.getNowMillis();
	}

	private int comNo() {
		return EUtil.strToInt(com.substring(3));
	}

	private Channel channel() {
		ChannelManager chMan = ChannelManager.sharedInstance();
		return chMan.findChannel(devSockType.equals("TCP") ? "vcomtcp" : "vcomudp");
	}

	// the driver is told again when its heartbeat answer comes back (VcomDriverService)
	public void doDriverSendAdd() {
		VcomDriverService driver = VcomDriverService.sharedInstance();
		if (driver.isDriverConnected()) {
			driver.send(new VcomCmd(comNo(), "add").dataToSend);
		}
	}

	public void doDriverSendRemove() {
		VcomDriverService driver = VcomDriverService.sharedInstance();
		if (driver.isDriverConnected()) {
			driver.send(new VcomCmd(comNo(), "delete").dataToSend);
		}
	}

	public void doSetup(VcomCmd cmd) {
		baudrate = cmd.baudrate;
		databits = cmd.databits;
		stopbits = cmd.stopbits;
		parity = cmd.parity;
	}

	public void doConnect() {
		disConnected();
		Channel ch = channel();
		if (ch != null) {
			ch.channelConnect(devMac);
		}
	}

	public void connected() {
		vcomState = 2;
		lastBeatTime = EUtil.getNowMillis();
	}

	public void disConnected() {
		vcomState = -1;
	}

	// serial data from the module -> COMn
	public void doRecvFromModule(ByteBuffer buffer) {
		byte[] b = new byte[buffer.remaining()];
		buffer.get(b);
		statRecvFromDev += b.length;
		VcomCmd cmd = new VcomCmd(comNo(), b, b.length);
		VcomDriverService.sharedInstance().send(cmd.dataToSend);
		statSendToDriver += b.length;
	}

	// COMn data or a module message -> module (the buffer is not consumed)
	public void doSendToModule(ByteBuffer buffer) {
		Channel ch = channel();
		if (ch == null) {
			return;
		}
		Client client = ch.findByMac(devMac);
		if (client != null) {
			ByteBuffer buf = buffer.duplicate();
			byte[] b = new byte[buf.remaining()];
			buf.get(b);
			lastSendByte = b.length;
			ch.channelSend(b, client);
		}
	}

	public void doModuleSendAdd(String sid, int timeout, JcmdCB cb) {

		DeviceManager devMan = DeviceManager.sharedInstance();
		Device dev = devMan.findByMac(devMac);
		if (dev == null) {
			if (cb != null)
				cb.cb(1, null);
			return;
		}

		SockSetup sock = moduleSock(dev, "vcom", rout);
		VcomDataService vcomDataServ = VcomDataService.sharedInstance();
		if (devSockType.equals("TCP")) {
			sock.protocol = "TCP-CLIENT";
			sock.servPort = vcomDataServ.getTcpPort();
			sock.localPort = 0;
		} else {
			sock.protocol = "UDP-CLIENT";
			sock.servPort = vcomDataServ.getUdpPort();
			sock.localPort = devPort;
		}
		DevHelper.doAddSock(dev, cb, sock);
	}

	public void doModuleSendRemove(String sid, int timeout, JcmdCB cb) {

		DeviceManager devMan = DeviceManager.sharedInstance();
		Device dev = devMan.findByMac(devMac);
		if (dev == null) {
			if (cb != null)
				cb.cb(1, null);
			return;
		}

		// by its name: the socket list of the device may not have been read again since the add
		DevHelper.doDelSock(dev, cb, "vcom");
	}
}
