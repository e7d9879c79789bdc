package main;

import device.Device;
import device.DeviceManCB;
import device.DeviceManager;

import dalnovel.Channel;
import dalnovel.ChannelCmdInfo;
import dalnovel.ChannelManager;
import dalnovel.ChannelReadCB;
import dalnovel.Client;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import util.ELog;
import util.EUtil;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomCmd;
import vcom.VcomManager;
import vcom.VcomManCB;

// Opens the channels of the program: "main" (scan and remote server), "jcmdudp" and
// "jcmdtcp" (device commands), "vcomudp" and "vcomtcp" (virtual path data).
public class DalnoVelHelper {
	/**
	 * Static, so the anonymous callbacks below can set it from inside an inner class. It is reset
	 * to null before each use.
	 */
	public static ChannelCmdInfo retInfo = null;

	/**
	 * Opens the five channels in this order. Returns false at the first one whose init fails, and
	 * channels added before it stay in the manager.
	 */
	public static boolean start() {
		Prof prof = Prof.sharedInstance();
		ChannelManager chMan = ChannelManager.sharedInstance();

		Channel ch = new Channel("main", true, prof.iotServiceIp, prof.udpLocalPort, 0);
		if (!ch.channelInit(mainChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init Main Channel failed!");
			return false;
		}
		chMan.add(ch);

		// The UDP channels start their try timer before init. The TCP channels instead take a port
		// range from start to end.
		ch = new Channel("jcmdudp", true, prof.iotServiceIp, prof.jcmdUdpPort, 0);
		ch.startTryTimer();
		if (!ch.channelInit(jcmdUdpChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init JCMD UDP Channel failed!");
			return false;
		}
		chMan.add(ch);

		ch = new Channel("jcmdtcp", false, prof.iotServiceIp, prof.jcmdTcpPort, prof.jcmdTcpPortEnd);
		if (!ch.channelInit(jcmdTcpChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init JCMD TCP Channel failed!");
			return false;
		}
		chMan.add(ch);

		ch = new Channel("vcomudp", true, prof.iotServiceIp, prof.vcomDataUdpPort, 0);
		ch.startTryTimer();
		if (!ch.channelInit(vcomChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init VCOM UDP Channel failed!");
			return false;
		}
		chMan.add(ch);

		// vcomudp and vcomtcp share vcomChReadCB.
		ch = new Channel("vcomtcp", false, prof.iotServiceIp, prof.vcomDataTcpPort, prof.vcomDataTcpPortEnd);
		if (!ch.channelInit(vcomChReadCB)) {
			ELog.Log(ELog.BOTHLOG, "Init VCOM TCP Channel failed!");
			return false;
		}
		chMan.add(ch);
		return true;
	}

	public static Channel getChannel(String name) {
		return ChannelManager.sharedInstance().findChannel(name);
	}

	/**
	 * Every Java platform must support UTF-8, so the null return is not reached in practice.
	 */
	public static String bufferToString(byte[] buf) {
		try {
			return new String(buf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	// a command to a device timed out: drop its jcmd client
	public static void deleteJcmdClient(String mac) {
		Device dev = DeviceManager.sharedInstance().findByMac(mac);
		if (dev != null) {
			dev.closeClientChannel();
		}
	}

	// connect the virtual path of a device that has come online here
	private static void vpathConnect(String mac) {
		VPath vp = VcomManager.sharedInstance().find(mac);
		if (vp == null) {
			return;
		}
		// A virtual COM whose device socket is TCP goes on vcomtcp. Every other path goes on
		// vcomudp.
		String name = "vcomudp";
		if (vp.type.equals(VPath.PATH_VCOM) && ((Vcom)vp).devSockType.equals("TCP")) {
			name = "vcomtcp";
		}
		Channel ch = getChannel(name);
		if (ch != null) {
			ch.channelConnect(mac);
		}
	}

	// "main": scan replies of the local devices (server traffic is handled by the channel)
	static ChannelReadCB mainChReadCB = new ChannelReadCB() {
		public ChannelCmdInfo cb(int state, byte[] buf, String fromIp, int fromPort, String devMac) {
			if (state != ChannelReadCB.STATE_RECEIVED || buf == null) {
				return null;
			}
			String str = bufferToString(buf);
			String mac;
			try {
				JSONObject json = new JSONObject(str);
				if (!json.has("MAC") || json.has("CID")) {
					return null; // our own scan, or not a device
				}
				mac = json.getString("MAC");
			} catch (JSONException e) {
				return null;
			}

			DeviceManager devMan = DeviceManager.sharedInstance();
			// Look up by sender address first. If that address is unknown or now reports another
			// MAC, fall back to the MAC.
			Device dev = devMan.findByAddr(DeviceManager.getAddr(fromIp, fromPort));
			if (dev == null || !mac.equals(dev.status.mac)) {
				dev = devMan.findByMac(mac);
			}
			// Taken before the device is updated, so the log and vpathConnect run only when it was
			// not already local and online.
			boolean wasHere = dev != null && dev.isLocal && dev.isOnline;
			if (dev == null) {
				dev = new Device(fromIp, fromPort);
			}
			// The UDP address follows the latest reply, even for a known device.
			dev.udpIp = fromIp;
			dev.udpPort = fromPort;
			dev.doJcmdRecv(str);
			devMan.update(dev);
			if (!wasHere) {
				ELog.Log(ELog.BOTHLOG, "Device " + dev.status.mac + " is on!");
				vpathConnect(dev.status.mac);
			}
			return null;
		}
	};

	// "jcmdudp": Jcmd answers of the devices that speak Jcmd over UDP, and of remote devices
	static ChannelReadCB jcmdUdpChReadCB = new ChannelReadCB() {
		public ChannelCmdInfo cb(int state, byte[] buf, String fromIp, int fromPort, String devMac) {
			DeviceManager devMan = DeviceManager.sharedInstance();
			Device dev = devMan.findByMac(devMac);
			if (state == ChannelReadCB.STATE_RECEIVED) {
				String str = (buf != null) ? bufferToString(buf) : null;
				if (dev != null && str != null) {
					// One datagram may hold several JSON objects. Each is handed to the device in
					// order.
					ArrayList<String> strList = EUtil.splitJsonString(str);
					for (int i = 0; i < strList.size(); i++) {
						dev.doJcmdRecv(strList.get(i));
					}
				}
			} else if (state == ChannelReadCB.STATE_CONNECT) {
				System.out.println("jcmdudp channel connected!");
				if (dev != null) {
					dev.connectedRsp();
				}
			} else if (state == ChannelReadCB.STATE_DISCONNECT) {
				System.out.println("jcmdudp channel disconnected!");
			} else if (state == ChannelReadCB.STATE_CONNECT_FAIL) {
				System.out.println("jcmdudp channel connect failed!");
				devMan.setDevConnectTimeout(devMac);
			}
			return null;
		}
	};

	// "jcmdtcp": Jcmd answers of the devices that speak Jcmd over TCP
	static ChannelReadCB jcmdTcpChReadCB = new ChannelReadCB() {
		public ChannelCmdInfo cb(int state, byte[] buf, String fromIp, int fromPort, String devMac) {
			String str = null;
			if(buf != null)str = DalnoVelHelper.bufferToString(buf);

			if(state == ChannelReadCB.STATE_RECEIVED){
				if(str != null) {
					System.out.println("jcmdtcp channel,recv:" + str);
					Channel jcmdCh = DalnoVelHelper.getChannel("jcmdtcp");
					// TCP data is matched to its device through the client that owns the sender's
					// address.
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
						// No device for this client, so the connection is closed.
						jcmdCh.channelClose(client);
					}
				} else {
					System.out.println("jcmdtcp channel,recv:null");
				}
			} else if(state == ChannelReadCB.STATE_CONNECT) {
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

				// The returned info binds the device's MAC to this address. It is null when no
				// device matches.
				DalnoVelHelper.retInfo = null;
				if (dev != null) {
					DalnoVelHelper.retInfo = new ChannelCmdInfo(dev.status.mac, fromIp, fromPort);
				}

				return DalnoVelHelper.retInfo;
			} else if(state == ChannelReadCB.STATE_DISCONNECT) {
				System.out.println("jcmdtcp channel disconnected!");
			} else if(state == ChannelReadCB.STATE_CONNECT_FAIL) {
				DeviceManager devMan = DeviceManager.sharedInstance();
				devMan.setDevConnectTimeout(devMac);
				System.out.println("jcmdtcp channel connect failed!");
			} else if(state == ChannelReadCB.STATE_TCPCONNECT) {
				System.out.println("jcmdtcp channel TCP connected!");

				DalnoVelHelper.retInfo = null;

				// Bind the TCP address to the first local device waiting for a connection from this IP
				DeviceManager devMan = DeviceManager.sharedInstance();
				devMan.deviceEach(new DeviceManCB() {
					public boolean cb(Device dev) {
						// Only the IP is compared, because the TCP source port differs from the
						// UDP port. If several waiting devices share the IP, the first match wins.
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
	};

	// "vcomudp" and "vcomtcp": data between the modules and their virtual paths
	static ChannelReadCB vcomChReadCB = new ChannelReadCB() {
		public ChannelCmdInfo cb(int state, byte[] buf, final String fromIp, final int fromPort, String devMac) {
			VcomManager vcomMan = VcomManager.sharedInstance();
			if (state == ChannelReadCB.STATE_TCPCONNECT) {
				// a module connected to vcomtcp: find its TCP virtual COM by the address
				final Vcom[] found = { null };
				vcomMan.each(new VcomManCB() {
					public void cb(VPath vp) {
						if (found[0] == null && vp.type.equals(VPath.PATH_VCOM)) {
							Vcom vcom = (Vcom)vp;
							// by the device's address: vcoms.xml keeps no address for a TCP vcom
							Device dev = DeviceManager.sharedInstance().findByMac(vcom.devMac);
							if (vcom.isLocal && vcom.devSockType.equals("TCP") && dev != null && fromIp.equals(dev.udpIp)) {
								found[0] = vcom;
							}
						}
					}
				});
				if (found[0] == null) {
					return null;
				}
				Channel ch = getChannel("vcomtcp");
				// If vcomtcp has no client for this device yet, connect it (local devices only),
				// then check again.
				if (ch.findByMac(found[0].devMac) == null) {
					Device dev = DeviceManager.sharedInstance().findByMac(found[0].devMac);
					if (dev != null && dev.isLocal) {
						ch.channelConnect(found[0].devMac);
					}
				}
				if (ch.findByMac(found[0].devMac) == null) {
					return null; // device not found yet: the module connects again later
				}
				// Mark the virtual COM connected and bind its MAC to this address for later data.
				found[0].connected();
				return new ChannelCmdInfo(found[0].devMac, fromIp, fromPort);
			}

			VPath vp = null;
			if (state == ChannelReadCB.STATE_RECEIVED) {
				// Received data is matched by sender address first. Other states, and unknown
				// addresses, fall back to devMac.
				vp = vcomMan.findByAddr(fromIp, fromPort);
			}
			if (vp == null && devMac != null) {
				vp = vcomMan.find(devMac);
			}
			if (vp == null) {
				return null;
			}
			if (state == ChannelReadCB.STATE_RECEIVED && buf != null) {
				vp.lastBeatTime = EUtil.getNowMillis();
				// Module heartbeats only refresh lastBeatTime and are not forwarded to the path.
				if (!VcomCmd.isModuleBeat(buf)) {
					vp.doRecvFromModule(ByteBuffer.wrap(buf));
				}
			} else if (state == ChannelReadCB.STATE_CONNECT) {
				vp.lastBeatTime = EUtil.getNowMillis();
				vp.connected();
			} else if (state == ChannelReadCB.STATE_DISCONNECT || state == ChannelReadCB.STATE_CONNECT_FAIL) {
				vp.disConnected();
			}
			return null;
		}
	};
}
