/*
 * Completion callback that reaches DlgEditWifi through its VPN listener: state 0 refreshes the
 * view, any other value alerts and hides the dialog, and both paths close Waiting.
 */
package ui;

import device.JcmdCB;

import main.Lang;

class DlgEditWifiVpnGetConfigDone implements JcmdCB{

	final DlgEditWifiVpnListener owner ;
	DlgEditWifiVpnGetConfigDone( DlgEditWifiVpnListener o ){
		owner = o;
	}
	
	@Override
	public void cb(int state, Object obj) {
		if( state == 0 ){
			owner.owner.viewUpdate();
			Waiting.hideView();
		}else{
			DlgAlert alert = new DlgAlert(owner.owner.getBounds() ,DlgAlert.ALERT_TYPE_ALERT , Lang.ALERTCONNFAILED[Lang.lang] , Lang.ALERTDOAGAIN[Lang.lang] , null );
			Waiting.hideView();
			alert.setVisible(true);
			owner.owner.setVisible(false);
		}
	}

}
