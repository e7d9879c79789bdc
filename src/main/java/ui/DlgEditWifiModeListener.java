/*
 * Forwards Wi-Fi mode combo selections to DlgEditWifi.combWifiModeChanged, ignoring the DESELECTED
 * half of each change.
 */
package ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DlgEditWifiModeListener implements ItemListener {

	final DlgEditWifi owner ;
	
	DlgEditWifiModeListener( DlgEditWifi wifi ){
		owner = wifi;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		if( e.getStateChange() == ItemEvent.SELECTED ){
			owner.combWifiModeChanged();
		}
	
	}

}
