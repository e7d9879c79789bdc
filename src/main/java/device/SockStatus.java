/*
 * Holds one socket's name, protocol, state, client address and traffic counters, with a copy
 * routine that duplicates all of them and a reset routine.
 */
package device;

public class SockStatus{
	public String name;
	public String protocol;
	public String status;
	public String clientIp;
	public int recvByte;
	public int recvFrame;
	public int sendByte;
	public int sendFrame;
	public int failByte;
	public int failFrame;
	
	/**
	 * Returns a new object so later changes to sock don't reach the copy.
	 */
	public static SockStatus clone(SockStatus sock) {
		SockStatus cln = new SockStatus();
		cln.copy(sock);
		return cln;
	}
	
	public void copy(SockStatus sock) {
		name = sock.name;
		protocol = sock.protocol;
		status = sock.status;
		clientIp = sock.clientIp;
		recvByte = sock.recvByte;
		recvFrame = sock.recvFrame;
		sendByte = sock.sendByte;
		sendFrame = sock.sendFrame;
		failByte = sock.failByte;
		failFrame = sock.failFrame;
	}
	
	public void newSockStatus(String name, String protocol) {
		this.name = name;
		this.protocol = protocol;
		// Resets to a disconnected state with an empty client address and zeroed counters.
		this.status = "disConnect";
		this.clientIp = "";
		this.recvByte = 0;
		this.recvFrame = 0;
		this.sendByte = 0;
		this.sendFrame = 0;
		this.failByte = 0;
		this.failFrame = 0;
	}
}
