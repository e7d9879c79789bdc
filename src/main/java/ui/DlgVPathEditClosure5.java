package ui;

import java.util.TimerTask;

class DlgVPathEditClosure5 extends TimerTask
{
	final DlgVPathEdit outer;
	DlgVPathEditClosure5(DlgVPathEdit paramVPathEdit) { this.outer = paramVPathEdit; }

	public void run()
	{
		if (outer.connecting) {
			Waiting.hideView();
			outer.connecting = false;
		}
	}
}
