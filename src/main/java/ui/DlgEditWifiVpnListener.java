/*
 * Forwards VPN combo selections to DlgEditWifi.combVPNChanged, ignoring the DESELECTED half of
 * each change.
 */
package ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DlgEditWifiVpnListener  implements ItemListener{

	final DlgEditWifi owner ;
	
	DlgEditWifiVpnListener( DlgEditWifi wifi ){
		owner = wifi;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		if( e.getStateChange() == ItemEvent.SELECTED ){
			owner.combVPNChanged();
		}		
	}

}
