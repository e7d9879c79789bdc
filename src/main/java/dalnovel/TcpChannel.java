/*
 * Runs a TCP listener on non-blocking NIO. The thread in run selects on one selector, accepts
 * clients, reads their data and hands it to the read callback. A UDP channel carries encrypted
 * connect requests to the bridge server and receives its replies. Connect requests run one at a
 * time: connect tears down the listener, and sendConnect opens a fresh selector holding the UDP
 * channel. The attempt ends when the named device's TCP connection is accepted, when the UDP wait
 * or the timer runs out, or on I/O failure; the next queued request is then scheduled and
 * reOpen(true) listens on the start port again. The selector, server channel and connect state are
 * swapped under the object lock, so run rechecks the selector after each select.
 */
package dalnovel;

import device.Device;
import device.DeviceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import util.AESCrypt;
import util.ELog;
import util.EUtil;

public class TcpChannel extends BasicChannel implements Runnable  {
	/**
	 * Next port for UDP requests, outgoing hello sockets and non-local rebinding; init leaves it
	 * one past the bound port, and multiBind keeps it within localPortStart+1 to localPortEnd.
	 */
	private int localPort;
	private int localPortStart;
	private int localPortEnd;
	private volatile Selector selector;
	private ServerSocketChannel serverChannel;
	/**
	 * Shared receive buffer for UDP datagrams and TCP reads, used only on the selector thread;
	 * readRemain can fill it up to its 20480 bytes.
	 */
	private ByteBuffer dataBuf = ByteBuffer.allocate(20480);
	/**
	 * Copy-on-write because send, findClient and reOpen iterate it from other threads while run
	 * adds and removes clients.
	 */
	private CopyOnWriteArrayList<SocketChannel>clients = new CopyOnWriteArrayList<SocketChannel>();

	private DatagramChannel udpChannel;
	/**
	 * Time the last UDP connect request was sent, or 0 when none is pending; run limits its select
	 * to what is left of 25000 ms from this moment.
	 */
	private long udpWaiting = 0;

	/**
	 * Requests that arrived while another connect was running, served oldest first by connectNext.
	 */
	private ArrayList<WaitConnect> waitConnectList = new ArrayList<WaitConnect>();
	/**
	 * True from connect until the attempt for connectingName succeeds, fails or times out; read
	 * and changed under the object lock.
	 */
	private boolean isConnecting = false;
	private String connectingName = "";
	boolean keepZero = false; // serial data (vcomtcp): leading zero bytes are data

	
	public TcpChannel(int port,int localPortEnd){
		this.localPort = port;
		this.localPortEnd = localPortEnd;
		localPortStart = port;
	}
	
