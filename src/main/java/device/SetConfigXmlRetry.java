/*
 * Final stage after the second connect. On JCMD_ERR_SUCCUSS it reissues doSetConfigXml with the
 * same fileName and SetConfigXmlRetryDone as handler. Any other code is passed to callback, if
 * set, with no further reconnect.
 */
package device;

class SetConfigXmlRetry implements JcmdCB {

    final SetConfigXmlStep parent;
    private final Device dev;
    private final String fileName;
    private final JcmdCB callback;

    SetConfigXmlRetry(SetConfigXmlStep parent, Device dev, String fileName, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.fileName = fileName;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doSetConfigXml("IOTService", 10000,
                    new SetConfigXmlRetryDone(this, callback), fileName);
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
