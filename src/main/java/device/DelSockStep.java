/*
 * Receives the outcome of the reconnect started by DelSockFirstTry. On JCMD_ERR_SUCCUSS the delete
 * is reissued with DelSockStepDone as handler; otherwise one more doConnect is made and
 * DelSockRetry takes over.
 */
package device;

class DelSockStep implements JcmdCB {

    final DelSockFirstTry parent;
    private final Device dev;
    private final String sockName;
    private final JcmdCB callback;

    DelSockStep(DelSockFirstTry parent, Device dev, String sockName, JcmdCB callback) {
        this.parent = parent;
        this.dev = dev;
        this.sockName = sockName;
        this.callback = callback;
    }

    @Override
    public void cb(int e, Object r) {
        if (e == Jcmd.JCMD_ERR_SUCCUSS) {
            dev.doDelSock("IOTService", 10000,
                    new DelSockStepDone(this, callback), sockName);
        } else {
            dev.doConnect("IOTService", 20000,
                    new DelSockRetry(this, dev, sockName, callback));
        }
    }
}
