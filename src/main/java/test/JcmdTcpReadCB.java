/*
 * Handles jcmdtcp channel events. Received text goes to the device whose MAC the sending client
 * carries; if no such device exists, the client is closed. On STATE_CONNECT the device found by
 * that MAC gets the peer address and a connected response. On STATE_TCPCONNECT every device is
 * offered to JcmdTcpDeviceCB, which matches by IP instead. Other states are only printed, and null
 * is returned in every case.
 */
package test;

import device.Device;
import device.DeviceManager;

import dalnovel.Channel;
import dalnovel.ChannelCmdInfo;
import dalnovel.ChannelManager;
import dalnovel.ChannelReadCB;
import dalnovel.Client;

class JcmdTcpReadCB implements ChannelReadCB {
	public ChannelCmdInfo cb(int state, byte[] buf, String fromIp, int fromPort, String devMac) {
		String str = DalnoVelTest.bufferToString(buf);
		if(state == ChannelReadCB.STATE_RECEIVED) {
			if(str != null) {
				System.out.println("jcmdtcp channel,recv:" + str);
				ChannelManager chMan = ChannelManager.sharedInstance();
				Channel jcmdCh = chMan.findChannel("jcmdtcp");
				Client client = jcmdCh.findByAddr(fromIp, fromPort);
				DeviceManager devMan = DeviceManager.sharedInstance();
				Device dev = devMan.findByMac(client.devMac);
				if(dev != null) {
					dev.doJcmdRecv(str);
				}
				else {
					// With no known device for the client's MAC, the connection is dropped rather
					// than left open.
					jcmdCh.channelClose(client);
				}
			}
			else {
				System.out.println("jcmdtcp channel,recv:null");
			}
		}
		else if(state == ChannelReadCB.STATE_CONNECT) {
			System.out.println("jcmdtcp channel connected!");
			ChannelManager chMan = ChannelManager.sharedInstance();
			Channel jcmdCh = chMan.findChannel("jcmdtcp");
			Client client = jcmdCh.findByAddr(fromIp, fromPort);
			DeviceManager devMan = DeviceManager.sharedInstance();
			Device dev = devMan.findByMac(client.devMac);
			if(dev != null) {
				dev.tcpIp = fromIp;
				dev.tcpPort = fromPort;
				dev.connectedRsp();
			}
		}
		else if(state == ChannelReadCB.STATE_DISCONNECT) {
			System.out.println("jcmdtcp channel disconnected!");
		}
		else if(state == ChannelReadCB.STATE_CONNECT_FAIL) {
			System.out.println("jcmdtcp channel connect failed!");
		}
		else if(state == ChannelReadCB.STATE_TCPCONNECT) {
			System.out.println("jcmdtcp channel TCP connected!");
			DeviceManager devMan = DeviceManager.sharedInstance();
			// No client MAC is used here; devices are matched by peer IP across the whole device
			// list.
			devMan.deviceEach(new JcmdTcpDeviceCB(fromIp, fromPort));
		}
		return null;
	}
}
