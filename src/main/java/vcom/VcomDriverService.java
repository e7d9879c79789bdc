/*
 * Runs the UDP link between this program and the local virtual-COM driver through one shared
 * instance. init must run first to open the selector and bind the channel. run then starts a
 * heartbeat timer and blocks forever in listen, which reads each datagram into one reused buffer
 * and passes it to dataProcess. Commands are routed by com number to the Vcom paths held by
 * VcomManager, as settings or data for the modules, or as enumeration results for an open edit
 * dialog. The sent and received heartbeats share a miss counter that decides isDriverConnected.
 */
package vcom;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import main.Prof;

import ui.DlgVPathEdit;
import ui.DlgVcomEdit;

import util.ELog;

public class VcomDriverService implements Runnable {
	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static VcomDriverService instance = new VcomDriverService();
	
	private Selector selector;
    private DatagramChannel udpChannel;
    /**
     * Reused for every datagram; receive drops whatever part of a datagram exceeds 4096 bytes.
     */
    private ByteBuffer dataBuf = ByteBuffer.allocate(4096);
    
    /**
     * Serves both as the address the local port binds to and as the destination of send.
     */
    private String remoteIp = "127.0.0.1";
    private int udpRemotePort = 28989;
    private int udpLocalPort = 28988;
    private boolean driverAvailable = false;
    private int beatTimes = 0;
    
    private VcomDriverService() {
    	
    }
    
    public static VcomDriverService sharedInstance() {
    	return instance;
    }
    
    public boolean isDriverConnected() {
    	return driverAvailable;
    }
    
