package ui;

import device.JcmdCB;

import main.Lang;

import vcom.Vcom;
import vcom.VcomManager;

class DlgVPathEditClosure7x1 implements JcmdCB 
{
	final DlgVPathEditClosure7 outer;
	private final VcomManager vcomMan;

	DlgVPathEditClosure7x1(DlgVPathEditClosure7 parent, VcomManager paramVcomManager) {
		this.outer = parent;vcomMan = paramVcomManager;
	}

	public void cb(int result, Object obj) {
		if (result == 0) {
			Vcom vcom = (Vcom)vcomMan.find(DlgVPathEdit.access$8(this.outer.outer).status.mac);
			vcom.doModuleSendAdd("IOTService", 5000, new DlgVPathEditClosure7x1x1(this, vcomMan));
		}
		else {
			vcomMan.remove(DlgVPathEdit.access$8(this.outer.outer).status.mac);
			DlgAlert dlgAlert = new DlgAlert(this.outer.outer.getBounds(), 1,
					Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
			dlgAlert.setVisible(true);
		}
	}
}
