/*
 * Passes each status code and payload straight to the wrapped JcmdCB, skipping the call when it is
 * null.
 */
package device;

class FsettingDoneCallback implements JcmdCB {
	
	final FsettingStep outer;
	private final JcmdCB cb;
	
	FsettingDoneCallback(FsettingStep outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
