package device;

class DevHelperClosure4x1x2x1 implements JcmdCB {

    final SyncReconnectRetry parent;
    private final JcmdCB callback;

    DevHelperClosure4x1x2x1(SyncReconnectRetry parent, JcmdCB callback) {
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
