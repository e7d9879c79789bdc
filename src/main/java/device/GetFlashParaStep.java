/*
 * Handles the first reconnect outcome. On JCMD_ERR_SUCCUSS it reissues doGetFlashPara with
 * GetFlashParaStepDone. Otherwise it calls doConnect again and GetFlashParaRetry decides the rest,
 * so callback hears nothing from this stage.
 */
package device;

class GetFlashParaStep implements JcmdCB {

    final GetFlashParaFirstTry parent;
    private final Device dev;
    private final JcmdCB callback;

    GetFlashParaStep(GetFlashParaFirstTry parent, Device dev, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doGetFlashPara("IOTService", 10000,
                    new GetFlashParaStepDone(this, callback));
        } else {
            dev.doConnect("IOTService", 20000,
                    new GetFlashParaRetry(this, dev, callback));
        }
    }
}
