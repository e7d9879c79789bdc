/*
 * Last stage after the second connect. On JCMD_ERR_SUCCUSS it reissues doGetConfig with the value
 * 7000 and GetConfigRetryDone as handler; any other code ends the chain by reaching callback, if
 * set.
 */
package device;

class GetConfigRetry implements JcmdCB {

    final GetConfigStep parent;
    private final Device dev;
    private final JcmdCB callback;

    GetConfigRetry(GetConfigStep parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doGetConfig("IOTService", 7000,
                    new GetConfigRetryDone(this, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
