/*
 * Final reload stage, reached after the second reconnect. On success it calls doReload again, and
 * on failure it reports to cb with no further retry.
 */
package device;

class ReloadRetryCallback implements JcmdCB {

	final ReloadStep outer;
	
	private final Device dev;
	private final JcmdCB cb;
	
	ReloadRetryCallback(ReloadStep outer, Device dev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doReload("IOTService", 10000, new ReloadRetryDoneCallback(this, cb));
		else {
			if(cb != null) cb.cb(state, o);
		}
	}

}
