/*
 * Runs one UDP socket as a channel: init binds the local port (learning the system-chosen port
 * when 0), enables broadcast and registers the channel with a selector, and run then loops on
 * select and passes each datagram to udpRecv. Traffic to or from the server host on dalnoVelPort
 * goes through AESCrypt encryption or decryption. The mac-aware sends prefix 'M' plus mac for
 * other ports of that host. Datagrams from the one peer named by delayRead collect in per-peer
 * RecvBuffers that readClient drains on demand and a timer task flushes to readCB. All other
 * datagrams reach readCB at once.
 */
package dalnovel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

import util.AESCrypt;
import util.ELog;
import util.EUtil;

/**
 * Runnable so the receive loop in run can have its own thread once init has returned true.
 */
public class UdpChannel extends BasicChannel implements Runnable{

	private int localPort;

	/**
	 * True while a flush task is pending; scheduleTimer will not add a second one, and the task
	 * clears it once no buffer holds data.
	 */
	boolean timerStarted = false;
	
	private DatagramChannel udpChannel;
	
	private Selector selector;
	
	public UdpChannel(int localPort){
		this.localPort = localPort;
	}
	
	//初始化
	@Override
	public boolean init(ChannelReadCB readCB){
		super.init(readCB);
		
		try {
			selector = Selector.open();
			udpChannel = DatagramChannel.open();
			DatagramSocket socket = udpChannel.socket();
			// Binding port 0 lets the system pick a free port; a port already in use throws here
			// and init returns false.
			socket.bind(new InetSocketAddress(localPort));
			socket.setBroadcast(true);
			
			if (localPort == 0) {
				String tmp = udpChannel.getLocalAddress().toString();
				int pos = tmp.lastIndexOf(":");
				localPort = EUtil.strToInt(tmp.substring(pos + 1));
			}
			
			// A channel must be non-blocking before register, or register throws
			// IllegalBlockingModeException.
			udpChannel.configureBlocking(false);
			udpChannel.register(selector, SelectionKey.OP_READ);
		} catch (IOException e) {
			e.printStackTrace();
			//消息提示
			ELog.Log(ELog.BOTHLOG, "UdpChannel: Port " + localPort + " is not availible!");
			//端口被占用
			return false;
		}
		
		// inited is set only after every step above succeeded.
		inited = true;
		return true;
	}
	
	@Override
	public boolean connect(String devMac, String type){
		if (!super.connect(devMac, type))
			return false;
		
		// Asks the server to open a UDP path back to localPort; true is returned once the request
		// is handed to send, whatever send reports.
		String str = IotCmd.cmdUdpPathConnectReq(type, localPort, devMac);
		send(str, MainChannel.dalnoVelAddr, MainChannel.dalnoVelPort);

		return true;
	}
	
