/*
 * Puts the application's icon in the system tray with an Open/Exit popup menu, and brings the main
 * frame back into view when the icon or Open is activated. One instance is created lazily by
 * sharedInstance(FrameMain). Each sharedInstance call first rereads the customer name for the
 * current language, and that name is the balloon and tooltip text. Without system tray support the
 * icon and menu are never built, and showInfo and updateLang do nothing.
 */
package main;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFrame;

import ui.FrameMain;

public class Tray implements ActionListener {
	/**
	 * Stays null until sharedInstance(FrameMain) has run, so the no-argument sharedInstance
	 * returns null before that.
	 */
	private static Tray instance = null;
	
	private TrayIcon trayicon;
	private MenuItem menuExit;
	private MenuItem menuOpen;
	/**
	 * Shared across calls; it keeps its previous value when the file is missing or has no line for
	 * the current language.
	 */
	private static String custName = null;
	
	public static Tray sharedInstance() {
		initCustString();
		return instance; 
	}
	
	public static Tray sharedInstance(FrameMain frameMain) {
		initCustString();
		if(instance == null) {
			instance = new Tray(frameMain);
		}
		return instance;
	}
	
	/**
	 * Reads KEY=VALUE lines and keeps the value whose key matches the current language. For
	 * example, with Lang.LANG_EN the line CUSTOMER_NAME_EN=Foo sets custName to Foo. A line that
	 * splits into anything other than two parts, such as one with a second '=', is skipped, and a
	 * later matching line overrides an earlier one.
	 */
	private static void initCustString() {
		File file = new File(Resource.resFold + "CustomerInfo.txt");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
            	String[] splits = tempString.split("=");
            	if(splits.length == 2) {
            		if(splits[0].equals("CUSTOMER_NAME_CN") && Lang.lang == Lang.LANG_CN) {
            			custName = splits[1];
            			continue;
            		}
            		if(splits[0].equals("CUSTOMER_NAME_EN") && Lang.lang == Lang.LANG_EN) {
            			custName = splits[1];
            			continue;
            		}
            	}
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	public void showInfo() {
		if(trayicon == null) {
			return;
		}
		String title = Lang.EPTOOL[Lang.lang];
		String company = custName;
		trayicon.displayMessage(title, company, TrayIcon.MessageType.INFO);
	}
	
	public void updateLang() {
		if(trayicon == null) {
			return;
		}
		menuOpen.setLabel(Lang.OPEN[Lang.lang]);
		menuExit.setLabel(Lang.EXIT[Lang.lang]);
	}
	/**
	 * Depends on sharedInstance having read custName first. The menu is built before the icon, so
	 * menuOpen and menuExit exist whenever trayicon does.
	 */
	private Tray(FrameMain frameMain) {
		if(!SystemTray.isSupported()) {
			return;
		}
		SystemTray systemTray = SystemTray.getSystemTray();
		String title = Lang.EPTOOL[Lang.lang];
		String company = custName;
		String picName = Resource.resFold + "iot_tray.png";
		Image image = Toolkit.getDefaultToolkit().getImage(picName);
		// The tooltip shows the tool title and the customer name on two lines.
		trayicon = new TrayIcon(image, title + "\n" + company, createMenu());
		trayicon.addActionListener(this);
		try {
			systemTray.add(trayicon);
			trayicon.displayMessage(title, company, TrayIcon.MessageType.INFO);
		}catch (AWTException aex) {
			aex.printStackTrace();
		}
	}
	
	private PopupMenu createMenu() {
		PopupMenu menu = new PopupMenu();
		
		menuExit = new MenuItem(Lang.EXIT[Lang.lang]);
		menuExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ex) {
				IOTService.iotExit();
			}
		});
		
		menuOpen = new MenuItem(Lang.OPEN[Lang.lang]);
		menuOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ex) {
				FrameMain frameMain = FrameMain.sharedInstance();
				if(!frameMain.isVisible()) {
					frameMain.setVisible(true);
				}
				if(frameMain.getExtendedState() == JFrame.ICONIFIED) {
					frameMain.setExtendedState(JFrame.NORMAL);
				}
				frameMain.toFront();
			}
		});
			
		menu.add(menuOpen);
		menu.addSeparator();
		menu.add(menuExit);
		return menu;
	}

	@Override
	public void actionPerformed(ActionEvent ex) {
		FrameMain frameMain = FrameMain.sharedInstance();
		// Restores the main frame the same way the Open menu item does: it shows the frame if
		// hidden, un-minimizes it, then raises it.
		if(ex.getSource().equals(trayicon)) {
			if(!frameMain.isVisible()) {
				frameMain.setVisible(true);
			}
			if(frameMain.getExtendedState() == JFrame.ICONIFIED) {
				frameMain.setExtendedState(JFrame.NORMAL);
			}
			frameMain.toFront();
		}
	}

}
