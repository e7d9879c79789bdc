/*
 * Keeps the single shared set of devices seen during an upgrade run, split into reachable,
 * unreachable and finished lists, together with the run's filters and the act flags that say which
 * steps are wanted. Sightings come in through addDevice, which files each one by reachability and
 * merges repeats by MAC through UpDevice.copy. A background timer prunes stale entries every 5
 * seconds and asks the window to redraw. Starting or stopping auto upgrade empties all three
 * lists. The window must be set before a device finishes or fails, since those calls go straight
 * to it.
 */
package upgrade;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import util.EUtil;

public class UpDeviceList {

	/**
	 * Built eagerly when the class loads, which also starts the pruning timer.
	 */
	private static UpDeviceList instance =new UpDeviceList();
	// the receive thread, the timeout timer and the window use the lists: under this list's lock
	public ArrayList<UpDevice> reachableDevList =new ArrayList<UpDevice>();
	public ArrayList<UpDevice> unReachableDevList =new ArrayList<UpDevice>();
	private ArrayList<UpDevice> finishedDevList =new ArrayList<UpDevice>();
	public boolean autoUpgrade =false;
	public boolean actAppUpgrade =false;
	public boolean actWebUpgrade =false;
	public boolean actCfgUpgrade =false;
	public boolean actReload =false;
	public boolean actScript =false;
	/**
	 * Stays null until setMainFrame is called; addFinished, addFailed and the timer use it without
	 * a null check.
	 */
	private MFUpgrade mainFrame;
	/**
	 * Device type filter; null or empty means any type.
	 */
	public String upgradeType;
	/**
	 * Customer filter, also used as a folder in firmware paths; null or empty means none.
	 */
	public String upgradeCust;
	private UpDeviceList(){
		Timeout();
	}
	public static UpDeviceList sharedInstance(){
		return instance;
	}
	public void setMainFrame(MFUpgrade mainFrame){
		
		this.mainFrame =mainFrame;
	}
	/**
	 * Matches by MAC, so a new record for a finished device still counts as finished.
	 */
	public synchronized boolean isInFinished(UpDevice dev){
		for(int i=0;i<finishedDevList.size();i++){
			UpDevice tmp =finishedDevList.get(i);
			if(tmp.devMac.equals(dev.devMac)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Stores each result flag as 1 or 0 in the database with the device's ids, then raises the
	 * window's success count.
	 */
	public synchronized void addFinished(UpDevice dev){
		finishedDevList.add(dev);
		DBResult.addUpdate(dev.devMac,dev.devType,dev.customerId,
				dev.appFinished?1:0,dev.webFinished?1:0,
						dev.cfgFinished?1:0,dev.scriptFinished?1:0,null);
		mainFrame.addSuccess();
	}
	/**
	 * Returns true when the lists changed. A reachable sighting always takes the reachable path.
	 * An unreachable one is added only when its MAC is in neither list, so a device known as
	 * reachable is not demoted.
	 */
	public synchronized boolean addDevice(UpDevice dev){
		if(upgradeType !=null && !upgradeType.equals("")){
			if(!dev.devType.equals(upgradeType)){
				return false;
			}
		}
		if(dev.reachable){
			return addReachableDev(dev);
		}else{
			UpDevice pre =findDevice(dev.devMac);
			if(pre ==null){
				return addUnReachableDev(dev);
			}
		}
		return false;
	}
	/**
	 * New list objects replace the old ones, so code still holding an old list keeps its contents.
	 */
	public synchronized void setAutoStart(){
		autoUpgrade =true;
		this.reachableDevList =new ArrayList<UpDevice>();
		this.unReachableDevList =new ArrayList<UpDevice>();
		this.finishedDevList =new ArrayList<UpDevice>();
		if(this.mainFrame !=null){
			this.mainFrame.updateTable();
		}
	}
	/**
	 * Stopping also resets every act flag, so a later run must request its steps again.
	 */
	public synchronized void setAutoStop(){
		autoUpgrade =false;
		actAppUpgrade =false;
		actWebUpgrade =false;
		actCfgUpgrade =false;
		actReload =false;
		actScript =false;
		this.reachableDevList =new ArrayList<UpDevice>();
		this.unReachableDevList =new ArrayList<UpDevice>();
		this.finishedDevList =new ArrayList<UpDevice>();
		if(this.mainFrame !=null){
			this.mainFrame.updateTable();
		}
	}
	private boolean addReachableDev(UpDevice dev) {
		// each filter that is set compares its own field; a device of another customer is left out
		if((this.upgradeType !=null && !this.upgradeType.equals("") && !dev.devType.equals(this.upgradeType))
				||(this.upgradeCust !=null && !this.upgradeCust.equals("")
						&& !dev.customerId.equals("") && !dev.customerId.equals(this.upgradeCust))){
			return false;
		}
		// A device seen as reachable again leaves the unreachable list.
		for(int i=0;i<this.unReachableDevList.size();i++){
			UpDevice tmp =this.unReachableDevList.get(i);
			if(tmp.devMac.equals(dev.devMac)){	
				this.unReachableDevList.remove(tmp);
				break;
			}		
		}
		for(int i=0;i<this.reachableDevList.size();i++){
			UpDevice tmp =this.reachableDevList.get(i);
			if(tmp.devMac.equals(dev.devMac)){	
				return tmp.copy(dev);
			}		
		}
		// A new MAC gets its per-device timer here, once per record.
		this.reachableDevList.add(dev);
		dev.startTimer();
		return true;
	}
	private boolean addUnReachableDev(UpDevice dev) {
		for(int i=0;i<this.unReachableDevList.size();i++){
			UpDevice tmp =this.unReachableDevList.get(i);
			if(tmp.devMac.equals(dev.devMac)){	
				return tmp.copy(dev);
			}		
		}
		this.unReachableDevList.add(dev);
		dev.startTimer();
		return true;
	}
	public synchronized UpDevice findDevice(String devMac){
		for(int i=0;i<this.reachableDevList.size();i++){
			UpDevice tmp =this.reachableDevList.get(i);
			if(tmp.devMac.equals(devMac)){						
				return tmp;
			}
		}
		for(int i=0;i<this.unReachableDevList.size();i++){
			UpDevice tmp =this.unReachableDevList.get(i);
			if(tmp.devMac.equals(devMac)){						
				return tmp;
			}
		}
		return null;
	}
	public synchronized UpDevice findDeviceReachable(String devMac){
		for(int i=0;i<this.reachableDevList.size();i++){
			UpDevice tmp =this.reachableDevList.get(i);
			if(tmp.devMac.equals(devMac)){						
				return tmp;
			}
		}
		return null;
	}
	public synchronized UpDevice findDeviceFinished(String devMac){
		for(int i=0;i<this.finishedDevList.size();i++){
			UpDevice tmp =this.finishedDevList.get(i);
			if(tmp.devMac.equals(devMac)){						
				return tmp;
			}
		}
		return null;
	}
	public synchronized UpDevice findDeviceUnReachable(String devMac){
		for(int i=0;i<this.unReachableDevList.size();i++){
			UpDevice tmp =this.unReachableDevList.get(i);
			if(tmp.devMac.equals(devMac)){						
				return tmp;
			}
		}
		return null;
	}
	public synchronized UpDevice findDeviceByStrIp(String strIp){
		for(int i=0;i<this.reachableDevList.size();i++){
			UpDevice tmp =this.reachableDevList.get(i);
			if(tmp.strIp.equals(strIp)){						
				return tmp;
			}
		}
		return null;
	}
	public synchronized void removeUnReachable(String devMac){
		for(int i=0;i<this.unReachableDevList.size();i++){
			UpDevice tmp =this.unReachableDevList.get(i);
			if(tmp.devMac.equals(devMac)){
				this.unReachableDevList.remove(tmp);
			}
		}
	}
	/**
	 * Drops a reachable device not seen for over 90 seconds, but only while it is idle, failed or
	 * finished, so a device in the middle of a step stays. The i-- keeps the next element from
	 * being skipped after a removal.
	 */
	private synchronized boolean reachableTimeout(long now) {
		boolean ret =false;
		for(int i=0;i<this.reachableDevList.size();i++){
			UpDevice tmp =this.reachableDevList.get(i);
			if(now -tmp.time >90000){	
				if(tmp.status <=0|| tmp.status==UpDevice.STATE_FINISHED){								
					System.out.println("Timeout remove mac="+tmp.devMac);
					this.reachableDevList.remove(i);
					i--;
					ret =true;
				}
			}
		}
		return ret;
	}	
	private synchronized boolean unReachableTimeout(long now) {	
		boolean ret =false;
		for(int i=0;i<this.unReachableDevList.size();i++){
			UpDevice tmp =this.unReachableDevList.get(i);
			// Unreachable entries last only 5 seconds past their last sighting, whatever their
			// state.
			if(now -tmp.time >5000){					
				this.unReachableDevList.remove(i);
				i--;
				ret =true;
			}
		}
		return ret;
	}
	public void addFailed(){
		mainFrame.addFailed();
	}
	/**
	 * First run after 1 second, then every 5 seconds; the window is redrawn only when a list
	 * shrank.
	 */
	public void Timeout() {	
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				long now =EUtil.getNowMillis();
				boolean ret1 =reachableTimeout(now);	
				boolean ret2 =unReachableTimeout(now);
				if(ret1||ret2)mainFrame.updateTable();
			}
		}, 1000,5000);
	}	
}
