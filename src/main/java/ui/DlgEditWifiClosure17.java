package ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DlgEditWifiClosure17 implements ItemListener {

	final DlgEditWifi owner ;
	
	DlgEditWifiClosure17( DlgEditWifi wifi ){
		owner = wifi;
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		if( e.getStateChange() == ItemEvent.SELECTED ){
			owner.combWifiModeChanged();
		}
	
	}

}
