package ui;

import device.JcmdCB;

import vcom.VPath;
import vcom.VcomManager;

class DlgVPathEditClosure7 implements JcmdCB
{
	final DlgVPathEdit outer;
	private final VcomManager vcomMan;

	DlgVPathEditClosure7(DlgVPathEdit paramVPathEdit, VcomManager paramVcomManager) {
		this.outer = paramVPathEdit;vcomMan = paramVcomManager;
	}

	public void cb(int result, Object obj) {

		VPath vp = vcomMan.find(outer.device.status.mac);
		vcomMan.remove(vp);
		vcomMan.save();

		outer.device.deleteSocket();
		DlgHelper.udpateDlgAll(outer.device);
	}
}
