/*
 * Final port-forward stage, reached after the second reconnect. A successful connect resends
 * newDev with doUpdatePortForward, and a failed connect is reported to cb without any further
 * attempt.
 */
package device;

class PortForwardRetryCallback implements JcmdCB {
	
	final PortForwardStep outer;
	
	private final Device dev;
	private final Device newDev;
	private final JcmdCB cb;
	
	PortForwardRetryCallback(PortForwardStep outer, Device dev, Device newDev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.newDev = newDev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doUpdatePortForward("IOTService", 10000, 
					new PortForwardRetryDoneCallback(this, cb), newDev);
		else {
			if(cb != null) cb.cb(state, o);
		}
	}

}
