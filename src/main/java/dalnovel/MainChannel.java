/*
 * A UDP channel that talks to a remote relay and also broadcasts scan requests on the local
 * network. init binds a non-blocking DatagramChannel with broadcast enabled and registers it on a
 * selector; run then starts a timer for heartbeats and scans and loops on the selector, passing
 * each datagram to udpRecv. Traffic to or from the relay's hostname or resolved IP goes through
 * AESCrypt, and other traffic is plain UTF-8. Heartbeat replies reset the missed-beat counter and
 * set isBridgeConnected, and missed rounds clear it and send an alarm mail. init must succeed
 * before run or send is used.
 */
package dalnovel;

import device.DevType;
import device.Jcmd;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import main.Lang;
import main.Prof;

import ui.FrameMain;

import util.AESCrypt;
import util.ELog;
import util.EUtil;
import util.MailSend;

public class MainChannel extends BasicChannel implements Runnable {
	public static String dalnoVelAddr = "relay-server.example";
	/**
	 * Stays empty until a send to the relay or a heartbeat reply fills it, and lets udpRecv
	 * recognise relay packets by IP as well as by hostname.
	 */
	public static String dalnoVelIp = "";
	public static int dalnoVelPort = 48899;
	public static String broadcastIp = "255.255.255.255";
	public static boolean dalnoVelEnable = true;
	public static boolean getDevListOK = false;
	public static boolean getNewVersionOK = false;

	private int localPort; // 本地端口号
	private Selector selector;
	private DatagramChannel udpChannel; // 远程udp通道
	private ByteBuffer dataBuf = ByteBuffer.allocate(8192); // 接收数据包缓存
	private boolean isScan = true;
	/**
	 * Counts heartbeat rounds since the last heartbeat reply; the timer thread raises it and the
	 * selector thread resets it, hence the synchronized accessors.
	 */
	private int beatTimes = 0;
	/**
	 * Volatile because both the timer thread and the selector thread read and write it.
	 */
	private volatile boolean isBridgeConnected = false;

	@Override
	public int getLocalPort() {
		return localPort;
	}

	public boolean isBridgeConnected() {
		return isBridgeConnected;
	}

	@Override
	public boolean init(ChannelReadCB readCB) {
		super.init(readCB);
		try {
			selector = Selector.open();
			udpChannel = DatagramChannel.open();
			DatagramSocket socket = udpChannel.socket();
			socket.setBroadcast(true); // 可发送广播
			socket.bind(new InetSocketAddress(localPort));
			if (localPort == 0) {
				String tmp = udpChannel.getLocalAddress().toString();
				int pos = tmp.lastIndexOf(":");
				localPort = EUtil.strToInt(tmp.substring(pos + 1));
			}
			// The channel must be non-blocking before it can be registered with the selector.
			udpChannel.configureBlocking(false);
			udpChannel.register(selector, SelectionKey.OP_READ);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("MainChannel: Port " + localPort + " is not availible!");
			return false;
		}
		inited = true;
		return true;
	}

	public MainChannel(int localPort) {
		Prof prof = Prof.sharedInstance();
		// A saved profile address wins; otherwise the default is written into the profile and
		// saved.
		if (prof.dalnoVelAddress.equals("") == false) {
			MainChannel.dalnoVelAddr = prof.dalnoVelAddress;
		} else {
			prof.dalnoVelAddress = MainChannel.dalnoVelAddr;
			prof.save();
		}
		MainChannel.broadcastIp = prof.broadcastIp;
		this.localPort = localPort;
	}

	public boolean connect(String devMac) {
		return false;
	}

