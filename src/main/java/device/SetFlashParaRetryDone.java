/*
 * Relays a JcmdCB completion, with its code and result unchanged, to the wrapped callback, and
 * keeps a reference to its SetFlashParaRetry.
 */
package device;

class SetFlashParaRetryDone implements JcmdCB {

    final SetFlashParaRetry parent;
    private final JcmdCB callback;

    SetFlashParaRetryDone(SetFlashParaRetry parent, JcmdCB callback) {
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
