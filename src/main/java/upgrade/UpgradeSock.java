/*
 * Finds devices on the local network over UDP and turns their replies into entries and state
 * changes in the shared device list. init opens a non-blocking datagram channel, starts run on a
 * new thread to receive, and starts a timer that broadcasts a discovery command every two seconds.
 * Each received datagram goes to udpRecv, which tells a binary packet with a fixed prefix apart
 * from a JSON text reply. udpRecv updates UpDeviceList and then notifies the one callback given to
 * init. The send methods use the same channel for outgoing commands.
 */
package upgrade;

import device.Jcmd;
import main.Prof;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import util.AESCrypt;
import util.EUtil;

public class UpgradeSock implements Runnable{
	private static UpgradeSock instance=null;
	private DatagramChannel udpChannel;
	private Selector selector;
	/**
	 * Target of the discovery broadcasts, read from the configuration once, when the instance is
	 * created.
	 */
	private String remoteIp=Prof.sharedInstance().broadcastIp;
	private int remotePort=48899;
	/**
	 * Prefix that marks a binary packet; checkHead strips it, and sendBroadCast sends it on its
	 * own.
	 */
	private byte[] head=new byte[]{73,79,84,87,79,82,75,83,72,79,80};
	private UpgradeSockCB callback;
	
	/**
	 * Checked on every timer tick; setting it false pauses the broadcasts without stopping the
	 * timer.
	 */
	public boolean autoScan=true;
	
	private UpgradeSock(){
		
	}
	
	public static UpgradeSock sharedInstance(){
		if(instance==null){
			instance=new UpgradeSock();
		}
		return instance;
	}
	
