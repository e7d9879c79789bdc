/*
 * Passes status and object to cb unchanged, and does nothing when cb is null; outer is kept but
 * not read here.
 */
package device;

class SockSetupDoneCallback implements JcmdCB {
	
	final SockSetupCallbackStep outer;
	private final JcmdCB cb;
	
	SockSetupDoneCallback(SockSetupCallbackStep outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
