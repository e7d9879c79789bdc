/*
 * Serves one TCP-SERVER path: listens on the path's destPort and keeps at most one client, closing
 * the old client when a new one connects. Its own selector thread forwards each chunk read from
 * the client to vthrough.doSendToModule, while send writes module data to whatever client is
 * current. stop closes the client, listener and selector, which lets run leave its loop.
 */
package vcom;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import util.EUtil;

public class VthTcpServer2 implements Runnable {

	
	private ServerSocketChannel serverChannel;
	private Selector selector;
	
	private ByteBuffer dataBuffer = ByteBuffer.allocate(2048);
	
	/**
	 * Volatile because send and stop run on other threads than the selector loop that replaces it.
	 */
	private volatile SocketChannel tcpClient = null;
	public boolean inited = false;
	private Vthrough vthrough;
	
	public VthTcpServer2(Vthrough vth) {
		vthrough = vth;
		// On bind failure inited stays false and no thread starts, so send finds no client and
		// does nothing.
		if(init()==false) {
			return;
		}
		inited = true;
		Thread th = new Thread(this);
		th.start();
	}
	
	public void send(ByteBuffer buf) {
		SocketChannel client = tcpClient; // the selector thread may change it meanwhile
		// no TCP client connected yet
		if(client == null) {
			return;
		}
		try {
			client.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
			// The failed client is cleared only if still current, so a client accepted meanwhile
			// is kept.
			closeChannel(client);
			if(tcpClient == client)
				tcpClient = null;
		}
	}
	
	private void closeChannel(SocketChannel channel) {
		if(channel!=null && channel.isOpen()) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stop() {
		try {
			if(tcpClient!=null && tcpClient.isOpen()) {
				tcpClient.close();
				tcpClient = null;
			}
			
			if(serverChannel!=null && serverChannel.isOpen()) {
				serverChannel.close();
				// Closing the selector wakes the blocked select, and run then sees it closed and
				// ends.
				selector.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean init() {

		try {

			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();
			// Lets the port be bound again soon after an earlier server on it was closed.
			serverChannel.socket().setReuseAddress(true);
			serverChannel.socket().bind(new InetSocketAddress(vthrough.destPort));
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void process(SelectionKey key) {
		
		SelectableChannel channel = key.channel();

		try {
			if (channel == serverChannel) {
				SocketChannel clientChannel = serverChannel.accept();
				String addr = clientChannel.getRemoteAddress().toString();
				int index = addr.indexOf(':');
				String strIp = addr.substring(1, index);
				Integer port = EUtil.strToInt(addr.substring(index + 1));
				if (port == null)
					return;

				System.out.println("TcpService:accept a socket:" + strIp + "/" + port);

				clientChannel.configureBlocking(false);
				clientChannel.register(selector, SelectionKey.OP_READ);
				// The newest connection wins, so at most one client is served at a time.
				closeChannel(tcpClient);
				tcpClient = clientChannel;
				
			} else {
				// Keys of channels other than the current client are ignored.
				if(channel != tcpClient) {
					return;
				}
				
				this.dataBuffer.clear();
				//判读是否有数据来到
				int readn = tcpClient.read(dataBuffer);
				//没有数据来到说明客户端断开与透传之间的TCP连接
				if (readn <= 0) {
					closeChannel(tcpClient);
					tcpClient = null;
					return;
				}

				String addr = tcpClient.getRemoteAddress().toString();
				int index = addr.indexOf(':');
				Integer port = EUtil.strToInt(addr.substring(index + 1));
				if (port == null)
					return;

				this.dataBuffer.flip();
				vthrough.doSendToModule(dataBuffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(channel == tcpClient) {
				closeChannel(tcpClient);
				tcpClient = null;
				return;
			}
		}
	}
	
	@Override
	public void run() {

		while(true) {
			SelectionKey k = null;
			try {
				selector.select();
				// A closed selector or listener, as left by stop, ends the thread.
				if(selector==null||serverChannel==null||!selector.isOpen()||!serverChannel.isOpen())
					break;
				Set readyKeys = selector.selectedKeys();
				Iterator iter = readyKeys.iterator();
				
				while (iter.hasNext()) {
					k = (SelectionKey) iter.next();
					iter.remove();
					process(k);
				}
				
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}

}
