/*
 * Opens and refreshes the device dialogs, picking the Wi-Fi or plain variant from the device's
 * product ID. Each refresh method looks up a dialog's shared instance and skips it unless it
 * exists and is visible. It then fetches status or config through DevHelper and redraws the dialog
 * in the callback, which ignores the state and object it receives. Plain and Wi-Fi dialogs are
 * checked separately, so both refresh if both are showing.
 */
package ui;

import device.DevHelper;
import device.DevType;
import device.Device;
import device.JcmdCB;

import java.awt.Rectangle;

public class DlgHelper {

	/**
	 * The caller must have dev.status filled in, since its product ID decides which dialog opens.
	 */
	public static void showDlgEdit( Device dev , Rectangle bounds ){
		if( DevType.isSupportWifi(dev.status.productID)){
			DlgEditWifi editWifi = new DlgEditWifi( bounds, dev);
			editWifi.setVisible(true);
		}else{
			DlgEdit edit = new DlgEdit( bounds , dev );
			edit.setVisible(true);
		}	
	}
	
	public static void showDlgStatus( Device dev , Rectangle bounds ){
		if( DevType.isSupportWifi(dev.status.productID)){
			DlgStatusWifi statusWifi = new DlgStatusWifi( bounds, dev.status.productID , dev);
			statusWifi.setVisible(true);
		}else{
			// The plain status dialog gets a fixed model label rather than the device's product
			// ID.
			DlgStatus status = new DlgStatus( bounds, "EP-10" , dev);
			status.setVisible(true);
		}
	}
	
	/**
	 * The config fetch starts only inside the status callback, so each edit dialog redraws after
	 * its status view. The plain edit dialog refreshes whenever it exists, but the Wi-Fi one only
	 * when visible.
	 */
	public static void udpateDlgAll(Device dev){
		DlgStatus status = DlgStatus.sharedInstance();
		if( status != null && status.isVisible() ){
			DevHelper.doGetStatus( dev, new JcmdCB() {
				@Override
				public void cb(int state, Object obj) {
					status.viewUpdate();
					DlgEdit edit = DlgEdit.sharedInstance();
					if( edit != null ){
						DevHelper.doGetConfig( dev , new JcmdCB() {
							@Override
							public void cb(int state, Object obj) {
								edit.viewUpdate();
							}
						});
					}
				}
			});
		}
		DlgStatusWifi statusWifi = DlgStatusWifi.sharedInstance();
		if( statusWifi != null && statusWifi.isVisible() ){
			DevHelper.doGetStatus( dev , new JcmdCB() {
				@Override
				public void cb(int state, Object obj) {
					statusWifi.viewUpdate();
					DlgEditWifi editWifi = DlgEditWifi.sharedInstance();
					if( editWifi != null && editWifi.isVisible() ){
						DevHelper.doGetConfig(dev, new JcmdCB() {
							@Override
							public void cb(int state, Object obj) {
								editWifi.viewUpdate();
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Refreshes status views only and leaves configuration to updateDlgEdit.
	 */
	public static void udpateDlgStatus(Device dev ){
		DlgStatus status = DlgStatus.sharedInstance();
		if( status != null && status.isVisible() ){
			DevHelper.doGetStatus( dev, new JcmdCB() {
				@Override
				public void cb(int state, Object obj) {
					status.viewUpdate();
				}
			});
		}
		DlgStatusWifi statusWifi = DlgStatusWifi.sharedInstance();
		if( statusWifi != null && statusWifi.isVisible() ){
			DevHelper.doGetStatus( dev , new JcmdCB() {
				@Override
				public void cb(int state, Object obj) {
					statusWifi.viewUpdate();
				}
			});
		}
	} 
	
	/**
	 * Config-only counterpart of udpateDlgStatus, with no status fetch before it.
	 */
	public static void updateDlgEdit( Device dev ){
		DlgEdit edit = DlgEdit.sharedInstance();
		if( edit != null && edit.isVisible() ){
			DevHelper.doGetConfig( dev , new JcmdCB() {
				@Override
				public void cb(int state, Object obj) {
					edit.viewUpdate();
				}
			});
		}
		DlgEditWifi editWifi = DlgEditWifi.sharedInstance();
		if( editWifi != null && editWifi.isVisible() ){
			DevHelper.doGetConfig(dev, new JcmdCB() {
				@Override
				public void cb(int state, Object obj) {
					editWifi.viewUpdate();
				}
			});
		}
	}
	
}
