package ui;

class PopMenuClosure4x1 implements DlgAlertCB {
	final PopMenu menu;
	PopMenuClosure4x1(PopMenu menu) {
		this.menu = menu;
	}
	@Override
	public void cb(int state) {
		if (state == 1) {
			FrameMain frame = (FrameMain) menu.getInvoker();
			frame.doUpgradeSelected();
		} 
	}	
}
