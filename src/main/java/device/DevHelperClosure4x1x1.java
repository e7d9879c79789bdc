package device;

class DevHelperClosure4x1x1 implements JcmdCB {
	
	final SockSetupCallbackStep outer;
	private final JcmdCB cb;
	
	DevHelperClosure4x1x1(SockSetupCallbackStep outer, JcmdCB cb) {
		this.outer = outer;
		this.cb = cb;
	}
	
	@Override
	public void cb(int sta, Object o) {
		if(cb != null) cb.cb(sta, o);
	}

}
