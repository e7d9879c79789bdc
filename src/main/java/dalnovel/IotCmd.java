/*
 * Encodes and decodes the JSON messages this program trades with an IoT server and with its TCP
 * and UDP path channels. Incoming text enters pars. pars logs it, reads the CID and SN envelope,
 * drops any message whose RC is negative, and hands the object to one parser per CID. Each parser
 * returns a ChannelCmdInfo, and some also change shared state in DeviceManager, Prof, DevType or
 * the MainChannel flags. The cmd builders go the other way: each writes CID, SN, ServId and
 * SerialId from Prof, and most add a PL payload object. Request builders draw SN from the shared
 * protoSN counter, while heartbeat responses echo the SN they are given.
 */
package dalnovel;

import device.DevType;
import device.Device;
import device.DeviceManCB;
import device.DeviceManager;
import device.UartSetup;
import device.UartStatus;

import java.util.ArrayList;

import main.Lang;
import main.Prof;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.DlgEdit;
import ui.DlgEditWifi;

import util.ELog;
import util.MailSend;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomManager;

/**
 * Holds only static members, so the counter and the constants are shared by every caller in the
 * process.
 */
public class IotCmd {
    /**
     * Command IDs pair a request with its response, the response being the request ID plus one,
     * e.g. 20012 for a device list request and 20013 for its answer.
     */
    public static final int CID_SERVHEARBEAT_REQ = 20010;
    public static final int CID_SERVHEARBEAT_RSP = 20011;

    public static final int CID_GETDEVICELIST_REQ = 20012;
    public static final int CID_GETDEVICELIST_RSP = 20013;

    public static final int CID_ADDDEVICE_REQ = 20014;
    public static final int CID_ADDDEVICE_RSP = 20015;

    public static final int CID_REMOVEDEVICE_REQ = 20016;
    public static final int CID_REMOVEDEVICE_RSP = 20017;

    public static final int CID_EDITDEVICE_REQ = 20018;
    public static final int CID_EDITDEVICE_RSP = 20019;

    public static final int CID_GETNEWVERSION_REQ = 20020;
    public static final int CID_GETNEWVERSION_RSP = 20021;

    public static final int CID_DEVICEUPGRADE_REQ = 20022;
    public static final int CID_DEVICEUPGRADE_RSP = 20023;

    /**
     * State updates have only a request ID; pars treats this one as incoming and returns an info
     * with no payload.
     */
    public static final int CID_DEVICESTATEUPDATE_REQ = 20026;

    //UdpPath 命令
    public static final int CID_UDPPATH_CONNECT_REQ = 22020;
    public static final int CID_UDPPATH_CONNECT_RSP = 22021;
    public static final int CID_UDPPATH_CONNECT_TRANS = 22022;

    /**
     * Registration IDs lie below the connect IDs in both the 22xxx UDP and 21xxx TCP groups; pars
     * has no case for the registration responses.
     */
    public static final int CID_UDPPATH_REGIST_REQ = 22010;
    public static final int CID_UDPPATH_REGIST_RSP = 22011;

    /**
     * The hello request has no response ID defined here.
     */
    public static final int CID_UDPPATH_HELLO_REQ = 22026;
    public static final int CID_UDPPATH_HEARTBEAT_REQ = 22028;
    public static final int CID_UDPPATH_HEARTBEAT_RSP = 22028;  // same as HEARBEAT_REQ

    //	TcpPath 命令
    public static final int CID_TCPPATH_CONNECT_REQ = 21020;
    public static final int CID_TCPPATH_CONNECT_RSP = 21021;
    public static final int CID_TCPPATH_CONNECT_TRANS = 21022;

    public static final int CID_TCPPATH_REGIST_REQ = 21010;
    public static final int CID_TCPPATH_REGIST_RSP = 21011;

    public static final int CID_TCPPATH_HEARTBEAT_REQ = 21028;
    public static final int CID_TCPPATH_HEARTBEAT_RSP = 21028;  // same as HEARBEAT_REQ

