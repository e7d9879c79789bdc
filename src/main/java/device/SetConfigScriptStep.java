/*
 * Handles the outcome of the first reconnect. On JCMD_ERR_SUCCUSS it reissues doSetConfigScript
 * for fileName with SetConfigScriptStepDone as handler; otherwise one more doConnect is made and
 * SetConfigScriptRetry handles it.
 */
package device;

class SetConfigScriptStep implements JcmdCB {

    final SetConfigScriptFirstTry parent;
    private final Device dev;
    private final String fileName;
    private final JcmdCB callback;

    SetConfigScriptStep(SetConfigScriptFirstTry parent, Device dev, String fileName, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doSetConfigScript("IOTService", 10000,
                    new SetConfigScriptStepDone(this, callback), fileName);
        } else {
            dev.doConnect("IOTService", 20000,
                    new SetConfigScriptRetry(this, dev, fileName, callback));
        }
    }
}
