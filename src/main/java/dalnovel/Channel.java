/*
 * Wraps one transport (a main, UDP or TCP BasicChannel) and keeps a Client record per device MAC
 * while that device connects. channelInit builds the transport, hands it the inner channelReadCB
 * and runs it on its own thread; every inbound event then passes through channelReadCB before the
 * caller's readCB sees it. channelConnect either marks a local device connected at once or asks
 * the transport to connect. In the second case a connect response, then a hello, then a heartbeat
 * request move the client to connected. startTryTimer resends hellos and drops stalled UDP
 * clients; channelInit must run first, because channel stays null until then.
 */
package dalnovel;

import device.Device;
import device.DeviceManager;
import device.Jcmd;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import main.Prof;

import util.ELog;
import util.EUtil;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomManager;
import vcom.Vthrough;

public class Channel {
	/**
	 * Lowercased in the constructor and compared with "main", "jcmdtcp", "vcomtcp", "vcomudp" and
	 * "jcmdudp"; removeSameAddr only tests whether it contains "jcmd".
	 */
	public String type = "";
	/**
	 * Ignored when type is "main", which always builds a MainChannel.
	 */
	public boolean isUdp = true;
	public String localIp;
	/**
	 * Zero lets the transport choose a port; after a successful init it is replaced by the port
	 * the transport actually bound.
	 */
	private int localPort;
	private int localPortEnd;
	/**
	 * Filled in from server heartbeat responses on the main channel (see cbMainChannel).
	 */
	public String wanIp;
	public int wanPort;
	public BasicChannel channel;
	// the retry timer and the receive threads share it: each walk goes over a snapshot
	private CopyOnWriteArrayList<Client> clientList = new CopyOnWriteArrayList<Client>();
	/**
	 * Always this same instance, passed to IotCmd.pars so parsed commands can refer back to this
	 * channel.
	 */
	private Channel thisChnl = null;
	
	public Channel(String type, boolean isUdp, 
			String localIp, int localPort, int localPortEnd) {
		thisChnl = this;
		this.type = type.toLowerCase();
		this.isUdp = isUdp;
		this.localIp = localIp;
		this.localPort = localPort;
		this.localPortEnd = localPortEnd;
	}

	/**
	 * readCB is stored before init so events the transport reports through channelReadCB reach the
	 * caller. The transport thread starts only after init succeeds. On failure the method returns
	 * false with channel already set but nothing running.
	 */
	public boolean channelInit(ChannelReadCB readCB) {
		if (this.type.equals("main")) {
			MainChannel mCh = new MainChannel(this.localPort);

			this.channel = mCh;
			this.readCB = readCB;
			if (this.channel.init(this.channelReadCB)) {
				if (this.localPort == 0) {
					this.localPort = this.channel.getLocalPort();
				}
				Thread thread = new Thread(mCh);
				thread.start();
			}else {
				return false;
			}
			ELog.Log(ELog.BOTHLOG, "Main Channel inited!");
			return true;
		}
		else if(this.isUdp){
			UdpChannel udpCh = new UdpChannel(this.localPort);
			
			this.channel = udpCh;
			this.readCB = readCB;
			if (this.channel.init(this.channelReadCB)) {
				if (this.localPort == 0) {
					this.localPort = this.channel.getLocalPort();
				}
				Thread thread = new Thread(udpCh);
				thread.start();
			}else {
				return false;
			}
			ELog.Log(ELog.BOTHLOG, "Udp Channel("+this.type+") inited!");
			return true;
		}
		else { // tcp
			TcpChannel tcpCh = new TcpChannel(this.localPort,this.localPortEnd);
			tcpCh.keepZero = this.type.equals("vcomtcp");
			
			this.channel = tcpCh;
			this.readCB = readCB;
			if (this.channel.init(this.channelReadCB)) {
				if (this.localPort == 0) {
					this.localPort = this.channel.getLocalPort();
				}
				Thread thread = new Thread(tcpCh);
				thread.start();
			}else {
				return false;
			}
			ELog.Log(ELog.BOTHLOG, "Tcp Channel("+this.type+") inited!");
			return true;
		}
	}
	
	/**
	 * Only marks the record disconnected and leaves it in clientList; for TCP the socket for the
	 * peer address is also closed. The retry timer later removes such records once their lastTime
	 * is at least 2500 ms old.
	 */
	public void channelClose(Client client) {
		client.state = Client.STATE_DISCONNECT;
		if (!this.isUdp) {
			TcpChannel chnl = (TcpChannel)this.channel;
			chnl.colseClient(client.peerIp, client.peerPort);
		}
	}

