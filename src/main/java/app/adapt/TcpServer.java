/*
 * NIO TCP server adapter that listens on localPort, serves at most one client at a time and passes
 * that client's data to an ItfCB callback. doConnect binds the listening socket, sets inited and
 * reports STATE_CONNECTED once listening, before any client arrives. The worker thread started by
 * the constructor waits for inited, then loops on select. It accepts a client or reads from the
 * current one. connected tracks whether a client socket is attached and gates doSend.
 */
package app.adapt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class TcpServer extends ItfAdapt
		implements Runnable {
	private int localPort;
	private boolean inited = false;
	private boolean connected = false;
	private boolean removed = false;
	private ServerSocketChannel serverChannel;
	private SocketChannel clientChannel;
	private Selector selector;
	private ByteBuffer dataBuffer = ByteBuffer.allocate(1024);

	public TcpServer(int type,ItfCB callback){
		super(type,callback);
		Thread thread = new Thread(this);
		thread.start();		
	}
	
	/**
	 * Only stores the port; listening starts in doConnect.
	 */
	public void SetPara(int localPort)
	{
		this.localPort = localPort;
	}
	
	public void doConnect() {
		if(removed == true) return;
		
		try {
			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().setReuseAddress(true);
			// If binding fails, for example because the port is taken, the exception is only
			// printed and inited stays false, so run keeps sleeping.
			serverChannel.socket().bind(new InetSocketAddress(localPort)); 
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
			// Set only after registration succeeds, because run calls select on this selector as
			// soon as inited is true.
			inited = true;
			if(callback!=null){
				callback.cb(ItfCB.STATE_CONNECTED, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}					
	}

	public void doSend(byte[] buf) {
		try {
			// Data goes only to the attached client and is dropped when none is connected.
			if(connected == true && clientChannel!=null && clientChannel.isOpen()){
				System.out.println("TcpServer Send:"+EUtil.printByte(buf));									
				ByteBuffer bbuf = ByteBuffer.wrap(buf);
				clientChannel.write(bbuf);
			}						
		} catch (IOException e) {
			e.printStackTrace();				
			doClose();
		}	
	}

	public void doClose() {
		System.out.println("doClose!!");
		// Fires STATE_DISCONN once, 1000 ms later, and only when a client was attached; closing a
		// listener with no client reports nothing.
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
		if(selector!=null && selector.isOpen()){
			try {
				selector.close();
				selector = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Uses isConnected rather than isOpen, so a client channel that is open but no longer
		// connected is left as it is.
		if(clientChannel!=null && clientChannel.isConnected()){
			try {
				clientChannel.close();
				clientChannel = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}		
		}							
		if(serverChannel!=null && serverChannel.isOpen()){					
			try {
				serverChannel.close();
				serverChannel = null;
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
			if(inited==false){
				EUtil.sleep(300);
				continue;
			}
			try {
				selector.select();
				if(selector == null || selector.isOpen() == false){
					break;
				}
				
			    Iterator iter = selector.selectedKeys().iterator();
			    while (iter.hasNext()) {
			    	SelectionKey key = (SelectionKey) iter.next();
			    	// The key is removed from the selected set so the next select does not handle
			    	// it again.
			    	iter.remove();
					if (key.channel() == serverChannel){
						SocketChannel channel = serverChannel.accept();
						// While one client is connected, each further client is accepted and
						// closed at once.
						if(clientChannel != null && clientChannel.isConnected()){
							channel.close();
						}
						else{
							clientChannel = channel;
							connected = true;
							// Must precede register, which accepts only non-blocking channels.
							clientChannel.configureBlocking(false);						
							clientChannel.register(selector,SelectionKey.OP_READ);
						}
					}
					else if (key.channel() == clientChannel){
						dataBuffer.clear();
						// On -1 (client closed), only the client is dropped. The listener stays
						// registered, so the next client can be accepted.
						if(clientChannel.read(dataBuffer) < 0){
							clientChannel.close();
							connected = false;
							continue;
						}
						dataBuffer.flip();
						if(callback!=null){
							byte[] b = new byte[dataBuffer.remaining()];
							dataBuffer.get(b);
							System.out.println("TcpServer Recv:"+EUtil.printByte(b));									
							callback.cb(ItfCB.STATE_RECEIVED, b);
						}
					}						
			    }
			} catch (IOException e) {
				// An I/O error on accept or read drops only the current client; the listener and
				// the loop continue.
				e.printStackTrace();
				try {
					if(clientChannel != null)
						clientChannel.close();
					connected = false;
				} catch (IOException e1) {
					e1.printStackTrace();
				}	
			}
		}
		
		// Reached when removed is set or the selector was closed, so the listener and any client
		// are shut before the thread ends.
		doClose();
		
		EUtil.sleep(500);
	}
	
}
