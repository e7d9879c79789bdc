package app;

import app.io.DevIO;
import app.io.FMAppIO;

import java.io.IOException;
import java.util.HashMap;

import main.Prof;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomManager;
import vcom.Vthrough;

public class AppIOHelper {
	/**
	 * Filled only by StartAppIO and emptied only by remove; keys are MAC strings exactly as passed
	 * in.
	 */
	private static HashMap<String, DevIO> devIOList = new HashMap<String,DevIO>();

	/**
	 * Returns as soon as the child JVM is started and does not wait for it. If the MAC has no
	 * path, or the path type or sockType matches no branch, nothing is launched.
	 */
	public static void StartAppIOMain(String mac)
	{
		Prof prof = Prof.sharedInstance();
		DevIO devIO = findDevIO(mac);
		if(devIO == null){
			devIO = new DevIO();
		}
		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(mac);
		if(vp!=null){
			if(vp.type==VPath.PATH_VTHROUGH){
				Vthrough vth = (Vthrough)vp;
				// sockType must be non-null, since equalsIgnoreCase is called on it; the
				// case-insensitive match also accepts "tcp-server".
				if(vth.sockType.equalsIgnoreCase("TCP-SERVER")){
					// TCP-Client
					System.out.println("java -jar -Xms512m -Xmx512m AppIOMain.jar TCPC 127.0.0.1 "
							+ prof.vthServerPort + " " + vth.destPort);
					try {
						// the child's log goes to this console, so its pipe never fills
						new ProcessBuilder("java", "-jar", "-Xms512m", "-Xmx512m", "AppIOMain.jar", "TCPC", "127.0.0.1",
								"" + prof.vthServerPort, "" + vth.destPort).inheritIO().start();
					} catch (IOException e1) {
						// A failed launch is only printed, so the caller gets no signal.
						e1.printStackTrace();
					}                        			
				}
				else if(vth.sockType.equalsIgnoreCase("TCP-CLIENT")){
					// TCP-Server
					System.out.println("java -jar -Xms512m -Xmx512m AppIOMain.jar TCPS "
							+ vth.destPort);
					try {
						new ProcessBuilder("java", "-jar", "-Xms512m", "-Xmx512m", "AppIOMain.jar", "TCPS",
								"" + vth.destPort).inheritIO().start();
					} catch (IOException e1) {
						e1.printStackTrace();
					}                        			
				}
			}
			else if(vp.type==VPath.PATH_VCOM){
				// The cast relies on PATH_VCOM paths always being Vcom objects.
				Vcom vcom = (Vcom)vp;	
				String port = vcom.com;
				int baud = vcom.baudrate;
				int databits = vcom.databits;
				int stopbits = vcom.stopbits;
				String parity = vcom.parity;
				
				System.out.println("java -jar -Xms512m -Xmx512m AppIOMain.jar UART "
						+ port + " " + baud +" "+ databits +" "+ stopbits +" "+parity);
				try {
					// Numbers go to the child as decimal strings; for example, baud 9600 becomes
					// the argument "9600".
					new ProcessBuilder("java", "-jar", "-Xms512m", "-Xmx512m", "AppIOMain.jar", "UART",
							port, "" + baud, "" + databits, "" + stopbits, parity).inheritIO().start();
				} catch (IOException e1) {
					e1.printStackTrace();
				}                        			
			}				
		}
	}

	/**
	 * Runs in this process and reuses the DevIO already registered for the MAC, but each call
	 * opens a new FMAppIO window for it.
	 */
	public static void StartAppIO(String mac)
	{
		Prof prof = Prof.sharedInstance();
		DevIO devIO = findDevIO(mac);
		if(devIO == null){
			devIO = new DevIO();
		}
		devIO.setDevMac(mac);
		
		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(mac);
		if(vp!=null){
			if(vp.type==VPath.PATH_VTHROUGH){
				Vthrough vth = (Vthrough)vp;
				if(vth.sockType.equalsIgnoreCase("TCP-SERVER")){
					// TCP-Client
					FMAppIO fm = new FMAppIO(devIO,true);
					fm.setVisible(true);	
					devIO.setFMAppIO(fm);
					// The protocol and adapter are set only when the DevIO is not yet connected,
					// so a reused, connected DevIO keeps its current link.
					if(devIO.isConnect() == false){
						devIO.protocol = "Modbus RTU";
						devIO.setAdaptTCPClient("127.0.0.1",prof.vthServerPort,vth.destPort);
					}
					// initData and startRefresh run on every call, whether or not a new adapter
					// was set, and only after the window is attached.
					devIO.initData();
					devIO.startRefresh();
					devIOList.put(mac, devIO);
				}
				else if(vth.sockType.equalsIgnoreCase("TCP-CLIENT")){
					// TCP-Server
					FMAppIO fm = new FMAppIO(devIO,true);
					fm.setVisible(true);	
					devIO.setFMAppIO(fm);
					if(devIO.isConnect() == false){
						devIO.protocol = "Modbus RTU";
						devIO.setAdaptTCPServer(vth.destPort);
					}
					devIO.initData();
					devIO.startRefresh();
					devIOList.put(mac, devIO);
				}
			}
			else if(vp.type==VPath.PATH_VCOM){
				Vcom vcom = (Vcom)vp;	
				String port = vcom.com;
				int baud = vcom.baudrate;
				int databits = vcom.databits;
				int stopbits = vcom.stopbits;
				String parity = vcom.parity;
				
				FMAppIO fm = new FMAppIO(devIO,true);
				fm.setVisible(true);		
				devIO.setFMAppIO(fm);
				if(devIO.isConnect() == false){
					devIO.protocol = "Modbus RTU";
					devIO.setAdaptUART(port,baud,databits,stopbits,parity);
				}	
				devIO.initData();				
				devIO.startRefresh();
				devIOList.put(mac, devIO);
			}				
		}
	}
	
	/**
	 * Does nothing for an unregistered MAC; otherwise it closes the DevIO before dropping it from
	 * the map.
	 */
	public static void remove(String mac)
	{
		DevIO devIO = findDevIO(mac);
		if(devIO != null){
			devIO.close();
			devIOList.remove(mac);
		}
	}
	
	/**
	 * Returns null when the MAC has not been registered by StartAppIO.
	 */
	private static DevIO findDevIO(String mac)
	{
		return devIOList.get(mac);
	}
}
