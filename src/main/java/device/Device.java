/*
 * Models one networked device as the server sees it: its UDP and TCP endpoints, status, system,
 * UART and socket setup, and the command replies it is still waiting for. Each request method
 * builds a command string with Jcmd and, when a callback is given, records a JcmdWaiting in
 * jcmdWaitingMap under the expected reply code. It then sends the command through jcmdSend.
 * Replies enter through doJcmdRecv, which parses them and resolves the matching wait. The
 * transport is chosen the same way everywhere: the "jcmdudp" channel when udpJcmdSupport is set or
 * the device is not local, otherwise "jcmdtcp". lastBeatTime ties receiving to the 20-second UDP
 * liveness check and to checkTimeout.
 */
package device;

import dalnovel.Channel;
import dalnovel.ChannelManager;
import dalnovel.Client;
import dalnovel.IotCmd;
import dalnovel.MainChannel;
import dalnovel.TcpChannel;
import dalnovel.UdpChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import main.DalnoVelHelper;
import main.Lang;
import main.Prof;

import org.json.JSONArray;

import util.ELog;
import util.EUtil;
import util.MailSend;

import vcom.VPath;
import vcom.VcomManager;

public class Device {
    public String udpIp;
    public int udpPort;
    public String tcpIp;
    public int tcpPort;
    
    /**
     * Together with isLocal this picks the transport in every method below: UDP when this is true
     * or isLocal is false, TCP only for a local device without UDP command support.
     */
    public boolean udpJcmdSupport = false;
    public int uartNumber = 1;
    public Status status = new Status();
    public SysSetup sysSetup = new SysSetup();
    /**
     * Sized together with status.uartStatus, either by the module-type constructor or by copy when
     * the product ID changes; null after the other two constructors until then.
     */
    public UartSetup[] uartSetup;
    public ArrayList<SockSetup> sockSetupList = new ArrayList<>();
    /**
     * Pending replies keyed by response code; copy shares this object rather than rebuilding it.
     */
    public JcmdWaitingMap jcmdWaitingMap = new JcmdWaitingMap();
    /**
     * Set by doGetConfigXml and doSetConfigXml before the Jcmd command is built, so the Jcmd
     * builder can read it from this device.
     */
    public String xmlFileName;
    public String scriptFileName;
    /**
     * Upgrade flags are set by doUpgrade and cleared only by the timer in startUpgradeTimer, so
     * while either is true a new upgrade request is ignored.
     */
    public boolean upgrading = false;
    public boolean upgradingWeb = false;
    public ArrayList<WifiScanItem> wifiScanList = new ArrayList<>();
    /**
     * Millisecond timestamp of the last sign of life; isConnected compares it with a 20000 ms
     * limit for UDP devices, and checkTimeout compares it with the configured device timeout.
     */
    public long lastBeatTime;
    public boolean isOnline = false;
    public boolean isLocal = true;
    public String location_en = "";
    public String location_cn = "";
    public String flashPara;
    
    /**
     * Starting lastBeatTime at now keeps a new device from counting as silent before its first
     * reply.
     */
    public Device() {
        lastBeatTime = EUtil.getNowMillis();
    }
    public Device(String udpIp, int udpPort) {
        this.udpIp = udpIp;
        this.udpPort = udpPort;
        lastBeatTime = EUtil.getNowMillis();
    }
    
    /**
     * Builds a remote device from list data: UART arrays are sized by DevType from the module
     * type, the WAN address doubles as the UDP target, and isLocal is false so UDP is used.
     */
    public Device(String devMac, String moduleType, String custId, String version, boolean online,
        String wanIp, String location_en, String location_cn)
    {
        this.status.mac = devMac;
        this.status.productID = moduleType;
        this.status.custID = custId;
        int uartNo = DevType.getUartNumber(moduleType);
        this.status.uartStatus = new UartStatus[uartNo];
        this.uartSetup = new UartSetup[uartNo];
        for (int i = 0; i < uartNo; i++) {
            this.status.uartStatus[i] = new UartStatus();
            this.uartSetup[i] = new UartSetup();
        }
        this.status.swVer = version;
        this.isOnline = online;
        this.isLocal = false;
        this.status.ipAddress = wanIp;
        this.location_en = location_en;
        this.location_cn = location_cn;
        this.udpIp = wanIp;
        this.lastBeatTime = EUtil.getNowMillis();
    }
    