    /**
     * Each request builder writes the current value and then increments it, so the first request
     * carries SN 1 and the next SN 2; heartbeat responses do not advance it.
     */
    public static int protoSN = 1;
    /**
     * Returns null when the text is not JSON, has no integer CID, has a negative RC, or has a CID
     * not handled in the switch; otherwise it returns the matching parser's info.
     */
    public static ChannelCmdInfo pars(String data, Channel chnl, String fromIp,
                                      int fromPort) {
        ChannelCmdInfo info = null;
        int cid = 0;
        int sn = 0;
        try {
            JSONObject json = new JSONObject(data);
            // Only messages with a CID are logged; one without it fails on the CID read anyway.
            if (json.has("CID")) {
                ELog.Log(ELog.BOTHLOG, "Recv:" + json.toString() + ",From:" + fromIp +
                        "/" + fromPort);
            }
            cid = json.getInt("CID");
            // If SN is missing, cid is already set, so the catch below still yields an info, with
            // SN 0.
            sn= json.getInt("SN");
            if (json.has("RC")) {
                int rc = json.getInt("RC");
                // A negative RC is treated as failure and the message is dropped before dispatch;
                // a message with no RC passes.
                if (rc < 0) return null;
            }
            // Any CID not listed here, including the registration responses, leaves info null.
            switch (cid) {
                case CID_SERVHEARBEAT_RSP:
                    info = parsServHeartBeatRsp(json, chnl, fromIp, fromPort, cid, sn);
                    break;
                case CID_TCPPATH_CONNECT_RSP:
                    info = parsTcpPathConnectRsp(json, chnl, fromIp, fromPort, cid, sn);
                    break;
                case CID_UDPPATH_CONNECT_RSP:
                    info = parsUdpPathConnectRsp(json, chnl, fromIp, fromPort, cid, sn);
                    break;
                case CID_TCPPATH_HEARTBEAT_REQ:
                    info = parsTcpPathHeartBeatReq(json, chnl, fromIp, fromPort, cid, sn);
                    break;
                case CID_UDPPATH_HEARTBEAT_REQ:
                    info = parsUdpPathHeartBeatReq(json, chnl, fromIp, fromPort, cid, sn);
                    break;
                // The add-device response is parsed as a device list, so its payload must have the
                // same DeviceList shape.
                case CID_GETDEVICELIST_RSP:
                case CID_ADDDEVICE_RSP:
                    info = parsGetDeviceListRsp(json, chnl, fromIp, fromPort, cid, sn);
                    // The flag is raised only after the parser has run, so parsGetDeviceListRsp
                    // still reads the value from before this response when deciding whether to
                    // back-fill devices; if the parser throws, this line is skipped.
                    MainChannel.getDevListOK = true;
                    break;
                case CID_REMOVEDEVICE_RSP:
                case CID_EDITDEVICE_RSP:
                case CID_DEVICEUPGRADE_RSP:
                    // These responses carry nothing the caller needs beyond CID, SN and sender, so
                    // no payload is read.
                    info = new ChannelCmdInfo(cid, sn, fromIp, fromPort, null);
                    break;
                case CID_GETNEWVERSION_RSP:
                    info = parsGetNewVersionRsp(json, chnl, fromIp, fromPort, cid, sn);
                    // Same pattern as getDevListOK: set after parsing and skipped if parsing
                    // throws.
                    MainChannel.getNewVersionOK = true;
                    break;
                case CID_DEVICESTATEUPDATE_REQ:
                    info = parsDeviceStateUpdateReq(json, chnl, fromIp, fromPort, cid, sn);
                    break;
            }
        } catch (JSONException e) {
            //RESP状态命令编码可能有问题,但仍应处理
            if (info == null && cid != 0) {
                // Example: a response with CID 20013 and SN 7 whose PL lacks DeviceList throws
                // inside the parser and arrives here with info still null, so an info for 20013
                // and SN 7 with a null payload is returned.
                info = new ChannelCmdInfo(cid, sn, fromIp, fromPort, null);
            }
        }
        return info;
    }

