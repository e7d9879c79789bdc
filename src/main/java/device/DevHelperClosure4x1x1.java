package device;

class DevHelperClosure4x1x1 implements JcmdCB {

    final SyncReconnectStep parent;
    private final JcmdCB callback;

    DevHelperClosure4x1x1(SyncReconnectStep parent, JcmdCB callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (callback != null) {
            callback.cb(e, r);
        }
    }
}
