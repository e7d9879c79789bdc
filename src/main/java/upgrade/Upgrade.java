/*
 * Starts the upgrade tool and walks each device through its update steps. main sets up resources,
 * configuration and language, creates the two database tables, and starts the embedded web server
 * on its own thread. It then opens the UDP socket with sockCallback, shows the window and hands
 * the window to the device list. sockCallback runs whenever the socket reports a list change. It
 * starts at most one pending step per device, in the order app, web, script, configuration,
 * reload, and only while that device is idle.
 */
package upgrade;

import java.awt.Rectangle;
import java.awt.Toolkit;

import main.Lang;
import main.Prof;
import main.Resource;

import util.EUtil;

import web.IotStart;

public class Upgrade {
	
	/**
	 * Written on the main thread and read in sockCallback on the socket's receive thread; volatile
	 * makes the assignment visible there. Scanning starts in sock.init before this is set, which
	 * is why the callback checks for null.
	 */
	private static volatile MFUpgrade mainFrame;

	/**
	 * Relative paths, resolved against the working directory, passed together to the web server in
	 * main.
	 */
	public final static String Jetty_Xml_Path="./ews/etc/jetty.xml";
	public final static String Jetty_Web_Root_Path="./ews/webRoot";
	public final static String Jetty_Web_Xml_Path="./ews/webRoot/WEB-INF/web.xml";
	public final static String Jetty_Webdefault_Xml_Path="./ews/etc/webdefault.xml";
	
	public static void main(String[] args) {
		
		int screenWidth=Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight=Toolkit.getDefaultToolkit().getScreenSize().height;
		Rectangle screenBound=new Rectangle(0,0,screenWidth,screenHeight);

		// Set first, since windows such as the upload dialog build their icon paths from this
		// folder.
		Resource.resFold=EUtil.getWorkHome()+"/res/";
		//Read configuration
		Prof prof=Prof.sharedInstance();
		prof.init();
		Lang.setLang(prof.lang);
		
		DBFirmware.createTable();
		DBResult.createTable();

		
		//Run iot
		IotStart iot=IotStart.sharedInstance();
		iot.setConfig(Jetty_Xml_Path,Jetty_Web_Root_Path,Jetty_Web_Xml_Path,Jetty_Webdefault_Xml_Path);
		// The web server runs on its own thread so main can go on to open the socket and the
		// window.
		new Thread(iot).start();
		
		//Sock
		UpgradeSock sock=UpgradeSock.sharedInstance();
		// init starts the receive thread and the periodic scan, so the callback can fire before
		// the window below exists.
		sock.init(sockCallback);
		
		//MainFrame
		mainFrame=new MFUpgrade(screenBound);
		mainFrame.setVisible(true);
		
		UpDeviceList list=UpDeviceList.sharedInstance();
		list.setMainFrame(mainFrame);
	}
	
	private static UpgradeSockCB sockCallback=new UpgradeSockCB() {
		@Override
		public void cb(int state, String mac){
			if(mainFrame==null) return; // an answer before the window exists: the next scan brings it again
			mainFrame.updateTable();
			UpDeviceList list=UpDeviceList.sharedInstance();
			UpDevice dev=list.findDevice(mac);
			if((dev!=null)&&(dev.reachable)){
				if(!(list.isInFinished(dev))){
					// Each step needs the device idle and that step unfinished. Starting a step
					// sets a busy status and stamps upgradeTime, and the return holds back later
					// steps until a later callback finds the device idle again.
					if(list.actAppUpgrade){
						// A failed version check means the app needs upgrading. A passing check
						// only marks the app step done, so the web step can start in this same
						// call.
						if((dev.status==UpDevice.STATE_IDLE)&&(!dev.checkVersion())&&list.actAppUpgrade){
							dev.doAppUpgrade();
							dev.status=UpDevice.STATE_UPDATING_APP;
							dev.upgradeTime=EUtil.getNowMillis();
							mainFrame.updateTable();
							return;
						}else if((dev.status==UpDevice.STATE_IDLE)&&dev.checkVersion()&&list.actAppUpgrade){
							dev.appFinished=true;
						}
					}
					if(list.actWebUpgrade){
						if((dev.status==UpDevice.STATE_IDLE)&&(!dev.webFinished)&&list.actWebUpgrade){
							dev.doWebUpgrade();
							dev.status=UpDevice.STATE_UPDATING_WEB;
							dev.upgradeTime=EUtil.getNowMillis();
							mainFrame.updateTable();
							return;
						}
					}
					
					if(list.actScript){
						if((dev.status==UpDevice.STATE_IDLE)&&(!dev.scriptFinished)&&list.actScript){
							dev.doScriptUpload();
							dev.status=UpDevice.STATE_UPDATING_Script;
							dev.upgradeTime=EUtil.getNowMillis();
							mainFrame.updateTable();
							return;
						}
					}
					
					if(list.actCfgUpgrade){
						if((dev.status==UpDevice.STATE_IDLE)&&(!dev.cfgFinished)&&list.actCfgUpgrade){
							dev.doCfgUpgrade();
							dev.status=UpDevice.STATE_UPDATING_CFG;
							dev.upgradeTime=EUtil.getNowMillis();
							mainFrame.updateTable();
							return;
						}
					}
					
					if(list.actReload){
						if((dev.status==UpDevice.STATE_IDLE)&&(!dev.reloadFinished)&&list.actReload){
							dev.status=UpDevice.STATE_UPDATING_Reload;
							dev.doReload();
							dev.upTime="0-Day 10:10:10";
							dev.upgradeTime=EUtil.getNowMillis();
							mainFrame.updateTable();
							return;
						}
					}
					if(dev.status==UpDevice.STATE_FINISHED){
						mainFrame.updateTable();
					}
				}else{
					// A device already in the finished list gets no further steps; only its status
					// is set for display.
					dev.status=UpDevice.STATE_FINISHED;
					mainFrame.updateTable();
				}
			}
		}
	};
}
