/*
 * Final stage of fsetting recovery, reached after the second reconnect. On success it runs
 * doFsetting again with the same isSet flag, and on failure it reports to cb with no further
 * retry.
 */
package device;

class FsettingRetryCallback implements JcmdCB {

	final FsettingStep outer;
	
	private final Device dev;
	private final boolean isSet;
	private final JcmdCB cb;
	
	FsettingRetryCallback(FsettingStep outer, Device dev, boolean isSet, JcmdCB cb) {
		this.outer = outer;
		this.dev = dev;
		this.isSet = isSet;
		this.cb = cb;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_SUCCUSS) 
			dev.doFsetting(isSet, "IOTService", 20000, new FsettingRetryDoneCallback(this, cb));
		else {
			if(cb != null) cb.cb(state, o);
		}
	}

}
