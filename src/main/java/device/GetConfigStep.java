/*
 * Handles the first reconnect outcome. Success reissues doGetConfig, with the value 7000, and
 * GetConfigStepDone as handler. Failure triggers one more doConnect whose result goes to
 * GetConfigRetry, and callback is not notified at this stage.
 */
package device;

class GetConfigStep implements JcmdCB {

    final GetConfigFirstTry parent;
    private final Device dev;
    private final JcmdCB callback;

    GetConfigStep(GetConfigFirstTry parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doGetConfig("IOTService", 7000,
                    new GetConfigStepDone(this, callback));
        } else {
            dev.doConnect("IOTService", 20000,
                    new GetConfigRetry(this, dev, callback));
        }
    }
}
