/*
 * Final device-update stage, reached after the second reconnect. A successful connect resends
 * newDev through doUpdate, and a failed connect goes to cb with no further retry.
 */
package device;

class UpdateDevRetryCallback implements JcmdCB {

	final UpdateDevStep outer;
	
	private final Device dev;
	private final Device newDev;
	private final JcmdCB cb;
	
	UpdateDevRetryCallback(UpdateDevStep outer, Device dev, Device newDev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.newDev = newDev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doUpdate("IOTService", 10000, new UpdateDevRetryDoneCallback(this, cb), newDev);
		else {
			if(cb != null) cb.cb(state, o);
		}
		
	}

}
