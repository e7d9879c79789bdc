/*
 * Handles the outcome of the second reconnect. Success reissues doGetConfigScript with
 * GetConfigScriptRetryDone as handler. Any failure goes to callback, if set, since no third
 * connect is attempted.
 */
package device;

class GetConfigScriptRetry implements JcmdCB {

    final GetConfigScriptStep parent;
    private final Device dev;
    private final JcmdCB callback;

    GetConfigScriptRetry(GetConfigScriptStep parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doGetConfigScript("IOTService", 10000,
                    new GetConfigScriptRetryDone(this, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
