/*
 * Handles a first XML config write result, keeping fileName for the retry path.
 * JCMD_ERR_DISCONNECT starts a reconnect whose result SetConfigXmlStep handles; other codes go to
 * callback if set.
 */
package device;

class SetConfigXmlFirstTry implements JcmdCB {

    private final Device dev;
    private final JcmdCB callback;
    private final String fileName;

    /**
     * Note the argument order (dev, callback, fileName), which differs from the later stages'
     * constructors.
     */
    SetConfigXmlFirstTry(Device dev, JcmdCB callback, String fileName) {
        this.dev = dev;
        this.callback = callback;
        this.fileName = fileName;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_DISCONNECT) {
            dev.doConnect("IOTService", 20000,
                    new SetConfigXmlStep(this, dev, fileName, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