	/**
	 * Binds the server socket to the given port, where 0 lets the system choose and the chosen
	 * port is read back from the tail of the local address string. Example: bound to 6000,
	 * localPort becomes 6001, so later rebinding by multiBind(false) starts past the port the
	 * listener holds.
	 */
	public boolean init(ChannelReadCB cb){
		super.init(cb);
		try {
			selector = Selector.open();
			serverChannel =
					ServerSocketChannel.open();
			serverChannel.socket().setReuseAddress(true);
			serverChannel.socket().bind(
					new InetSocketAddress(localPort));
			if(localPort == 0){
				String tmp = serverChannel.getLocalAddress().toString();
				int pos = tmp.lastIndexOf(":");
				localPort = EUtil.strToInt(tmp.substring(pos+1));
			}
			localPort++;
			System.out.println("TcpChannel local Port:" + localPort);
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);		
		} catch (IOException e) {
			e.printStackTrace();
			ELog.Log(ELog.BOTHLOG,"TcpService: Port "+localPort+" is not availible!");
			return false;
		}
		inited = true;
		return true;
	}
	
	/**
	 * Closes the server channel and binds a new one, with up to 19 attempts and pauses between
	 * them; local binds localPortStart, otherwise localPort is bound and then advanced. Example:
	 * start 5000, end 5010, binding 5010 moves localPort to 5011, past the end, so it wraps to
	 * 5001. A failed bind leaves localPort unchanged, so retries hit the same port, and if every
	 * attempt fails it still advances once.
	 */
	private void multiBind(boolean local){
		int times = 0;
		while( ++times < 20){
			try {
				if(serverChannel.isOpen()){
					serverChannel.close();
					Thread.sleep(100);
				}
				serverChannel = ServerSocketChannel.open();							
				serverChannel.socket().setReuseAddress(true);
				if(local == false){
					System.out.println("localPort:" + localPort);
					serverChannel.bind(
							new InetSocketAddress(localPort));
					localPort++;
					if(localPort > localPortEnd){
						localPort = localPortStart + 1;
					}
					
				}
				else{
					serverChannel.socket().bind(
							new InetSocketAddress(localPortStart));
				}
				System.out.println("multBind OK::try times="+times);
				return;
			} catch (IOException e) {
				System.out.println("multBind NOK::try times="+times);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		localPort++;
		if(localPort > localPortEnd){
			localPort = localPortStart + 1;
		}
	}
	/**
	 * Builds a new selector around a freshly bound server channel and re-registers every client,
	 * since their keys on the closed selector are gone. With local it closes UDP, server channel
	 * and selector itself and rebinds localPortStart, but does nothing while a connect runs, so
	 * callers clear isConnecting first; without local the caller has already closed them and
	 * localPort is bound.
	 */
	private synchronized void reOpen(boolean local){
		try {
			if(local){
				if(isConnecting == true){
					return;
				}				
			}
			if(local == true){
				if(udpChannel != null && udpChannel.isOpen()){
					udpChannel.close();
					udpWaiting = 0;
				}
				if(serverChannel != null && serverChannel.isOpen()){
					serverChannel.close();
				}
				selector.close();
				Thread.sleep(100);
			}

			selector = Selector.open();
			multiBind(local);
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
			for(SocketChannel sock : clients){
				sock.register(selector, SelectionKey.OP_READ);
			}
			System.out.println("serverchannel reopened!");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Opens the selector run waits on during a connect: the UDP channel bound to localPort plus
	 * every client, then sends the encrypted request naming that port to the bridge server and
	 * stamps udpWaiting. If no device matches, no selector is opened and run idles on the closed
	 * one until the connect timeout reopens the listener.
	 */
	private void sendConnect(String name,String type) throws IOException, InterruptedException {
		
		DeviceManager devMan = DeviceManager.sharedInstance();
		Device dev = devMan.findByMac(name);
		if(dev == null){
			return;
		}
		
		selector = Selector.open();
		udpChannel =
				DatagramChannel.open();
		udpChannel.socket().setReuseAddress(true);
		udpChannel.socket().bind(new InetSocketAddress(localPort));
		udpChannel.configureBlocking(false);
		udpChannel.register(selector, SelectionKey.OP_READ);

		for(SocketChannel sock : clients){
			sock.register(selector, SelectionKey.OP_READ);
		}
		
		String str = IotCmd.cmdUdpPathConnectReq(type,localPort,name);
		InetSocketAddress sa = new InetSocketAddress(
				MainChannel.dalnoVelAddr,MainChannel.dalnoVelPort);
		byte []b = AESCrypt.HFEncrypt(str.getBytes("utf-8"));
		if(b == null){
			return;
		}
		ByteBuffer buf = ByteBuffer.wrap(b);


		ELog.Log(ELog.BOTHLOG,"Send:"+str+",To:"+
				MainChannel.dalnoVelAddr+"/"+MainChannel.dalnoVelPort);
		udpChannel.send(buf, sa);
		udpWaiting = EUtil.getNowMillis();
	}
	private Timer timerTimeout = new Timer();
	/**
	 * Replaces any earlier timeout timer, so only the latest attempt can time out. After t ms it
	 * fails the attempt only if the same device is still connecting. connectNext defers through a
	 * timer that needs this lock, so connectingName still names the failed device when the
	 * callback runs, and isConnecting is cleared first so reOpen(true) is not skipped.
	 */
	private void connectTimeout(String name,int t){
		timerTimeout.cancel();
		timerTimeout.purge();
		timerTimeout = new Timer();

		timerTimeout.schedule(new TimerTask() {
			@Override
			public void run() {
				System.out.println("Connect Timer!");
				synchronized (TcpChannel.this) {
					if(isConnecting && connectingName.equals(name)){
						System.out.println("stop connect 3");
						isConnecting = false;
						connectNext(500);
						readCB.cb(ChannelReadCB.STATE_CONNECT_FAIL, null,"",0,connectingName);
						reOpen(true);
					}
				}
			}
		},t);
		
	}
	/**
	 * Returns true unless super.connect refuses; the outcome arrives later through the read
	 * callback. The listener and selector are closed before sendConnect so run switches to the new
	 * UDP selector, and the 25000 ms timeout matches the UDP wait in run.
	 */
	public synchronized boolean connect(String devName,String type){
		if(super.connect(devName, type) == false){
			return false;
		}
		
		// only one connect at a time, the rest are queued
		if(isConnecting){
			WaitConnect wc = new WaitConnect(devName, type);
			waitConnectList.add(wc);
			return true;
		}
		isConnecting = true;
		connectingName = devName;
		try {
			if(udpChannel != null && udpChannel.isOpen()){
				udpChannel.close();
				udpWaiting = 0;
			}
			if(serverChannel != null && serverChannel.isOpen()){
				serverChannel.close();
			}
			selector.close();
			Thread.sleep(100);

			sendConnect(devName, type);
			connectTimeout(devName, 25000);
		} catch (IOException e) {
			e.printStackTrace();
			// as at the timeout: this connect failed, the next one goes, the server channel listens again
			isConnecting = false;
			connectNext(500);
			readCB.cb(ChannelReadCB.STATE_CONNECT_FAIL, null,"",0,devName);
			reOpen(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Makes two connect attempts of 100 ms each, 100 ms apart, ignoring failures; the outcome is
	 * not reported to the caller.
	 */
	private void helloConnect(Socket sock,InetSocketAddress da)
	{
		try{
			sock.connect(da,100);
		}
		catch(IOException e1){
			
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try{
			sock.connect(da, 100);
		}
		catch(IOException e1){
			
		}
	}
	/**
	 * Stops listening; with a nonzero desPort it connects out to the peer from a socket bound to
	 * localPort with linger 0, so closing resets the connection instead of lingering, and
	 * reOpen(false) then listens on that same localPort. A desPort of 0 skips the outgoing
	 * attempt. Returns true on every path.
	 */
	public synchronized boolean hello(String name,String desIp,int desPort)
	{
		System.out.println("Tcp channel Hello!");
		
		Socket sock = new Socket();
		
		try {
			
			if(udpChannel != null && udpChannel.isOpen()){
				udpChannel.close();
				udpWaiting = 0;
			}
			if(serverChannel != null && serverChannel.isOpen()){
				serverChannel.close();
			}
			selector.close();
			Thread.sleep(100);
			sock.setReuseAddress(true);
			if(desPort == 0){
				reOpen(false);
				sock.close();
				return true;
			}
			InetSocketAddress da = new InetSocketAddress(desIp,desPort);
			// connect out from the local listening port to open a path to the peer
			sock.bind(new InetSocketAddress(localPort));

			sock.setReuseAddress(true);
			sock.setSoLinger(true, 0);
			sock.setSoTimeout(150);
			sock.setTcpNoDelay(true);
			System.out.println("try connect to:"+desIp+"/"+desPort);
			helloConnect(sock,da);
				
			System.out.println("sock close 1!");
			sock.close();

		} catch (SocketException e) {

		} catch (IOException e) {
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Closes the socket when an exception skipped the close above.
		if(sock != null && sock.isClosed() == false){
			try {
				System.out.println("sock close!");
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		reOpen(false);
		return true;
	}
	
	
	/**
	 * Parses each client's remote address string in the form /ip:port and returns the first match,
	 * or null; clients whose address cannot be read are skipped.
	 */
	public SocketChannel findClient(String desIp,int desPort)
	{
		for(SocketChannel sock : clients){
			try {
				String ipAddr = sock.getRemoteAddress().toString();
				String[] splits = ipAddr.split(":");
				String peerIp = splits[0].substring(1);
				int peerPort = EUtil.strToInt(splits[1]);
				if(peerIp.equals(desIp)&&peerPort == desPort){
					return sock;		
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;			
	}
	
	/**
	 * Writes the UTF-8 text to the matching client; when no client matches or the write throws,
	 * that client is closed and dropped and false is returned.
	 */
	public boolean send(String str,String desIp,int desPort){
		if(super.send(str, desIp, desPort) == false){
			return false;
		}
		SocketChannel client = findClient(desIp,desPort);
		if(client != null){
			try {
				ByteBuffer buf = ByteBuffer.wrap(str.getBytes("UTF-8"));
				client.write(buf);
				ELog.Log(ELog.BOTHLOG,"Send:"+str+",To:"+desIp+"/"+desPort);
				return true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		colseClient(desIp,desPort);
		return false;
	}
	
	/**
	 * Same as the text send, for raw bytes.
	 */
	public boolean send(byte []b,String desIp,int desPort){
		if(super.send(b, desIp, desPort) == false){
			return false;
		}
		SocketChannel client = findClient(desIp,desPort);
		if(client != null){
			try {
				ByteBuffer buf = ByteBuffer.wrap(b);
				client.write(buf);
				ELog.Log(ELog.BOTHLOG,"Send:Bytes"+",To:"+desIp+"/"+desPort);
				return true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		colseClient(desIp,desPort);
		return false;
	}
	
	public void colseClient(String desIp,int desPort)
	{
		SocketChannel client = findClient(desIp,desPort);
		if(client != null){
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			clients.remove(client);
	
		}
	}
	/**
	 * Closing errors are ignored; setting closed ends the run loop after its current pass.
	 */
	public void close(){
		super.close();
		
		try {
			selector.close();
			serverChannel.close();
			if(udpChannel != null)
				udpChannel.close();
			udpWaiting = 0;
		} catch (IOException e) {
		}
		inited = false;
		closed = true;
	}
	
	/**
	 * Serves both UDP datagrams and TCP reads: copies the buffer's remaining bytes, decrypts them
	 * when they come from the bridge server's IP and drops them if decryption yields null, then
	 * passes them to the callback.
	 */
	private void tcpRecv(ByteBuffer buf,String fromIp,int fromPort){
		byte []b = new byte[buf.remaining()];
		buf.get(b);
		// data from the bridge server is encrypted
		if(fromIp.equals(MainChannel.dalnoVelIp)){
			b = AESCrypt.HFDecrypt(b);
			if(b == null){
				return ;
			}				
		}
			

		ChannelCmdInfo info = readCB.cb(ChannelReadCB.STATE_RECEIVED, b, fromIp, fromPort,null);
		if(info != null&& info.devMac != null && info.devMac.equals(connectingName)){
			int cid = info.cid;
		}
	}
	
	// a device reads this client itself (Device.channelRead): the selector thread leaves it alone meanwhile
	private volatile String delayReadIp = "";
	private volatile int delayReadPort = 0;
	/**
	 * Marks one client as read elsewhere and releases the previous one: run sets a marked client's
	 * interest to none once readable, and this restores OP_READ on the previous client and wakes
	 * the selector. The previous client is looked up before the fields change, so only one client
	 * is held back at a time.
	 */
	public void delayRead(String strIp, int port){
		SocketChannel sock = findClient(delayReadIp, delayReadPort);
		delayReadIp = strIp;
		delayReadPort = port;
		SelectionKey key = (sock != null) ? sock.keyFor(selector) : null;
		if(key != null && key.isValid()){
			key.interestOps(SelectionKey.OP_READ);
			selector.wakeup();
		}
	}

	private Timer delayTimer = new Timer();
	/**
	 * Starts the oldest queued request after wait ms. If another connect is running by then,
	 * connect queues a new copy at the tail and the head entry is removed, so the request moves to
	 * the back.
	 */
	private void connectNext(int wait){
		if(waitConnectList.size() == 0){
			return;
		}
		delayTimer.schedule(new TimerTask(){
			public void run(){
				synchronized (TcpChannel.this) {
					if(waitConnectList.size() > 0){
						WaitConnect wc = waitConnectList.get(0);
						connect(wc.devName,wc.type);
						waitConnectList.remove(wc);					
					}
				}
			};
		}, wait);	
	}

	@Override
	public void run() {
		// Loops until close sets closed.
		while(closed == false){
			SocketChannel sockClient = null;
	    	try {
	    		if(!selector.isOpen()){
	    			System.out.println("Select closed");
	    			Thread.sleep(1000);
	    			continue;
	    		}
	    		Selector selected = selector;
	    		// While a UDP request is pending, select waits only for what is left of 25000 ms;
	    		// sent 10000 ms ago gives 15000. At 0 or below no select is done and the expiry
	    		// check below runs at once.
	    		if(udpWaiting == 0){
	    			selected.select();		    			
	    		}
	    		else{
	    			long now = EUtil.getNowMillis();
	    			int wait = (int)(25000 - (now - udpWaiting));
	    			System.out.println("Wait:"+wait);
	    			if(wait > 0){
	    				selected.select(wait);				    				
	    			}
	    			else{
	    				System.out.println("Wait:"+wait);
	    			}
	    		}

				// timers and callers replace the selector, the server channel and the clients under the same lock:
				// a selector replaced meanwhile is waited on again
				synchronized (this) {
		    		if(!selector.isOpen() || selector != selected){
		    			continue;
		    		}
			        Iterator iter = selector.selectedKeys().iterator();
			        while(iter.hasNext()){
			        	SelectionKey key = (SelectionKey)iter.next();
			        	iter.remove();
			        	// A UDP reply is read whole into dataBuf and handed on with the sender's
			        	// address.
			        	if(key.channel() == udpChannel) {
			        		InetSocketAddress addr = (InetSocketAddress)udpChannel.receive(dataBuf);
			        		dataBuf.flip();
			        		tcpRecv(dataBuf,addr.getAddress().toString().substring(1),addr.getPort());
			        		dataBuf.clear();
			        	}
			        	else{		        		
				        	if(key.channel() == serverChannel){
			                    // The new client is registered and kept before the callback
			                    // decides; a null reply closes it again. A reply whose devMac is
			                    // the device being connected ends the attempt, schedules the next
			                    // request in 5000 ms and listens on the start port again.
			                    SocketChannel clientChannel = serverChannel.accept();
			                    String ipAddr = clientChannel.getRemoteAddress().toString();
			                    System.out.println("TcpService:accept a socket:"+ipAddr+",localPort:"+localPort);
								String[] splits = ipAddr.split(":");
								String fromIp = splits[0].substring(1);
								int fromPort = EUtil.strToInt(splits[1]);
			                    clientChannel.configureBlocking(false);
			                    clientChannel.register(selector, SelectionKey.OP_READ);
			                    clients.add(clientChannel);
			                    ChannelCmdInfo info = readCB.cb(ChannelReadCB.STATE_TCPCONNECT, null, fromIp, fromPort,connectingName);
								if(info == null){
									clientChannel.close();
									clients.remove(clientChannel);
									System.out.println("Disconnect:"+fromIp+"/"+fromPort);
									continue;
								}
								if(info.devMac.equals(connectingName)){
									System.out.println("stop connect 1");
									isConnecting = false;
									connectNext(5000);
									reOpen(true);
								}


			                    continue;
				        	}
				        	else{
								sockClient = (SocketChannel)key.channel(); 
								String ipAddr = sockClient.getRemoteAddress().toString();
								String[] splits = ipAddr.split(":");
								String fromIp = splits[0].substring(1);
								int fromPort = EUtil.strToInt(splits[1]); 
								// A client read through delayRead is taken out of selection until
								// delayRead moves on to another address.
								if(fromIp.equals(delayReadIp) && fromPort == delayReadPort){
									key.interestOps(0);
									continue;
								}
					        	dataBuf.clear();
					            int readn = sockClient.read(dataBuf);
					            if(readn > 0){
					            	// A read of 1400 bytes or more is taken as part of a larger
					            	// message; readRemain appends the rest and readn becomes the
					            	// total.
					            	if(readn >= 1400){
					            		readn = readRemain(sockClient);
					            	}
					            	byte []b = dataBuf.array();
					            	System.out.println("TcpChannel recved::len="+readn+",first Byte="+b[0]);
					            	// skip leading zero bytes
					            	if(b[0] == 0 && !keepZero){
					            		int pos = 0;
					            		while(pos < readn && b[pos] == 0){
					            			pos++;
					            		}
					            		if(pos >= readn){				            			
					            			dataBuf.clear();
					            			continue;
					            		}
					            		byte []bb = new byte[readn - pos];
					            		System.arraycopy(b, pos, bb, 0, readn - pos);
					            		dataBuf.clear();
					            		dataBuf.put(bb);
					            	}
					            	dataBuf.flip();
					            	tcpRecv(dataBuf,fromIp,fromPort);
					                dataBuf.clear();
					            }
					            else if(readn < 0){
					            	System.out.println("Sock closed!");
					            	sockClient.close();
					            	clients.remove(sockClient);
						        	readCB.cb(ChannelReadCB.STATE_DISCONNECT, null, fromIp, fromPort,null);
					            }
				        	}			        		
			        	}

			        }
					// If the UDP channel is still open after the keys are handled, a request older
					// than 25000 ms closes it and rebinds on localPort, and any connect still
					// running is ended, the next scheduled in 500 ms, and the listener moved back
					// to the start port.
					if(udpChannel != null && udpChannel.isOpen()){
			        	if(udpWaiting > 0){
			        		long now = EUtil.getNowMillis();
			        		if(now - udpWaiting > 25000){
			        			udpWaiting = 0;
			        			udpChannel.close();
			        			reOpen(false);
			        		}		        		
			        	}
		        	
		        		if(isConnecting){
			        		System.out.println("stop connect 2");
			        		isConnecting = false;
			        		connectNext(500);
			        		reOpen(true);
		        		}
					}
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("TcpChannel exception!");
				e.printStackTrace();
				// An I/O error during a client read drops that client and reports a disconnect;
				// errors elsewhere are only logged and the loop goes on.
				if(sockClient != null){
					try {
						String ipAddr = sockClient.getRemoteAddress().toString();
						String[] splits = ipAddr.split(":");
						String fromIp = splits[0].substring(1);
						int fromPort = EUtil.strToInt(splits[1]);						
						sockClient.close();
		            	clients.remove(sockClient);
			        	readCB.cb(ChannelReadCB.STATE_DISCONNECT, null, fromIp, fromPort,null);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
	// keeps reading into dataBuf while full-size chunks arrive; returns total length
	private int readRemain(SocketChannel sock ) throws IOException{
		// Waits up to 1000 ms per chunk on a temporary selector and reads at most 1600 bytes or
		// the space left in dataBuf. Example: after a first read of 1400, reads of 1500 then 300
		// end the loop with 3200. A read of 0 or -1 or a full dataBuf also ends it; readn starts
		// at 1400 so at least one read is made.
		Selector sel = Selector.open();
		sock.register(sel, SelectionKey.OP_READ);
		int readn = 1400;
		ByteBuffer buf = ByteBuffer.allocate(1600);
		while(readn >= 1400){
			if(!dataBuf.hasRemaining()){
				break;
			}
			sel.select(1000);
			buf.clear();
			buf.limit(Math.min(buf.capacity(), dataBuf.remaining()));
			readn = sock.read(buf);
			if(readn > 0){
				buf.flip();
				dataBuf.put(buf);
				System.out.println("readRemain:len="+dataBuf.position());
			}
			else{
				break;
			}				
		}
		sel.close();
		return dataBuf.position();
	}
	/**
	 * A queued connect request: the device name and type passed to connect when its turn comes.
	 */
	class WaitConnect{
		public WaitConnect(String devName,String type){
			this.devName = devName;
			this.type = type;
		}
		String devName;
		String type;
	}
}