	/**
	 * Reuses the existing record for the MAC, closing it first if it is not already disconnected.
	 * If DeviceManager does not know the MAC, nothing is added and no connect starts.
	 */
	public void channelConnect(String devMac) {
		Client client = findByMac(devMac);
		if (client == null) {
			client = new Client(devMac);
		} else if (client.state != Client.STATE_DISCONNECT) {
			channelClose(client);
		}

		DeviceManager devMan = DeviceManager.sharedInstance();
		Device dev = devMan.findByMac(devMac);
		if (dev == null) {
			return;
		}
		// A local jcmdtcp device is told over the main channel to connect, at the device's UDP
		// address and the profile's UDP port. The client is added with that IP but is not marked
		// connected here.
		if (dev.isLocal && this.type.equals("jcmdtcp")) {
			Prof prof = Prof.sharedInstance();
			ChannelManager chMan = ChannelManager.sharedInstance();
			Channel chnl = chMan.findChannel("main");
			MainChannel mCh = (MainChannel) chnl.channel;
			String str = Jcmd.cmdUdpBroadCast("Force", dev.udpIp,devMac);
			System.out.println("Send:"+str+", To:"+dev.udpIp+":"+prof.udpPort);
			mCh.send(str, dev.udpIp, prof.udpPort);
			// send jcmd broadcast to localhost
			// and act as connected.
			client.lastTime = EUtil.getNowMillis();
			client.tryTimes = 0;
			client.peerIp = dev.udpIp;
			addClient(client);
		}
		else if (dev.isLocal && this.type.equals("vcomtcp")) {
			//vcomtcp 作为客户端接到服务器后，就告诉设备连接成功。
			//不需要进行hello的操作。
			client.lastTime = EUtil.getNowMillis();
			client.tryTimes = 0;
			client.peerIp = dev.udpIp;
			addClient(client);
		}
		else if (dev.isLocal && this.type.equals("vcomudp")) {
			//vcomudp 作为客户端连接成功
			//不需要进行hello的操作。
			VcomManager vcomMan = VcomManager.sharedInstance();
			VPath vp = vcomMan.find(devMac);
			if(vp != null && vp.type.equals(VPath.PATH_VCOM)) {
				Vcom vcom = (Vcom)vp;
				client.lastTime = EUtil.getNowMillis();
				client.tryTimes = 0;
				client.peerIp = vcom.devIp;
				client.peerPort = vcom.devPort;
				client.state =  Client.STATE_CONNECTED;
				addClient(client);
				if (this.readCB != null) {
					this.readCB.cb(ChannelReadCB.STATE_CONNECT, null,
							"", 0,dev.status.mac);
				}
			}
			else if(vp != null && vp.type.equals(VPath.PATH_VTHROUGH)) {
				Vthrough vth = (Vthrough)vp;
				client.lastTime = EUtil.getNowMillis();
				client.tryTimes = 0;
				client.peerIp = vth.srcAddr;
				client.peerPort = vth.srcPort;
				client.state =  Client.STATE_CONNECTED;
				addClient(client);
				if (this.readCB != null) {
					this.readCB.cb(ChannelReadCB.STATE_CONNECT, null,
							"", 0,dev.status.mac);
				}
			}
		}
		else if(dev.isLocal && this.type.equals("jcmdudp")) {
			//直接连接成功
			client.lastTime = EUtil.getNowMillis();
			client.tryTimes = 0;
			client.peerIp = dev.udpIp;
			client.peerPort = dev.udpPort;
			client.state =  Client.STATE_CONNECTED;
			addClient(client);
			if (this.readCB != null) {
				this.readCB.cb(ChannelReadCB.STATE_CONNECT, null,
						client.peerIp, client.peerPort,dev.status.mac);
			}
		}
		else {
			client.lastTime = EUtil.getNowMillis();
			System.out.println("Start Connect!Mac:"+client.devMac);
			client.tryTimes = 0;
			channel.connect(devMac,type);
			addClient(client);
		}
	}

	/**
	 * removeSameMac may remove this very record if it was already listed. removeSameAddr then does
	 * not see it and returns false, so the record is appended again. Example: a second
	 * channelConnect for the same MAC leaves exactly one record for it, at the end of the list.
	 */
	private void addClient(Client client) {
		removeSameMac(client);
		if (!removeSameAddr(client)) {
			clientList.add(client);
		}
	}

