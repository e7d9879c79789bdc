/*
 * Holds one device found by UDP broadcast: MAC, source address, port, type, and reported network
 * settings, which keep these defaults until a reply fills them.
 */
package main;

public class BCDevice
{
	public String mac;
	public String strIp;
	public int port;
	public String type;
	
	public String setIpAddr = "";
	public String setMask = "255.255.255.0";
	public String setGateWay = "";
	public String setDns = "";
	public boolean setDhcpEn = true;
	
	public BCDevice(String mac, String strIp, int port)
	{
		this.mac = mac;
		this.strIp = strIp;
		this.port = port;
	}
	
	public BCDevice(String mac, String strIp, int port, String type)
	{
		this.mac = mac;
		this.strIp = strIp;
		this.port = port;
		this.type = type;
	}
}