    /**
     * Applies per-device online flags from the server and mails an alert listing devices that went
     * offline. Only MACs already known to DeviceManager are touched; unknown ones are skipped.
     */
    private static ChannelCmdInfo parsDeviceStateUpdateReq(JSONObject json, Channel chnl, String fromIp, int fromPort, int cid, int sn)throws JSONException {
        String devMac;
        JSONObject jsonPL = json.getJSONObject("PL");
        // Each entry needs both DevMac and Online; a missing key throws, leaving earlier devices
        // already flipped but sending no mail.
        JSONArray jsonDevStateList = jsonPL.getJSONArray("DevList");
        DeviceManager devMan = DeviceManager.sharedInstance();
        String offlineList="";
        for (int i = 0; i < jsonDevStateList.length(); i++) {
            JSONObject jsonVerInfo = jsonDevStateList.getJSONObject(i);
            devMac = jsonVerInfo.getString("DevMac");
            // Online is read as an int; only 0 and 1 change state, and other values leave the
            // device as it was.
            int online_tmp=jsonVerInfo.getInt("Online");
            Device dev = devMan.findByMac(devMac);
            if(dev!=null){
                if(dev.isOnline){
                    // Only a change from online to offline is recorded, so a device already
                    // offline does not produce a second alert.
                    if(online_tmp==0) {
                        dev.isOnline = false;
                        offlineList+=devMac+",";
                    }
                }else{
                    // Coming back online is applied silently; no mail is sent for it.
                    if(online_tmp==1)
                        dev.isOnline = true;
                }
            }
        }
        //邮件通知
        if(!offlineList.equals("")) {
            // Drops the trailing comma: "A,B," becomes "A,B" for two devices that went offline.
            offlineList=offlineList.substring(0,offlineList.length()-1);
            Prof prof = Prof.sharedInstance();
            // Subject and body templates are picked by the current language index and filled with
            // the server ID and the MAC list.
            String subject = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
            String word =String.format(Lang.DEVICEOFFLINE[Lang.lang], offlineList);
            MailSend.send(subject,word);
        }
        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, fromIp, fromPort, null);
        return info;
    }

    /**
     * Records the latest version string for each module type in NewVersionList through
     * DevType.setNewVersion; the returned info carries no payload.
     */
    static private ChannelCmdInfo parsGetNewVersionRsp(JSONObject json,
                                                       Channel chnl, String fromIp, int fromPort, int cid, int sn) throws JSONException {
        String moduleType, newVer;
        JSONObject jsonPL = json.getJSONObject("PL");
        JSONArray jsonModuleTypeList = jsonPL.getJSONArray("NewVersionList");
        for (int i = 0; i < jsonModuleTypeList.length(); i++) {
            JSONObject jsonVerInfo = jsonModuleTypeList.getJSONObject(i);
            moduleType = jsonVerInfo.getString("ModuleType");
            newVer= jsonVerInfo.getString("Version");
            DevType.setNewVersion(moduleType, newVer);
        }
        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, fromIp, fromPort, null);
        return info;
    }

    /**
     * Chooses the channel by socket type: exactly "TCP" uses the channel named vcomtcp, and any
     * other value uses vcomudp; that channel is then asked to connect to the given MAC.
     */
    static private void VPathConnect(String mac, String sockType) {
        // 这里mac是vcom的mac地址
        ChannelManager chMan = ChannelManager.sharedInstance();
        if (sockType.equals("TCP")) {
            Channel vcomtcpChnl = chMan.findChannel("vcomtcp");
            vcomtcpChnl.channelConnect(mac);
        } else {
            Channel vcomudpChnl = chMan.findChannel("vcomudp");
            vcomudpChnl.channelConnect(mac);
        }
    }

    /**
     * Rebuilds each listed device from the server data, carries over locally known state from the
     * previous entry for the same MAC, stores it, and opens a virtual path when a device has just
     * come online. On the first list it also reports local devices the server lacks. A
     * JSONException midway leaves earlier devices already updated and later ones untouched.
     */
    private static ChannelCmdInfo parsGetDeviceListRsp(final JSONObject json,
                                                       Channel chnl, String fromIp, int fromPort, int cid, int sn) throws JSONException {
        String devMac, moduleType, custId, version;
        JSONObject jsonPL = json.getJSONObject("PL");
        JSONArray jsonDevList = jsonPL.getJSONArray("DeviceList");
        // Both lists are final so the anonymous callback below can read and fill them.
        final ArrayList<String> addMacList = new ArrayList<String>();
        final ArrayList<String> macList = new ArrayList<String>();
        for (int i = 0; i < jsonDevList.length(); i++) {
            JSONObject jsonDevInfo = (JSONObject) jsonDevList.get(i);
            devMac = jsonDevInfo.getString("DevMac");
            // Optional fields default to empty strings, whereas DevMac and Online are required and
            // throw when absent.
            moduleType="";custId="";
            if (jsonDevInfo.has("ModuleType"))    moduleType = jsonDevInfo.getString("ModuleType");
            version="";
            if (jsonDevInfo.has("Version"))    version = jsonDevInfo.getString("Version");
            // Only Online equal to 1 counts as online; 0 or any other number is offline.
            boolean online = jsonDevInfo.getInt("Online") == 1;
            String wanIp="";
            if(jsonDevInfo.has("WanIP")) wanIp = jsonDevInfo.getString("WanIP");

            if(jsonDevInfo.has("CustomerID")) custId = jsonDevInfo.getString("CustomerID");
            String hostName="";
            if(jsonDevInfo.has("HostName"))    hostName = jsonDevInfo.getString("HostName");
            String country, city;

            String location_en="";
            String location_cn="";
            // Address holds one entry per language: "en" fills location_en and "zh-CN" fills
            // location_cn as "Country.City", e.g. Country "China" and City "Beijing" give
            // "China.Beijing". Other languages and entries without Language are ignored, and a
            // later entry of the same language overwrites an earlier one.
            if(jsonDevInfo.has("Address")) {
                JSONArray addrList = jsonDevInfo.getJSONArray("Address");
                for( int j = 0; j < addrList.length(); j++) {
                    JSONObject addr = addrList.getJSONObject(j);
                    if(addr.has("Language")) {
                        String lan = addr.getString("Language");
                        if (lan.equals("en")) {
                            country = addr.getString("Country");
                            city = addr.getString("City");
                            location_en = country + "." + city;
                        } else if (lan.equals("zh-CN")) {
                            country = addr.getString("Country");
                            city = addr.getString("City");
                            location_cn = country + "." + city;
                        }
                    }

                }
            } else if (jsonDevInfo.has("Country")&&jsonDevInfo.has("City")){
                // Without an Address array, top-level Country and City fill only the Chinese
                // location, and both keys must be present.
                country = jsonDevInfo.getString("Country");
                city = jsonDevInfo.getString("City");
                location_cn = country + "." + city;
            }
            DeviceManager devMan = DeviceManager.sharedInstance();
            // Collects every MAC the server sent, for the back-fill check after the loop.
            macList.add(devMac);
            Device dev = new Device(devMac, moduleType, custId, version, online,
                    wanIp, location_en, location_cn);
            if(!hostName.equals("")) dev.status.hostName = hostName;
            // 在update()前,该设备已存在的话,复制原local/online状态
            // 然后根据onlie与local状态, 主动建立vpath连接
            Device tmp = devMan.findByMac(devMac);
            // Local state is carried over only when the previous entry was online; an unknown or
            // offline device is marked remote in the else branch instead.
            if (tmp != null && tmp.isOnline) {
                if (!dev.isOnline) {
                    // When the server now says offline, the previous customer ID is kept instead
                    // of the one just read.
                    dev.status.custID = tmp.status.custID;
                }
                // Position, local flag and UDP endpoint always come from the previous entry, since
                // the server list does not supply them.
                dev.status.position = tmp.status.position;
                dev.isLocal = tmp.isLocal;
                dev.udpIp = tmp.udpIp;
                dev.udpPort = tmp.udpPort;
                dev.udpJcmdSupport = tmp.udpJcmdSupport;
                // When the product ID differs, the old one is kept, and the UART state tied to it
                // moves along so the arrays match the product.
                if (!dev.status.productID.equals(tmp.status.productID)) {
                    dev.status.productID = tmp.status.productID;
                    dev.status.uartStatus = tmp.status.uartStatus;
                    dev.uartSetup = tmp.uartSetup;
                }
                // 刷新页面时,这些数据可以用来刷新页面
                DlgEdit edit = DlgEdit.sharedInstance();
                DlgEditWifi editWifi = DlgEditWifi.sharedInstance();
                // While either edit dialog is open, the UART arrays are rebuilt at the length
                // given for the product ID and filled element by element from the old entry; the
                // old arrays must hold at least that many elements.
                if ((edit != null && edit.isVisible()) ||
                        (editWifi != null && editWifi.isVisible())) {
                    int uartNo = DevType.getUartNumber(dev.status.productID);
                    dev.status.uartStatus = new UartStatus[uartNo];
                    dev.uartSetup = new UartSetup[uartNo];
                    for (int j = 0; j < uartNo; j++) {
                        dev.status.uartStatus[j] = tmp.status.uartStatus[j];
                        dev.uartSetup[j] = tmp.uartSetup[j];
                    }
                }
                dev.status.upTime = tmp.status.upTime;
                // For a device seen locally, the local online flag and software version win over
                // what the server reported.
                if(tmp.isLocal) {
                    dev.isOnline=tmp.isOnline;
                    dev.status.swVer=tmp.status.swVer;
                }
            } else {
                dev.status.position = "Remote";
                dev.isLocal = false;
            }
            // The new object replaces the stored one; tmp still refers to the previous entry,
            // which the next check relies on.
            devMan.update(dev);
            // A path is opened only on a change: the device is online now and was either unknown
            // or offline before, so repeated lists do not reconnect.
            if (dev.isOnline && (tmp == null || !tmp.isOnline)) {
                VcomManager vcomMan = VcomManager.sharedInstance();
                VPath vp = vcomMan.find(devMac);
                if (vp != null) {
                    // A Vcom path connects with its own socket type, and any other path type uses
                    // UDP; with no path for this MAC nothing is connected.
                    if (vp.type.equals(VPath.PATH_VCOM)) {
                        Vcom vcom = (Vcom)vp;
                        VPathConnect(dev.status.mac, vcom.devSockType);
                    } else{
                        VPathConnect(dev.status.mac, "UDP");
                    }
                }
            }
        }

        // 首次获取列表时,把本地已知但服务器列表中没有的设备补充添加到服务器
        DeviceManager devMan = DeviceManager.sharedInstance();
        // Back-fill runs only while getDevListOK is still false, that is before pars marks a list
        // as received, and only when the local device count is at least the number the server
        // sent.
        if (!MainChannel.getDevListOK && devMan.getDevNumber() >= macList.size()) {
            devMan.deviceEach(new DeviceManCB() {
                // Collects each local device whose MAC the server did not list; e.g. local A, B
                // and C against server A and B yields [C]. It returns false in both branches.
                public boolean cb(Device dev) {
                    for (int i = 0; i < macList.size(); i++) {
                        String macTmp = macList.get(i);
                        if (dev.status.mac.equals(macTmp)) {
                            return false;
                        }
                    }
                    addMacList.add(dev.status.mac);
                    return false;
                }
            });
            // No request is sent when every local device was already listed.
            if (addMacList.size() > 0) {
                String cmd = IotCmd.cmdAddDeviceReq(addMacList);
                ChannelManager chMan = ChannelManager.sharedInstance();
                Channel mCh = chMan.findChannel("main");
                // The add request goes out on the channel named main, and pars routes its response
                // back through this same parser.
                mCh.channelSend(cmd, null);
            }
        }

        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, fromIp, fromPort, null);
        return info;
    }

    /**
     * Stores the serial ID handed out by the server, saving the profile only when it changed. It
     * returns the WAN address and port the server saw instead of the sender's address.
     */
    public static ChannelCmdInfo parsServHeartBeatRsp(JSONObject json,
                                                      Channel chnl, String fromIp, int fromPort, int cid, int sn) throws JSONException {
        Prof prof = Prof.sharedInstance();
        String serialId = json.getString("SerialId");
        if(!serialId.equals(prof.iotSerialId)) {
            prof.iotSerialId = serialId;
            prof.save();
        }
        JSONObject jsonPL = json.getJSONObject("PL");
        String wanIp = jsonPL.getString("WanIP");
        int wanPort = jsonPL.getInt("WanPort");
        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, wanIp, wanPort);
        return info;
    }


    /**
     * Reads the peer endpoint for a UDP path from the connect response; IsLocal is optional, and
     * only the value 1 sets info.isLocal.
     */
    public static ChannelCmdInfo parsUdpPathConnectRsp(JSONObject json,
                                                       Channel chnl, String fromIp, int fromPort, int cid, int sn) throws JSONException {
        JSONObject jsonPL = json.getJSONObject("PL");
        String devMac = jsonPL.getString("DevMac");
        String wanIp = jsonPL.getString("WanIP");
        int wanPort = jsonPL.getInt("WanPort");
        String type = jsonPL.getString("Type");
        String peerIp = jsonPL.getString("PeerIP");
        int peerPort = jsonPL.getInt("PeerPort");
        int isLocal = 0;
        if (jsonPL.has("IsLocal")) {
            isLocal = jsonPL.getInt("IsLocal");
        }
        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, wanIp, wanPort, peerIp, peerPort, type, devMac);
        info.isLocal = isLocal == 1;
        return info;
    }

    /**
     * Reads the same fields as the UDP variant but without IsLocal, so info.isLocal is not set
     * here.
     */
    public static ChannelCmdInfo parsTcpPathConnectRsp(JSONObject json,
                                                       Channel chnl, String fromIp, int fromPort, int cid, int sn) throws JSONException {
        JSONObject jsonPL = json.getJSONObject("PL");
        String devMac = jsonPL.getString("DevMac");
        String wanIp = jsonPL.getString("WanIP");
        int wanPort = jsonPL.getInt("WanPort");
        String type = jsonPL.getString("Type");
        String peerIp = jsonPL.getString("PeerIP");
        int peerPort = jsonPL.getInt("PeerPort");
        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, wanIp, wanPort, peerIp, peerPort, type, devMac);
        return info;
    }

    static public ChannelCmdInfo parsUdpPathHeartBeatReq(JSONObject json,
                                                         Channel chnl, String fromIp, int fromPort, int cid, int sn) throws JSONException {
        // DevMac sits at the top level of heartbeat requests, not inside PL as in the connect
        // responses.
        String devMac = json.getString("DevMac");
        JSONObject jsonPL = json.getJSONObject("PL");
        String type = jsonPL.getString("Type");
        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, devMac, type);
        return info;
    }

    /**
     * Mirrors parsUdpPathHeartBeatReq for TCP paths, with the same top-level DevMac and PL.Type.
     */
    static public ChannelCmdInfo parsTcpPathHeartBeatReq(JSONObject json,
                                                         Channel chnl, String fromIp, int fromPort, int cid, int sn) throws JSONException {
        String devMac = json.getString("DevMac");
        JSONObject jsonPL = json.getJSONObject("PL");
        String type = jsonPL.getString("Type");
        ChannelCmdInfo info = new ChannelCmdInfo(cid, sn, devMac, type);
        return info;
    }


    /**
     * Announces this service to the server: ServId and SerialId identify it, and PL gives the
     * local IP from the profile, the given port and the service name. A JSONException is only
     * printed, and the text built so far is still returned.
     */
    static public String cmdServHeartBeatReq(int localPort) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_SERVHEARBEAT_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("LocalIp", prof.iotServiceIp);
            jsonPL.put("LocalPort", localPort);
            jsonPL.put("ServName", prof.iotServName);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Unlike the TCP variant, the UDP connect request names the target device MAC in its payload.
     */
    static public String cmdUdpPathConnectReq(String type, int localPort, String devMac) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_UDPPATH_CONNECT_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("DevMac", devMac);
            jsonPL.put("LocalIp", prof.iotServiceIp);
            jsonPL.put("LocalPort", localPort);
            jsonPL.put("Type", type);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The TCP connect request carries no device MAC, only the local address and the path type.
     */
    static public String cmdTcpPathConnectReq(String type, int localPort) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_TCPPATH_CONNECT_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("LocalIp", prof.iotServiceIp);
            jsonPL.put("LocalPort", localPort);
            jsonPL.put("Type", type);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Registers the UDP path with its local address and type; it is built like the TCP connect
     * request except for the CID.
     */
    static public String cmdUdpPathRegistReq(String type, int localPort) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_UDPPATH_REGIST_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("LocalIp", prof.iotServiceIp);
            jsonPL.put("LocalPort", localPort);
            jsonPL.put("Type", type);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    static public String cmdTcpPathRegistReq(String type, int localPort) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_TCPPATH_REGIST_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("LocalIp", prof.iotServiceIp);
            jsonPL.put("LocalPort", localPort);
            jsonPL.put("Type", type);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Hello carries only the path type, with no local address.
     */
    static public String cmdUdpPathHelloReq(String type) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_UDPPATH_HELLO_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("Type", type);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Echoes the SN from the incoming heartbeat so the peer can match the reply, and leaves
     * protoSN unchanged.
     */
    static public String cmdUdpPathHeartBeatRsp(String type, int localPort, int sn) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_UDPPATH_HEARTBEAT_RSP);
            json.put("SN", sn);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("Type", type);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * TCP counterpart of cmdUdpPathHeartBeatRsp, echoing the given SN and sending only the path
     * type in PL.
     */
    static public String cmdTcpPathHeartBeatRsp(String type, int localPort, int sn) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_TCPPATH_HEARTBEAT_RSP); // same as CID_TCPPATH_HEARTBEAT_REQ
            json.put("SN", sn);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("Type", type);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Asks for the full device list; the envelope alone is enough, so there is no PL.
     * parsGetDeviceListRsp handles the answer.
     */
    static public String cmdGetDeviceListReq() {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_GETDEVICELIST_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Copies the MACs into PL.MacList in list order; an empty list gives an empty array.
     */
    static public String cmdAddDeviceReq(ArrayList<String> macList) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_ADDDEVICE_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            JSONArray jsonMacList = new JSONArray();
            for (int i = 0; i < macList.size(); i++) {
                String mac = macList.get(i);
                jsonMacList.put(mac);
            }
            jsonPL.put("MacList", jsonMacList);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same payload shape as the add request, with the remove CID; pars returns a bare info for the
     * response.
     */
    static public String cmdRemvoeDeviceReq(ArrayList<String> macList) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_REMOVEDEVICE_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            JSONArray jsonMacList = new JSONArray();
            for (int i = 0; i < macList.size(); i++) {
                String mac = macList.get(i);
                jsonMacList.put(mac);
            }
            jsonPL.put("MacList", jsonMacList);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The description goes in PL under the key Descript, next to the device MAC.
     */
    static public String cmdEditDeviceReq(String devMac, String descprit) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_EDITDEVICE_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            jsonPL.put("DevMac", devMac);
            jsonPL.put("Descript", descprit);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Lists the module types to check; parsGetNewVersionRsp stores the answer in DevType.
     */
    static public String cmdGetNewVersionReq(ArrayList<String> modultTypeList) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_GETNEWVERSION_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            JSONArray jsonMacList = new JSONArray();
            for (int i = 0; i < modultTypeList.size(); i++) {
                String moduleType = modultTypeList.get(i);
                jsonMacList.put(moduleType);
            }
            jsonPL.put("ModuleTypeList", jsonMacList);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Sends the MAC list plus the file type in PL.Type; pars returns the response as a bare info.
     */
    static public String cmdDeviceUpgradeReq(ArrayList<String> macList, String fileType) {
        Prof prof = Prof.sharedInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("CID", CID_DEVICEUPGRADE_REQ);
            json.put("SN", protoSN++);
            json.put("ServId", prof.iotServId);
            json.put("SerialId", prof.iotSerialId);
            JSONObject jsonPL = new JSONObject();
            JSONArray jsonMacList = new JSONArray();
            for (int i = 0; i < macList.size(); i++) {
                String mac = macList.get(i);
                jsonMacList.put(mac);
            }
            jsonPL.put("MacList", jsonMacList);
            jsonPL.put("Type", fileType);
            json.put("PL", jsonPL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
