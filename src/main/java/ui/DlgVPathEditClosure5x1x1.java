package ui;

import device.JcmdCB;

import main.Lang;

import vcom.VcomManager;

class DlgVPathEditClosure5x1x1 implements JcmdCB {
	final DlgVPathEditClosure5x1 parent;
	private final VcomManager vcomMan;


	DlgVPathEditClosure5x1x1(DlgVPathEditClosure5x1 parent, VcomManager manager) {
		this.parent = parent;
		vcomMan = manager;
	}

	public void cb(int state, Object obj) {
		DlgVPathEdit dlg = parent.outer.outer;

		if (state == 0) {
			DlgVPathEdit.access$7(dlg);
		} else {
			vcomMan.remove(DlgVPathEdit.access$8(dlg).status.mac);
			DlgAlert alert = new DlgAlert(
					dlg.getBounds(),
					1,
					Lang.ALERT[Lang.lang],
					Lang.ALERTADDVCOMFAILED[Lang.lang],
					null);
			alert.setVisible(true);
		}
	}
}
