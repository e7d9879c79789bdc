/*
 * Renders a table cell holding a "mac#version" string as a read-only text field showing the
 * version plus a status note. The MAC finds the device in the shared DeviceManager, whose upgrade
 * flags and version check pick the note and the text colour. Selection sets the background, and
 * one instance serves every cell.
 */
package ui;

import device.Device;
import device.DeviceManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

import main.Lang;

public class VersionColRender extends JTextField implements TableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public VersionColRender() {
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setEditable(false);
		String macVersion = (String) value;
		// For "aa:bb#1.2", mac is "aa:bb" and version is "1.2". Without a '#', version stays
		// empty.
		String[] splits = macVersion.split("#");
		String mac = splits[0];
		String version = "";
		if (splits.length > 1) {
			version = splits[1];
		}
		
		DeviceManager devMan = DeviceManager.sharedInstance();
		Device dev = devMan.findByMac(mac);
		
		// Order sets priority. A device upgrading shows only that note, even if it is also
		// upgrading web or fails the version check.
		if (dev != null && dev.upgrading) {
			setForeground(Color.red);
			setText(version + " " + Lang.UPGRADING[Lang.lang] );
		} else if (dev != null && dev.upgradingWeb) {
			setForeground(Color.black);
			setText(version + " " + Lang.UPGRADINGWEB[Lang.lang] );
		} else if (dev != null && !dev.checkVersion()) {
			setForeground(Color.red);
			setText(version + " " + Lang.NEWVERSION[Lang.lang]);
		} else {
			setForeground(Color.black);
			setText(version);
		}
		
		// Both colours are set on every call, because the reused component would otherwise keep
		// the previous cell's background.
		if(isSelected){
	         this.setBackground(new Color(184, 207, 229));
	    }else{
	         this.setBackground(Color.white);
	    }
		return this;
	}
}
