/*
 * Relays status and result to the wrapped JcmdCB, silently ignoring the call if that callback is
 * null.
 */
package device;

class RestartDoneCallback implements JcmdCB {
	
	final RestartStep outer;
	private final JcmdCB cb;
	
	RestartDoneCallback(RestartStep outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}
	
}
