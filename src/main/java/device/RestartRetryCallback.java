/*
 * Final restart stage, reached after the second reconnect. On success it calls doRestart again,
 * and on failure it reports to cb with no further retry.
 */
package device;

class RestartRetryCallback implements JcmdCB {

	final RestartStep outer;
	
	private final Device dev;
	private final JcmdCB cb;
	
	RestartRetryCallback(RestartStep outer, Device dev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doRestart("IOTService", 10000, new RestartRetryDoneCallback(this, cb));
		else {
			if(cb != null) cb.cb(state, o);
		}
	}

}
