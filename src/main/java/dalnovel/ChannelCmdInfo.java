/*
 * Mutable holder for one channel command: cid and sn, a device MAC, WAN and peer endpoints, a type
 * and a JSON payload. Each constructor fills one subset of these fields. The rest keep Java
 * defaults (null, 0, false), and no constructor sets isLocal.
 */
package dalnovel;

import org.json.JSONObject;

public class ChannelCmdInfo {
	public int cid;
	public int sn;
	public String devMac;
	public String wanIp;
	public int wanPort;
	public boolean isLocal;
	public String peerIp;
	public int peerPort;
	public String type;
	public JSONObject jsonPL;
	
	/**
	 * Fills only the device and peer endpoint, so cid and sn stay 0.
	 */
	public ChannelCmdInfo(String devMac,String peerIp,int peerPort) {
		this.devMac = devMac;
		this.peerIp = peerIp;
		this.peerPort = peerPort;
	}
	
	public ChannelCmdInfo(int cid, int sn, String wanIp, int wanPort) {
		this.cid = cid;
		this.sn = sn;
		this.wanIp = wanIp;
		this.wanPort = wanPort;
	}

	public ChannelCmdInfo(int cid, int sn, String devMac, String type) {
		this.cid = cid;
		this.sn = sn;
		this.devMac = devMac;
		this.type = type;
	}

	public ChannelCmdInfo(int cid, int sn, String wanIp, int wanPort, 
			String peerIp, int peerPort, String type, String devMac) {
		this.cid = cid;
		this.sn = sn;
		this.wanIp = wanIp;
		this.wanPort = wanPort;
		this.peerIp = peerIp;
		this.peerPort = peerPort;
		this.type = type;
		this.devMac = devMac;
	}

	/**
	 * Addresses a JSON payload to a peer, leaving devMac, type and the WAN fields unset.
	 */
	public ChannelCmdInfo(int cid, int sn, String peerIp,int peerPort,JSONObject jsonPL) {
		this.cid = cid;
		this.sn = sn;
		this.peerIp = peerIp;
		this.peerPort = peerPort;
		this.jsonPL = jsonPL;
	}
}
