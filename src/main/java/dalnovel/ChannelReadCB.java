/*
 * Callback contract for channel events: the state constants name the event, and the implementation
 * returns a ChannelCmdInfo in response.
 */
package dalnovel;

public interface ChannelReadCB {
	public final static int STATE_CONNECT_FAIL = -1;
	public final static int STATE_CONNECT = 0;
	public final static int STATE_DISCONNECT = 1;
	public final static int STATE_RECEIVED = 2;
	public final static int STATE_TCPCONNECT = 3;
	public final static int STATE_IOTBRIDGERSP = 4; 
	ChannelCmdInfo cb(int state, byte[] buf, 
			String fromIp, int fromPort, String devMac);
}
