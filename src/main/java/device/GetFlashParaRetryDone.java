/*
 * Relays a JcmdCB completion, with its code and result unchanged, to the wrapped callback, and
 * keeps a reference to its GetFlashParaRetry.
 */
package device;

class GetFlashParaRetryDone implements JcmdCB {

    final GetFlashParaRetry parent;
    private final JcmdCB callback;

    GetFlashParaRetryDone(GetFlashParaRetry parent, JcmdCB callback) {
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
