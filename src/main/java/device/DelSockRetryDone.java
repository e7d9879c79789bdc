/*
 * Relays a JcmdCB completion, with its code and result unchanged, to the wrapped callback, and
 * keeps a reference to its DelSockRetry.
 */
package device;

class DelSockRetryDone implements JcmdCB {

    final DelSockRetry parent;
    private final JcmdCB callback;

    DelSockRetryDone(DelSockRetry parent, JcmdCB callback) {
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
