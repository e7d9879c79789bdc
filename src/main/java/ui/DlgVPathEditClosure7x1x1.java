package ui;

import device.JcmdCB;

import main.Lang;

import vcom.VcomManager;

class DlgVPathEditClosure7x1x1 implements JcmdCB {
	final DlgVPathEditClosure7x1 outer;
	private final VcomManager vcomMan;

	DlgVPathEditClosure7x1x1(DlgVPathEditClosure7x1 parent, VcomManager paramVcomManager) {
		this.outer = parent;vcomMan = paramVcomManager;
	}

	public void cb(int result, Object obj) {
		if (result == 0)
			this.outer.outer.outer.doVthSetSuccess();
		else {
			vcomMan.remove(DlgVPathEdit.access$8(this.outer.outer.outer).status.mac);
			DlgAlert dlgAlert = new DlgAlert(this.outer.outer.outer.getBounds(), 1,
					Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
			dlgAlert.setVisible(true);
		}
	}
}
