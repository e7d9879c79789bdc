package main;

import device.Device;
import device.DeviceManCB;
import device.DeviceManager;

import dalnovel.Channel;
import dalnovel.ChannelCmdInfo;
import dalnovel.ChannelManager;
import dalnovel.ChannelReadCB;
import dalnovel.Client;

import java.util.ArrayList;

import util.EUtil;

class DalnoVelHelperClosure5 implements ChannelReadCB {
    public ChannelCmdInfo cb(int state, byte[] buf, String fromIp, int fromPort, String devMac) {
        String str = null;
        if(buf != null)str = DalnoVelHelper.bufferToString(buf);

        if(state == 2){
            if(str != null) {
                System.out.println("jcmdtcp channel,recv:" + str);
                Channel jcmdCh = DalnoVelHelper.getChannel("jcmdtcp");
                Client client = jcmdCh.findByAddr(fromIp, fromPort);
                DeviceManager devMan = DeviceManager.sharedInstance();
                Device dev = devMan.findByMac(client.devMac);
                if (dev != null) {
                    ArrayList<String> strList  = EUtil.splitJsonString(str);
                    for(int i=0; i<strList.size(); i++) {
                        String jcmdStr = strList.get(i);
                        dev.doJcmdRecv(jcmdStr);
                    }
                    return null;
                } else {
                    jcmdCh.channelClose(client);
                }
            } else {
                System.out.println("jcmdtcp channel,recv:null");
            }
        } else if(state == 0) {
            System.out.println("jcmdtcp channel connected!");

            ChannelManager chMan = ChannelManager.sharedInstance();
            Channel jcmdCh = chMan.findChannel("jcmdtcp");
            Client client = jcmdCh.findByAddr(fromIp, fromPort);
            DeviceManager devMan = DeviceManager.sharedInstance();
            Device dev = devMan.findByMac(client.devMac);
            if (dev != null) {
                dev.tcpIp=fromIp; dev.tcpPort=fromPort;
                dev.connectedRsp();
            }

            DalnoVelHelper.retInfo = null;
            if (dev != null) {
                DalnoVelHelper.retInfo = new ChannelCmdInfo(dev.status.mac, fromIp, fromPort);
            }

            return DalnoVelHelper.retInfo;
        } else if(state == 1) {
            System.out.println("jcmdtcp channel disconnected!");
        } else if(state == -1) {
            DeviceManager devMan = DeviceManager.sharedInstance();
            devMan.setDevConnectTimeout(devMac);
            System.out.println("jcmdtcp channel connect failed!");
        } else if(state == 3) {
            System.out.println("jcmdtcp channel TCP connected!");

            DalnoVelHelper.retInfo = null;

            // Bind the TCP address to the first local device waiting for a connection from this IP
            DeviceManager devMan = DeviceManager.sharedInstance();
            devMan.deviceEach(new DeviceManCB() {
                public boolean cb(Device dev) {
                    if(dev.isLocal && dev.connectWaiting() && dev.udpIp.equals(fromIp)){
                        dev.tcpIp=fromIp; dev.tcpPort=fromPort;
                        DalnoVelHelper.retInfo = new ChannelCmdInfo(dev.status.mac, fromIp, fromPort);
                       return true;
                    }
                    return false;
                }
            });

            return DalnoVelHelper.retInfo;
        }
        return null;
    }
}