    /**
     * udpIp and udpPort passed here are set again by copy; the clone shares the source's
     * jcmdWaitingMap.
     */
    static public Device clone(Device dev)
    {
        Device cln = new Device(dev.udpIp, dev.udpPort);
        cln.copy(dev);
        return cln;
    }
    
    /**
     * Reallocates the UART arrays only when this device has no product ID yet or a different one,
     * sizing them from dev.uartSetup, which must therefore be non-null. The new entries are fresh
     * defaults that are filled further down.
     */
    public void copy(Device dev)
    {
        if (status.productID == null || status.productID.equals(dev.status.productID) == false) {
            status.productID = dev.status.productID;
            status.uartStatus = new UartStatus[dev.uartSetup.length];
            uartSetup = new UartSetup[dev.uartSetup.length];
            for (int i = 0; i < dev.uartSetup.length; i++) {
                status.uartStatus[i] = new UartStatus();
                uartSetup[i] = new UartSetup();
            }
        }
        status.custID = dev.status.custID;
        udpIp = dev.udpIp;
        udpPort = dev.udpPort;
        tcpIp = dev.tcpIp;
        tcpPort = dev.tcpPort;
        lastBeatTime = dev.lastBeatTime;
        isOnline = dev.isOnline;
        // An empty location in the source does not wipe a location already known here.
        if (dev.location_en.equals("") == false)
            location_en = dev.location_en;
        if (dev.location_cn.equals("") == false)
            location_cn = dev.location_cn;
        udpJcmdSupport = dev.udpJcmdSupport;
        isLocal = dev.isLocal;
        status.copy(dev.status);
        sysSetup.copy(dev.sysSetup);
        // UART settings are copied entry by entry only when both arrays have the same length;
        // otherwise the entries keep their defaults.
        if (uartSetup != null && uartSetup.length == dev.uartSetup.length) {
            for (int i = 0; i < dev.uartSetup.length; i++) {
                uartSetup[i].copy(dev.uartSetup[i]);
            }
        }

        // The socket list is replaced by a new list of SockSetup.clone results, built with the
        // source's product ID.
        sockSetupList = new ArrayList<>();
        int num = dev.sockSetupList.size();
        for (int i = 0; i < num; i++) {
            SockSetup sock = dev.sockSetupList.get(i);
            SockSetup cln = SockSetup.clone(sock, dev.status.productID);
            sockSetupList.add(cln);
        }
        
        // Shared by reference, so a wait registered through either object is resolved by replies
        // handled on either.
        jcmdWaitingMap = dev.jcmdWaitingMap;
    }
    
    
    /**
     * Clears both socket setup and socket status by replacing them with new empty lists.
     */
    public void deleteSocket()
    {
        sockSetupList = new ArrayList<>();
        status.sockStatusList = new ArrayList<>();
    }
    
    /**
     * Linear search that returns the first entry with the given name, or null when none matches.
     */
    public SockSetup findSockSetup(String sockName)
    {
        int num = this.sockSetupList.size();
        for (int i = 0; i < num; i++) {
            SockSetup sock = this.sockSetupList.get(i);
            if (sock.name.equals(sockName))
                return sock;
        }
        return null;
    }
    
    public SockStatus findSockStatus(String sockName)
    {
        int num = this.status.sockStatusList.size();
        for (int i = 0; i < num; i++) {
            SockStatus sock = this.status.sockStatusList.get(i);
            if (sock.name.equals(sockName))
                return sock;
        }
        return null;
    }
    
    /**
     * Adds the given object itself when the name is new; otherwise copies its fields into the
     * existing entry, and the argument is not kept.
     */
    public void updateSockStatus(SockStatus sock)
    {
        SockStatus tmp = findSockStatus(sock.name);
        if (tmp == null)
            this.status.sockStatusList.add(sock);
        else
            tmp.copy(sock);
    }
    
