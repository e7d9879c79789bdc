/*
 * Relays a JcmdCB completion, with its code and result unchanged, to the wrapped callback, and
 * keeps a reference to its WifiScanRetry.
 */
package device;

class WifiScanRetryDone implements JcmdCB {

    final WifiScanRetry parent;
    private final JcmdCB callback;

    WifiScanRetryDone(WifiScanRetry parent, JcmdCB callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        // With no callback, the completion is dropped.
        if (callback != null) {
            callback.cb(e, r);
        }
    }
}
