/*
 * Tracks one device found on the network and drives its upgrade steps. Each do method builds a
 * JSON command and sends it over the shared upgrade socket to port 48899 of the device. Commands
 * that carry a URL point at this server, with the file chosen for the device type and the list's
 * upgrade customer. A per-device timer, started by startTimer, polls every second while a step is
 * under way and marks the step failed after 20 seconds. recvRsp clears the step on a matching
 * reply and, under auto upgrade, moves the device to finished once its done flags match the steps
 * the shared list asks for. copy merges a newer sighting of the same device into this record.
 */
package upgrade;

import device.Jcmd;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.EUtil;

public class UpDevice {
	public static final int STATE_IDLE =0;
	public static final int STATE_UPDATING_APP =1;
	public static final int STATE_UPDATING_WEB =2;
	public static final int STATE_UPDATING_CFG =3;
	public static final int STATE_UPDATING_Reload =4;
	public static final int STATE_UPDATING_Script =5;
	public static final int STATE_FINISHED =6;
	public String devMac;
	public String devType;
	public String strIp;
	public String version;
	public String upTime;
	public boolean reachable;
	/**
	 * Milliseconds of the last sighting, set at creation and on each copy; the list drops a device
	 * whose time is older than its limit.
	 */
	public long time;
	public String updateType;
	public String customerId;
	public String CustID;
	/**
	 * One of the STATE_ constants, or the negative of an updating state after setFailed; the
	 * timers and the list's timeout test its sign.
	 */
	public int status;
	/**
	 * Read by the timer as the start of the current step; a step still running more than 20000 ms
	 * after it counts as failed.
	 */
	public long upgradeTime;
	/**
	 * Set by recvRsp when the matching reply arrives, then compared one by one with the list's act
	 * flags to decide whether every requested step is done.
	 */
	public boolean webFinished =false;
	public boolean cfgFinished =false;
	public boolean reloadFinished =false;
	public boolean appFinished =false;
	public boolean scriptFinished =false;
	public UpDevice(boolean reachable,String devType,String customerId,String devMac,
			String strIp,String version,String upTime) {
		super();
		this.reachable = reachable;
		this.devType = devType;
		this.devMac = devMac;
		this.strIp = strIp;
		this.version = version;
		this.upTime = upTime;
		this.time = EUtil.getNowMillis();
		// A customer id equal to the device type is treated as no customer, so both ids become
		// empty.
		if(devType.equals(customerId)){	
			this.customerId ="";	
			this.CustID ="";		
		}else{
			this.customerId =customerId;		
			this.CustID =customerId;
		}
	}

	public void startTimer() {
		checkTimer();
	}

	/**
	 * Called by the timers when a step gives up while status is still positive; negating keeps the
	 * step, so getStatusString can name what failed, e.g. web 2 becomes -2.
	 */
	public void setFailed(){
		// failed states are the negated updating states
		status *=-1;
		UpDeviceList list =UpDeviceList.sharedInstance();
		list.addFailed();
	}

