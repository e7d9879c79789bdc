/*
 * Handles the result of a first socket-delete attempt. A JCMD_ERR_DISCONNECT code starts a
 * reconnect whose outcome goes to DelSockStep; any other code goes straight to callback, if one is
 * set.
 */
package device;

class DelSockFirstTry implements JcmdCB {

    private final Device dev;
    private final JcmdCB callback;
    private final String sockName;

    DelSockFirstTry(Device dev, JcmdCB callback, String sockName) {
        this.dev = dev;
        this.callback = callback;
        this.sockName = sockName;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_DISCONNECT) {
            dev.doConnect("IOTService", 20000,
                    new DelSockStep(this, dev, sockName, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
