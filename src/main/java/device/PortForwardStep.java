/*
 * Handles the first reconnect after a disconnect. On success it sends newDev through
 * doUpdatePortForward with a 10000 timeout, and on failure it reconnects once more through
 * PortForwardRetryCallback.
 */
package device;

class PortForwardStep implements JcmdCB {
	
	final PortForwardFirstTryCallback outer;
	
	private final Device dev;
	private final Device newDev;
	private final JcmdCB cb;
	
	PortForwardStep(PortForwardFirstTryCallback outer, Device dev, Device newDev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.newDev = newDev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doUpdatePortForward("IOTService", 10000, new PortForwardDoneCallback(this, cb), newDev);
		else {
			dev.doConnect("IOTService", 20000, new PortForwardRetryCallback(this, dev, newDev, cb));
		}
	}

}
