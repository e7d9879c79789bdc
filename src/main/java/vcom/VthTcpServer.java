/*
 * Runs one shared TCP listener on the Prof port and pairs each accepted connection with the
 * Vthrough path whose destPort equals the connection's remote port. The selector thread started by
 * sharedInstance accepts and reads; each chunk it reads goes to the paired path's doSendToModule,
 * and send writes a path's data back to its channel. Paths and connections can register in either
 * order, so half-filled TcpClient entries wait in tcpClientList for their other side.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import main.Prof;

import util.EUtil;

public class VthTcpServer implements Runnable {

	static private VthTcpServer instance = null;
	/**
	 * Reused for every read on the selector thread, so one read takes at most 2048 bytes and any
	 * rest is read on a later select round.
	 */
	private ByteBuffer dataBuffer = ByteBuffer.allocate(2048);
	private ServerSocketChannel serverChannel;
	private Selector selector;

	// the pass-throughs and the selector thread change it: each walk holds this server's lock
	private ArrayList<TcpClient> tcpClientList = new ArrayList<>();

	private VthTcpServer() {

	}
	
	/**
	 * Binds and starts the selector thread on first use; if binding fails it returns null and
	 * leaves instance null, so the next call tries again.
	 */
	static public VthTcpServer sharedInstance() {

		if (instance == null) {
			instance = new VthTcpServer();
			if (instance.init() == false) {
				instance = null;
				return instance;
			}
			Thread th = new Thread(instance);
			th.start();
		}
		return instance;
	}
	
	/**
	 * Attaches vp to the first connection whose remote port equals vp.destPort, else adds an entry
	 * with only vp for a later accept to fill; an entry whose address cannot be read is skipped.
	 */
	public synchronized void regist(Vthrough vp) {

		for (int i = 0; i < tcpClientList.size(); ++i) {
			TcpClient client = tcpClientList.get(i);
			try {
				//client.channel == null,说明这个对应的链接是透传转发的链接。这个链接已经在上层有目标了。
				if (client.channel == null)
					continue;
				String strAddr = client.channel.getRemoteAddress().toString();
				int index = strAddr.indexOf(':');
				Integer port = EUtil.strToInt(strAddr.substring(index + 1));
				if (port != vp.destPort)
					continue;
				//当前Vthrough所指向的连接有对应的链接存在，就不新生成链接了 
				client.vp = vp;
				//如果TcpClient有了透传存在，在新的链接过来的时候，就不新生成客户端，而是把链接赋给第一个抢到链接的透传 
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		tcpClientList.add(new TcpClient(vp));
	}

	/**
	 * The accepted channel joins the first entry whose path waits on this port, else gets an entry
	 * of its own with no path.
	 */
	public synchronized void regist(SocketChannel ch,int port) {
		for (int i = 0; i < tcpClientList.size(); ++i) {
			TcpClient client = tcpClientList.get(i);
			if (client.vp == null || client.vp.destPort != port)
				continue;
			client.channel = ch;
			return;
		}
		tcpClientList.add(new TcpClient(ch));
	}

	/**
	 * The entry survives while its channel is still open, so a path registering again on that port
	 * finds the connection.
	 */
	public synchronized void unRegist(Vthrough vp) {

		for (int i = 0; i < tcpClientList.size(); ++i) {
			TcpClient client = tcpClientList.get(i);
			if (client.vp != vp)
				continue;
			client.vp = null;
			if(client.channel==null || !client.channel.isOpen()) {
				client.channel = null;
				tcpClientList.remove(client);
			}
			return;
		}
	}

	public synchronized void unRegist(SocketChannel ch) {

		for (int i = 0; i < tcpClientList.size(); ++i) {
			TcpClient client = tcpClientList.get(i);
			if (client.channel != ch)
				continue;
			client.channel = null;
			//如果有透传存在，就不要删除TcpClient，只是断开原来的链接就可以了
			if(client.vp==null) {
				client.vp = null;
				tcpClientList.remove(client);
			}
			return;
		}
	}

	public synchronized Vthrough findVPath(int port) {
		for (int i = 0; i < tcpClientList.size(); ++i) {
			TcpClient client = tcpClientList.get(i);
			if (client.vp != null && client.vp.destPort == port) {
				return client.vp;
			}
		}

		return null;
	}

	/**
	 * Null while the matching path still waits for a connection.
	 */
	public synchronized SocketChannel findChannel(int port) {

		for (int i = 0; i < tcpClientList.size(); ++i) {
			TcpClient client = tcpClientList.get(i);
			if (client.vp != null && client.vp.destPort == port) {
				return client.channel;
			}
		}

		return null;
	}

	public void send(ByteBuffer buf,Vthrough vp) {

		SocketChannel channel = findChannel(vp.destPort);
		if (channel != null) {
			try {
				// The channel is non-blocking, so one write sends only what the socket buffer
				// takes at that moment.
				channel.write(buf);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean init() {
		
		Prof prof = Prof.sharedInstance();

		try {

			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().bind(new InetSocketAddress(prof.vthServerPort));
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
				// substring(1, index) drops the leading character of the address text; for text
				// ending in ':40000', port becomes 40000, the key matched against destPort.
				String strIp = addr.substring(1, index);
				Integer port = EUtil.strToInt(addr.substring(index + 1));
				if (port == null)
					return;

				System.out.println("TcpService:accept a socket:" + strIp + "/" + port);

				clientChannel.configureBlocking(false);
				clientChannel.register(selector, SelectionKey.OP_READ);
				regist(clientChannel,port);
				
			} else {
				SocketChannel sock = (SocketChannel) channel;
				this.dataBuffer.clear();
				
				int readn = sock.read(dataBuffer);
				// A result of -1 (peer closed) or 0 detaches the channel from its entry and closes
				// it.
				if (readn <= 0) {
					unRegist((SocketChannel) channel);
					sock.close();
					return;
				}

				String addr = sock.getRemoteAddress().toString();
				int index = addr.indexOf(':');
				Integer port = EUtil.strToInt(addr.substring(index + 1));
				if (port == null)
					return;

				this.dataBuffer.flip();
				Vthrough vth = findVPath(port);
				if (vth != null) {
					vth.doSendToModule(dataBuffer);
				}
			}
		} catch (IOException e) {

			// Only a client connection is closed on error; the listener keeps running.
			if (channel != serverChannel && channel.isOpen()) {
				try {
					unRegist((SocketChannel)channel);
					channel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		
	}

	@Override
	public void run() {
		
		while(true) {
			SelectionKey k = null;
			try {
				selector.select();
				Set readyKeys = selector.selectedKeys();
				Iterator iter = readyKeys.iterator();
				
				while (iter.hasNext()) {
					k = (SelectionKey) iter.next();
					// Selected keys stay in the set until removed, so without this a key would be
					// handled again after the next select.
					iter.remove();
					process(k);
				}
				
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}

	/**
	 * A pairing slot: only vp while a path waits, only channel while a connection has no path,
	 * both once paired.
	 */
	class TcpClient {
		public Vthrough vp;
		public SocketChannel channel;

		public TcpClient(Vthrough vp) {
			this.vp = vp;
		}

		public TcpClient(SocketChannel ch) {
			channel = ch;
		}
	}


}
