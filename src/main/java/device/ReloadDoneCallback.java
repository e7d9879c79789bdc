/*
 * Passes status and payload through to the wrapped JcmdCB; a null callback makes each call a
 * no-op.
 */
package device;

class ReloadDoneCallback implements JcmdCB {
	
	final ReloadStep outer;
	private final JcmdCB cb;
	
	ReloadDoneCallback(ReloadStep outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
