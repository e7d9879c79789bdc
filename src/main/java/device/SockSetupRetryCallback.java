/*
 * Final sock setup stage, reached after the second reconnect. A successful connect retries
 * doAddSock with the same SockSetup, and a failed connect is reported to cb with no further
 * attempt.
 */
package device;

class SockSetupRetryCallback implements JcmdCB {
	
	final SockSetupCallbackStep outer;
	
	private final Device dev;
	private final SockSetup sock;
	private final JcmdCB cb;
	
	SockSetupRetryCallback(SockSetupCallbackStep outer, Device dev, SockSetup sock, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.sock = sock;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doAddSock("IOTService", 10000, 
					new SockSetupRetryDoneCallback(this, cb), sock);
		else {
			if(cb != null) cb.cb(state, o);
		}
	}

}
