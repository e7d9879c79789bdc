/*
 * Forwards each status code and payload to the wrapped JcmdCB when present, and keeps a reference
 * to its ReloadRetryCallback.
 */
package device;

class ReloadRetryDoneCallback implements JcmdCB {
	
	final ReloadRetryCallback outer;
	private final JcmdCB cb;
	
	ReloadRetryDoneCallback(ReloadRetryCallback outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
