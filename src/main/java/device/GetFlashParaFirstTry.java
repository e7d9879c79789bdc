/*
 * Handles a first flash-parameter read result. JCMD_ERR_DISCONNECT leads to a reconnect whose
 * outcome GetFlashParaStep processes; any other code is forwarded to callback when it is non-null.
 */
package device;

class GetFlashParaFirstTry implements JcmdCB {

    private final Device dev;
    private final JcmdCB callback;

    GetFlashParaFirstTry(Device dev, JcmdCB callback) {
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_DISCONNECT) {
            dev.doConnect("IOTService", 20000,
                    new GetFlashParaStep(this, dev, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
