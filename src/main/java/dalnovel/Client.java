/*
 * Per-device connection record: state starts at STATE_DISCONNECT, and lastTime is stamped with
 * EUtil's current millis at construction.
 */
package dalnovel;

import util.EUtil;

public class Client {
	public final static int STATE_DISCONNECT = 1;
	public final static int STATE_DOINGHELLO = 2;
	public final static int STATE_CONNECTED = 3;

	public String devMac = "";
	public String peerIp = "";
	public int peerPort = 0;
	public int state = STATE_DISCONNECT;
	public long lastTime;
	/**
	 * Attempt counter, starting at zero.
	 */
	public int tryTimes = 0;
	
	public Client(String devMac) {
		this.lastTime = EUtil.getNowMillis();
		this.devMac = devMac;
	}
}
