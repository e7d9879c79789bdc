/*
 * Carries the network side of a TCP-CLIENT or UDP path on its own thread. A one-permit semaphore
 * gates the worker: the constructor takes the permit so run waits, start gives it back, pause
 * takes it again and closes the socket, and stop sets delete and releases it. While started, each
 * round opens a socket, forwards every chunk read to vthrough.doSendToModule until start clears or
 * a read yields nothing, then closes it and sleeps 3 s before reopening.
 */
package vcom;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

public class VthroughSock implements Runnable {

	public String sockType;
	public String destAddr;
	public int destPort;
	public String srcAddr;
	public int srcPort;
	public Vthrough vthrough;

	/**
	 * Written by the path's threads and read by the worker loop, hence volatile.
	 */
	public volatile boolean start = false;
	public volatile boolean delete = false;
	
	private Semaphore semaphore;
	
	private DatagramChannel  udpChannel;
	private SocketChannel tcpChannel;
	
	private ByteBuffer dataBuf = ByteBuffer.allocate(8192);
	
	public VthroughSock(String type,
			String destAddr,
			int destPort,
			String srcAddr,
			int srcPort,
			Vthrough vth) {
		if(type.equals("TCP-CLIENT") || type.equals("TCP-SERVER")) {
			this.sockType = "TCP";
		} else
			this.sockType = "UDP";
		this.sockType = type;
		this.destAddr = destAddr;
		this.destPort = destPort;
		this.srcAddr = srcAddr;
		this.srcPort = srcPort;
		this.vthrough = vth;
		
		semaphore = new Semaphore(1);
		lock(); // 只有透传存在，并且处于连接状态的情况下。
	}

	private boolean initSocket() {

		try {
			// sockType holds the constructor's type string, so TCP-CLIENT makes a blocking connect
			// here and other types open a datagram channel.
			if(sockType.equals("TCP") || sockType.equalsIgnoreCase("TCP-CLIENT")) {
				InetSocketAddress da = new InetSocketAddress(destAddr,destPort);
				tcpChannel = SocketChannel.open();
				tcpChannel.connect(da);
			} else {
				udpChannel = DatagramChannel.open();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	public void start() {
		if (start == false) {
			start = true;
			unlock();
		}
	}

	public void pause() {
		if (start == true) {
			start = false;
			// The worker waits at its next lock; closing the socket ends a read blocked on it with
			// an IOException.
			lock();
			closeSocket();
		}

	}

	public void stop() {
		delete = true;
		unlock(); // a worker that waits for a start wakes up and ends
	}

	public void send(ByteBuffer buffer) {
		try {
			if ((sockType.equals("TCP") || sockType.equalsIgnoreCase("TCP-CLIENT"))
					&& tcpChannel!=null && tcpChannel.isOpen()) {

				tcpChannel.write(buffer);
			} else if (sockType.equals("UDP") && udpChannel!=null && udpChannel.isOpen()) {
				InetSocketAddress da = new InetSocketAddress(destAddr,destPort);
				// Each datagram goes to destAddr:destPort, resolved again on every call.
				udpChannel.send(buffer,da);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private int readSocket() throws IOException {
		
		if ((sockType.equals("TCP") || sockType.equalsIgnoreCase("TCP-CLIENT"))
				&& tcpChannel!=null && tcpChannel.isOpen()) {
			return tcpChannel.read(dataBuf);
		} else if (sockType.equals("UDP") && udpChannel!=null && udpChannel.isOpen()) {
			udpChannel.receive(dataBuf);
			// receive returns the sender, not a length, so the count is the buffer position; a
			// datagram over 8192 bytes is cut to fit.
			return dataBuf.position();
		}
		return 0;
	}
	
	private void closeSocket() {
		try {
			if ((sockType.equals("TCP") || sockType.equalsIgnoreCase("TCP-CLIENT") )
					&& (tcpChannel != null && tcpChannel.isOpen())) {
				if(tcpChannel != null && tcpChannel.isOpen()) {
					tcpChannel.close();
				}
			} else if (sockType.equals("UDP") && udpChannel!=null && udpChannel.isOpen()) {
				if(udpChannel != null && udpChannel.isOpen()) {
					udpChannel.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (delete == false) {
			System.out.println("Vthrough Sock loop!");
			// Blocks until a permit is free, i.e. after start, then returns it at once so pause
			// can take it again.
			lock();
			unlock();
			if (delete)
				break;
			// 如果透传是连接上
			if (initSocket()) {
				try {
					while (start) {
						System.out.println("Vthrough Sock loop_2!");
						dataBuf.clear();
						readSocket();
						// The position stays 0 on TCP end of stream (-1) or an empty read, which
						// ends this connection.
						if (dataBuf.position() <= 0) {
							closeSocket();
							break;
						}

						dataBuf.flip();
						vthrough.doSendToModule(dataBuf);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				closeSocket();
				try {
					// While started, a refused or dropped connection is retried about every 3 s.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void lock() {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void unlock() {
		semaphore.release();
	}

}
