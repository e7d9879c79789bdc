/*
 * Discovers devices by UDP broadcast and keeps those not already online in bcDevList. send
 * encrypts a payload with AESCrypt and prefixes a fixed header before sending it to the broadcast
 * address and port from Prof. run waits on a selector forever and passes each datagram through
 * checkHead, decryption, getMac and updateBCDevice. New entries refresh DlgBroadCast's table when
 * that dialog exists.
 */
package main;

import device.Device;
import device.DeviceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import ui.DlgBroadCast;

import util.AESCrypt;

public class BroadCastUdp implements Runnable
{
	public ArrayList<BCDevice> bcDevList = new ArrayList<BCDevice>();
	
	private static BroadCastUdp instance = new BroadCastUdp();
	private DatagramChannel udpChannel;
	private Selector selector;
	private String remoteIp = Prof.sharedInstance().broadcastIp;
	private int remotePort;
	
	// Packet header that prefixes every broadcast datagram
	private byte[] head = { 0x49, 0x4f, 0x54, 0x57, 0x4f, 0x52, 0x4b, 0x53, 0x48, 0x4f, 0x50 };
	
	private BroadCastUdp()
	{
		try
		{
			selector = Selector.open();
			udpChannel = DatagramChannel.open();
			// The channel must be non-blocking before it can register with the selector that run
			// waits on.
			udpChannel.configureBlocking(false);
			udpChannel.register(selector, SelectionKey.OP_READ);
			udpChannel.socket().setBroadcast(true);
			
			Prof prof = Prof.sharedInstance();
			remotePort = prof.udpPort;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static BroadCastUdp sharedInstance()
	{
		return instance;
	}
	
	/**
	 * Replaces rather than clears the list, so references taken earlier keep the old entries.
	 */
	public void clearBCDevList()
	{
		bcDevList = new ArrayList<BCDevice>();
	}
	
	public void send(byte[] data)
	{
		try
		{
			InetAddress addr = InetAddress.getByName(remoteIp);
			InetSocketAddress sa = new InetSocketAddress(addr, remotePort);
			byte[] sendB = null;
			
			if (data != null)
			{
				// Encrypt the data
				byte[] se_data = AESCrypt.HFEncrypt(data);
				
				sendB = new byte[head.length + se_data.length];
				System.arraycopy(head, 0, sendB, 0, head.length);
				System.arraycopy(se_data, 0, sendB, head.length, se_data.length);
			}
			else
			{
				sendB = new byte[head.length];
				System.arraycopy(head, 0, sendB, 0, head.length);
			}
	
			if (sendB != null)
			{
				ByteBuffer buf = ByteBuffer.wrap(sendB);
				udpChannel.send(buf, sa);
			}
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the bytes after the header, or null if the datagram is no longer than the header or
	 * any header byte differs; a matching 20-byte datagram yields its last 9 bytes.
	 */
	private byte[] checkHead(byte[] data)
	{
		if (data.length > head.length)
		{
			byte[] tmp = new byte[head.length];
			System.arraycopy(data, 0, tmp, 0, head.length);
			
			for (int i = 0; i < head.length; i++)
			{
				if (tmp[i] != head[i])
				{
					return null;
				}
			}

			if (data.length - head.length > 0)
			{
				byte[] ret = new byte[data.length - head.length];
				System.arraycopy(data, head.length, ret, 0, ret.length);
				
				return ret;
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	public BCDevice findBCDevice(String mac)
	{
		for (int i = 0; i < bcDevList.size(); i++)
		{
			BCDevice bcDev = bcDevList.get(i);
			if (bcDev.mac.equals(mac))
			{
				return bcDev;
			}
		}
		return null;
	}
	
	/**
	 * Drops replies from MACs that DeviceManager reports online; otherwise parses a new MAC into a
	 * list entry with its source address, or re-parses a known one in place.
	 */
	private void udpRecv(ByteBuffer buf, String fromIp, int port)
	{
		byte[] data = new byte[buf.remaining()];
		buf.get(data);
		data = checkHead(data);
		if (data != null)
		{
			// Decrypt the data
			byte[] de_data = AESCrypt.HFDecrypt(data);
			
			String mac = getMac(de_data);
			
			DeviceManager devMan = DeviceManager.sharedInstance();
			
			Device dev = devMan.findByMac(mac);
			if ( (dev != null) && dev.isOnline )
			{
				// Devices that are already online are ignored
			}
			else
			{
				BCDevice bcDev = findBCDevice(mac);
				if (bcDev == null)
				{
					// Only a reply that parses is added, so malformed replies leave the list
					// unchanged.
					bcDev = new BCDevice(mac, fromIp, port);
					bcDev = updateBCDevice(bcDev, de_data);
					if (bcDev != null)
					{
						bcDevList.add(bcDev);
			
						DlgBroadCast dlg = DlgBroadCast.sharedInstance();
						if (dlg != null)
						{
							dlg.updateTable(bcDevList);
						}
					}
				}
				else
				{
					// Fields are written only after the whole reply parses, so on failure the
					// entry keeps its old values and the null is ignored.
					updateBCDevice(bcDev, de_data);
				}
			}
		}
	}
	
	/**
	 * After the six MAC bytes come a length byte and that many type bytes, then two skipped bytes.
	 * Next is a length byte and a block holding the IPv4 address, gateway and DNS (four bytes
	 * each), a DHCP flag equal to 1 for on, and a mask if the block has 17 or more bytes. A 3-byte
	 * type spans bytes 7 to 9, so the block length sits at byte 12.
	 */
	private BCDevice updateBCDevice(BCDevice bcDev, byte[] data)
	{
		try
		{
			int pos = 6;
			int len = data[pos];
			byte[] tmp = new byte[len];
			System.arraycopy(data, pos + 1, tmp, 0, len);
			String devType = new String(tmp);
			
			pos = pos + len + 3;
			len = data[pos];
			tmp = new byte[len];
			System.arraycopy(data, pos + 1, tmp, 0, len);

			data = tmp;
			pos = 0;
			// Masking with 0xff gives octets from 0 to 255.
			String ipAddr = String.format("%d.%d.%d.%d", data[pos + 0] & 0xff, data[pos + 1] & 0xff, data[pos + 2] & 0xff, data[pos + 3] & 0xff);
			pos += 4;
			String gateWay = String.format("%d.%d.%d.%d", data[pos + 0] & 0xff, data[pos + 1] & 0xff, data[pos + 2] & 0xff, data[pos + 3] & 0xff);
			pos += 4;
			String dns = String.format("%d.%d.%d.%d", data[pos + 0] & 0xff, data[pos + 1] & 0xff, data[pos + 2] & 0xff, data[pos + 3] & 0xff);
			pos += 4;
			boolean dhcpEn = (data[pos] == 1);
			pos += 1;
			if (len >= 17)
			{
				bcDev.setMask = String.format("%d.%d.%d.%d", data[pos + 0] & 0xff, data[pos + 1] & 0xff, data[pos + 2] & 0xff, data[pos + 3] & 0xff);
			}
			
			bcDev.type = devType;
			bcDev.setIpAddr = ipAddr;
			bcDev.setGateWay = gateWay;
			bcDev.setDns = dns;
			bcDev.setDhcpEn = dhcpEn;
			
			return bcDev;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private String getMac(byte[] data)
	{
		if (data.length >= 6)
		{
			// Formats the first six bytes as twelve uppercase hex digits with no separators.
			String mac = String.format("%02X%02X%02X%02X%02X%02X", data[0], data[1], data[2], data[3], data[4], data[5]);
			return mac;
		}
		else
		{
			return null;
		}
	}
	
	public void run()
	{
		ByteBuffer dataBuf = ByteBuffer.allocate(1600);
		for (;;)
		{
			try
			{
				selector.select();
				
				// Get key set
				Set<SelectionKey> keys = selector.selectedKeys();
				Iterator<SelectionKey> iter = keys.iterator();
				
				while(iter.hasNext())
				{
					SelectionKey key = iter.next();
					
					// Remove from key set
					iter.remove();
					
					// 接收数据的Channel被激活
					if(key.channel() == udpChannel)
					{
						InetSocketAddress addr = (InetSocketAddress) udpChannel.receive(dataBuf);
						// flip exposes just the received bytes and clear readies the buffer again;
						// the substring drops the slash InetAddress.toString puts before a
						// host-less address.
						dataBuf.flip();
						//统一从这里处理接收到的UPD数据包
						udpRecv(dataBuf, addr.getAddress().toString().substring(1), addr.getPort() );
						dataBuf.clear();
					}
				}
			}	
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
