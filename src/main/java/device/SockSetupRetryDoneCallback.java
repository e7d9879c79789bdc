/*
 * Passes status and object straight to cb, and skips the call when cb is null; outer is stored but
 * not used here.
 */
package device;

class SockSetupRetryDoneCallback implements JcmdCB {
	
	final SockSetupRetryCallback outer;
	private final JcmdCB cb;
	
	SockSetupRetryDoneCallback(SockSetupRetryCallback outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
