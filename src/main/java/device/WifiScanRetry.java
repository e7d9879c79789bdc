/*
 * Final stage after the second connect. On JCMD_ERR_SUCCUSS it reissues doWifiScan with
 * WifiScanRetryDone as handler. Any other code reaches callback, if set, and no further reconnect
 * is made.
 */
package device;

class WifiScanRetry implements JcmdCB {

    final WifiScanStep parent;
    private final Device dev;
    private final JcmdCB callback;

    WifiScanRetry(WifiScanStep parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doWifiScan("IOTService", 10000,
                    new WifiScanRetryDone(this, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
