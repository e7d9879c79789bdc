/*
 * Test harness that opens three channels to the configured IoT service address, each with its own
 * read callback, and registers them with the channel manager by name. It then shows DlgTest so
 * connections can be triggered by MAC. The main channel passes received text to devices keyed by
 * sender address. The vcomudp channel echoes received text back to its sender. The jcmdtcp channel
 * is handled by JcmdTcpReadCB.
 */
package test;

import device.Device;
import device.DeviceManager;

import dalnovel.Channel;
import dalnovel.ChannelCmdInfo;
import dalnovel.ChannelManager;
import dalnovel.ChannelReadCB;
import dalnovel.Client;

import java.io.UnsupportedEncodingException;

import main.Prof;
import main.Resource;

import util.ELog;
import util.EUtil;

public class DalnoVelTest {

	public static void main(String[] args) {
		// Set first so that any later lookup under Resource.resFold resolves to the res folder of
		// the working home.
		Resource.resFold = EUtil.getWorkHome() + "/res/";
		Prof prof = Prof.sharedInstance();
		prof.init();
		ChannelManager chMan = ChannelManager.sharedInstance();
		
		Channel ch = new Channel("main", true, 
				                 prof.iotServiceIp, 0, 0);
		// If any channel fails to initialise, the process ends before the dialog appears.
		if(!ch.channelInit(mainChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init Main Channel failed!");
			System.exit(0);
		}
		chMan.add(ch);
		
		Channel vcomCh = new Channel("vcomudp", true,
				                      prof.iotServiceIp, 0, 0);
		// Unlike the main channel, the vcomudp and jcmdtcp channels start their try timer before
		// initialising.
		vcomCh.startTryTimer();
		if(!vcomCh.channelInit(vcomUdpChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init VCOM UDP Channel failed!");
			System.exit(0);
		}
		chMan.add(vcomCh);
		
		Channel jcmdCh = new Channel("jcmdtcp", false, 
				                     prof.iotServiceIp, prof.jcmdTcpPort, prof.jcmdTcpPortEnd);
		jcmdCh.startTryTimer();
		if(!jcmdCh.channelInit(jcmdTcpChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init JCMD TCP Channel failed!");
			System.exit(0);
		}
		chMan.add(jcmdCh);
		
		//====================Test Dialog================================
		DlgTest dlg = new DlgTest();
		dlg.setVisible(true);
	}
	
	/**
	 * Returns null for a null buffer. Java always supports UTF-8, so the catch path does not occur
	 * in practice.
	 */
	static String bufferToString(byte[] buf) {
		if(buf == null) {
			return null; // connect states carry no data
		}
		try {
			String str = new String(buf, "UTF-8");
			return str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	static ChannelReadCB mainChReadCB = new ChannelReadCB() {
		public ChannelCmdInfo cb(int state, byte[] buf, String fromIp, int fromPort, String devMac) {
			String str = bufferToString(buf);
			if(state == ChannelReadCB.STATE_RECEIVED) {
				System.out.println("main channel,recv:" + str);
				DeviceManager devMan = DeviceManager.sharedInstance();
				Device dev = devMan.findByAddr(DeviceManager.getAddr(fromIp, fromPort));
				// An unknown sender address becomes a new Device. It processes its first message
				// before it is registered, and only then is its status MAC logged.
				if(dev == null) {
					dev = new Device(fromIp, fromPort);
					dev.doJcmdRecv(str);
					devMan.update(dev);
					ELog.Log(ELog.BOTHLOG, "Device " + dev.status.mac + " is on!");
				}
				else {
					dev.doJcmdRecv(str);
				}
			}
			return null;
		}
	};
	
	static ChannelReadCB vcomUdpChReadCB = new ChannelReadCB() {
		public ChannelCmdInfo cb(int state, byte[] buf, String fromIp, int fromPort, String devMac) {
			String str = bufferToString(buf);
			if(state == ChannelReadCB.STATE_RECEIVED) {
				if(str != null) {
					System.out.println("vcomudp channel,recv:" + str);
					ChannelManager chMan = ChannelManager.sharedInstance();
					Channel vcomCh = chMan.findChannel("vcomudp");
					Client client = vcomCh.findByAddr(fromIp, fromPort);
					// Echoes the received text back to the client it came from; a false result is
					// only printed.
					boolean ret = vcomCh.channelSend(str, client);
					if(!ret) {
						System.out.println("vcomudp channel,disconnnected!");
					}
				}
				else {
					System.out.println("vcomudp channel,recv:null");
				}
			}
			else if(state == ChannelReadCB.STATE_CONNECT) {
				System.out.println("vcomudp channel connected!");
			}
			else if(state == ChannelReadCB.STATE_DISCONNECT) {
				System.out.println("vcomudp channel disconnected!");
			}
			else if(state == ChannelReadCB.STATE_CONNECT_FAIL) {
				System.out.println("vcomudp channel connect failed!");
			}
			return null;
		}
	};
	
	/**
	 * Kept in its own class so it can also be used outside this file.
	 */
	static ChannelReadCB jcmdTcpChReadCB = new JcmdTcpReadCB();
}
