/*
 * Holds a device's reported state, including identity, memory, network, serial-port and socket
 * status. copy updates an existing snapshot from a newer one.
 */
package device;

import java.util.ArrayList;

public class Status {
  
	public String productID;
	public String custID = "";
	public String swVer;
	
	public String upTime;
	public String systemTime;
	public int freeMemory;
	public int  maxBlockSize;
	public String jcmdState;
	public String zone;
	
	public String hostName;
	public boolean dhcpEn;
	public String ipAddress;
	public String gateWay;
	public String dns;
	public String mac;
	
	public String position;
	
	public UartStatus [] uartStatus;
	
	public String wifiStatus;
	public int wifiRssi;
	
	public boolean cfgProtected;
	
	public ArrayList<SockStatus> sockStatusList;
	
	public Status() {
		position = "Local";
		cfgProtected = false;
		sockStatusList = new ArrayList<SockStatus>();
	}
	
	/**
	 * Copies only some fields. productID, custID, jcmdState, zone, position, wifiStatus, wifiRssi
	 * and cfgProtected are left as they are.
	 */
	public void copy(Status sta) {
		this.swVer = sta.swVer;
		this.systemTime = sta.systemTime;
		this.upTime = sta.upTime;
		this.freeMemory = sta.freeMemory;
		this.maxBlockSize = sta.maxBlockSize;
		this.hostName = sta.hostName;
		this.dhcpEn = sta.dhcpEn;
		this.ipAddress = sta.ipAddress;
		this.gateWay = sta.gateWay;
		this.dns = sta.dns;
		this.mac = sta.mac;
		
		// Serial entries are updated in place. This needs this.uartStatus to be set and
		// sta.uartStatus to be at least as long.
		for(int i = 0; i < this.uartStatus.length; i++) {
			this.uartStatus[i].copy(sta.uartStatus[i]);
		}
		
		// The socket list is rebuilt from clones rather than shared.
		sockStatusList = new ArrayList<SockStatus>();
		final int num = sta.sockStatusList.size();
		for(int i = 0; i < num; i++) {
			SockStatus sock = sta.sockStatusList.get(i);
			SockStatus cln = SockStatus.clone(sock);
			sockStatusList.add(cln);
		}
	}
}
