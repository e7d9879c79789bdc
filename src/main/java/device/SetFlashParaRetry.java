/*
 * Last stage after the second connect. On JCMD_ERR_SUCCUSS it reissues doSetFlashPara with the
 * same paraList and SetFlashParaRetryDone as handler. Any other code is forwarded to callback, if
 * set, and the chain stops.
 */
package device;

import org.json.JSONArray;

class SetFlashParaRetry implements JcmdCB {

    final SetFlashParaStep parent;
    private final Device dev;
    private final JSONArray paraList;
    private final JcmdCB callback;

    SetFlashParaRetry(SetFlashParaStep parent, Device dev, JSONArray paraList, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.paraList = paraList;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doSetFlashPara("IOTService", 10000,
                    new SetFlashParaRetryDone(this, callback), paraList);
        } else if (callback != null) {
            callback.cb(e, r);
        }
    }
}
