/*
 * Handles a first flash-parameter write result. JCMD_ERR_DISCONNECT starts a reconnect handled by
 * SetFlashParaStep, carrying paraList along; any other code goes to callback when it is non-null.
 */
package device;

import org.json.JSONArray;

class SetFlashParaFirstTry implements JcmdCB {

    private final Device dev;
    private final JcmdCB callback;
    /**
     * The same JSONArray object is handed to every later stage, so changes made to it while the
     * chain is pending are seen by the retries.
     */
    private final JSONArray paraList;

    SetFlashParaFirstTry(Device dev, JcmdCB callback, JSONArray paraList) {
        this.dev = dev;
        this.callback = callback;
        this.paraList = paraList;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_DISCONNECT) {
            dev.doConnect("IOTService", 20000,
                    new SetFlashParaStep(this, dev, paraList, callback));
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
