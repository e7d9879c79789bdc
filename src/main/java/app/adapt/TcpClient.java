/*
 * NIO TCP client adapter that reports connection state and received bytes to an ItfCB callback.
 * The constructor starts a worker thread in run(). That thread sleeps in 300 ms steps until
 * SetPara has stored the target and doConnect has connected and registered the channel for reads.
 * It then blocks in select and hands each read chunk to the callback as STATE_RECEIVED. doClose
 * tears down the selector and channel and reports STATE_DISCONN one second later on a timer
 * thread. doRemove sets removed so the loop ends.
 */
package app.adapt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class TcpClient extends ItfAdapt
		implements Runnable {
	private String servAddr;
	private int servPort;
	private int localPort;
	private boolean inited = false;
	private boolean connected = false;
	private boolean removed = false;
	private SocketChannel tcpChannel;
	private Selector selector;
	/**
	 * Reused for every read, so one callback carries at most 1024 bytes; a longer message arrives
	 * split across several callbacks.
	 */
	private ByteBuffer dataBuffer = ByteBuffer.allocate(1024);

	public TcpClient(int type,ItfCB callback)
	{
		super(type,callback);
		Thread thread = new Thread(this);
		thread.start();				
	}
	
	/**
	 * Must be called before doConnect, which reads servAddr and servPort.
	 */
	public void SetPara(String servAddr, int servPort,int localPort)
	{
		this.servAddr = servAddr;
		this.servPort = servPort;
		this.localPort = localPort;
		inited = true;
	}
	
	/**
	 * The connect runs while the channel is still blocking, so the caller waits until it succeeds
	 * or fails. On failure connected stays false and run keeps sleeping.
	 */
	public void doConnect() {
		if(removed == true) return;		
		try {
			selector = Selector.open();
			InetSocketAddress da = new InetSocketAddress(servAddr, servPort);
			tcpChannel = SocketChannel.open();
			tcpChannel.socket().setReuseAddress(true);
			// With 0 the OS picks the source port.
			if(localPort != 0)
				tcpChannel.socket().bind(new InetSocketAddress(localPort));
			tcpChannel.connect(da);
			// Must precede register, which accepts only non-blocking channels.
			tcpChannel.configureBlocking(false);
			tcpChannel.register(selector, SelectionKey.OP_READ);
			connected = true;
			
			System.out.println("Connected!!!");
			
			if(callback!=null){
				callback.cb(ItfCB.STATE_CONNECTED, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}

	public void doSend(byte[] buf) {
		try {
			if(connected == true && tcpChannel!=null && tcpChannel.isOpen()){
				System.out.println("TcpClient Send:"+EUtil.printByte(buf));									
				ByteBuffer bbuf = ByteBuffer.wrap(buf);
				tcpChannel.write(bbuf);
			}
			
		} catch (IOException e) {
			e.printStackTrace();					
			doClose();
		}	
	}

	public void doClose() {
		System.out.println("doClose!!");
		// The connected guard makes each connection report STATE_DISCONN once, 1000 ms later on a
		// new Timer thread.
		if(connected == true){
			connected = false;
			Timer timer= new Timer();    	 
			timer.schedule( new TimerTask(){
		        public void run(){		               
		        	if(callback!=null){
		               callback.cb(ItfCB.STATE_DISCONN, null);
		        	}
		        } 
			}, 1000);
		}		
		// Closing the selector releases a select blocked in run, which then sees it null or closed
		// and leaves its loop.
		if(selector!=null && selector.isOpen()){
			try {
				selector.close();
				selector = null;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		if(tcpChannel!=null && tcpChannel.isOpen()){					
			try {
				tcpChannel.close();
				tcpChannel.finishConnect();
				tcpChannel = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}							
		}		
	}
	
	public void doRemove(){
		System.out.println("do Remove!!!");
		this.removed = true;
		doClose();
	}
	
	public boolean isConnect(){
		return connected;
	}	
	
	public void run() {
		while(this.removed==false){
			if(inited==false || connected == false){
				EUtil.sleep(300);
				continue;
			}
			if(connected == false){
				continue;
			}

			try {
				// Only one channel is registered, so the code reads after each wakeup without
				// inspecting selected keys.
				selector.select();
				if(selector == null || selector.isOpen() == false){
					break;
				}
				
				dataBuffer.clear();
				// A result of -1 means the server closed the connection.
				if(tcpChannel.read(dataBuffer) < 0){
					doClose();
					continue;
				}
				dataBuffer.flip();
				if(callback!=null){
					byte[] b = new byte[dataBuffer.remaining()];
					dataBuffer.get(b);
					System.out.println("TcpClient Recv:"+EUtil.printByte(b));									
					callback.cb(ItfCB.STATE_RECEIVED, b);
				}
			} catch (IOException e1) {
				e1.printStackTrace();			
				doClose();
			}
		}
		
		// Runs after the loop exits, through doRemove or a closed selector, so resources are
		// released before the thread ends.
		doClose();
		
		EUtil.sleep(500);
	}	
}
