/*
 * Handles the first reconnect outcome. On JCMD_ERR_SUCCUSS it reissues doSetFlashPara with
 * paraList and SetFlashParaStepDone. Otherwise it connects once more, and SetFlashParaRetry
 * handles that result.
 */
package device;

import org.json.JSONArray;

class SetFlashParaStep implements JcmdCB {

    final SetFlashParaFirstTry parent;
    private final Device dev;
    private final JSONArray paraList;
    private final JcmdCB callback;

    SetFlashParaStep(SetFlashParaFirstTry parent, Device dev, JSONArray paraList, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.paraList = paraList;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doSetFlashPara("IOTService", 10000,
                    new SetFlashParaStepDone(this, callback), paraList);
        } else {
            dev.doConnect("IOTService", 20000,
                    new SetFlashParaRetry(this, dev, paraList, callback));
        }
    }
}