    public void updateSockSetup(SockSetup sock)
    {
        SockSetup tmp = findSockSetup(sock.name);
        if (tmp == null)
            this.sockSetupList.add(sock);
        else
            tmp.copy(sock);
    }
    
    /**
     * True while a JCMD_CONNECTED wait registered by doConnect is still in the map.
     */
    public boolean connectWaiting() {
        JcmdWaiting waiting = jcmdWaitingMap.find(Jcmd.JCMD_CONNECTED);
        if (waiting == null)
            return false;
        return true;
    }
    
    /**
     * doJcmdRecv skips JCMD_GET_CONFIG_XML_RSP, so the wait for that code is resolved only through
     * this call.
     */
    public void doJcmdGetConfigXmlOK() {
        jcmdWaitingMap.rspSuccess(this, Jcmd.JCMD_GET_CONFIG_XML_RSP);
    }
    
    /**
     * Reply codes above JCMD_CODE_MINI resolve their wait, except the XML reply handled by
     * doJcmdGetConfigXmlOK. The keeper error code gets a broadcast reply and a beat refresh
     * instead.
     */
    public void doJcmdRecv(String strRcv) {
        int jcmdCode = Jcmd.parse(this, strRcv);
        if (jcmdCode > Jcmd.JCMD_CODE_MINI && jcmdCode != Jcmd.JCMD_GET_CONFIG_XML_RSP)
            jcmdWaitingMap.rspSuccess(this, jcmdCode);
        
        else if (jcmdCode == Jcmd.JCMD_ERR_JCMDKEEPER) {
            Jcmd.cmdUdpBroadCastRsp(strRcv, this);
            lastBeatTime = EUtil.getNowMillis();
        }
        
        // For remote or UDP devices any received command counts as a beat; a local TCP device is
        // refreshed here only on the keeper error.
        if (isLocal == false || udpJcmdSupport) {
            lastBeatTime = EUtil.getNowMillis();
        }
    }
    
