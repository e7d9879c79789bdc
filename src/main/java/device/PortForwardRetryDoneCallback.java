/*
 * Hands each status and payload on to the wrapped JcmdCB, or drops them when it is null, while
 * holding its PortForwardRetryCallback.
 */
package device;

class PortForwardRetryDoneCallback implements JcmdCB {
	
	final PortForwardRetryCallback outer;
	private final JcmdCB cb;
	
	PortForwardRetryDoneCallback(PortForwardRetryCallback outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}

	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
