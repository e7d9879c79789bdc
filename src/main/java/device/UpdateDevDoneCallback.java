/*
 * Forwards the status code and payload to the wrapped JcmdCB, doing nothing when no callback was
 * supplied.
 */
package device;

class UpdateDevDoneCallback implements JcmdCB {
	
	final UpdateDevStep outer;
	private final JcmdCB cb;
	
	UpdateDevDoneCallback(UpdateDevStep outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