    /**
     * The wait is registered before sending so a quick reply can find it. If the send fails,
     * rspFailed resolves that wait with JCMD_ERR_DISCONNECT. With a null callback nothing is
     * registered and a failure passes unnoticed.
     */
    public void doGetStatus(String sid, int timeout, JcmdCB cb) {
        String strCmd = Jcmd.cmdGetStateReq(this);
        
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_GET_STATE_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_GET_STATE_RSP);
        }
    }
    
    public void doGetConfig(String sid, int timeout, JcmdCB cb) {
        String strCmd = Jcmd.cmdGetConfigReq(this);
        
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_GET_CONFIG_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_GET_CONFIG_RSP);
        }
    }
    
    public void doDelSock(String sid, int timeout, JcmdCB cb, String sockName) {
        String strCmd = Jcmd.cmdDelSock(this, sockName);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_CONFIG_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_SET_CONFIG_RSP);
        }
    }
    
    public void doAddSock(String sid, int timeout, JcmdCB cb, SockSetup sock) {
        String strCmd = Jcmd.cmdAddNewSock(this, sock);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_CONFIG_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_SET_CONFIG_RSP);
        }
    }
    
    /**
     * A null command means the new device differs in nothing that needs sending; the callback then
     * gets JCMD_ERR_DONOTHING at once and no wait or send happens.
     */
    public void doUpdate(String sid, int timeout, JcmdCB cb, Device newDev) {
        String strCmd = Jcmd.cmdDeviceUpdate(this, newDev);
        if (strCmd == null) {// 如果不需要改变设备配置，返回nochanges
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DONOTHING, null);
            return;
        }
        
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_CONFIG_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_SET_CONFIG_RSP);
        }
    }
    
    /**
     * Same pattern as doUpdate, limited to the port-forward settings compared by Jcmd.
     */
    public void doUpdatePortForward(String sid, int timeout, JcmdCB cb, Device newDev) {
        String strCmd = Jcmd.cmdDeviceUpdatePortForward(this, newDev);
        if (strCmd == null) {// 如果不需要改变PortForward配置，返回nochanges
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DONOTHING, null);
            return;
        }
        
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_CONFIG_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_SET_CONFIG_RSP);
        }
    }
    
    public void doReload(String sid, int timeout, JcmdCB cb) {
        String strReset = Jcmd.cmdReload(this);
        
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_DO_RELOAD_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strReset) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_DO_RELOAD_RSP);
        }
    }
    
    /**
     * No wait is registered, so the callback is called only when the send fails.
     */
    public void doRestart(String sid, int timeout, JcmdCB cb) {
        String strReset = Jcmd.cmdRestart(this);
        
        if (jcmdSend(strReset) == false) {
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DISCONNECT, null);
        }
    }
    
    /**
     * The file name must be stored before cmdGetConfigXmlReq runs, since the builder receives this
     * device.
     */
    public void doGetConfigXml(String sid, int timeout, JcmdCB cb, String fileName) {
        xmlFileName = fileName;
        String strCmd = Jcmd.cmdGetConfigXmlReq(this);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_GET_CONFIG_XML_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_GET_CONFIG_XML_RSP);
        }
    }
    
    public void doSetConfigXml(String sid, int timeout, JcmdCB cb, String fileName) {
        xmlFileName = fileName;
        String strCmd = Jcmd.cmdSetConfigXmlReq(this);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_CONFIG_XML_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        // On send failure the callback is called directly with JCMD_ERR_DISCONNECT rather than
        // through rspFailed.
        if (jcmdSend(strCmd) == false) {
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DISCONNECT, null);
        }
    }
    
    public void doSetConfigScript(String sid, int timeout, JcmdCB cb, String fileName) {
        scriptFileName = fileName;
        String strCmd = Jcmd.cmdSetConfigScriptReq(this);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_SCRIPT_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DISCONNECT, null);
        }
    }
    
    public void doGetConfigScript(String sid, int timeout, JcmdCB cb) {
        String strCmd = Jcmd.cmdGetConfigScriptReq(this);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_GET_SCRIPT_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DISCONNECT, null);
        }
    }
    
    /**
     * The flash-parameter commands are built without this device; only the sending is per device.
     */
    public void doGetFlashPara(String sid, int timeout, JcmdCB cb) {
        String strCmd = Jcmd.cmdGetFlashPara();
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_GET_FLASH_PARA_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DISCONNECT, null);
        }
    }

    public void doSetFlashPara(String sid, int timeout, JcmdCB cb, JSONArray paraList) {
        String strCmd = Jcmd.cmdSetFlashPara(paraList);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_FLASH_PARA_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            if (cb != null)
                cb.cb(Jcmd.JCMD_ERR_DISCONNECT, null);
        }
    }
    public void doWifiScan(String sid, int timeout, JcmdCB cb)
    {
        String strCmd = Jcmd.cmdWifiScanReq(this);
        
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_WIFISCAN_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_WIFISCAN_RSP);
        }
    }
    
    public void doFsetting(boolean isSet, String sid, int timeout, JcmdCB cb)
    {
        String strCmd = Jcmd.cmdSetFsettingReq(isSet);
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_SET_FSETTING_RSP, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        if (jcmdSend(strCmd) == false) {
            jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_SET_FSETTING_RSP);
        }
    }
    
    /**
     * Registers the JCMD_CONNECTED wait, then asks the chosen channel to connect by MAC.
     * connectedRsp or connectTimeoutRsp later resolves the wait. If the channel is missing, no
     * connect is attempted.
     */
    public void doConnect(String sid, int timeout, JcmdCB cb) {
        if (cb != null) {
            JcmdWaiting waiting = new JcmdWaiting(sid, Jcmd.JCMD_CONNECTED, timeout, cb);
            jcmdWaitingMap.add(waiting);
        }
        
        Channel ch = null;
        if (udpJcmdSupport || isLocal == false) {// 支持udpJcmd或者远程模块，使用UDP
            ch = DalnoVelHelper.getChannel("jcmdudp");
        }
        else {
            ch = DalnoVelHelper.getChannel("jcmdtcp");
        }
        if (ch != null) {
            ch.channelConnect(status.mac);
        }
    }
    
    /**
     * Only "APP" and "Web" are accepted, and only when no upgrade of either kind is running. The
     * flag and its timer are set before the request goes out over the "main" channel, so a failed
     * build or a missing channel still blocks new upgrades until the timer fires.
     */
    public void doUpgrade(String fileType)
    {
        if (upgrading || upgradingWeb) {
            return;
        }
        if (fileType.equals("APP")) {
            upgrading = true;
        }
        else if (fileType.equals("Web")) {
            upgradingWeb = true;
        }
        else
            return;
        
        startUpgradeTimer(fileType);
        ArrayList<String> macList = new ArrayList<>();
        macList.add(status.mac);
        String cmd = IotCmd.cmdDeviceUpgradeReq(macList, fileType);
        if (cmd == null)
            return;
        ChannelManager chMan = ChannelManager.sharedInstance();
        Channel mCh = chMan.findChannel("main");
        if (mCh == null)
            return;
        mCh.channelSend(cmd, null);
    }
    
    private Timer upgradeTimer;
    private void startUpgradeTimer(String fileType)
    {
        // Created with Timer(true), a daemon timer, on the first upgrade of this device and reused
        // after.
        if (upgradeTimer == null)
            upgradeTimer = new Timer(true); // only a device that upgrades has one
        int upgradeTime = DevType.getUpgradeTime(this.status.productID, fileType);
        // Clears both flags after the DevType upgrade time in milliseconds, whether or not the
        // upgrade finished.
        upgradeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                upgrading = false;// 或者是失败
                upgradingWeb = false;
            }
        }, upgradeTime);
    }
    
    public void connectedRsp()
    {
        // Refreshing the beat first gives a just-connected UDP device a full 20-second window in
        // isConnected.
        lastBeatTime = EUtil.getNowMillis();
        jcmdWaitingMap.rspSuccess(null, Jcmd.JCMD_CONNECTED);
    }
    public void connectTimeoutRsp()
    {
        jcmdWaitingMap.rspFailed(Jcmd.JCMD_ERR_DISCONNECT, Jcmd.JCMD_CONNECTED);
    }
    
    /**
     * TCP devices count as connected when their client is in STATE_CONNECTED. UDP devices also
     * need a beat within 20000 ms. For example, a beat at 0 and now at 25000 gives 25000 > 20000,
     * so the client is set to STATE_DISCONNECT and false is returned. A missing channel or client
     * gives false.
     */
    public boolean isConnected()
    {
        if (udpJcmdSupport == false && isLocal) {
            Channel jcmdChnl = DalnoVelHelper.getChannel("jcmdtcp");
            if (jcmdChnl != null) {
                Client client = jcmdChnl.findByMac(status.mac);
                if (client != null && client.state == Client.STATE_CONNECTED) {
                    return true;
                }
                return false;
            }
        }
        else {
            Channel jcmdUdpCh = DalnoVelHelper.getChannel("jcmdudp");
            if (jcmdUdpCh != null) {
                Client client = jcmdUdpCh.findByMac(status.mac);
                if (client != null && client.state == Client.STATE_CONNECTED) {
                    if (EUtil.getNowMillis() - lastBeatTime > 20000) {
                        // 超过20秒没有数据，认为设备不在线
                        client.state = Client.STATE_DISCONNECT;
                        return false;
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Refuses to send unless isConnected holds, so a stale UDP client is also marked disconnected
     * here.
     */
    public boolean jcmdSend(String cmd)
    {
        if (isConnected() == false) {
            System.out.println("Device is not connected!!");
            return false;
        }
        ELog.Log(ELog.BOTHLOG, "Send(" + status.mac + "):" + cmd);
        return channelSend(cmd);
    }
    
    /**
     * On UDP the client's peer address is first set to this device's udpIp and udpPort, unless the
     * peer is MainChannel.dalnoVelIp. Returns the channel's result when a client is found, and
     * true when no channel or client is found.
     */
    public boolean channelSend(String str)
    {
        if (udpJcmdSupport || isLocal == false) {// 使用UDP
            Channel jcmdUdpCh = DalnoVelHelper.getChannel("jcmdudp");
            if (jcmdUdpCh != null) {
                Client client = jcmdUdpCh.findByMac(status.mac);
                if (client != null) {
                    // Peers at the dalnoVelIp address keep their address; all others are pointed
                    // at the device's latest UDP endpoint before sending.
                    if (client.peerIp.equals(MainChannel.dalnoVelIp) == false) {
                        if (client.peerIp.equals(this.udpIp) == false) {
                            client.peerIp = this.udpIp;
                        }
                        if (client.peerPort != this.udpPort) {
                            client.peerPort = this.udpPort;
                        }
                    }
                    return jcmdUdpCh.channelSend(str, client);
                }
            }
        } else {// 使用TCP
            Channel jcmdChnl = DalnoVelHelper.getChannel("jcmdtcp");
            if (jcmdChnl != null) {
                Client client = jcmdChnl.findByMac(status.mac);
                if (client != null) {
                    return jcmdChnl.channelSend(str, client);
                }
            }
        }
        
        return true;
    }

    /**
     * Byte-array twin of channelSend(String), with the same transport choice, peer update and true
     * result when nothing is found.
     */
    public boolean channelSend(byte[] b)
    {
        if (udpJcmdSupport || isLocal == false) {
            Channel jcmdUdpCh = DalnoVelHelper.getChannel("jcmdudp");
            if (jcmdUdpCh != null) {
                Client client = jcmdUdpCh.findByMac(status.mac);
                if (client != null) {
                    if (client.peerIp.equals(MainChannel.dalnoVelIp) == false) {
                        if (client.peerIp.equals(this.udpIp) == false) {
                            client.peerIp = this.udpIp;
                        }
                        if (client.peerPort != this.udpPort) {
                            client.peerPort = this.udpPort;
                        }
                    }
                    return jcmdUdpCh.channelSend(b, client);
                }
            }
        }
        else {
            Channel jcmdChnl = DalnoVelHelper.getChannel("jcmdtcp");
            if (jcmdChnl != null) {
                Client client = jcmdChnl.findByMac(status.mac);
                if (client != null) {
                    return jcmdChnl.channelSend(b, client);
                }
            }
        }
        return true;
    }
    
    /**
     * Closes this device's client on whichever channel the transport rule selects; nothing happens
     * if the channel or client is missing.
     */
    public void closeClientChannel()
    {
        Channel jcmdCh = null;
        if (udpJcmdSupport || isLocal == false) {
            jcmdCh = DalnoVelHelper.getChannel("jcmdudp");
        }
        else {
            jcmdCh = DalnoVelHelper.getChannel("jcmdtcp");
        }
        if (jcmdCh != null) {
            Client client = jcmdCh.findByMac(this.status.mac);
            if (client != null) {
                jcmdCh.channelClose(client);
            }
        }
    }
    
    /**
     * For TCP this passes the device's tcpIp and tcpPort to delayRead. For UDP it passes the
     * client's peer endpoint, after the same peer update as channelSend. Both casts expect the
     * channel's inner object to be the TcpChannel or UdpChannel type. With no UDP client, nothing
     * is set.
     */
    public void startReadDelay()
    {
        if (udpJcmdSupport == false && isLocal) {
            Channel jcmdChnl = DalnoVelHelper.getChannel("jcmdtcp");
            ((TcpChannel) jcmdChnl.channel).delayRead(tcpIp, tcpPort);
            return;
        }
        
        Channel ch = DalnoVelHelper.getChannel("jcmdudp");
        UdpChannel udpCh = (UdpChannel) ch.channel;
        Client client = ch.findByMac(status.mac);
        if (client != null) {
            if (client.peerIp.equals(MainChannel.dalnoVelIp) == false) {
                if (client.peerIp.equals(this.udpIp) == false) {
                    client.peerIp = this.udpIp;
                }
                if (client.peerPort != this.udpPort) {
                    client.peerPort = this.udpPort;
                }
            }
            System.out.println("IP:Port=" + client.peerIp + ":" + client.peerPort);
            udpCh.delayRead(client.peerIp, client.peerPort);
        }
    }
    
    /**
     * Passes an empty address and port 0 to delayRead, the values that stop what startReadDelay
     * set.
     */
    public void stopReadDelay()
    {
        if (udpJcmdSupport == false && isLocal) {
            Channel jcmdChnl = DalnoVelHelper.getChannel("jcmdtcp");
            ((TcpChannel) jcmdChnl.channel).delayRead("", 0);
            return;
        }
        Channel ch = DalnoVelHelper.getChannel("jcmdudp");
        UdpChannel udpCh = (UdpChannel) ch.channel;
        udpCh.delayRead("", 0);
    }
    
    /**
     * Waits up to 3000 ms for the first data on the chosen transport. The TCP path returns null
     * when no socket matches tcpIp and tcpPort.
     */
    public ByteBuffer channelRead()
    {
        if (udpJcmdSupport == false && isLocal) {
            Channel jcmdChnl = DalnoVelHelper.getChannel("jcmdtcp");
            TcpChannel chnl = (TcpChannel)jcmdChnl.channel;
            SocketChannel channel = chnl.findClient(tcpIp, tcpPort);
            if (channel != null) {
                return tcpMoreRead(channel, 3000);
            }
            return null;
        }
        else {
            Channel ch = DalnoVelHelper.getChannel("jcmdudp");
            UdpChannel udpCh = (UdpChannel) ch.channel;
            return udpMoreRead(udpCh, 3000);
        }
    }
    
    /**
     * Polls every 200 ms for timeout/200 tries, so 3000 ms gives 15 tries, until the first chunk
     * arrives. It then keeps polling every 200 ms until a poll returns nothing. The buffer comes
     * back unflipped, with its position equal to the bytes read, and empty when no client exists.
     * The data must fit in 20 KiB, since ByteBuffer.put throws BufferOverflowException beyond
     * that.
     */
    private ByteBuffer udpMoreRead(UdpChannel udpCh, int timeout)
    {
        ByteBuffer buf = ByteBuffer.allocate(20 * 1024);
        int len = 0;
        int time = timeout / 200;
        Channel ch = DalnoVelHelper.getChannel("jcmdudp");
        Client client = ch.findByMac(status.mac);
        String strIp = null;
        int port = 0;
        if (client != null) {
            // The same peer update as channelSend, so readClient looks up the endpoint the device
            // last used.
            if (client.peerIp.equals(MainChannel.dalnoVelIp) == false) {
                if (client.peerIp.equals(this.udpIp) == false) {
                    client.peerIp = this.udpIp;
                }
                if (client.peerPort != this.udpPort) {
                    client.peerPort = this.udpPort;
                }
            }
            strIp = client.peerIp;
            port = client.peerPort;
        }
        else {
            return buf;
        }
        while (time > 0) {
            sleep(200);
            ByteBuffer tmp = udpCh.readClient(strIp, port);
            if (tmp != null && tmp.remaining() > 0) {
                this.lastBeatTime = EUtil.getNowMillis();// 更新设备的lastBeat时间
                len += tmp.remaining();
                System.out.println("udpMoreRead::len=" + len);
                buf.put(tmp);
                tmp.clear();
                break;
            }
            time--;
        }
        int nextLen = len;
        // nextLen holds the size of the last chunk; a poll with no data sets it to 0 and ends the
        // loop.
        while (nextLen > 0) {// 有数据，继续读取
            sleep(200);
            ByteBuffer tmp = udpCh.readClient(strIp, port);
            if (tmp != null && tmp.remaining() > 0) {
                this.lastBeatTime = EUtil.getNowMillis();// 更新设备的lastBeat时间
                nextLen = tmp.remaining();
                len += nextLen;
                System.out.println("udpMoreRead::len=" + len);
                buf.put(tmp);
                tmp.clear();
                continue;
            }
            nextLen = 0;
        }
        
        return buf;
    }
    
    /**
     * The first read waits the full timeout. Later reads wait 200 ms each and stop when one yields
     * nothing or the socket closes. The 50 KiB result is returned unflipped, with its position
     * equal to the total bytes read.
     */
    private ByteBuffer tcpMoreRead(SocketChannel channel, int timeout)
    {
        ByteBuffer buf = ByteBuffer.allocate(50 * 1024);
        int len = 0;
        ByteBuffer tmp = tcpReadOne(channel, timeout);
        // tcpReadOne returns its buffer in write mode, so the position is the byte count and flip
        // is needed before copying.
        if (tmp.position() > 0) {
            len += tmp.position();
            tmp.flip();
            buf.put(tmp);
        }
        else
            return buf;
        tmp.clear();
        
        int nextLen = len;
        while (nextLen > 0 && channel.isOpen()) {
            tmp = tcpReadOne(channel, 200);
            if (tmp.position() > 0) {
                nextLen = tmp.position();
                len += tmp.position();
                tmp.flip();
                buf.put(tmp);
                tmp.clear();
                continue;
            }
            nextLen = 0;
        }
        return buf;
    }
    
    /**
     * Opens a short-lived Selector and registers the channel for OP_READ; SocketChannel.register
     * requires a non-blocking channel. It loops until at least one byte arrives or the timeout
     * passes, and reads at most 4 KiB. End of stream closes the channel. Closing the selector at
     * the end of try-with-resources cancels the key.
     */
    private ByteBuffer tcpReadOne(SocketChannel channel, int timeout)
    {
        ByteBuffer buf = ByteBuffer.allocate(4 * 1024);
        long start = EUtil.getNowMillis();
        try (Selector sel = Selector.open()) {
            channel.register(sel, SelectionKey.OP_READ);
            while (buf.position() <= 0 && EUtil.getNowMillis() - start < timeout) {
                sel.select(timeout);
                Iterator<SelectionKey> iter = sel.selectedKeys().iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    iter.remove();
                    if (key.channel() == channel) {
                        int len = channel.read(buf);
                        System.out.println("ReadOne::len=" + len + "Pos=" + buf.position());
                        if (len < 0)
                            channel.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }
    
    /**
     * A null or empty version passes. A version more than one character longer than the current
     * one also passes, for example "1.2.100" (7) against "1.2.3" (5). Otherwise the comparison is
     * by string, so "1.2.10" against "1.2.3" is less because '1' < '3', and the check fails.
     */
    public boolean checkVersion()// true 正确；false 错误
    {
        if (this.status.swVer == null || this.status.swVer.equals(""))
            return true;
        String nowVer = DevType.getNowVersion(this.status.productID);
        if (nowVer != null) {
            // 版本号比当前版本长一位以上，视为正确；否则按字符串比较
            if (nowVer.length() + 1 < this.status.swVer.length()) {
                return true;
            }
            else if (this.status.swVer.compareTo(nowVer) < 0) {
                return false;
            }
        }
        return true;
    }
    
    /*
     * 检查设备是否超时，是则通过Mail通知
     */
    public void checkTimeout(long now)
    {
        // Only local devices time out here. Setting isLocal to false makes this condition false
        // afterwards, so the offline mail goes out once per device until something sets isLocal
        // back to true.
        if (isLocal == true && now - lastBeatTime > Prof.sharedInstance().deviceTimeout) {
            this.isOnline = false;
            isLocal = false;
            status.position = "Remote";
            Prof prof = Prof.sharedInstance();
            String subject = String.format(Lang.IOTSERVICEALARM[Lang.lang],prof.iotServId);
            String word = String.format(Lang.DEVICEOFFLINE[Lang.lang],status.mac);
            MailSend.send(subject, word);
        }
    }
    
    /**
     * An interruption ends the sleep early and is only printed, so polling loops keep running.
     */
    private void sleep(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * False when any socket setup already uses this local port; an empty list always gives true.
     */
    public boolean isPortValid(int port)// true 有效，false 存在相同的port，无效
    {
        for (int i = 0; i < sockSetupList.size(); i++) {
            SockSetup ss = sockSetupList.get(i);
            if (ss.localPort == port)
                return false;
        }
        return true;
    }
    
    public boolean isDevIO()
    {
        return DevType.isDevIO(status.productID, status.custID);
    }
    
    /**
     * True when VcomManager has an entry for this device's MAC.
     */
    public boolean hasVPath()
    {
        VcomManager vcomMan = VcomManager.sharedInstance();
        VPath vp = vcomMan.find(status.mac);
        if (vp != null) return true;
        return false;
    }
}
