/*
 * Handles the first reconnect after a disconnect. On success it runs doFsetting with the original
 * isSet flag, and on failure it calls doConnect a second time through FsettingRetryCallback, so
 * there are at most two reconnects.
 */
package device;

class FsettingStep implements JcmdCB {
	
	final FsettingFirstTryCallback outer;
	
	private final Device dev;
	private final boolean isSet;
	private final JcmdCB cb;
	
	FsettingStep(FsettingFirstTryCallback outer, Device dev, boolean isSet, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.isSet = isSet;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doFsetting(isSet, "IOTService", 20000, new FsettingDoneCallback(this, cb));
		else {
			dev.doConnect("IOTService", 20000, new FsettingRetryCallback(this, dev, isSet, cb));
		}
		
	}

}
