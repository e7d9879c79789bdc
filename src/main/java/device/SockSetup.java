/*
 * Mutable settings for one socket, filled with defaults when constructed. The constructor first
 * sets the heartbeat and HTTP fields, then defualt fills the core connection fields and takes
 * maxClientNum from DevType for the given device type. clone builds such a default instance and
 * then copy overwrites every field from the source, so all values in the result come from the
 * source.
 */
package device;

public class SockSetup {
	public String name;
	public String protocol;
	public String servAddress;
	public int servPort;
	public int localPort;
	public int keepAlive;
	public int timeOut;
	public String rout;
	public int bufSize;
	public String security;
	public String secuKey;
	public String connectMode;
	public String stopSerial;
	public int vcomEn;
	public boolean heartBeatEn;
	public String heartBeatSerial;
	public String httpType;
	public String httpPath;
	public String httpVersion;
	public String httpOther;
	public int maxClientNum;
	
	public SockSetup(String name, String devType) {
		heartBeatEn = false;
		heartBeatSerial = "";
		httpType = null;
		httpPath = null;
		httpVersion = null;
		httpOther = null;
		// Overwritten by defualt two lines below, so the DevType value is the one that stays.
		maxClientNum = 5;
		this.name = name;
		defualt(devType);
	}
	
	public static SockSetup clone(SockSetup sock, String devType) {
		SockSetup cln = new SockSetup(sock.name, devType);
		cln.copy(sock);
		return cln;
	}
	
	/**
	 * Copies all twenty-one fields, including name, so afterwards this instance matches the source
	 * field for field.
	 */
	public void copy(SockSetup sock) {
		name = sock.name;
		protocol = sock.protocol;
		servAddress = sock.servAddress;
		servPort = sock.servPort;
		localPort = sock.localPort;
		keepAlive = sock.keepAlive;
		timeOut = sock.timeOut;
		rout = sock.rout;
		bufSize = sock.bufSize;
		security = sock.security;
		secuKey = sock.secuKey;
		connectMode = sock.connectMode;
		stopSerial = sock.stopSerial;
		vcomEn = sock.vcomEn;
		httpType = sock.httpType;
		httpPath = sock.httpPath;
		httpVersion = sock.httpVersion;
		httpOther = sock.httpOther;
		heartBeatEn = sock.heartBeatEn;
		heartBeatSerial = sock.heartBeatSerial;
		maxClientNum = sock.maxClientNum;
	}
	
	/**
	 * Resets only the core connection fields and maxClientNum; name, heartbeat and HTTP fields
	 * keep their current values.
	 */
	public void defualt(String devType) {
		protocol = "TCP-SERVER";
		servAddress = "10.10.100.103";
		servPort = 10004;
		localPort = 0;
		keepAlive = 60;
		timeOut = 0;
		rout = "uart";
		bufSize = 512;
		security = "Disable";
		secuKey = "";
		connectMode = "Always";
		stopSerial = "";
		vcomEn = 0;
		maxClientNum = DevType.maxSockClientNum(devType); 
	}
}
