/*
 * Passes status and payload on to the wrapped JcmdCB when one exists; the RestartRetryCallback it
 * serves is kept as outer.
 */
package device;

class RestartRetryDoneCallback implements JcmdCB {
	
	final RestartRetryCallback outer;
	private final JcmdCB cb;
	
	RestartRetryDoneCallback(RestartRetryCallback outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
