/*
 * Visitor run over every device: it binds a TCP peer address to local devices that are waiting to
 * connect and whose status IP matches the peer IP.
 */
package test;

import device.Device;
import device.DeviceManCB;

class JcmdTcpDeviceCB implements DeviceManCB {
	
	JcmdTcpDeviceCB(String fromIp, int fromPort) {
		ip = fromIp;
		port = fromPort;
	}
	
	private final String ip;
	private final int port;
	
	public boolean cb(Device dev) {
		if(dev.isLocal && 
		   dev.connectWaiting() && 
		   dev.status.ipAddress.equals(ip)) {
			dev.tcpIp = ip;
			dev.tcpPort = port;
			dev.connectedRsp();
		}
		return false;
	}
}
