/*
 * Hands status and result to the wrapped JcmdCB unless it is null, and holds the
 * UpdateDevRetryCallback it was created for.
 */
package device;

class UpdateDevRetryDoneCallback implements JcmdCB {
	
	final UpdateDevRetryCallback outer;
	private final JcmdCB cb;
	
	UpdateDevRetryDoneCallback(UpdateDevRetryCallback outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}

	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
