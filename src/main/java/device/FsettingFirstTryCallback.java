/*
 * Receives the result of the first fsetting attempt. On JCMD_ERR_DISCONNECT it reconnects through
 * FsettingStep, and any other state goes straight to cb, if one is set.
 */
package device;

class FsettingFirstTryCallback implements JcmdCB {
	
	private final Device dev;
	private final JcmdCB cb;
	private final boolean isSet;
	
	FsettingFirstTryCallback(Device dev, JcmdCB cb, boolean isSet) {
		this.dev = dev;
		this.cb = cb;
		this.isSet = isSet;
	}
	
	@Override
	public void cb(int state, Object o) {
		if(state == Jcmd.JCMD_ERR_DISCONNECT) {
			dev.doConnect("IOTService", 20000, new FsettingStep(this, dev, isSet, cb));
		}
		else {
			if(cb != null) cb.cb(state, o);
		}
	}
}