	/**
	 * Maps status to display text; the failed cases mirror the negated updating states, and any
	 * value not listed gives an empty string.
	 */
	public String getStatusString(){
		String ret ="";
		if(status ==STATE_FINISHED){
			ret ="Success";
		}else if(status ==STATE_UPDATING_Reload){
			ret ="Reloading";
		}else if(status ==STATE_UPDATING_WEB){
			ret ="Web Updating";
		}else if(status ==STATE_UPDATING_CFG){
			ret ="CFG Updating";
		}else if(status ==STATE_UPDATING_APP){
			ret ="App Updating";
		}else if(status ==STATE_UPDATING_Script){
			ret ="Script Updating";
		}else if(status ==STATE_IDLE){
			ret ="";
		}else if(status ==-1){
			ret ="App Update Failed";
		}else if(status ==-3){
			ret ="CFG Update Failed";
		}else if(status ==-2){
			ret ="Web Update Failed";
		}else if(status ==-4){
			ret ="Reload Failed";
		}else if(status ==-5){
			ret ="Script Failed";
		}
		return ret;
	}
	/**
	 * Merges a fresh sighting of the same MAC into this record and returns true when a field
	 * changed, so the caller knows to refresh. CustID follows only a version change. An uptime
	 * lower than the stored one means the device restarted, which resets status to idle; e.g.
	 * stored "2 Day 01:00:00" against new "0 Day 00:05:00".
	 */
	public boolean copy(UpDevice src){
		System.out.println("copy!!");
		boolean ret =false;
		if(this.reachable!=src.reachable){
			this.reachable =src.reachable;
			ret =true;			
		}
		if(!this.devType.equals(src.devType)){
			this.devType =src.devType;
			ret =true;			
		}
		if(!this.customerId.equals(src.customerId)){
			this.customerId =src.customerId;
			ret =true;			
		}
		if(!this.devMac.equals(src.devMac)){
			this.devMac =src.devMac;
			ret =true;			
		}
		if(!this.version.equals(src.version)){
			this.version =src.version;
			this.CustID =src.CustID;
			ret =true;			
		}
		if(reStarted(upTime,src.upTime)){
			this.status =STATE_IDLE;
			this.upTime =src.upTime;
			ret =true;			
		}else{
			// The uptime is stored even when unchanged, so the next restart test compares against
			// the latest value.
			this.upTime =src.upTime;
		}
		// Refreshed on every call, changed or not, so the list's timeout counts from the latest
		// sighting.
		this.time =EUtil.getNowMillis();
		return ret;
	}
	/**
	 * Runs every second, starting after one second, on the timer's own thread. During a reload it
	 * resends the reload command. During another step with a named type it asks the device whether
	 * that step is done. Once 20000 ms have passed since upgradeTime, it clears the type and marks
	 * the step failed if status is still positive.
	 */
	private void checkTimer() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if(status ==STATE_UPDATING_Reload){
					doReload();
				}else if(updateType !=null 
						&& !updateType.equals("") 
						&& status >0){				
					doCheckFinish(updateType);
					if(EUtil.getNowMillis() -upgradeTime >20000){
						updateType ="";
						if(status >0){
							setFailed();	
						}					
					}				
				}
			}
		}, 1000,1000);
	}
	/**
	 * Handles a device reply. A type matching the current step (case-insensitive) clears the step,
	 * returns the device to idle and sets that step's done flag. An app reply counts only once
	 * checkVersion confirms the new version.
	 */
	public void recvRsp(int cid,String type,int rc){
		if(status ==STATE_UPDATING_WEB && type.equalsIgnoreCase("web")){
			updateType ="";
			status =STATE_IDLE;
			webFinished =true;
		}else if(status ==STATE_UPDATING_CFG 
				&& type.equalsIgnoreCase("cfg")){
			updateType ="";
			status =STATE_IDLE;
			cfgFinished =true;
		}else if(status ==STATE_UPDATING_Reload 
				&& type.equalsIgnoreCase("reload")){
			updateType ="";
			status =STATE_IDLE;
			reloadFinished =true;
		}else if(status ==STATE_UPDATING_Script 
				&& type.equalsIgnoreCase("script")){
			updateType ="";
			status =STATE_IDLE;
			scriptFinished =true;
		}else if(status ==STATE_UPDATING_APP 
				&& type.equalsIgnoreCase("app")){
			if(this.checkVersion()){
				updateType ="";
				status =STATE_IDLE;
				appFinished =true;	
				System.out.println("App Finished!!!");
			}
		}
		// Finished only when auto upgrade is on, the device is idle and every done flag equals its
		// act flag, so a step that was not requested must also not be done; e.g. with only app and
		// cfg requested, app and cfg must be true and the rest false.
		UpDeviceList list =UpDeviceList.sharedInstance();
		if(list.autoUpgrade 
				&& list.actAppUpgrade ==appFinished
				&& list.actCfgUpgrade ==cfgFinished
				&& list.actWebUpgrade ==webFinished
				&& list.actReload ==reloadFinished
				&& list.actScript ==scriptFinished
				&& status ==STATE_IDLE){
			System.out.println("set finished:"+devMac);
			status =STATE_FINISHED;
			list.addFinished(this);
		}
	}
	/**
	 * True only when both uptimes are non-empty and the new one is smaller, which means the
	 * device's counter started over.
	 */
	private boolean reStarted(String oldUT,String newUT){
		if(oldUT ==null||oldUT.equals("")){
			return false;
		}
		if(newUT==null||newUT.equals("")){
			return false;
		}
		long o =cvtUptime(oldUT);
		long n =cvtUptime(newUT);
		if(o>n){
			return true;
		}
		return false;		
	}
	/**
	 * Turns text like "2 Day 01:00:00" into seconds. The day count is the text before the space
	 * ahead of "Day", and h:m:s starts four characters after "Day", giving 2*86400+3600 = 176400.
	 * Any other count of colon parts gives 0.
	 */
	private long cvtUptime(String ut){
		int idx =ut.indexOf("Day");
		String sub =ut.substring(0,idx-1).trim();
		int day =EUtil.strToInt(sub);
		sub =ut.substring(idx+4, ut.length()).trim();
		String [] splits =sub.split(":");
		if(splits.length ==3){
			int h =EUtil.strToInt(splits[0]);
			int m =EUtil.strToInt(splits[1]);
			int s =EUtil.strToInt(splits[2]);
			return day*24*3600 +3600*h +m*60 +s;
		}
		return 0;
	}
	/**
	 * A device with its own customer id, differing from both its type and the list's upgrade
	 * customer, passes without a check. Otherwise success needs the app version recorded for the
	 * type and customer to equal the version the device now reports.
	 */
	public boolean checkVersion(){
		UpDeviceList devList =UpDeviceList.sharedInstance();
		if(!this.customerId.equals("") 
				&& !this.customerId.equals(this.devType)
				&& !this.customerId.equals(devList.upgradeCust)){
			return true;
		}
		String ver =DBFirmware.getAppVersion(devType,devList.upgradeCust);
		System.out.println("checkVersion:"+ver+"<->"+this.version);
		if(ver !=null 
				&& ver.equals(this.version)){
			return true;
		}
		return false;
	}
	/**
	 * Sends the device a URL to fetch the app image from, on port 8080 of the server address
	 * picked for this device's IP. The path is the type, then the customer when one is set, then
	 * the file name.
	 */
	public void doAppUpgrade(){
		UpDeviceList devList =UpDeviceList.sharedInstance();
		String file =DBFirmware.getFile(devType,devList.upgradeCust,"app");
		String servIp =EUtil.getServerIp(strIp);
		String url ="http://"+servIp +":8080/FWUpgrade/"+devType;
		if(devList.upgradeCust !=null && !devList.upgradeCust.equals("")){
			url =url+"/"+devList.upgradeCust +"/"+file;
		}else{
			url =url+"/"+file;
		}
		System.out.println("doAppUpgrade::url="+url);
		JSONObject jsonCmd =new JSONObject();
		try {
			jsonCmd.put("CID", Jcmd.JCMD_DO_UPGRADE_REQ);
			JSONObject jsonPL =new JSONObject();
			jsonPL.put("URL", url);
			jsonPL.put("Type", "APP");
			jsonCmd.put("PL", jsonPL);
			jsonCmd.put("JCMD", 1);
			UpgradeSock sock =UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(),strIp,48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same URL scheme as the app, with Type "Web". Setting updateType first lets the timer's
	 * finish check ask about "web".
	 */
	public void doWebUpgrade(){
		updateType ="web";
		UpDeviceList devList =UpDeviceList.sharedInstance();
		String file =DBFirmware.getFile(devType,devList.upgradeCust,"web");
		String servIp =EUtil.getServerIp(strIp);
		String url ="http://"+servIp +":8080/FWUpgrade/"+devType;
		if(devList.upgradeCust !=null && !devList.upgradeCust.equals("")){
			url =url+"/"+devList.upgradeCust +"/"+file;
		}else{
			url =url+"/"+file;
		}
		System.out.println("doWebUpgrade::url="+url);
		JSONObject jsonCmd =new JSONObject();
		try {
			jsonCmd.put("CID", Jcmd.JCMD_DO_UPGRADE_REQ);
			JSONObject jsonPL =new JSONObject();
			jsonPL.put("URL", url);
			jsonPL.put("Type", "Web");
			jsonCmd.put("PL", jsonPL);
			jsonCmd.put("JCMD", 1);
			UpgradeSock sock =UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(),strIp,48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike app and web, the config file is read from the local web root and pushed by this
	 * program. The command announces it with Restart and Fsetting set to 1, then waitForSendCfg
	 * streams the file 500 ms later.
	 */
	public void doCfgUpgrade(){
		updateType ="cfg";
		UpDeviceList devList =UpDeviceList.sharedInstance();
		System.out.println("cfg upgrade");
		String file =DBFirmware.getFile(devType,devList.upgradeCust,"cfg");
		String path =EUtil.getWorkHome()+"/ews/webRoot/FWUpgrade/"+devType;
		if(devList.upgradeCust !=null && !devList.upgradeCust.equals("")){
			path =path+"/"+devList.upgradeCust +"/"+file;
		}else{
			path =path+"/"+file;
		}
		if(file ==null ||file.equals("")){ // the path always has a folder: the file itself is what may lack
			System.out.println("No Cfg file!!");
			return;
		}
		JSONObject jsonCmd =new JSONObject();
		try {
			jsonCmd.put("CID", Jcmd.JCMD_SET_CONFIG_XML_REQ);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 1);
			jsonCmd.put("Fsetting", 1);
			UpgradeSock sock =UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(),strIp,48899);
			waitForSendCfg(path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the whole script once to get its length and running 32-bit checksum and announces both
	 * in the command. The bytes themselves are sent by waitForSendScript, which reads the file
	 * again after 500 ms. If the file cannot be opened or read, the error is printed and nothing
	 * is sent.
	 */
	public void doScriptUpload(){
		updateType ="script";
		System.out.println("script upgrade");
		UpDeviceList devList =UpDeviceList.sharedInstance();
		String file =DBFirmware.getFile(devType,devList.upgradeCust,"script");
		String path =EUtil.getWorkHome()+"/ews/webRoot/FWUpgrade/"+devType;
		if(devList.upgradeCust !=null && !devList.upgradeCust.equals("")){
			path =path+"/"+devList.upgradeCust +"/"+file;
		}else{
			path =path+"/"+file;
		}
		if(file ==null ||file.equals("")){
			return;
		}
		JSONObject jsonCmd =new JSONObject();
		FileInputStream in =null;
		boolean state =true;
		long checkSum =0;
		int fileLen =0;
		try {
			in =new FileInputStream(path);
			while(state){
				byte [] b =new byte[512];
				Arrays.fill(b, (byte)0);
				int readn =in.read(b);
				if(readn <=0){
					break;
				}
				// checkSum32 gets readn so only the bytes read count; e.g. a 1300-byte file is
				// summed as 512, 512 and 276.
				checkSum =EUtil.checkSum32(b,readn,checkSum);
				fileLen +=readn;
			}
			in.close();
			jsonCmd.put("CID", Jcmd.JCMD_SET_SCRIPT_REQ);
			jsonCmd.put("JCMD", 1);
			jsonCmd.put("Restart", 0);
			JSONObject jsonPL =new JSONObject();
			jsonPL.put("Length", fileLen);
			jsonPL.put("CheckSum", checkSum);
			jsonCmd.put("PL", jsonPL);
			UpgradeSock sock =UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(),strIp,48899);
			waitForSendScript(path);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the file raw in chunks of up to 512 bytes, one send per chunk. A normal end returns;
	 * only an open or read error falls through to clear the step and mark it failed.
	 */
	private void waitForSendScript(final String file){
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				FileInputStream in =null;
				boolean state =true;
				try {
					in =new FileInputStream(file);
					while(state){
						byte [] b =new byte[512];
						int readn =in.read(b);
						if(readn <=0){
							break;
						}else if(readn>0){
							byte []sendb =new byte[readn];
							System.arraycopy(b, 0, sendb, 0, readn);
							UpgradeSock sock =UpgradeSock.sharedInstance();
							sock.send(sendb,strIp,48899);
						}
					}
					in.close();
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				updateType ="";
				if(status >0){
					setFailed();	
				}
			}
		}, 500);
	}
	/**
	 * Frames the file between "xml start" and "xml end" markers, in chunks of up to 1024 bytes. A
	 * failed send ends the loop, and the end marker is still sent.
	 */
	private void waitForSendCfg(final String file){
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				String str ="xml start\r\n";
				UpgradeSock sock =UpgradeSock.sharedInstance();
				boolean state =sock.send(str,strIp,48899);
				FileInputStream in =null;
				try {
					System.out.println("FileName:"+file);
					in =new FileInputStream(file);
					while(state){
						byte [] b =new byte[1024];
						int readn =in.read(b);
						if(readn <=0){
							break;
						}
						byte [] sendb =new byte[readn]; // the bytes as read: a character may span two chunks
						System.arraycopy(b, 0, sendb, 0, readn);
						System.out.println(new String(sendb));
						state =sock.send(sendb,strIp,48899);
					}
					in.close();	
					str ="xml end";
					state =sock.send(str,strIp,48899);
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}		
				// Reached only on an open or read error: the step is cleared and marked failed,
				// and the end marker is sent on this path too.
				updateType ="";
				if(status >0){
					setFailed();	
				}
				str ="xml end";
				state =sock.send(str,strIp,48899);			
			}
		}, 500);
	}
	/**
	 * Asks the device to reload its SYS, UART and SOCK parts; the timer calls this every second
	 * while status is the reload state.
	 */
	public void doReload(){
		System.out.println("doReload");
		JSONArray jsonPL =new JSONArray();
		JSONObject jsonCmd =new JSONObject();
		try {
			jsonPL.put("SYS");
			jsonPL.put("UART");
			jsonPL.put("SOCK");
			jsonCmd.put("CID", Jcmd.JCMD_DO_RELOAD_REQ);
			jsonCmd.put("PL", jsonPL);	
			jsonCmd.put("JCMD", 1);
			UpgradeSock sock =UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(),strIp,48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Asks the device about the step named by type, e.g. "web", using command id 20007.
	 */
	public void doCheckFinish(String type){
		System.out.println("CheckFinish");
		JSONObject jsonCmd =new JSONObject();
		try {
			jsonCmd.put("CID", 20007);
			jsonCmd.put("Type", type);
			jsonCmd.put("JCMD", 1);
			UpgradeSock sock =UpgradeSock.sharedInstance();
			sock.send(jsonCmd.toString(),strIp,48899);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
