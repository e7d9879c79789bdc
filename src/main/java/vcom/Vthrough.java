/*
 * Represents one pass-through between a device, found by MAC, and a network endpoint. The
 * constructor picks the transport: TCP-SERVER gets its own listener on destPort, other types get a
 * VthroughSock on a new thread that idles until connected starts it. Socket data goes through
 * doSendToModule to the device's client on the vcomudp channel, module data through
 * doRecvFromModule to the socket, and doModuleSendAdd/doModuleSendRemove add or delete the
 * device-side socket named vthrough.
 */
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

public class Vthrough extends VPath {
	
	public String devMac = "";
	public String sockType = "";
	public String destAddr = "";
	public int destPort = 0;
	public String srcAddr = "";
	public int srcPort = 0;
	public boolean isLocal = true;
	public String rout = "uart";
	public int state = -1; // sock未支持、-1:离线2:在线

	public VthroughSock throughSock; // UDP-CLIENT  TCP-CLIENT
	public VthTcpServer2 tcpServer2;  // TCP-SERVER
	
	public Vthrough(
		String devMac,
		String sockType,
		String destAddr,
		int destPort,
		String srcAddr,
		int srcPort,
		boolean isLocal) {
		
		type = PATH_VTHROUGH;
		
		this.devMac = devMac;
		this.sockType = sockType;
		this.destAddr = destAddr;
		this.destPort = destPort;
		this.srcAddr = srcAddr;
		this.srcPort = srcPort;
		this.isLocal = isLocal;
		lastBeatTime = EUtil.getNowMillis();
		
		if(sockType.equals("TCP-SERVER")) {
			tcpServer2 = new VthTcpServer2(this);
		} else {
			throughSock = new VthroughSock(sockType,destAddr,destPort,srcAddr,srcPort,this);
			Thread th = new Thread(throughSock);
			th.start();
		}

	}
	
	public void delete() {
		state = -1;
		if(sockType.equals("TCP-CLIENT") || sockType.equals("UDP")) {
			// Stopping before pausing lets a worker that waits for a start wake up and end.
			throughSock.stop();
			throughSock.pause();
		} else {
			tcpServer2.stop();
		}
	}
	
	public void doConnect() {
		
		// Only a remote path reconnects: it first drops to offline, then asks the vcomudp channel
		// to connect to the device.
		if(isLocal ==false) {
			disConnected();
			ChannelManager chMan = ChannelManager.sharedInstance();
			Channel ch = chMan.findChannel("vcomudp");
			ch.channelConnect(devMac);
		}
	}
	
	public void connected() {
		state = 2;
		if(sockType.equals("TCP-CLIENT") || sockType.equals("UDP")) {
			throughSock.start();
		}
	}
	public void disConnected() {

		// Only a path that was online pauses its socket, which then waits until connected starts
		// it again.
		if(state==2) {
			state = -1;
			if(sockType.equals("TCP-CLIENT") || sockType.equals("UDP")) {
				throughSock.pause();
			}
		}
		state = -1;
	}
	
	public void doRecvFromModule(ByteBuffer buffer) {
		
		if(sockType.equals("TCP-CLIENT") || sockType.equals("UDP")) {
			throughSock.send(buffer);
		} else { // TCP-SERVER
			tcpServer2.send(buffer);
		}

	}
	
	public void doSendToModule(ByteBuffer buffer) {
		
		ChannelManager chMan = ChannelManager.sharedInstance();
		Channel ch = chMan.findChannel("vcomudp");
		
		Client client = ch.findByMac(devMac);
		
		if(client!=null) {
			// Copies out the remaining bytes, leaving buffer's position at its limit.
			byte[] b = new byte[buffer.remaining()];
			buffer.get(b);
			ch.channelSend(b,client); //在这里转发给模块下发SOCK
		}
	}
	
	public void doModuleSendAdd(String sid, int timeout, JcmdCB cb) {

		DeviceManager devMan = DeviceManager.sharedInstance();
		Device dev = devMan.findByMac(devMac);
		if (dev == null) {
			// An unknown MAC is reported through cb with code 1 and no data.
			if (cb != null)
				cb.cb(1, null);
			return;
		}

		SockSetup sock = moduleSock(dev, "vthrough", rout);
		// The device socket is a UDP client aimed at the data service's UDP port, bound locally to
		// srcPort.
		sock.protocol = "UDP-CLIENT";
		sock.servPort = VcomDataService.sharedInstance().getUdpPort();
		sock.localPort = srcPort;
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
		DevHelper.doDelSock(dev, cb, "vthrough");

	}
	

}
