/*
 * Last stage of the delete chain, reached after a second connect attempt. On JCMD_ERR_SUCCUSS it
 * reissues doDelSock with the same sockName and hands the outcome to DelSockRetryDone. Any other
 * code is passed to callback, because no further reconnect is tried.
 */
package device;

class DelSockRetry implements JcmdCB {

    final DelSockStep parent;
    private final Device dev;
    private final String sockName;
    private final JcmdCB callback;

    DelSockRetry(DelSockStep parent, Device dev, String sockName, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.sockName = sockName;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doDelSock("IOTService", 10000,
                    new DelSockRetryDone(this, callback), sockName);
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
