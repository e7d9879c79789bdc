/*
 * Last stage of the script-write chain, after the second connect. On JCMD_ERR_SUCCUSS it reissues
 * doSetConfigScript with the same fileName and SetConfigScriptRetryDone. Any other code reaches
 * callback, if set, ending the chain.
 */
package device;

class SetConfigScriptRetry implements JcmdCB {

    final SetConfigScriptStep parent;
    private final Device dev;
    private final String fileName;
    private final JcmdCB callback;

    SetConfigScriptRetry(SetConfigScriptStep parent, Device dev, String fileName, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doSetConfigScript("IOTService", 10000,
                    new SetConfigScriptRetryDone(this, callback), fileName);
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
