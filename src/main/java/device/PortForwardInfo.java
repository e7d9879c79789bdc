/*
 * Mutable holder for one port forwarding rule, with protocol codes 1, 2 and 3 defined as
 * constants.
 */
package device;

public class PortForwardInfo {
    public static final int PROTO_TCP = 1;
    public static final int PROTO_UDP = 2;
    public static final int PROTO_TCPUDP = 3;
	
	public int protocal;
	public int srcPort;
	public String strIp;
	public int desPort;
	public String comments;
}
