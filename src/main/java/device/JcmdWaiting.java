/*
 * Holds one pending command: its sid, command code, timeout and callback, plus a start time taken
 * when it is constructed.
 */
package device;

import util.EUtil;

public class JcmdWaiting {
	public String sid = "";
	public int jcmdCode;
	public long startTime;
	public int timeout;
	public JcmdCB jcmdCB;
	
	public JcmdWaiting(String sid, int jcmdCode, int timeout, JcmdCB jcmdCB) {
		this.sid = sid;
		this.jcmdCode = jcmdCode;
		// startTime is fixed at construction, so any elapsed-time check against timeout counts
		// from when this object was built.
		this.startTime = EUtil.getNowMillis();
		this.timeout = timeout;
		this.jcmdCB = jcmdCB;
	}
}
