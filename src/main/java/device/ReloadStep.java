/*
 * Handles the first reconnect after a disconnect. On success it runs doReload, and on failure it
 * reconnects a second time through ReloadRetryCallback.
 */
package device;

class ReloadStep implements JcmdCB {
	
	final ReloadFirstTryCallback outer;
	
	private final Device dev;
	private final JcmdCB cb;
	
	ReloadStep(ReloadFirstTryCallback outer, Device dev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doReload("IOTService", 10000, new ReloadDoneCallback(this, cb));
		else {
			dev.doConnect("IOTService", 20000, new ReloadRetryCallback(this, dev, cb));
		}
	}
}
