/*
 * Reacts to a first config-read result. JCMD_ERR_DISCONNECT starts a reconnect handled by
 * GetConfigStep, and every other code is passed unchanged to callback when one is set.
 */
package device;

class GetConfigFirstTry implements JcmdCB {

    private final Device dev;
    private final JcmdCB callback;

    GetConfigFirstTry(Device dev, JcmdCB callback) {
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_DISCONNECT) {
            dev.doConnect("IOTService", 20000,
                    new GetConfigStep(this, dev, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