	@Override
	public boolean send(String str, String desIp, int desPort){
		if (!super.send(str, desIp, desPort))
			return false;
		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa = new InetSocketAddress(addr, desPort);
			
			byte[] b = str.getBytes("utf-8");
			
			// Only datagrams for the server host, by IP or by address string, on dalnoVelPort are
			// encrypted; a null from HFEncrypt drops the message and returns false.
			if((desIp.equals(MainChannel.dalnoVelIp) || desIp.equals(MainChannel.dalnoVelAddr))
					&& desPort == MainChannel.dalnoVelPort){
				b = AESCrypt.HFEncrypt(b);
				if(b == null)
					return false;
			}else{
				System.out.println("");
			}
			
			ByteBuffer buf = ByteBuffer.wrap(b);
			ELog.Log(ELog.BOTHLOG, "Send:" + str + ",To:" + desIp + "/" + desPort);
			udpChannel.send(buf, sa);
		}catch (IOException e) {
		}
		// true is also returned when the lookup or send threw IOException, which is caught without
		// a report.
		return true;
	}
	
	@Override
	public boolean send(String str, String desIp, int desPort, String mac){
		if (!super.send(str, desIp, desPort))
			return false;
		
		byte[] b = null;
		try {
			// Three cases: server host and port gives encrypted UTF-8; server host on another port
			// gives 'M' + mac + str, e.g. mac "A1B2" and str "x" give "MA1B2x"; any other host
			// gets plain UTF-8.
			if(desIp.equals(MainChannel.dalnoVelIp) || desIp.equals(MainChannel.dalnoVelAddr)){
				if(desPort == MainChannel.dalnoVelPort){
					b = str.getBytes("utf-8");
					b = AESCrypt.HFEncrypt(b);
					if(b == null)
						return false;
				}else if(desPort != MainChannel.dalnoVelPort){
					char c = 'M';
					String cmd = c + mac + str;
					b = cmd.getBytes("utf-8");
				}
			}else{
				b = str.getBytes("utf-8");
			}
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
			try {
				InetAddress addr = InetAddress.getByName(desIp);
				InetSocketAddress sa = new InetSocketAddress(addr, desPort);
				ByteBuffer buf = ByteBuffer.wrap(b);
				ELog.Log(ELog.BOTHLOG, "Send:" + buf.remaining() + "-Bytes" + ",To:" + desIp + "/" + desPort);
				udpChannel.send(buf, sa);
			} catch (IOException e) {
				e.printStackTrace();
			}
		return true;
	}
	
	@Override
	public boolean send(byte[] b, String desIp, int desPort){
		if (!super.send(b, desIp, desPort))
			return false;
		
		// Same encryption rule as the string form, on raw bytes; other destinations get the bytes
		// unchanged.
		if(desIp.equals(MainChannel.dalnoVelIp) || desIp.equals(MainChannel.dalnoVelAddr)){
			if(desPort == MainChannel.dalnoVelPort){
				b = AESCrypt.HFEncrypt(b);
				if(b == null)
					return false;
			}
		}

		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa = new InetSocketAddress(addr, desPort);
			ByteBuffer buf = ByteBuffer.wrap(b);
			ELog.Log(ELog.BOTHLOG, "Send:" + buf.remaining() + "-Bytes" + ",To:" + desIp + "/" + desPort);
			udpChannel.send(buf, sa);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean send(byte[] b, String desIp, int desPort, String mac){
		if (!super.send(b, desIp, desPort))
			return false;
		
		if(desIp.equals(MainChannel.dalnoVelIp) || desIp.equals(MainChannel.dalnoVelAddr)){
			if(desPort == MainChannel.dalnoVelPort){
				b = AESCrypt.HFEncrypt(b);
				if(b == null)
					return false;
			}else if(desPort != MainChannel.dalnoVelPort){
				// 'M' + mac is encoded with the default charset and put ahead of the payload, e.g.
				// mac "A1B2" plus 3 payload bytes makes an 8-byte datagram.
				char c = 'M';
				String cmd = c + mac;
				byte[] bmac = cmd.getBytes();
				byte[] bb = new byte[bmac.length + b.length];
				System.arraycopy(bmac, 0, bb, 0, bmac.length);
				System.arraycopy(b, 0, bb, bmac.length, b.length);
				b = bb;
			}
		}
		
		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa = new InetSocketAddress(addr, desPort);
			ByteBuffer buf = ByteBuffer.wrap(b);
			ELog.Log(ELog.BOTHLOG, "Send:" + buf.remaining() + "-Bytes" + ",To:" + desIp + "/" + desPort);
			udpChannel.send(buf, sa);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean hello(String type, String desIp, int desPort){
		// The send result is not checked; hello always returns true.
		String str = IotCmd.cmdUdpPathHelloReq(type);
		
		send(str, desIp, desPort);
		return true;
	}
	@Override
	public boolean hello(String type, String desIp, int desPort, String mac){
		String str = IotCmd.cmdUdpPathHelloReq(type);
		
		// Going through the mac-aware send adds the 'M' + mac prefix for non-server ports of the
		// server host.
		send(str, desIp, desPort, mac);
		return true;
	}
	
	@Override
	public void close(){
		super.close();
		try {
			// Closing the selector and channel releases the port; closed lets run's loop end at
			// its next check.
			selector.close();
			udpChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		inited = false;
		closed = true;
	}
	
	/**
	 * Kept in write mode: position is the number of bytes held, at most 20480, and lastTime is
	 * when data was last appended.
	 */
	class RecvBuffer{
		ByteBuffer buffer = ByteBuffer.allocate(20480);
		String fromIp;
		int fromPort;
		long lastTime;
	}
	
	/**
	 * Only datagrams from exactly this ip and port pair are buffered; a new delayRead call
	 * replaces the pair.
	 */
	String delayReadIp = "";
	int delayReadPort = 0;
	public void delayRead(String strIp, int port){
		delayReadIp = strIp;
		delayReadPort = port;
	}
	
	/**
	 * getBuffer hands back a read-mode view and empties the buffer, so these bytes never reach the
	 * timer flush; the bytes come back as received, without decryption, and null means no buffer
	 * or nothing held.
	 */
	public ByteBuffer readClient(String strIp, int port){
		System.out.println("strIp:" + strIp + ",port:" + port);
		RecvBuffer recvBuf = findRecvBuffer(strIp, port);
		if(recvBuf != null){
			ByteBuffer ret = getBuffer(recvBuf);
			if(ret.remaining() > 0){
				return ret;
			}
		}

		return null;
	}
	
	/**
	 * Entries are only added, one per delayed peer, and never removed.
	 */
	private ArrayList<RecvBuffer> recvBufferList = new ArrayList<RecvBuffer>();

	/**
	 * buf is run's shared receive buffer in read mode; the delayed path copies its bytes and the
	 * immediate path reads a duplicate, so run's clear afterwards is unaffected.
	 */
	private void udpRecv(ByteBuffer buf, String fromIp, int fromPort){
		System.out.println("UdpRecv:" + buf.remaining() + ",from:" + fromIp + "/" + fromPort);
		
		if(fromIp.equals(delayReadIp) && fromPort == delayReadPort){
			putRecvBufferList(buf, fromIp, fromPort);
		}else{
			cbRightNow(buf.duplicate(), fromIp, fromPort);
		}
	}
	
	private void cbRightNow(ByteBuffer buf, String fromIp, int fromPort){
		// The bytes are copied out because dataBuf is reused; a failed decrypt from the server
		// drops the datagram with no callback.
		byte[] b = new byte[buf.remaining()];
		buf.get(b);
		
		if(fromIp.equals(MainChannel.dalnoVelAddr) || fromIp.equals(MainChannel.dalnoVelIp)){
			if(fromPort == MainChannel.dalnoVelPort){
				b = AESCrypt.HFDecrypt(b);
				if(b == null)
					return;
			}
			
		}
		
		readCB.cb(ChannelReadCB.STATE_RECEIVED, b, fromIp, fromPort, null);
	}
	
	private void putRecvBufferList(ByteBuffer buf, String fromIp, int fromPort){
			// Empty datagrams are ignored and start no timer.
			if(buf.remaining() > 0){
				RecvBuffer recvBuf = findRecvBuffer(fromIp, fromPort);
				if(recvBuf != null){
					putBuffer(recvBuf, buf);
				}else{
					recvBuf = new RecvBuffer();
					recvBuf.fromIp = fromIp;
					recvBuf.fromPort = fromPort;
					putBuffer(recvBuf, buf);
					addRecvBuffer(recvBuf);
				}
				// what the reader leaves goes to the callback once it has been quiet for 400 ms
				recvBuf.lastTime = EUtil.getNowMillis();
				scheduleTimer(false);
			}
	}

	
	private synchronized RecvBuffer findRecvBuffer(String fromIp, int fromPort){
		for(int i=0;i<recvBufferList.size();i++){
			RecvBuffer recvBuf = recvBufferList.get(i);
			if(recvBuf.fromIp.equals(fromIp) && recvBuf.fromPort == fromPort)
				return recvBuf;
		}
		
		return null;
	}
	
	private synchronized void addRecvBuffer(RecvBuffer recvBuf){
		recvBufferList.add(recvBuf);
	}
	
	/**
	 * A datagram that does not fit is dropped whole, leaving the buffer unchanged; e.g. with 20000
	 * bytes held only 480 more fit.
	 */
	private synchronized void putBuffer(RecvBuffer recvBuf, ByteBuffer buf){
		if(buf.remaining() > recvBuf.buffer.remaining())
			return;
		recvBuf.buffer.put(buf);
	}
	
	private synchronized ByteBuffer getBuffer(RecvBuffer recvBuf){
		// flip makes the written bytes readable, duplicate keeps that view for the caller, and
		// clear resets for new writes; the view shares the backing array.
		recvBuf.buffer.flip();
		ByteBuffer ret = recvBuf.buffer.duplicate();
		recvBuf.buffer.clear();
		return ret;
	}

	// Schedules the task that flushes the delayed receive buffers
	private void scheduleTimer(boolean restart){
		// Without restart only one task is pending at a time; the flush task passes true to
		// reschedule itself, and each call makes a new daemon Timer that cannot keep the JVM
		// alive.
		if(timerStarted && !restart)
			return;
		timerStarted = true;
		new Timer(true).schedule(new RecvFlushTask(this), 400);
	}

	private static class RecvFlushTask extends TimerTask {

		final UdpChannel owner;
	
		RecvFlushTask(UdpChannel channel){
			owner = channel;
		}
	
		@Override
		public void run() {	
			if(owner.recvBufferList.size() > 0){
				int leftBuf = owner.recvBufferList.size();
				long now = EUtil.getNowMillis();
				for(int i=0;i<owner.recvBufferList.size();i++){
					RecvBuffer recvBuf = owner.recvBufferList.get(i);
				
					// An empty buffer counts as done.
					if(recvBuf.buffer.position() <= 0)
						leftBuf--;
					else if(now - recvBuf.lastTime >= 400 || recvBuf.buffer.position() > 19456){
						ByteBuffer tmpBuffer = owner.getBuffer(recvBuf);
						byte[] b = new byte[tmpBuffer.remaining()];
						tmpBuffer.get(b);
					
						if((recvBuf.fromIp.equals(MainChannel.dalnoVelAddr) || recvBuf.fromIp.equals(MainChannel.dalnoVelIp))
								&& recvBuf.fromPort == MainChannel.dalnoVelPort){
							b = AESCrypt.HFDecrypt(b);
							// getBuffer has already emptied the buffer, so data that fails to
							// decrypt is lost.
							if(b == null){
								leftBuf--;
								continue;
							}
						}
					
						owner.readCB.cb(ChannelReadCB.STATE_RECEIVED, b, recvBuf.fromIp, recvBuf.fromPort, null);
						leftBuf--;
					}
				}
			
				// leftBuf counts buffers still holding data not yet due; any such buffer brings
				// another 400 ms check, otherwise timerStarted is cleared so the next put
				// schedules again.
				if(leftBuf > 0){
					owner.scheduleTimer(true);
				}else{
					owner.timerStarted = false;
				}
			}
			else{
				owner.timerStarted = false;
			}
		}

	}

	@Override
	public void run() { //In select mode
		// One 20480-byte buffer serves every datagram; receive discards any bytes beyond that.
		ByteBuffer dataBuf = ByteBuffer.allocate(20480);

		while(!closed){
			try {
				selector.select();

				Iterator iter = selector.selectedKeys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey) iter.next();
					// Without removal the key stays in the selected set and would be handled again
					// on the next pass.
					iter.remove();
					
					if(key.channel() == udpChannel) {
						System.out.println("UDP channel recved!");
						InetSocketAddress addr = (InetSocketAddress) udpChannel.receive(dataBuf);
						dataBuf.flip();
						udpRecv(dataBuf, addr.getAddress().toString().substring(1), addr.getPort());
						dataBuf.clear();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