	/**
	 * Removes at most one record, the first with an equal MAC; removing while iterating is allowed
	 * because the loop walks a snapshot.
	 */
	private void removeSameMac(Client client) {
		for (Client tmp : clientList) {
			if (tmp.devMac.equals(client.devMac)) {
				clientList.remove(tmp);
				System.out.println("********removeSameMac done");
				break;
			}
		}
	}

	/**
	 * For jcmd types an equal IP alone counts as the same address, so different ports still
	 * collide; other types need IP and port to match. A client with an empty peerIp never removes
	 * anything. Returns true only if this exact object is in the list.
	 */
	private boolean removeSameAddr(Client client) {
		boolean ret = false;

		for (Client tmp : clientList) {
			if (this.type.indexOf("jcmd") >= 0) {
				if (!client.peerIp.equals("")
						&& tmp.peerIp.equals(client.peerIp)
						&& tmp != client) {
					clientList.remove(tmp);
					System.out.println("********removeSameAddr done (jcmd)");
				} else if (tmp == client) {
					ret = true;
				}
			} else {
				if (!client.peerIp.equals("")
						&& tmp.peerIp.equals(client.peerIp)
						&& (tmp.peerPort == client.peerPort)
						&& tmp != client) {
					clientList.remove(tmp);
					System.out.println("********removeSameAddr done");
				} else if (tmp == client) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * A null client is accepted only on the main channel, and only once MainChannel has a
	 * non-empty dalnoVelIp; the text then goes to the stored dalnoVel address. Non-main UDP
	 * transports also take the device MAC. Any failed send closes the client and returns false.
	 */
	public boolean channelSend(String str, Client client) {
		if (client == null && this.type.equals("main") &&
				MainChannel.dalnoVelIp != null && 
				!MainChannel.dalnoVelIp.equals("")) {
			System.out.println("MainChannel Send:"+str+", To:"+MainChannel.dalnoVelAddr+":"+MainChannel.dalnoVelPort);
			return channel.send(str, MainChannel.dalnoVelAddr, MainChannel.dalnoVelPort);
		}
		else if (client != null && client.state == Client.STATE_CONNECTED) {
			if (this.isUdp && !this.type.equals("main")) {
				if (!channel.send(str, client.peerIp, client.peerPort, client.devMac)) {
					channelClose(client);
					return false;
				}
			}
			else {
				if (!channel.send(str, client.peerIp, client.peerPort)) {
					channelClose(client);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Unlike the String overload, this sends to any non-null client whatever its state.
	 */
	public boolean channelSend(byte[] b, Client client) {
		if (client == null && this.type.equals("main") &&
				MainChannel.dalnoVelIp != null && 
				!MainChannel.dalnoVelIp.equals("")) {
			return channel.send(b, MainChannel.dalnoVelAddr, MainChannel.dalnoVelPort);
		}
		else if (client != null) {
			if (this.isUdp && !this.type.equals("main")) {
				if (!channel.send(b, client.peerIp, client.peerPort, client.devMac)) {
					channelClose(client);
					return false;
				}
			}
			else {
				if (!channel.send(b, client.peerIp, client.peerPort)) {
					channelClose(client);
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Text that IotCmd cannot parse is handed to readCB raw as STATE_RECEIVED and null is
	 * returned. The listed bridge responses raise STATE_IOTBRIDGERSP with no data. Other parsed
	 * commands are returned without a callback.
	 */
	private ChannelCmdInfo cbMainChannel(
			byte[] buf,String fromIp,int fromPort) {
		ChannelCmdInfo info;
		String str = bufferToString(buf);

		info = IotCmd.pars(str,this.thisChnl,fromIp,fromPort);
		if (info == null) {
			if (this.readCB != null) {
				this.readCB.cb(ChannelReadCB.STATE_RECEIVED,
						buf,fromIp,fromPort,null);
			}
		}
		else if (info.cid == IotCmd.CID_SERVHEARBEAT_RSP) {
			// IoT bridge report: remember our WAN address
			this.wanIp = info.wanIp;
			this.wanPort = info.wanPort;
		}
		else if (info.cid == IotCmd.CID_GETDEVICELIST_RSP ||
				 info.cid == IotCmd.CID_ADDDEVICE_RSP ||
				 info.cid == IotCmd.CID_REMOVEDEVICE_RSP ||
				 info.cid == IotCmd.CID_EDITDEVICE_RSP ||
				 info.cid == IotCmd.CID_GETNEWVERSION_RSP ||
				 info.cid == IotCmd.CID_DEVICEUPGRADE_RSP){
			if (this.readCB != null){
				this.readCB.cb(ChannelReadCB.STATE_IOTBRIDGERSP,
						null,fromIp,fromPort,null);
			}
		}

		return info;
	}
	
	/**
	 * Data from the address of a connected client is passed to readCB untouched and never parsed.
	 * Anything else is parsed as a path command; only connect responses and heartbeat requests for
	 * a known MAC change state. Everything else yields null.
	 */
	private ChannelCmdInfo cbOtherChannel(
			byte[] buf,String fromIp,int fromPort) {
		Client client;
		ChannelCmdInfo info;
		
		client = findByAddr(fromIp, fromPort);
		if (client != null && client.state == Client.STATE_CONNECTED) {
			// if connected,recv's info is from dut;
			if (this.readCB != null) {
				this.readCB.cb(ChannelReadCB.STATE_RECEIVED, 
						buf, fromIp, fromPort, client.devMac);
			}
		}
		else if (buf != null){
			String str = bufferToString(buf);
			info = IotCmd.pars(str,this.thisChnl,fromIp,fromPort);
			if (info == null) {
				return null;
			}
			// A connect response carries the address to greet; the hello moves the client to
			// DOINGHELLO, which the retry timer watches. For a TCP response flagged local, port 0
			// is given to hello in place of the peer port.
			if (info.cid == IotCmd.CID_UDPPATH_CONNECT_RSP ||
				info.cid == IotCmd.CID_TCPPATH_CONNECT_RSP) {
				// connect answer with the peer address: say hello and start handshaking
				String devMac = info.devMac;
				client = findByMac(devMac);
				if (client != null) {
					client.peerIp = info.peerIp;
					client.peerPort = info.peerPort;
					System.out.println("set peerPort="+client.peerPort);
					removeSameAddr(client);
					if (this.isUdp) {
						channel.hello(type, client.peerIp, client.peerPort,client.devMac);
					}
					else {
						channel.hello(type, client.peerIp, info.isLocal?0:client.peerPort);
					}
					client.state = Client.STATE_DOINGHELLO;
					return info;
				}
			}
			else if (info.cid == IotCmd.CID_UDPPATH_HEARTBEAT_REQ ||
					info.cid == IotCmd.CID_TCPPATH_HEARTBEAT_REQ) {
				// hello response: acknowledge and mark as connected
				String devMac = info.devMac;
				client = findByMac(devMac);
				if (client != null) {
					if (this.isUdp) {
						String cmd = IotCmd.cmdUdpPathHeartBeatRsp(devMac,fromPort,info.sn);
						channel.send(cmd, fromIp, fromPort,devMac);
					}
					else {
						String cmd = IotCmd.cmdTcpPathHeartBeatRsp(devMac,fromPort,info.sn);
						channel.send(cmd, fromIp, fromPort);
					}
					client.peerIp = fromIp;
					client.peerPort = fromPort;
					removeSameAddr(client);
					System.out.println("set peerPort_1="+client.peerPort);
					client.state = Client.STATE_CONNECTED;
					System.out.println("Channel set connected!! mac="
							+client.devMac+"client:"+client);
					if(this.readCB != null) {
						info = this.readCB.cb(ChannelReadCB.STATE_CONNECT, null,
								client.peerIp, client.peerPort,client.devMac);
						return info;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the catch branch is not expected to
	 * run.
	 */
	private String bufferToString(byte[] buf) {
		try {
			String str = new String(buf, "UTF-8");
			return str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The caller's callback; it may be null, and each use checks it.
	 */
	private ChannelReadCB readCB = null;
	/**
	 * Disconnect and connect-fail events are handled first for every channel type. Main-channel
	 * data then goes to cbMainChannel; on other types TCP accepts are handled here, and everything
	 * else goes to cbOtherChannel.
	 */
	private ChannelReadCB channelReadCB = new ChannelReadCB() {
		@Override
		public ChannelCmdInfo cb(int state, byte[] buf, String fromIp,
				int fromPort,String devMac) {
			Client client;
			ChannelCmdInfo info;

			if (state == ChannelReadCB.STATE_DISCONNECT) {
				// Disconnects are reported by address, so the record is found by peer IP and port
				// and removed before the caller is told its MAC.
				client = findByAddr(fromIp,fromPort);
				if (client != null) {
					client.state = Client.STATE_DISCONNECT;
					clientList.remove(client);
					ELog.Log(ELog.BOTHLOG, 
							client.devMac+":"+type+" disconnected,addr="+
							client.peerIp+"/"+client.peerPort);
					if (readCB != null) {
						readCB.cb(ChannelReadCB.STATE_DISCONNECT,
								null,fromIp,fromPort,client.devMac);
					}
				}
				return null;
			}
			else if (state == ChannelReadCB.STATE_CONNECT_FAIL) {
				// Connect failures are reported by MAC, because no peer address may be known yet.
				client = findByMac(devMac);
				if (client != null) {
					client.state = Client.STATE_DISCONNECT;
					clientList.remove(client);
					ELog.Log(ELog.BOTHLOG, 
							client.devMac+":"+type+" connected failed!");
					if (readCB != null) {
						readCB.cb(ChannelReadCB.STATE_CONNECT_FAIL,
								null,fromIp,fromPort,client.devMac);
					}
				}
				return null;
			}

			if (type.equals("main")) {
				return cbMainChannel(buf,fromIp,fromPort);
			}
			else {
				// The caller's readCB must identify the accepted connection by returning info with
				// a devMac. The matching client then takes the connection's address, becomes
				// connected, and its Device gets connectedRsp. With no readCB nothing changes and
				// null is returned.
				if (state == ChannelReadCB.STATE_TCPCONNECT) {
					if (readCB != null) {
						info = readCB.cb(ChannelReadCB.STATE_TCPCONNECT,
								null,fromIp,fromPort,devMac);
						if (info != null) {
							client = findByMac(info.devMac);
							if (client != null) {
								client.peerIp = fromIp;
								client.peerPort = fromPort;
								System.out.println("tcpconnect client port:"+client.peerPort);
								client.state = Client.STATE_CONNECTED;
								
								//唤醒设备哟
								DeviceManager devMan = DeviceManager.sharedInstance();
								Device dev =  devMan.findByMac(info.devMac);
								if(dev != null) {
									dev.connectedRsp();
								}
							}else {
								System.out.println("tcpconnect client= null");
							}
						}else {
							System.out.println("tcpconnect info= null");
						}
						return info;
					}
					return null;
				}
				else {
					return cbOtherChannel(buf,fromIp,fromPort);
				}
			}
		}
	};

	/**
	 * Returns at once for TCP. Otherwise it ticks every 1000 ms after a 1000 ms delay. A
	 * DOINGHELLO client idle for at least 1000 ms gets a hello while tryTimes is 0 to 4, so five
	 * resends about one second apart. The next expiry removes it and reports STATE_CONNECT_FAIL. A
	 * disconnected client with non-zero lastTime idle for 2500 ms is removed and reported too,
	 * with lastTime zeroed. Each tick stops after one removal, so further stale clients wait for
	 * later ticks.
	 */
	public void startTryTimer() {
		final int timeout = 1000;

		if (!this.isUdp) {
			return;
		}
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				long now = EUtil.getNowMillis();
				for (Client client : clientList) {
					if (client.state == Client.STATE_DOINGHELLO &&
							now - client.lastTime >= timeout) {
						if (client.tryTimes < 5) {
							System.out.println("***Timer Send Hello:"+client.devMac+",try:"+client.tryTimes);
							if (isUdp) {
								channel.hello(type, client.peerIp, client.peerPort,client.devMac);
							}
							else {
								channel.hello(type, client.peerIp, client.peerPort);
							}
							client.lastTime = EUtil.getNowMillis();
							client.tryTimes++;
						}
						else {
							client.state = Client.STATE_DISCONNECT;
							clientList.remove(client);
							if (readCB != null) {
								readCB.cb(ChannelReadCB.STATE_CONNECT_FAIL,
										null, null, 0,client.devMac);
							}
							return;
						}
					}
					else if(client.state == Client.STATE_DISCONNECT &&
							client.lastTime != 0 &&
							now - client.lastTime >= timeout + 1500) {
						System.out.println("Connect Time out!Mac:"+client.devMac+",mSec:"+(now - client.lastTime));
						client.lastTime = 0;
						clientList.remove(client);
						if (readCB != null) {
							readCB.cb(ChannelReadCB.STATE_CONNECT_FAIL,
									null, null, 0,client.devMac);
						}
						return;
					}
				}
			}
		}, timeout,timeout);
	}
	
	/**
	 * Returns the first record with an equal MAC, or null.
	 */
	public Client findByMac(String devMac) {
		for (Client client : clientList) {
			if (client.devMac.equals(devMac)) {
				return client;
			}
		}
		return null;
	}
	
	/**
	 * Needs both IP and port to match exactly; returns the first such record, or null.
	 */
	public Client findByAddr(String fromIp,int fromPort) {
		for (Client client : clientList) {
			if (client.peerIp.equals(fromIp) &&
				client.peerPort == fromPort) {
				return client;
			}
		}
		return null;
	}
}
