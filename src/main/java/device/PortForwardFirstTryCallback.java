/*
 * Receives the result of the first port-forward update. On JCMD_ERR_DISCONNECT it reconnects
 * through PortForwardStep and carries newDev along, and otherwise it passes the result straight to
 * cb.
 */
package device;

class PortForwardFirstTryCallback implements JcmdCB {
	
	private final Device dev;
	private final JcmdCB cb;
	private final Device newDev;
	
	PortForwardFirstTryCallback(Device dev, JcmdCB cb, Device newDev) {
		this.dev = dev;
		this.cb = cb;
		this.newDev = newDev;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_DISCONNECT) {
			dev.doConnect("IOTService", 20000, new PortForwardStep(this, dev, newDev, cb));
		} else {
			if(cb != null) cb.cb(state, o);
		}
		
	}

}
