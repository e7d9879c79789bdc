/*
 * Handles the first reconnect outcome. On JCMD_ERR_SUCCUSS it reissues doWifiScan with
 * WifiScanStepDone as handler. Otherwise it calls doConnect again, lets WifiScanRetry handle that
 * result, and does not notify callback here.
 */
package device;

class WifiScanStep implements JcmdCB {

    final WifiScanFirstTry parent;
    private final Device dev;
    private final JcmdCB callback;

    WifiScanStep(WifiScanFirstTry parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doWifiScan("IOTService", 10000,
                    new WifiScanStepDone(this, callback));
        } else {
            dev.doConnect("IOTService", 20000,
                    new WifiScanRetry(this, dev, callback));
        }
    }
}
