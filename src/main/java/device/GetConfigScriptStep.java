/*
 * Handles the outcome of the first reconnect. On JCMD_ERR_SUCCUSS it reissues doGetConfigScript
 * with GetConfigScriptStepDone; otherwise it connects once more and GetConfigScriptRetry handles
 * that result.
 */
package device;

class GetConfigScriptStep implements JcmdCB {

    final GetConfigScriptFirstTry parent;
    private final Device dev;
    private final JcmdCB callback;

    GetConfigScriptStep(GetConfigScriptFirstTry parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doGetConfigScript("IOTService", 10000,
                    new GetConfigScriptStepDone(this, callback));
        } else {
            dev.doConnect("IOTService", 20000,
                    new GetConfigScriptRetry(this, dev, callback));
        }
    }
}
