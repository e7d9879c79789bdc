/*
 * Receives the first reload result. On JCMD_ERR_DISCONNECT it reconnects through ReloadStep, and
 * any other state goes directly to cb.
 */
package device;

class ReloadFirstTryCallback implements JcmdCB {
	
	private final Device dev;
	private final JcmdCB cb;
	
	ReloadFirstTryCallback(Device dev, JcmdCB cb) {
		this.dev = dev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_DISCONNECT) {
			dev.doConnect("IOTService", 20000, new ReloadStep(this, dev, cb));
		} else {
			if(cb != null) cb.cb(state, o);
		}
		
	}

}
