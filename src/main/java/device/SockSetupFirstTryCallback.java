/*
 * Receives the first add-sock result. On JCMD_ERR_DISCONNECT it reconnects through
 * SockSetupCallbackStep and carries sock along, and otherwise it passes the result straight to cb.
 */
package device;

class SockSetupFirstTryCallback implements JcmdCB {
	
	private final Device dev;
	private final JcmdCB cb;
	private final SockSetup sock;
	
	SockSetupFirstTryCallback(Device dev, JcmdCB cb, SockSetup sock) {
		this.dev = dev;
		this.cb = cb;
		this.sock = sock;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_DISCONNECT) {
			dev.doConnect("IOTService", 20000, new SockSetupCallbackStep(this, dev, sock, cb));
		} else {
			if(cb != null) cb.cb(state, o);
		}
		
	}

}
