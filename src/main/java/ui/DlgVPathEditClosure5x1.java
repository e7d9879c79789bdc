package ui;

import device.JcmdCB;

import main.Lang;

import vcom.VcomManager;
import vcom.Vthrough;

class DlgVPathEditClosure5x1 implements JcmdCB {
	final DlgVPathEditClosure5 outer;
	private final VcomManager vcomMan;

	DlgVPathEditClosure5x1(DlgVPathEditClosure5 parent, VcomManager paramVcomManager) {
		this.outer = parent;vcomMan = paramVcomManager;
	}

	public void cb(int result, Object obj) {
		if (result == 0) {
			Vthrough vth = (Vthrough)vcomMan.find(DlgVPathEdit.access$8(this.outer.outer).status.mac);
			vth.doModuleSendAdd("IOTService", 5000, new DlgVPathEditClosure5x1x1(this, vcomMan));
		}
		else {
			vcomMan.remove(DlgVPathEdit.access$8(this.outer.outer).status.mac);
			DlgAlert dlgAlert = new DlgAlert(this.outer.outer.getBounds(), 1,
					Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
			dlgAlert.setVisible(true);
		}
	}
}