	public boolean init(UpgradeSockCB callback){
		// Stored before the receive thread starts, so the first reply can already reach it.
		this.callback=callback;
		try {
			selector=Selector.open();
			udpChannel=DatagramChannel.open();
			udpChannel.configureBlocking(false);
			// Registered for reads only; run is the only code that selects on this selector.
			udpChannel.register(selector, SelectionKey.OP_READ);
			udpChannel.socket().setBroadcast(true);
			Thread th=new Thread(this);
			th.start();
			
			//scan for device.
			doScan();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Encodes with the platform's default charset and returns true whether or not the send worked;
	 * errors are only printed.
	 */
	public boolean send(String message,String desIp,int desPort){
		System.out.println("Send:"+message+" to:"+desIp+"/"+desPort);
		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa=new InetSocketAddress(addr,desPort);
			ByteBuffer buf = ByteBuffer.wrap(message.getBytes());
			udpChannel.send(buf, sa);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
		
	public boolean send(byte[] bytes,String desIp,int desPort){
		System.out.println("Send:"+bytes.length+" to:"+desIp+"/"+desPort);
		try {
			InetAddress addr = InetAddress.getByName(desIp);
			InetSocketAddress sa=new InetSocketAddress(addr,desPort);
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			udpChannel.send(buf, sa);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	int broadCastTimes=0;
	
	public void sendBroadCast(){
		broadCastTimes++;
		// Skips the first two calls. With the timer's 1000 ms delay and 2000 ms period, the bare
		// prefix first goes out on the third tick, about five seconds in, and then on every tick.
		if(broadCastTimes<3) return;
		try {
			InetAddress addr = InetAddress.getByName(remoteIp);
			InetSocketAddress sa=new InetSocketAddress(addr,remotePort);
			byte[] sendBytes=new byte[head.length];
			System.arraycopy(head, 0, sendBytes, 0, head.length);
			ByteBuffer buf = ByteBuffer.wrap(sendBytes);
			udpChannel.send(buf, sa);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void doScan(){
		Timer timer=new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				if(autoScan){
					String strCmd=Jcmd.cmdUdpBroadCast("Forbidden", null, null);
					// The command string goes out on every tick, before the prefix-only packet.
					send(strCmd,remoteIp,remotePort);
					sendBroadCast();
				}
			}
		},1000,2000);
	}
	
	/**
	 * Returns the bytes after the prefix only when the packet is longer than the prefix and starts
	 * with it; otherwise it returns null. With the 11-byte prefix, a matching 27-byte packet
	 * yields 16 bytes.
	 */
	private byte[] checkHead(byte[] data){
		if(data.length>head.length){
			byte[] tmp=new byte[head.length];
			System.arraycopy(data, 0, tmp, 0, head.length);
			
			for(int i=0;i<head.length;i++){
				if(tmp[i]!=head[i]){
					return null;
				}
			}
			if(data.length-head.length>0){
				byte[] ret=new byte[data.length-head.length];
				System.arraycopy(data, head.length, ret, 0, ret.length);
				return ret;
			}
		}
		return null;
	}
	
	private String getMac(byte[] data){
		if(data.length>=6){
			// Formats the first six bytes as twelve uppercase hex digits, two per byte, so bytes
			// 0x0A and 0xFF become 0AFF; fewer than six bytes gives null.
			String mac=String.format("%02X%02X%02X%02X%02X%02X", data[0],data[1],data[2],data[3],data[4],data[5]);
			return mac;
		}
		return null;
	}
	
	
	
	private void udpRecv(ByteBuffer buf,String fromIp,int port){
		System.out.println("Recv from:"+fromIp+"/"+port);
		byte[] data=new byte[buf.remaining()];
		buf.get(data);
		
		data=checkHead(data);
		if(data!=null){
			// A prefixed packet is decrypted and its start read as a MAC. The device is added as
			// unreachable with empty type, version and uptime, and the callback fires only if
			// addDevice accepted it.
			data=AESCrypt.HFDecrypt(data);
			String mac=getMac(data);
			UpDevice dev=new UpDevice(false,"","",mac,fromIp,"","");
			UpDeviceList list=UpDeviceList.sharedInstance();
			if(list.addDevice(dev)){
				System.out.println("Add unreachable device:"+mac);
				if(callback!=null){
					callback.cb(UpgradeSockCB.STATE_LISTUPDATE,dev.devMac);
				}
			}
		}else{
			// buf.get moved the position to the limit; flip puts the position back at 0 with the
			// same limit, so the whole datagram is decoded as text.
			buf.flip();
			String cmd =byteBufferToString(buf);
			try {
				String type="";
				String custId="";
				String mac="";
				String version="";
				String uptime="";
				JSONObject json=new JSONObject(cmd);
				// Type plus CustomerID marks a discovery reply. Version, Uptime and MAC must also
				// be present, or getString throws and the JSONException handler below drops the
				// packet.
				if(json.has("Type")&&json.has("CustomerID")){
					System.out.println("Recv:"+json.toString());
					type=json.getString("Type");
					custId=json.getString("CustomerID");
					version=json.getString("Version");
					uptime=json.getString("Uptime");
					mac=json.getString("MAC");
					
					
					//if finish
					UpDeviceList list=UpDeviceList.sharedInstance();
					UpDevice upDev= list.findDeviceFinished(mac);
					// For a device that has not finished, an existing reachable entry is refreshed
					// in place and recvRsp is called with 0, app and 0. An unknown MAC becomes a
					// new reachable entry, and any unreachable entry with that MAC is removed.
					if(upDev==null){
						upDev= list.findDeviceReachable(mac);
						if(upDev!=null){
							upDev.devType=type;
							// When the reported type equals the customer id, the device is treated
							// as having no customer id.
							if(type.equals(custId)){
								upDev.customerId="";
								upDev.CustID="";
							}else{
								upDev.customerId=custId;
								upDev.CustID=custId;
							}
							upDev.version=version;
							upDev.upTime=uptime;
							upDev.strIp=fromIp;
							System.out.println("1.Time update!!mac="+mac);
							upDev.time=EUtil.getNowMillis();
							upDev.recvRsp(0, "app", 0);
							if(callback!=null){
								callback.cb(UpgradeSockCB.STATE_LISTUPDATE,upDev.devMac);
							}
						}else{
							UpDevice dev=new UpDevice(true,type,custId,mac,fromIp,version,uptime);
							if(list.addDevice(dev)){
								System.out.println("Add device:"+mac);
								if(list.findDeviceUnReachable(mac)!=null){
									list.removeUnReachable(mac);
								}
							}
							if(callback!=null){
								callback.cb(UpgradeSockCB.STATE_LISTUPDATE,dev.devMac);
							}
						}
					}else{
						// For a finished device, the finished entry's time is refreshed first. The
						// reachable entry with that MAC is then refreshed without a recvRsp call,
						// so no step moves forward.
						System.out.println("Dev finished:"+mac);
						System.out.println("2.Time update!!mac="+mac);
						upDev.time=EUtil.getNowMillis();
						upDev= list.findDeviceReachable(mac);
						if(upDev!=null){
							upDev.devType=type;
							if(type.equals(custId)){
								upDev.customerId="";
								upDev.CustID="";
							}else{
								upDev.customerId=custId;
								upDev.CustID=custId;
							}
							upDev.version=version;
							upDev.upTime=uptime;
							upDev.strIp=fromIp;
							System.out.println("3.Time update!!mac="+mac);
							upDev.time=EUtil.getNowMillis();
							if(callback!=null){
								callback.cb(UpgradeSockCB.STATE_LISTUPDATE,upDev.devMac);
							}
						}
					}
				}else{
					// Any other JSON is taken as a reply to a command and matched to a device by
					// sender IP rather than by MAC.
					System.out.println("RECV::"+cmd);
					UpDeviceList list=UpDeviceList.sharedInstance();
					UpDevice upDev=list.findDeviceByStrIp(fromIp);
					if(upDev!=null){
						if(json.has("CID")&&json.has("Type")&&json.has("RC")){
							int cid=json.getInt("CID");
							String ctype=json.getString("Type");
							int rc=json.getInt("RC");
							System.out.println(ctype+" finished!!!");
							upDev.recvRsp(cid, ctype, rc);
							if(callback!=null){
								callback.cb(UpgradeSockCB.STATE_LISTUPDATE,upDev.devMac);
							}
							
						}else if(json.has("CID")&&(upDev.status==UpDevice.STATE_UPDATING_Reload)){
							System.out.println("Reload finished!!!");
							int cid=json.getInt("CID");
							upDev.recvRsp(cid, "reload", 0);
							if(callback!=null){
								callback.cb(UpgradeSockCB.STATE_LISTUPDATE,upDev.devMac);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*******************************************
	 * 把ByteBuffer转成字符串
	 * 
	 * @param buffer
	 *            ByteBuffer
	 * @return String
	 *******************************************/
	public String byteBufferToString(ByteBuffer buffer) {
		// Decodes the remaining bytes as UTF-8. Malformed input gives an empty string, which then
		// fails JSON parsing in udpRecv and is printed there.
		Charset charset = null;
		CharsetDecoder decoder = null;
		CharBuffer charBuffer = null;
		try {
			charset = Charset.forName("UTF-8");
			decoder = charset.newDecoder();
			charBuffer = decoder.decode(buffer);
			return charBuffer.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	@Override
	public void run() {
		// One 1600-byte buffer is reused for every datagram; under the DatagramChannel contract,
		// any part of a larger datagram that does not fit is discarded.
		ByteBuffer dataBuf=ByteBuffer.allocate(1600);
		while(true){
			try {
				selector.select();
				Iterator<SelectionKey> iter=this.selector.selectedKeys().iterator();
				while(iter.hasNext()){
					SelectionKey key=iter.next();
					// The selector never removes keys by itself; without this the key stays in the
					// selected set and is handled again after the next select.
					iter.remove();
					
					if(key.channel()==this.udpChannel){
						InetSocketAddress addr=(InetSocketAddress) this.udpChannel.receive(dataBuf);
						dataBuf.flip();
						// The address string starts with a slash when no host name is known, so
						// substring(1) leaves just the numeric IP.
						udpRecv(dataBuf,addr.getAddress().toString().substring(1),addr.getPort());
						dataBuf.clear();
					}
				}
			} catch (IOException | RuntimeException e) { // one bad packet ends neither this loop nor the next packet
				e.printStackTrace();
				// Clearing here keeps a partly used buffer from spoiling the next receive after an
				// exception.
				dataBuf.clear();
			}
		}
	}
}