	@Override
	public boolean send(String text, String desIp, int desPort) {
		if (super.send(text, desIp, desPort) == false) {
			return false;
		}

		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa = new InetSocketAddress(addr, desPort);
			ByteBuffer buf = null;
			if (desIp.equals(dalnoVelIp) || desIp.equals(dalnoVelAddr)) {
				// Caches the resolved IP so that replies, which arrive from an IP, are matched and
				// decrypted in udpRecv.
				dalnoVelIp = addr.getHostAddress();
				byte[] b = AESCrypt.HFEncrypt(text.getBytes("utf-8"));
				if (b == null) {
					return false;
				}

				buf = ByteBuffer.wrap(b);
			} else {
				buf = ByteBuffer.wrap(text.getBytes("utf-8"));
			}
			udpChannel.send(buf, sa);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean send(byte[] payload, String desIp, int desPort) {
		if (super.send(payload, desIp, desPort) == false) {
			return false;
		}

		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa = new InetSocketAddress(addr, desPort);
			ByteBuffer buf = null;

			if (desIp.equals(dalnoVelIp) || desIp.equals(dalnoVelAddr)) {
				payload = AESCrypt.HFEncrypt(payload);
				if (payload == null) {
					return false;
				}
				buf = ByteBuffer.wrap(payload);
			} else {
				buf = ByteBuffer.wrap(payload);
			}
			udpChannel.send(buf, sa);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void close() {
		super.close();
		try {
			selector.close();
			udpChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		inited = false;
		closed = true;
	}

	public synchronized void setScan(boolean enable) {
		this.isScan = enable;
	}

	private synchronized boolean getScan() {
		return this.isScan;
	}

	private synchronized void incBeatTimes() {
		beatTimes++;
	}

	private synchronized void resestBeatTimes() {
		beatTimes = 0;
	}

	private synchronized int getBeatTime() {
		return beatTimes;
	}

	/**
	 * Starts at 13 so the first heartbeat goes out on the second tick (14, then 15); after that
	 * one heartbeat is sent every 15 ticks of scanInterval.
	 */
	private int localBeatTime = 13;

	public void startHeartBeat() {
		Prof prof = Prof.sharedInstance();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (closed) {
					timer.cancel();
					timer.purge();
					return;
				}
				Prof prof = Prof.sharedInstance();
				if (prof.dalnoVelEnable) {
					localBeatTime++;
					if (localBeatTime >= 15) {
						incBeatTimes();
						// The counter is raised before each heartbeat and reset by any reply, so
						// it reaches 3 only after three rounds without a reply; the alarm fires
						// once because isBridgeConnected is cleared.
						if (getBeatTime() >= 3 && isBridgeConnected) {
							isBridgeConnected = false;
							String subject = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
							MailSend.send(subject, Lang.IOTBRIDGEUNCONNECT[Lang.lang]);

							FrameMain fm = FrameMain.sharedInstance();
							if (fm != null) {
								fm.setConnected(false);
							}
						}
						String heartBeat = IotCmd.cmdServHeartBeatReq(localPort);
						send(heartBeat, dalnoVelAddr, dalnoVelPort);
						localBeatTime = 0;
					}
				}
				// The scan broadcast runs on every tick, whether or not the relay is enabled.
				if (getScan()) {
					String message = Jcmd.cmdUdpBroadCast("Forbidden", broadcastIp, null);
					send(message, broadcastIp, prof.udpPort);
				}
			}
		}, 1 * 1000, prof.scanInterval);
	}

	private void udpRecv(ByteBuffer buf, String fromIp, int fromPort) {
		if (buf.remaining() > 1024) {
			System.out.println("xx");
		}
		// Copies out exactly the bytes received, which is why run flips the buffer before this
		// call.
		byte[] payload = new byte[buf.remaining()];
		buf.get(payload);
		if (fromIp.equals(dalnoVelIp) || fromIp.equals(dalnoVelAddr)) {
			payload = AESCrypt.HFDecrypt(payload);
			if (payload == null) {
				return;
			}
		}

		// The callback parses the payload; a null result means nothing to act on here.
		ChannelCmdInfo info = readCB.cb(ChannelReadCB.STATE_RECEIVED, payload, fromIp, fromPort, null);
		if (info != null) {
			// heartbeat answer from the bridge
			if (info.cid == IotCmd.CID_SERVHEARBEAT_RSP) {
				dalnoVelIp = fromIp;
				Prof prof = Prof.sharedInstance();
				String tmp = EUtil.getServerIp(fromIp);
				if (tmp != null && tmp.equals("") == false) {
					prof.iotServiceIp = EUtil.getServerIp(fromIp);
				}
				ELog.Log(ELog.BOTHLOG, "Get DalnoVel IP:" + dalnoVelIp);
				resestBeatTimes();
				if (isBridgeConnected == false) {
					isBridgeConnected = true;
					FrameMain fm = FrameMain.sharedInstance();
					if (fm != null) {
						fm.setConnected(true);
					}
				}
				// ask for what the bridge has not given yet
				if (!getDevListOK) {
					// These requests repeat on every heartbeat reply until the matching flag
					// becomes true.
					send(IotCmd.cmdGetDeviceListReq(), dalnoVelAddr, dalnoVelPort);
				}
				if (!getNewVersionOK) {
					send(IotCmd.cmdGetNewVersionReq(DevType.getModuleTypeList()), dalnoVelAddr, dalnoVelPort);
				}
			}
		}
	}

	@Override
	public void run() {
		startHeartBeat();
		while (closed == false) {
			try {
				selector.select();
				Iterator iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey) iter.next();
					// Removing the key stops the selector from reporting it again on the next
					// pass.
					iter.remove();
					if (key.channel() == udpChannel) {
						InetSocketAddress addr = (InetSocketAddress) udpChannel.receive(dataBuf);
						dataBuf.flip();
						udpRecv(dataBuf, addr.getAddress().toString().substring(1), addr.getPort());
						// Clearing resets the shared buffer so the next datagram is written from
						// position zero.
						dataBuf.clear();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