    /**
     * udpChannel is only assigned in init, so init must have run first.
     */
    public void closeSocket() {
    	try {
			udpChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private synchronized void resetBeatTime() {
    	beatTimes = 0;
    }
    
    /**
     * Called once per heartbeat sent, so the fourth unanswered beat marks the driver down.
     * Example: beats at 1 s, 6 s, 11 s and 16 s with no reply bring beatTimes to 4 and clear
     * driverAvailable at 16 s.
     */
    private synchronized void incBeatTime() {
    	beatTimes++;
    	if(beatTimes > 3) {
    		driverAvailable = false;
    	}
    }
    
    /**
     * The address is resolved on every call and the buffer's remaining bytes go out as one
     * datagram; failures are printed, not thrown.
     */
    public void send(ByteBuffer buffer) {
    	try {
			InetAddress addr = InetAddress.getByName(remoteIp);
			InetSocketAddress sa = new InetSocketAddress(addr, udpRemotePort);
			udpChannel.send(buffer, sa);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Returns false when any step throws; send and run need a successful call first.
	 */
	public boolean init() {
    	try {
			selector = Selector.open();
			udpChannel = DatagramChannel.open();
			DatagramSocket socket = udpChannel.socket();
			socket.bind(new InetSocketAddress(InetAddress.getByName(remoteIp), udpLocalPort));
			// A channel has to be non-blocking before it can be registered with a selector.
			udpChannel.configureBlocking(false);
			udpChannel.register(selector, SelectionKey.OP_READ);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return false;
	}
	
	/**
	 * The first heartbeat goes out after 1 s and then every 5 s; each send raises the count, and
	 * only an incoming heartbeat resets it.
	 */
	private void driverBeatSend() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				VcomCmd vcomCmd = new VcomCmd(0, "heartbeat");
				send(vcomCmd.dataToSend);
				incBeatTime();
			}
		}, 1000, 5 * 1000);
	}
	
	/**
	 * Only a command whose state is 0 is acted on; len is the byte count received and also feeds
	 * the data statistics.
	 */
	private void dataProcess(ByteBuffer dataBuf, InetSocketAddress addr, int len) {
		System.out.println("VCOM recv...");
		VcomCmd vcomCmd = new VcomCmd(dataBuf, len);
		if(vcomCmd.state == 0) {
			VcomManager vcomMan = VcomManager.sharedInstance();
			ArrayList<Vcom> list = vcomMan.find(vcomCmd.comNo); //vcoms bound to this com number
			if (vcomCmd.type == VcomCmd.TYPE_CONTROL) { //control message
				if(vcomCmd.method.equals("heartbeat")) {
					System.out.println("VCOM recv heartBeat!");
					//driver came back: register the vcoms again
					if(!driverAvailable) {
						driverAvailable = true;
						vcomMan.each(new VcomManCB() {
							public void cb(VPath vp) {
								if(vp.type.equals(VPath.PATH_VCOM)) {
									((Vcom)vp).doDriverSendAdd();
								}
							}
						});
					}
					resetBeatTime();
					
				} else if(vcomCmd.method.equals("connect") || vcomCmd.method.equals("disconnect")){
					System.out.println("VCOM recv connect!");
				} else if(vcomCmd.method.equals("setup")) {
					System.out.println("VCOM recv setup!");
					int num = list.size();
					// Built once before the loop, so every Vcom bound to the com number is handed
					// the same dataToSend.
					vcomCmd.dataToModule();
					for(int i = 0; i < num; i++) {
						Vcom vcom = list.get(i);
						vcom.doSetup(vcomCmd);
						//send the settings to the module directly when parameter sync is on
						Prof prof = Prof.sharedInstance();
						if(prof.vcomParaSynch) {
							vcom.doSendToModule(vcomCmd.dataToSend);
						}
					}
				} else if(vcomCmd.method.equals("enumerate")) {
					System.out.println("VCOM recv enumerate!");
					//on the UI thread: the answer can come before the modal dialog is shown
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							DlgVcomEdit vcomEdit = DlgVcomEdit.sharedInstance();
							DlgVPathEdit vpathEdit = DlgVPathEdit.sharedInstance();
							// The Vcom editor takes precedence; if neither dialog is visible, the
							// enumeration result is dropped.
							if(vcomEdit != null && vcomEdit.isVisible()) {
								vcomEdit.vcomDriverCB(vcomCmd.vcomEnumList);
							} else if(vpathEdit != null && vpathEdit.isVisible()) {
								vpathEdit.vcomDriverCB(vcomCmd.vcomEnumList);
							}
						}
					});
					
				} else if(vcomCmd.method.equals("add")) {
					System.out.println("VCOM recv add!");
				} else if(vcomCmd.method.equals("delete")) {
					System.out.println("VCOM recv delete!");
				}
			} else if(vcomCmd.type == VcomCmd.TYPE_DATA) { //data message
				System.out.println("VCOM recv Data!");
				// Example: a 100-byte data message adds 100 minus HEAD_LEN to statRecvFromDriver
				// of each bound Vcom.
				int num = list.size();
				for(int i = 0; i < num; i++) {
					Vcom vcom = list.get(i);
					vcom.statRecvFromDriver += len - VcomCmd.HEAD_LEN; //len is the whole message, count only the data
					vcom.statSendToDev += vcomCmd.dataToSend.remaining();
					vcom.doSendToModule(vcomCmd.dataToSend);
				}
			}
			
		}
	}

	private void listen() {
        while(true) {
        	try {
				selector.select();
				Iterator iter = selector.selectedKeys().iterator();
				while(iter.hasNext()) {
					SelectionKey key = (SelectionKey)iter.next();
					// Selected keys stay in the set until removed; without this, the same key
					// would be handled again after the next select.
					iter.remove();
					if(key.channel() == udpChannel) { //it must be this channel
						InetSocketAddress addr = (InetSocketAddress)udpChannel.receive(dataBuf);
						// receive advances the position by the bytes it copied, so this is the
						// datagram length, read before flip.
						int len = dataBuf.position();
						System.out.println("***VcomDriver recv len:" + len);
						dataBuf.flip();
						dataProcess(dataBuf, addr, len);
						dataBuf.clear();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Starts the heartbeat before blocking in listen, which never returns.
	 */
	@Override
	public void run() {
		driverBeatSend();
		ELog.Log(ELog.BOTHLOG, "VcomManager started...");
		listen();
		
	}
	
}
