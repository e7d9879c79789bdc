/*
 * Final stage after the second connect. JCMD_ERR_SUCCUSS reissues doGetFlashPara with
 * GetFlashParaRetryDone as handler. Any other code is handed to callback, if set, and no further
 * reconnect follows.
 */
package device;

class GetFlashParaRetry implements JcmdCB {

    final GetFlashParaStep parent;
    private final Device dev;
    private final JcmdCB callback;

    GetFlashParaRetry(GetFlashParaStep parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doGetFlashPara("IOTService", 10000,
                    new GetFlashParaRetryDone(this, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
