/*
 * Builds the right-click menu for the main window's device table and routes each item either to
 * that window or to the main channel. Every item except Refresh casts the menu's invoker to
 * FrameMain, so the menu must be shown with a FrameMain as invoker. The copy, filter and delete
 * items act at once. The three upgrade items first open a confirm DlgAlert and call FrameMain only
 * when its callback reports ALERT_STATE_CONFIRM. Labels are read from Lang during construction, so
 * a menu built before a language switch keeps its old texts.
 */
package ui;

import dalnovel.Channel;
import dalnovel.IotCmd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import main.DalnoVelHelper;
import main.Lang;

public class PopMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a field while the other items are locals; the code here only assigns it and adds it
	 * to the menu.
	 */
	private JMenuItem mntmUpgradeSelected;

	public PopMenu() {
		JMenuItem mntmCopyDeviceMac = new JMenuItem(Lang.COPYDEVICEMAC[Lang.lang]);
		mntmCopyDeviceMac.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// getInvoker returns the component that was passed to show(); the cast throws
				// ClassCastException if that component is not a FrameMain.
				FrameMain frame = (FrameMain) PopMenu.this.getInvoker();
				frame.copyDeviceMac();
			}
		});
		add(mntmCopyDeviceMac);

		JMenuItem mntmDeleteDevice = new JMenuItem(Lang.DELETESELECTDEV[Lang.lang]);
		mntmDeleteDevice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				FrameMain frame = (FrameMain) PopMenu.this.getInvoker();
				frame.deleteSelDevice();
			}
		});

		// Created here but added after the filter item, so the menu reads: copy MAC, filter,
		// refresh, delete, separator, the two firmware upgrades, separator, web upgrade.
		JMenuItem mntmRefresh = new JMenuItem(Lang.REFRESH[Lang.lang]);
		mntmRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refresh does not use the invoker: it asks for the device list over the channel
				// registered as "main", sent as UTF-8 bytes.
				Channel mCh = DalnoVelHelper.getChannel("main");
				String cmd = IotCmd.cmdGetDeviceListReq();
				try {
					mCh.channelSend(cmd.getBytes("utf-8"), null);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
		});

		JMenuItem mntmDevTableFilter = new JMenuItem(Lang.DEVTABLEFILTER[Lang.lang]);
		mntmDevTableFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				FrameMain fm = (FrameMain) PopMenu.this.getInvoker();
				DlgMTFilter dlg = new DlgMTFilter(fm, fm.getBounds());
				dlg.setVisible(true);
			}
		});
		add(mntmDevTableFilter);
		add(mntmRefresh);
		add(mntmDeleteDevice);
		
		addSeparator();
		
		mntmUpgradeSelected = new JMenuItem(Lang.UPGRADESELECTED[Lang.lang]);
		mntmUpgradeSelected.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The confirm dialog is placed using the invoker's bounds; closing it any way
				// other than confirm leaves the devices untouched.
				DlgAlert alert = new DlgAlert(PopMenu.this.getInvoker().getBounds(),
						DlgAlert.ALERT_TYPE_CONFIRM,
						Lang.CONFIRM[Lang.lang],
						Lang.CONFIRMUPGRADESELECTFW[Lang.lang],
						new DlgAlertCB() {
						@Override
						public void cb(int state) {
							if (state == DlgAlert.ALERT_STATE_CONFIRM) {
								FrameMain frame = (FrameMain) PopMenu.this
										.getInvoker();
								frame.doUpgradeSelected();
							}	
						}
				});
				alert.setVisible(true);	
			}
		});
		add(mntmUpgradeSelected);	
		JMenuItem mntmUpgradeAll = new JMenuItem(Lang.UPGRADEALL[Lang.lang]);
		mntmUpgradeAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAlert alert = new DlgAlert(PopMenu.this.getInvoker().getBounds(),
						DlgAlert.ALERT_TYPE_CONFIRM,
						Lang.CONFIRM[Lang.lang],
						Lang.CONFIRMUPGRADEALLFW[Lang.lang],
						new DlgAlertCB() {
						@Override
						public void cb(int state) {
							if (state == DlgAlert.ALERT_STATE_CONFIRM) {
								FrameMain frame = (FrameMain) PopMenu.this
										.getInvoker();
								frame.doUpgradeAll();
							}
						}
				});
				alert.setVisible(true);			
			}
		});
		add(mntmUpgradeAll);		
		
		addSeparator();
		
		JMenuItem mntmUpgradeWebSelected = new JMenuItem(Lang.UPGRADEWEBSELECTED[Lang.lang]);
		mntmUpgradeWebSelected.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAlert alert = new DlgAlert(PopMenu.this.getInvoker().getBounds(),
						DlgAlert.ALERT_TYPE_CONFIRM,
						Lang.CONFIRM[Lang.lang],
						Lang.CONFIRMUPGRADESELECTWEB[Lang.lang],
						new DlgAlertCB() {
						@Override
						public void cb(int state) {
							if (state == DlgAlert.ALERT_STATE_CONFIRM) {
								FrameMain frame = (FrameMain) PopMenu.this
										.getInvoker();
								frame.doUpgradeWebSelected();
							}
						}
				});
				alert.setVisible(true);		
			}
		});
		add(mntmUpgradeWebSelected);
	}
	
	/**
	 * Named form of the upgrade-selected confirm callback; it holds the menu so it can reach the
	 * invoker when the dialog answers.
	 */
	static class UpgradeSelectedConfirm implements DlgAlertCB {
		final PopMenu menu;
		UpgradeSelectedConfirm(PopMenu menu) {
			this.menu = menu;
		}
		@Override
		public void cb(int state) {
			if (state == DlgAlert.ALERT_STATE_CONFIRM) {
				FrameMain frame = (FrameMain) menu.getInvoker();
				frame.doUpgradeSelected();
			} 
		}	
	}

}
