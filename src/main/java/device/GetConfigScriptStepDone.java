/*
 * Relays a JcmdCB completion, with its code and result unchanged, to the wrapped callback, and
 * keeps a reference to its GetConfigScriptStep.
 */
package device;

class GetConfigScriptStepDone implements JcmdCB {

    final GetConfigScriptStep parent;
    private final JcmdCB callback;

    GetConfigScriptStepDone(GetConfigScriptStep parent, JcmdCB callback) {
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
