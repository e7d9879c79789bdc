/*
 * Relays a status code and result object to the wrapped JcmdCB, doing nothing when that callback
 * is null.
 */
package device;

class PortForwardDoneCallback implements JcmdCB {
	
	final PortForwardStep outer;
	private final JcmdCB cb;
	
	PortForwardDoneCallback(PortForwardStep outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
