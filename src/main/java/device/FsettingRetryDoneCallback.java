/*
 * Forwards status and payload to the wrapped JcmdCB if one was given; also keeps the
 * FsettingRetryCallback it was built for.
 */
package device;

class FsettingRetryDoneCallback implements JcmdCB {
	
	final FsettingRetryCallback outer;
	private final JcmdCB cb;
	
	FsettingRetryDoneCallback(FsettingRetryCallback outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
