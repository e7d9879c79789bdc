/*
 * Handles the first reconnect outcome. Success reissues doSetConfigXml for fileName with
 * SetConfigXmlStepDone. Failure calls doConnect again and hands that result to SetConfigXmlRetry.
 */
package device;

class SetConfigXmlStep implements JcmdCB {

    final SetConfigXmlFirstTry parent;
    private final Device dev;
    private final String fileName;
    private final JcmdCB callback;

    SetConfigXmlStep(SetConfigXmlFirstTry parent, Device dev, String fileName, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doSetConfigXml("IOTService", 10000,
                    new SetConfigXmlStepDone(this, callback), fileName);
        } else {
            dev.doConnect("IOTService", 20000,
                    new SetConfigXmlRetry(this, dev, fileName, callback));
        }
    }
}
