/*
 * Startup entry point. It sets the resource folder, loads the shared profile and its language, and
 * creates a database table, then opens an FMAppIO window bound to a DevIO. With no arguments the
 * window opens on its own. With a first argument of TCPS, TCPC or UART in any case, the matching
 * helper sets the Modbus RTU protocol, shows and links the window, attaches an adapter if DevIO is
 * not yet connected, then calls initData and startRefresh in that order.
 */
package app;

import app.io.DevIO;
import app.io.FMAppIO;

import database.DBDevIOSet;

import main.Lang;
import main.Prof;
import main.Resource;

import util.EUtil;

public class AppIOMain {
	public static void main (String[] arg)
	{
		Resource.resFold = EUtil.getWorkHome()+"/res/";
		
		Prof prof = Prof.sharedInstance();
		prof.init();
		Lang.setLang(prof.lang);
		
		//init database table
		DBDevIOSet.createTable();		
		
		if(arg.length == 0){
			DevIO devIO = new DevIO();
			FMAppIO fm = new FMAppIO(devIO,false);
			fm.setVisible(true);	
			devIO.setFMAppIO(fm);
		}
		else if(arg.length>=1){
			if(arg[0].equalsIgnoreCase("TCPS")){
				startWithTcps(arg);
			}
			else if(arg[0].equalsIgnoreCase("TCPC")){
				startWithTcpc(arg);
			}
			else if(arg[0].equalsIgnoreCase("UART")){
				startWithUart(arg);
			}
		}
	}	
	
	private static void startWithTcps(String[] arg){
		try {
			// Needs exactly TCPS plus a local port, e.g. TCPS 502. Any other count does nothing,
			// and a non-numeric port throws NumberFormatException, which is caught and printed.
			if(arg.length==2){//TCP-Server
				DevIO devIO = new DevIO();
				devIO.protocol = "Modbus RTU";
				int localPort = Integer.parseInt(arg[1]);  
				
				FMAppIO fm = new FMAppIO(devIO,false);
				fm.setVisible(true);	
				devIO.setFMAppIO(fm);	
				
				// The window is linked to DevIO before the adapter is set, so the link already
				// exists when the connection is configured.
				if(devIO.isConnect() == false){
					devIO.setAdaptTCPServer(localPort);
				}
				devIO.initData();
				devIO.startRefresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private static void startWithTcpc(String[] arg){
		try {
			// Needs TCPC, a server address, a server port and a local port: four arguments in all.
			if(arg.length==4){//TCP-Client
				DevIO devIO = new DevIO();
				devIO.protocol = "Modbus RTU";
				String servAddr = arg[1];
				int servPort = Integer.parseInt(arg[2]);
				int localPort = Integer.parseInt(arg[3]);  
				
				FMAppIO fm = new FMAppIO(devIO,false);
				fm.setVisible(true);	
				devIO.setFMAppIO(fm);	
				
				if(devIO.isConnect() == false){					
					devIO.setAdaptTCPClient(servAddr,servPort,localPort);
				}
				devIO.initData();
				devIO.startRefresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private static void startWithUart(String[] arg){
		try {
			// Six arguments: UART, port name, baud, data bits, stop bits and parity text, e.g.
			// UART COM3 9600 8 1 None.
			if(arg.length==6){//UART
				DevIO devIO = new DevIO();
				devIO.protocol = "Modbus RTU";
				String port = arg[1];	
				int baud = Integer.parseInt(arg[2]);
				int databits = Integer.parseInt(arg[3]);
				int stopbits = Integer.parseInt(arg[4]);
				String parity = arg[5];
								
				FMAppIO fm = new FMAppIO(devIO,false);
				fm.setVisible(true);	
				devIO.setFMAppIO(fm);					
				
				if(devIO.isConnect() == false){					
					devIO.setAdaptUART(port,baud,databits,stopbits,parity);
				}
				devIO.initData();
				devIO.startRefresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	
}
