/*
 * Keeps one shared registry of devices indexed twice: by the MAC in each device's status and by a
 * UDP "ip:port" key. Every map access goes through lock and unlock, a reader/writer scheme built
 * on one 100-permit semaphore. update merges fresh reports into the stored object and mails an
 * alarm when a device goes offline, and startTimer drives the per-second timeout checks over all
 * devices.
 */
package device;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import main.Lang;
import main.Prof;

import util.EUtil;
import util.MailSend;

public class DeviceManager {
	private static DeviceManager deviceMan = new DeviceManager();
	
	HashMap<String, Device> deviceMacMap;
	HashMap<String, Device> deviceAddrMap;
	
	/**
	 * Readers take one permit and writers take all 100, so a writer waits for every reader and
	 * then shuts everyone else out.
	 */
	private Semaphore semaphore;
	
	private DeviceManager() {
		deviceMacMap = new HashMap<String, Device>();
		deviceAddrMap = new HashMap<String, Device>();
		semaphore=new Semaphore(100);
	}
	
	public static DeviceManager sharedInstance() {
		return deviceMan;
	}

	/**
	 * Builds the same key form used by deviceAddrMap, so port 5000 gives a key ending in ":5000".
	 */
	public static String getAddr(String ip, int port) {
		return (ip + ":" + port);
	}
	
	public void add(Device dev) {
		lock("W");
		deviceMacMap.put(dev.status.mac, dev);
		deviceAddrMap.put((dev.udpIp + ":" + dev.udpPort), dev);
		unlock("W");
	}
	
	public int getDevNumber() {
		return deviceMacMap.size();
	}
	
	public void update(Device dev) {
		lock("W");
		Device tmp = deviceMacMap.get(dev.status.mac);
		if(tmp != null) {
			/* device ofline -> alarm admin */
			if(tmp.isOnline && !dev.isOnline) {
				Prof prof = Prof.sharedInstance();
				String subject = String.format(Lang.IOTSERVICEALARM[Lang.lang], prof.iotServId);
				String word = String.format(Lang.DEVICEOFFLINE[Lang.lang], dev.status.mac);
				MailSend.send(subject, word);
			}
			
			//update
			if(tmp.status.mac.equals(dev.status.mac)) {
				if(tmp != dev) {
					tmp.copy(dev);
				}
				String addr = (tmp.udpIp + ":" + tmp.udpPort);
				Device addrTmp = deviceAddrMap.get(addr);
				// If a stored device now reports a new port, every entry holding tmp is dropped by
				// identity and tmp goes under the new key, so no stale address points at it.
				if(addrTmp == null || addrTmp != tmp) {
					deviceAddrMap.values().removeIf(d -> d == tmp);
					deviceAddrMap.put(addr, tmp);
				}
			}
		} else {
			deviceMacMap.put(dev.status.mac, dev);
			deviceAddrMap.put((dev.udpIp + ":" + dev.udpPort), dev);
		}
		unlock("W");
	}
	
	public Device findByMac(String mac) {
		lock("R");
		Device dev = deviceMacMap.get(mac);
		unlock("R");
		return dev;
	}
	
	public Device findByAddr(String addr) {
		lock("R");
		Device dev = deviceAddrMap.get(addr);
		unlock("R");
		return dev;
	}
	/**
	 * Returns the first device found with this TCP ip and port, or null when none matches.
	 */
	public Device findByTcpAddr(String ip, int port) {
		Device dev = null;
		lock("R");
		Iterator<Map.Entry<String, Device>> iter = deviceAddrMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Device> entry=iter.next();
			Device tmp = entry.getValue();					
			if(tmp.tcpIp.equals(ip) && (tmp.tcpPort == port)){
				dev=tmp;
				break;
			}
		}
		unlock("R");	
		return dev;
	}
	
	public void removeByMac(String mac) {
		// The lookup is done before the write lock is taken because the permits are not reentrant.
		Device dev = findByMac(mac);
		if (dev != null) {
			lock("W");
			deviceMacMap.remove(mac);
			deviceAddrMap.remove((dev.udpIp + ":" + dev.udpPort), dev);
			unlock("W");
		}
	}
	
	public void removeDeviceAddr(Device dev) {
		lock("R");
		Iterator<Map.Entry<String, Device>> iter = deviceAddrMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Device> entry=iter.next();
			String key=entry.getKey();
			Device tmpDev = entry.getValue();
			if(tmpDev == dev) {
				// The read permit must go first, since a writer needs all 100 permits. The break
				// keeps the iterator off the changed map.
				unlock("R");
				lock("W");
				deviceMacMap.remove(tmpDev.status.mac);
				deviceAddrMap.remove(key);
				unlock("W");
				lock("R");
				break;
			}
		}
		unlock("R");
	}
	
	/**
	 * Returns true for an empty registry; local devices are ignored.
	 */
	public boolean isAllOnline() {
		boolean ret = true;
		lock("R");
		Iterator<Map.Entry<String, Device>> iter = deviceAddrMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, Device> entry=iter.next();
			Device tmp = entry.getValue();
			if(!tmp.isLocal && !tmp.isOnline) {
				ret = false;
				break;
			}
		}
		unlock("R");
		return ret;
	}
	
	public void deviceEach(DeviceManCB cb) {
		if(cb == null) {
			return;
		}
		// the callbacks run unlocked, over a copy: others add and remove meanwhile
		lock("R");
		Device[] list = deviceMacMap.values().toArray(new Device[0]);
		unlock("R");
		for(Device dev : list) {
			if(cb.cb(dev)) {
				return;
			}
		}
	}
	/**
	 * Each call starts another timer; ticks begin after 1 s and repeat every 1 s.
	 */
	public void startTimer() {
		/* Timer */
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				final long now = EUtil.getNowMillis();
				deviceEach(new DeviceManCB() {
					public boolean cb(Device dev) {
						dev.jcmdWaitingMap.time();
						dev.checkTimeout(now);
						return false;
					}
				});
			}
		},1000, 1000);
	}
	
	public void setDevConnectTimeout(String mac) {
		Device dev = findByMac(mac);
		if (dev != null) {
			dev.connectTimeoutRsp();
		}
	}
	
	/**
	 * "W" or "w" takes all 100 permits and anything else takes one; waiting continues through
	 * interrupts.
	 */
	private void lock(String type){
		if(type.equals("W") || type.equals("w")){
			semaphore.acquireUninterruptibly(100);
		}
		else{
			semaphore.acquireUninterruptibly();
		}
	}
	
	private void unlock(String type){
		if(type.equals("W") || type.equals("w")){
			semaphore.release(100);
		}else{
			semaphore.release();
		}	
	}
}
