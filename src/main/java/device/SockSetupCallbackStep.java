/*
 * Handles the first reconnect after a sock setup disconnect. On success it adds the same SockSetup
 * through doAddSock with a 10000 timeout, and on failure it tries doConnect again through
 * SockSetupRetryCallback.
 */
package device;

class SockSetupCallbackStep implements JcmdCB {
	
	final SockSetupFirstTryCallback outer;
	
	private final Device dev;
	private final SockSetup sock;
	private final JcmdCB cb;
	
	SockSetupCallbackStep(SockSetupFirstTryCallback outer, Device dev, SockSetup sock, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.sock = sock;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doAddSock("IOTService", 10000, new SockSetupDoneCallback(this, cb), sock);
		else
			dev.doConnect("IOTService", 20000, new SockSetupRetryCallback(this, dev, sock, cb));
		
	}

}
