/*
 * Handles the first reconnect after a disconnect. On success it sends newDev with doUpdate using a
 * 10000 timeout, and on failure it calls doConnect a second time through UpdateDevRetryCallback.
 */
package device;

class UpdateDevStep implements JcmdCB {
	
	final UpdateDevFirstTryCallback outer;
	
	private final Device dev;
	private final Device newDev;
	private final JcmdCB cb;
	
	UpdateDevStep(UpdateDevFirstTryCallback outer, Device dev, Device newDev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.newDev = newDev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) {
			dev.doUpdate("IOTService", 10000, new UpdateDevDoneCallback(this, cb), newDev);
		} else {
			dev.doConnect("IOTService", 20000, new UpdateDevRetryCallback(this, dev, newDev, cb));
		}
	}

}
