/*
 * Handles the first reconnect after a disconnect. On success it runs doRestart, and on failure it
 * reconnects a second time through RestartRetryCallback.
 */
package device;

class RestartStep implements JcmdCB {
	
	final RestartFirstTryCallback outer;
	
	private final Device dev;
	private final JcmdCB cb;
	
	RestartStep(RestartFirstTryCallback outer, Device dev, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doRestart("IOTService", 10000, new RestartDoneCallback(this, cb));
		else {
			dev.doConnect("IOTService", 20000, new RestartRetryCallback(this, dev, cb));
		}
	}

}
