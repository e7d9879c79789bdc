/*
 * Holds a device's system configuration: login, IP and DNS setup, NTP, telnet, web, IPv6, wireless
 * router, LAN/WAN, VPN, port forwarding and roaming settings. The field initializers give the
 * defaults. copy overwrites every field from another setup.
 */
package device;

import java.util.ArrayList;

public class SysSetup {
	public String user;
	public String password;

	public String hostName;
	public boolean dhcpEn;
	public String ipAddress;
	/**
	 * The default mask is set here, and copy replaces it with the source's value even when that
	 * value is null.
	 */
	public String mask = "255.255.255.0";
	public String gateWay;
	public String dns;
	
	public boolean ntpEn;
	public String ntpServer;
	public int ntpPort = 0;
	public int ntpGmt = 0;
	
	public boolean telnetEn;
	public int telnetPort;
	public boolean telnetEcho;

	public boolean webEn;
	public int webPort;
	
	public boolean ipv6En;
	public String ipv6Addr;
	public boolean ipv6DhcpEn;
	
	//////// Wireless Router //////////////
	public String networkMode = "Router";
	public String wifiMode = "";
	public String wifiAPSSID = "";
	public String wifiAPKey = "";
	public String wifiStaSSID = "";
	public String wifiStaKey = "";
	//LAN
	public String lanIpAddr = "";
	public String lanMarsk = "";
	public boolean lanDhcpEn = true;
	//WAN
	public String apn = "";
	public String apnUser = "";
	public String apnPasswrod = "";
	
	public boolean vpnEn = false;
	public String pptpServer = "";
	public String pptpUser = "";
	public String pptpPassword = "";
	
	public boolean hideSsid = false;
	public boolean ethWan = true;
	
	public boolean portForwardEn = false;
	/**
	 * The list starts empty, but copy can set it to null when the source's list is null.
	 */
	public ArrayList<PortForwardInfo> portForwardList = new ArrayList<PortForwardInfo>();
	
	public boolean wifiRoadmingEn;
	/**
	 * The roaming thresholds default to 50 and 70; copy takes the source's values.
	 */
	public int scanRssiThreshold = 50;
	public int connectRssiThreshold = 70;
	
	public void copy(SysSetup setup) {
		this.user = setup.user;
		this.password = setup.password;
		this.hostName = setup.hostName;
		this.dhcpEn = setup.dhcpEn;
		this.ipAddress = setup.ipAddress;
		this.mask = setup.mask;
		this.gateWay = setup.gateWay;
		this.dns = setup.dns;
		
		this.telnetEn = setup.telnetEn;
		this.telnetPort = setup.telnetPort;
		this.telnetEcho = setup.telnetEcho;
		
		this.webEn = setup.webEn;
		this.webPort = setup.webPort;
		
		this.ipv6En = setup.ipv6En;
		this.ipv6Addr = setup.ipv6Addr;
		this.ipv6DhcpEn = setup.ipv6DhcpEn;
		
		this.ntpEn = setup.ntpEn;
		this.ntpServer = setup.ntpServer;
		this.ntpPort = setup.ntpPort;
		this.ntpGmt = setup.ntpGmt;
		
		this.networkMode = setup.networkMode;
		this.wifiMode = setup.wifiMode;
		
		this.wifiAPSSID = setup.wifiAPSSID;
		this.wifiAPKey = setup.wifiAPKey;
		this.wifiStaSSID = setup.wifiStaSSID;
		this.wifiStaKey = setup.wifiStaKey;
		
		this.lanIpAddr = setup.lanIpAddr;
		this.lanMarsk = setup.lanMarsk;
		this.lanDhcpEn = setup.lanDhcpEn;
		
		this.apn = setup.apn;
		this.apnUser = setup.apnUser;
		this.apnPasswrod = setup.apnPasswrod;
		
		this.vpnEn = setup.vpnEn;
		this.pptpServer = setup.pptpServer;
		this.pptpUser = setup.pptpUser;
		this.pptpPassword = setup.pptpPassword;
		
		this.hideSsid = setup.hideSsid;
		this.ethWan = setup.ethWan;
		
		this.portForwardEn = setup.portForwardEn;
		// A new list is built, but it holds the same PortForwardInfo objects, so changes to an
		// item show in both setups.
		if(setup.portForwardList != null ) {
			this.portForwardList = new ArrayList<PortForwardInfo>();
			for(int i = 0; i < setup.portForwardList.size(); i++) {
				PortForwardInfo info = setup.portForwardList.get(i);
				this.portForwardList.add(info);
			}
		}
		else {
			// A null source list stays null here instead of becoming empty.
			this.portForwardList = null;
		}
		
		this.wifiRoadmingEn = setup.wifiRoadmingEn;
		this.scanRssiThreshold = setup.scanRssiThreshold;
		this.connectRssiThreshold = setup.connectRssiThreshold;
	}
}
