/*
 * Modal dialog that adds or deletes the one virtual path a device may have in VcomManager, keyed
 * by the device MAC: either a virtual COM port (first tab) or a socket pass-through (second tab).
 * init looks up the existing path. If one exists, its values are shown read-only and the confirm
 * button becomes DELETE. If none exists, the dialog asks the driver service to enumerate ports,
 * and vcomDriverCB tags ports that are taken. On confirm, the path is registered in the manager
 * and sent to the module; a failed send reconnects the device and retries once, and a second
 * failure removes the path and alerts. Success saves the manager, drops the device socket and
 * refreshes the open dialogs.
 */
package ui;

import device.DevHelper;
import device.Device;
import device.JcmdCB;

import dalnovel.Channel;
import dalnovel.ChannelManager;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import main.Lang;
import main.Resource;

import util.EUtil;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomCmd;
import vcom.VcomDriverService;
import vcom.VcomEnum;
import vcom.VcomManager;
import vcom.Vthrough;

public class DlgVPathEdit extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Uses a null layout, so every child is placed by the absolute bounds set in the constructor.
	 */
	private final JPanel contentPanel = new JPanel();
	private JTabbedPane tabbedPane;
	private JComboBox<String> combVcomSerialPort;
	private JComboBox<String> combVcomSockType;
	private JComboBox<String> combVthSockType;
	private JComboBox<String> combVcomRout;
	private JComboBox<String> combVthRout;
	private JTextField txtVcomSockPort;
	private JTextField txtVthServAddr;
	private JTextField txtVthServPort;
	private JButton btnConfirm;
	private JButton btnClose;

	/**
	 * The device's status.mac is the key for every VcomManager lookup here; the nested callback
	 * classes reach it through their outer fields.
	 */
	Device device;
	/**
	 * Holds the most recently constructed dialog; both confirm handlers hide the dialog through
	 * this field rather than through this.
	 */
	private static DlgVPathEdit instance = null;
	
	/**
	 * True from the moment the enumerate request is sent until vcomDriverCB or EnumerateTimeout
	 * clears it, so the waiting view is hidden only once.
	 */
	boolean connecting = false;

	/**
	 * Returns null until a dialog has been constructed.
	 */
	public static DlgVPathEdit sharedInstance() {
		return instance;
	}
	
	/**
	 * The dialog is first sized 429x201; EUtil.uiBoundFit then places it around the centre of the
	 * given bounds, and init runs last.
	 */
	public DlgVPathEdit(Rectangle bounds, Device dev) {
		device = dev;
		
		instance = this;
		this.setResizable(false);
		this.setTitle(Lang.VCOMSETUP[Lang.lang]);
		this.setModal(true);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 429, 201);

		Rectangle rect = EUtil.uiBoundFit(bounds.getCenterX(), 
										  bounds.getCenterY(),
										  this.getBounds());
		setBounds(rect);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(0, 0, 289, 166);
		contentPanel.add(tabbedPane);

		JPanel panelVcom = new JPanel();
		tabbedPane.addTab(Lang.VCOM[Lang.lang], null, panelVcom, null);
		panelVcom.setLayout(null);

		JLabel label = new JLabel(Lang.SERIALPORT[Lang.lang]+":");
		label.setBounds(14, 16, 78, 15);
		panelVcom.add(label);

		JLabel label_1 = new JLabel(Lang.SOCKTYPE[Lang.lang]+":");
		label_1.setBounds(14, 47, 78, 15);
		panelVcom.add(label_1);

		JLabel label_2 = new JLabel(Lang.SOCKETPORT[Lang.lang]+":");
		label_2.setBounds(14, 78, 78, 15);
		panelVcom.add(label_2);

		// Starts as COM1 to COM1000; vcomDriverCB later relabels entries in place.
		String[] comList = comListGenerate();
		
		combVcomSerialPort = new JComboBox<String>();
		combVcomSerialPort.setModel(new DefaultComboBoxModel<String>(comList));
		combVcomSerialPort.setBounds(102, 13, 155, 21);
		panelVcom.add(combVcomSerialPort);

		combVcomSockType = new JComboBox<String>();
		combVcomSockType.setModel(new DefaultComboBoxModel<String>(new String[] { "TCP", "UDP" }));
		combVcomSockType.setBounds(102, 44, 155, 21);
		// Only UDP needs a device port, so the field is editable for UDP alone; doVcomAddDelete
		// rejects UDP with port 0.
		combVcomSockType.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				String type = (String) combVcomSockType.getSelectedItem();
				if (type.equals("TCP")) {
					EUtil.textDisable(txtVcomSockPort);
				} else {
					EUtil.textEnable(txtVcomSockPort);
				}
			}
		});
		panelVcom.add(combVcomSockType);

		txtVcomSockPort = new JTextField();
		txtVcomSockPort.setColumns(10);
		txtVcomSockPort.setBounds(102, 75, 155, 21);
		panelVcom.add(txtVcomSockPort);
		
		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang]+":");
		lblRout.setBounds(14, 109, 78, 15);
		panelVcom.add(lblRout);
		
		combVcomRout = new JComboBox<String>();
		combVcomRout.setBounds(102, 106, 155, 21);
		panelVcom.add(combVcomRout);

		JPanel panelVThrough = new JPanel();
		tabbedPane.addTab(Lang.VTHROUGH[Lang.lang], null, panelVThrough, null);
		panelVThrough.setLayout(null);

		JLabel label_3 = new JLabel(Lang.SOCKTYPE[Lang.lang]+":");
		label_3.setBounds(14, 16, 78, 15);
		panelVThrough.add(label_3);

		combVthSockType = new JComboBox<String>();
		combVthSockType.setModel(new DefaultComboBoxModel<String>(new String[] { "TCP-SERVER", "TCP-CLIENT", "UDP" }));
		// The server address is editable only for TCP-CLIENT and UDP; TCP-SERVER locks it.
		combVthSockType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				String type = (String) combVthSockType.getSelectedItem();
				if (type.equals("TCP-SERVER")) {
					EUtil.textDisable(txtVthServAddr);
				} else {
					EUtil.textEnable(txtVthServAddr);
				}
			}
		});
		combVthSockType.setBounds(102, 13, 155, 21);
		panelVThrough.add(combVthSockType);

		JLabel lblDestAddr = new JLabel(Lang.SERVADDR[Lang.lang]+":");
		lblDestAddr.setBounds(14, 47, 78, 15);
		panelVThrough.add(lblDestAddr);

		txtVthServAddr = new JTextField();
		txtVthServAddr.setColumns(10);
		txtVthServAddr.setBounds(102, 44, 155, 21);
		panelVThrough.add(txtVthServAddr);

		JLabel lblDestPort = new JLabel(Lang.PORT[Lang.lang]+":");
		lblDestPort.setBounds(14, 78, 78, 15);
		panelVThrough.add(lblDestPort);

		txtVthServPort = new JTextField();
		txtVthServPort.setColumns(10);
		txtVthServPort.setBounds(102, 75, 155, 21);
		panelVThrough.add(txtVthServPort);
		
		combVthRout = new JComboBox<String>();
		combVthRout.setBounds(102, 106, 155, 21);
		panelVThrough.add(combVthRout);
		
		JLabel label_4 = new JLabel(Lang.ROUT[Lang.lang]+":");
		label_4.setBounds(14, 109, 78, 15);
		panelVThrough.add(label_4);

		// The button text is also the mode: init sets it to ADD or DELETE, and both handlers
		// compare it with the Lang strings to choose between add and remove.
		btnConfirm = new JButton(Lang.ADD[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Tab 0 is the virtual COM panel and tab 1 the pass-through panel, matching the
				// order the tabs were added.
				if (tabbedPane.getSelectedIndex() == 0) {
					doVcomAddDelete();
				} else {
					doVthAddDelete();
				}
			}
		});
		btnConfirm.setBounds(303, 98, 93, 23);
		contentPanel.add(btnConfirm);

		btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog; the object and its static instance reference
				// remain.
				setVisible(false);
			}
		});
		btnClose.setBounds(303, 130, 93, 23);
		contentPanel.add(btnClose);
		// init must run after every component exists, because it fills the route lists and may
		// lock the fields.
		init();
	}

	/**
	 * Fills the route lists, then either shows and locks the stored path for deletion or prepares
	 * an add and starts the port enumeration.
	 */
	private void init() {
		String[] strRout = DevHelper.getStrRoutUart(device);
		combVcomRout.setModel(new DefaultComboBoxModel<String>(strRout));
		// Assumes the helper returns at least one route, since selecting index 0 of an empty model
		// is rejected by JComboBox.
		combVcomRout.setSelectedIndex(0);
		// With a single route there is nothing to choose, so the combo is disabled.
		if(strRout.length == 1) {
			combVcomRout.setEnabled(false);
		}
		
		strRout = DevHelper.getStrRoutNoLog(device);
		combVthRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combVthRout.setSelectedIndex(0);
		if(strRout.length == 1) {
			combVthRout.setEnabled(false);
		}

		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(device.status.mac);
		if (vp != null) {
			// The stored path's type decides the tab; the tab is then locked so a delete acts on
			// the type shown.
			if (vp.type.equals(VPath.PATH_VCOM)) {
				tabbedPane.setSelectedIndex(0);
				Vcom vcom = (Vcom) vp;
				setCombSerialPort(vcom);// make the vcom's port the only list item
				combVcomSockType.setSelectedItem(vcom.devSockType);
				// For TCP the port field stays empty; for UDP the stored devPort is shown. The
				// field is read-only either way.
				if (vcom.devSockType.equals("TCP")) {
					EUtil.textDisable(txtVcomSockPort);
				} else {
					txtVcomSockPort.setText("" + vcom.devPort);
					EUtil.textDisable(txtVcomSockPort);
				}
				combVcomSerialPort.setEnabled(false);
				combVcomSockType.setEnabled(false);
				
				combVcomRout.setSelectedItem(vcom.rout);
				combVcomRout.setEnabled(false);
			} else {
				tabbedPane.setSelectedIndex(1);
				Vthrough vth = (Vthrough) vp;
				
				// The combo has no plain TCP item, so a stored TCP type is shown as TCP-CLIENT;
				// any other stored type is selected as it is.
				if(vth.sockType.equals("TCP")) {
					combVthSockType.setSelectedItem("TCP-CLIENT");
				}
				else {
					combVthSockType.setSelectedItem(vth.sockType);
				}
				txtVthServAddr.setText(vth.destAddr);
				txtVthServPort.setText("" + vth.destPort);
				if (vth.sockType.equals("TCP-SERVER")) {
					EUtil.textDisable(txtVthServAddr);
				} else {
					EUtil.textEnable(txtVthServAddr);
				}
				combVthSockType.setEnabled(false);
				
				combVthRout.setSelectedItem(vth.rout);
				combVthRout.setEnabled(false);
				
				EUtil.textDisable(txtVthServAddr);
				EUtil.textDisable(txtVthServPort);
			}
			// Locking the tabs keeps the confirm handler on the tab that matches the stored path.
			tabbedPane.setEnabled(false);
			btnConfirm.setText(Lang.DELETE[Lang.lang]);
		} else {
			//default: COM1, UDP
			combVcomSerialPort.setSelectedIndex(0);
			// Defaults for a new path are COM1 over UDP for the virtual COM and TCP-CLIENT for the
			// pass-through.
			combVcomSockType.setSelectedItem("UDP");
			combVthSockType.setSelectedItem("TCP-CLIENT");
			btnConfirm.setText(Lang.ADD[Lang.lang]);

			// The waiting view is hidden either by vcomDriverCB when the port list arrives or by
			// EnumerateTimeout.
			Waiting.showView(this.getBounds(), 5000, this, "");
			
			//check is vcom available
			VcomDriverService vcomDrServ = VcomDriverService.sharedInstance();
			// Request id 0 with the enumerate command goes to the driver service; the reported
			// port list is handled by vcomDriverCB.
			VcomCmd vcomCmd = new VcomCmd(0, "enumerate");
			vcomDrServ.send(vcomCmd.dataToSend);	
			
			Timer time = new Timer(true); // its one task does not keep the program running
			// The flag is set before the timer is scheduled, so the timeout task always sees it.
			connecting = true;
			// After 2000 ms the timeout gives up waiting for the driver's answer.
			time.schedule(new EnumerateTimeout(this), 2000L);			
		}
	}
	
	/**
	 * For each reported port, finds the exact COMn entry and replaces it at the same index with a
	 * tagged label: " Inavailable" for TYPE_PHY and " VCOM Used" otherwise. For example, a
	 * physical comNo 3 turns index 2 into "COM3 Inavailable". Entries that are already tagged no
	 * longer match exactly, so a repeated answer leaves them unchanged.
	 */
	public void vcomDriverCB(ArrayList<VcomEnum> list) {
		Waiting.hideView();
		connecting = false;
		
		int num = list.size();
		for(int i=0; i< num; i++) {
			VcomEnum vcomEnum = list.get(i);
			int tmp = findCombSerialPort("COM"+vcomEnum.comNo);
			if(tmp != -1) {
				
				// Removing and then inserting at the same index keeps the list order, so index i
				// still holds COM(i+1).
				combVcomSerialPort.removeItemAt(tmp);
				if(vcomEnum.type == VcomEnum.TYPE_PHY) {
					combVcomSerialPort.insertItemAt("COM"+vcomEnum.comNo + " Inavailable", tmp);
				}
				else {
					combVcomSerialPort.insertItemAt("COM"+vcomEnum.comNo + " VCOM Used", tmp);
				}
			}
		}
	}
	
	/**
	 * Exact string match over the combo items; returns -1 when no item matches, including items
	 * that already carry a tag.
	 */
	private int findCombSerialPort(String com) {
		int num = combVcomSerialPort.getItemCount();
		for(int i=0; i<num; i++) {
			String tmp = combVcomSerialPort.getItemAt(i);
			if(tmp.equals(com)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces the model with a one-item list holding the stored port, so the locked combo can
	 * show only that port.
	 */
	private void setCombSerialPort(Vcom vcom) {
		String comList[] = new String[1];
		comList[0] = vcom.com;
		combVcomSerialPort.setModel(new DefaultComboBoxModel<String>(comList));

		int num = combVcomSerialPort.getItemCount();
		for (int i = 0; i < num; i++) {
			String item = combVcomSerialPort.getItemAt(i);
			if (item.equals(vcom.com)) {
				combVcomSerialPort.setSelectedIndex(i);
				return;
			}
		}
		combVcomSerialPort.setSelectedIndex(0);
	}

	//VThrough add/delete
	private void doVthAddDelete() {
		// Reads the pass-through fields and either adds a new pass-through or removes the stored
		// one, depending on the button text.
		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(device.status.mac);
		Vthrough vth = (Vthrough) vp;
		String sockType = (String) combVthSockType.getSelectedItem();
		String servAddr = txtVthServAddr.getText();
		String strPort = txtVthServPort.getText();

		int servPort;
		// An empty port field becomes 0; other text is converted with EUtil.strToInt.
		if (strPort == null || strPort.equals("")) {
			servPort = 0;
		} else {
			servPort = EUtil.strToInt(strPort);
		}

		if (btnConfirm.getText().equals(Lang.ADD[Lang.lang])) {
			int port;
			
			// The local port is chosen at random: the first draw is from 2000 to 65500, and each
			// redraw comes from 20000 to 65500 until device.isPortValid accepts it.
			port = EUtil.random(2000, 65500);
			while(!device.isPortValid(port)) {
				port = EUtil.random(20000, 65500);
			}
			// The local address is udpIp when it is set and non-empty; otherwise it is
			// status.ipAddress.
			vth = new Vthrough(device.status.mac,
					           sockType, servAddr, servPort, 
					           device.udpIp != null && !device.udpIp.equals("") ? 
					           device.udpIp : device.status.ipAddress, 
					           port,
					           device.isLocal);
			vth.rout = (String) combVthRout.getSelectedItem();
			
			// The path is registered before the module confirms it; each failure branch below
			// removes it again.
			vcomMan.add(vth);
			//module to send add
			vth.doModuleSendAdd("IOTService", 10000, new JcmdCB() {
				public void cb(int state, Object obj) {
					if (state == 0) {// success
						doVthSetSuccess();
					} 
					else {
						device.doConnect("IOTService", 20000, new JcmdCB(){
							public void cb(int state, Object obj) {
								if (state == 0) {
									Vthrough vth = null;
									VPath vp = vcomMan.find(device.status.mac);
									if(vp != null) {
										vth = (Vthrough) vp;
									}
									if (vth == null) { // the path went meanwhile
										new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null).setVisible(true);
										return;
									}
										
									vth.doModuleSendAdd("IOTService", 10000, new JcmdCB(){
										public void cb(int state, Object obj) {
											if(state == 0) {
												doVthSetSuccess();
											}
											else {
												// The second failure removes the path by MAC and
												// shows the add-failed alert.
												vcomMan.remove(device.status.mac);
												DlgAlert alert = new DlgAlert(
														getBounds(),
														1,
														Lang.ALERT[Lang.lang],
														Lang.ALERTADDVCOMFAILED[Lang.lang],
														null);
												alert.setVisible(true);
											}
										}
									});
								}
								else {
									// A failed reconnect also removes the path and alerts, without
									// retrying the add.
									vcomMan.remove(device.status.mac);
									DlgAlert alert = new DlgAlert(
											getBounds(),
											1,
											Lang.ALERT[Lang.lang],
											Lang.ALERTADDVCOMFAILED[Lang.lang],
											null);
									alert.setVisible(true);
								}
							}
						});
					} 
				}
			});
		} 
		else if (btnConfirm.getText().equals(Lang.DELETE[Lang.lang])) {
			//module to send remove
			if(vth != null) {
				// VthRemoveDone clears the path when the module answers; when no path is stored,
				// nothing is sent.
				vth.doModuleSendRemove("IOTService", 10000, new VthRemoveDone(this, vcomMan));
			}
		}
		
		// The dialog hides at once, while the module callbacks arrive later and still use its
		// bounds to place alerts.
		instance.setVisible(false);
	}

	//VCOM Add two step: 1) driver service to add vcom
	//				     2) module service to add vcom
	private void doVcomAddDelete() {
		// Adds a virtual COM in two steps, driver first and module second, or deletes the stored
		// one on both sides.
		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(device.status.mac);
		Vcom vcom = (Vcom) vp;
		String com = (String) combVcomSerialPort.getSelectedItem();
		
		// The selection may carry a tag from vcomDriverCB. "COM3 Inavailable" splits into "COM3"
		// and "Inavailable", which stops the add with an alert, while "COM4 VCOM Used" passes and
		// becomes "COM4".
		String[] splits = com.split(" ");
		if(splits.length>1 && splits[1].equals("Inavailable")) {
			String word = String.format("%s is Inavailable", splits[0]);
			DlgAlert alert = new DlgAlert(
					getBounds(),
					1,
					Lang.ALERT[Lang.lang],
					word,
					null);
			alert.setVisible(true);
			return;
		}
		
		if(splits.length > 0) {
			com = splits[0];
			
			String sockType = (String) combVcomSockType.getSelectedItem();
			String strPort = txtVcomSockPort.getText();
			int devPort = 0;
			if (strPort == null || strPort.equals("")) {
				devPort = 0;
			} else {
				devPort = EUtil.strToInt(strPort);
			}
			// UDP needs a non-zero device port; TCP accepts 0.
			if (sockType.equals("UDP") && devPort == 0) {
				DlgAlert alert = new DlgAlert(
						getBounds(),
						1,
						Lang.ALERT[Lang.lang], 
						Lang.ALERTINPUTUDPPORT[Lang.lang],
						null);
				alert.setVisible(true);
				return;
			} 
			else {
				if (btnConfirm.getText().equals(Lang.ADD[Lang.lang])) {		
					// A new virtual COM is built only when no path is stored for the MAC;
					// otherwise nothing is sent and the dialog just hides.
					if(vcom == null) {
						vcom = new Vcom(com, 
										device.status.mac, 
										sockType,
						                device.udpIp != null && !device.udpIp.equals("") ? 
										device.udpIp : device.status.ipAddress, 
										devPort,
										device.isLocal);
						vcom.rout = (String) combVcomRout.getSelectedItem();
						
						// Order matters: the manager entry must exist before doVcomConnect, which
						// looks the path up by MAC.
						vcomMan.add(vcom); //add to manager
						vcom.doDriverSendAdd();//driver service to run add
						
						doVcomConnect();
						
						//module to send add
						vcom.doModuleSendAdd("IOTService", 10000, new JcmdCB() {
							public void cb(int state, Object obj) {
								if (state == 0) {
									doVcomSetSuccess();
								} else {
									device.doConnect("IOTService", 20000, new JcmdCB() {
										public void cb(int state, Object obj) {
											if (state == 0) {
												Vcom vcom = (Vcom) vcomMan.find(device.status.mac);
												if (vcom == null) { // the path went meanwhile
													new DlgAlert(getBounds(), 1, Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null).setVisible(true);
													return;
												}
												vcom.doModuleSendAdd("IOTService", 10000, new JcmdCB() {
													public void cb(int state, Object obj) {
														if (state == 0) {
															doVcomSetSuccess();
														} else {
															vcomMan.remove(device.status.mac);
															DlgAlert alert = new DlgAlert(getBounds(), 
																					1,
																					Lang.ALERT[Lang.lang],
																					Lang.ALERTADDVCOMFAILED[Lang.lang],
																					null);
															alert.setVisible(true);
														}
													}
												});
											} else {
												vcomMan.remove(device.status.mac);
												DlgAlert alert = new DlgAlert(getBounds(),
																			  1,
																			  Lang.ALERT[Lang.lang],
																			  Lang.ALERTADDVCOMFAILED[Lang.lang],
																			  null);
												alert.setVisible(true);
											}
										}
									});
								}
							}
						});
					}
				} 
				else if (btnConfirm.getText().equals(Lang.DELETE[Lang.lang])) {
					if(vcom != null) {
						// The driver remove is sent first. The module callback then removes the
						// path by object, saves, drops the socket and refreshes the dialogs and
						// the main frame whatever state it reports.
						vcom.doDriverSendRemove();
						//module to send remove
						vcom.doModuleSendRemove("IOTService", 10000, new JcmdCB() {
							public void cb(int state, Object obj) {
								vcomMan.remove(vcomMan.find(device.status.mac));
								vcomMan.save();
								
								device.deleteSocket();
								DlgHelper.udpateDlgAll(device);
								
								FrameMain fm = FrameMain.sharedInstance();
								fm.update();
							}
						});
					}
				}				
			}
			// Reached after an add, a delete, or a blocked add because a path already exists.
			instance.setVisible(false);
		}
		else {
			instance.setVisible(false);
		}
		return;
	}

	/**
	 * Saves the manager and drops the device socket. If the device is online and the stored path
	 * is a pass-through, it reconnects the vcomudp channel for the MAC, then refreshes every
	 * dialog for the device.
	 */
	final void doVthSetSuccess() {
		VcomManager vcomMan = VcomManager.sharedInstance();
		vcomMan.save();

		device.deleteSocket();
		if (device.isOnline) {
			VPath vp = vcomMan.find(device.status.mac); 
			if (vp != null && vp.type.equals(VPath.PATH_VTHROUGH)) {
				ChannelManager chMan = ChannelManager.sharedInstance();
				Channel vcomudpChnl = chMan.findChannel("vcomudp");
				vcomudpChnl.channelConnect(device.status.mac);
			}
		}

		DlgHelper.udpateDlgAll(device);
	}

	/**
	 * Does nothing unless the device is online and the stored path is a virtual COM; it then
	 * connects vcomtcp for TCP or vcomudp otherwise, and refreshes the main frame.
	 */
	private void doVcomConnect() {
		VcomManager vcomMan = VcomManager.sharedInstance();
		if (device.isOnline) {
			VPath vp = vcomMan.find(device.status.mac);
			if (vp != null) {
				if (vp.type.equals(VPath.PATH_VCOM)) {
					Vcom vcom = (Vcom) vp;
					ChannelManager chMan = ChannelManager.sharedInstance();
					if (vcom.devSockType.equals("TCP")) {
						Channel vcomtcpChnl = chMan.findChannel("vcomtcp");
						vcomtcpChnl.channelConnect(device.status.mac);
					} else {
						Channel vcomudpChnl = chMan.findChannel("vcomudp");
						vcomudpChnl.channelConnect(device.status.mac);
					}
					
					FrameMain fm = FrameMain.sharedInstance();
					fm.update();
				}
			}
		}
	}
	
	/**
	 * Unlike doVthSetSuccess it opens no channel, because doVcomConnect already ran before the
	 * module add.
	 */
	private void doVcomSetSuccess() {
		VcomManager vcomMan = VcomManager.sharedInstance();
		vcomMan.save();

		device.deleteSocket();
		DlgHelper.udpateDlgAll(device);
	}

	/**
	 * Index i holds "COM" + (i + 1), giving COM1 to COM1000.
	 */
	private String[] comListGenerate() {
		String[] list = new String[1000];
		for (int i = 0; i < 1000; i++) {
			list[i] = "COM" + (i+1);
		}
		return list;
	}

	// ends the wait for the driver's enumerate answer
	static class EnumerateTimeout extends TimerTask
	{
		/**
		 * Runs on the daemon Timer thread; when the driver answer has already cleared connecting,
		 * it does nothing.
		 */
		final DlgVPathEdit outer;
		EnumerateTimeout(DlgVPathEdit dialog) { this.outer = dialog; }

		public void run()
		{
			if (outer.connecting) {
				Waiting.hideView();
				outer.connecting = false;
			}
		}
	}

	/**
	 * Callback for a reconnect: on result 0 it resends the pass-through add with 5000 as its
	 * timeout argument; otherwise it removes the path and alerts. It reaches the dialog through
	 * EnumerateTimeout.outer.
	 */
	static class VthAddRetry implements JcmdCB {
		final EnumerateTimeout outer;
		private final VcomManager vcomMan;

		VthAddRetry(EnumerateTimeout parent, VcomManager manager) {
			this.outer = parent;vcomMan = manager;
		}

		public void cb(int result, Object obj) {
			if (result == 0) {
				// The cast expects a pass-through to still be stored under the MAC.
				Vthrough vth = (Vthrough)vcomMan.find(this.outer.outer.device.status.mac);
				vth.doModuleSendAdd("IOTService", 5000, new VthAddRetryDone(this, vcomMan));
			}
			else {
				vcomMan.remove(this.outer.outer.device.status.mac);
				DlgAlert dlgAlert = new DlgAlert(this.outer.outer.getBounds(), 1,
						Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
				dlgAlert.setVisible(true);
			}
		}
	}

	/**
	 * Last step of the retry chain: success goes to doVthSetSuccess, and failure removes the path
	 * and shows the add-failed alert.
	 */
	static class VthAddRetryDone implements JcmdCB {
		final VthAddRetry parent;
		private final VcomManager vcomMan;


		VthAddRetryDone(VthAddRetry parent, VcomManager manager) {
			this.parent = parent;
			vcomMan = manager;
		}

		public void cb(int state, Object obj) {
			DlgVPathEdit dlg = parent.outer.outer;

			if (state == 0) {
				dlg.doVthSetSuccess();
			} else {
				vcomMan.remove(dlg.device.status.mac);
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

	// the module removed the pass-through's socket
	static class VthRemoveDone implements JcmdCB
	{
		/**
		 * Removes and saves whatever path is stored for the MAC without checking the result code,
		 * then drops the socket and refreshes the dialogs.
		 */
		final DlgVPathEdit outer;
		private final VcomManager vcomMan;

		VthRemoveDone(DlgVPathEdit dialog, VcomManager manager) {
			this.outer = dialog;vcomMan = manager;
		}

		public void cb(int result, Object obj) {

			VPath vp = vcomMan.find(outer.device.status.mac);
			vcomMan.remove(vp);
			vcomMan.save();

			outer.device.deleteSocket();
			DlgHelper.udpateDlgAll(outer.device);
		}
	}

	/**
	 * Callback for a reconnect on the virtual COM side, reaching the dialog through
	 * VthRemoveDone.outer; on result 0 it resends the add with 5000, otherwise it removes the path
	 * and alerts.
	 */
	static class VcomAddRetry implements JcmdCB 
	{
		final VthRemoveDone outer;
		private final VcomManager vcomMan;

		VcomAddRetry(VthRemoveDone parent, VcomManager manager) {
			this.outer = parent;vcomMan = manager;
		}

		public void cb(int result, Object obj) {
			if (result == 0) {
				// The cast expects a virtual COM to still be stored under the MAC.
				Vcom vcom = (Vcom)vcomMan.find(this.outer.outer.device.status.mac);
				vcom.doModuleSendAdd("IOTService", 5000, new VcomAddRetryDone(this, vcomMan));
			}
			else {
				vcomMan.remove(this.outer.outer.device.status.mac);
				DlgAlert dlgAlert = new DlgAlert(this.outer.outer.getBounds(), 1,
						Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
				dlgAlert.setVisible(true);
			}
		}
	}

	/**
	 * Success goes through doVthSetSuccess, whose channel step applies only when the stored path
	 * is a pass-through; failure removes the path and alerts.
	 */
	static class VcomAddRetryDone implements JcmdCB {
		final VcomAddRetry outer;
		private final VcomManager vcomMan;

		VcomAddRetryDone(VcomAddRetry parent, VcomManager manager) {
			this.outer = parent;vcomMan = manager;
		}

		public void cb(int result, Object obj) {
			if (result == 0)
				this.outer.outer.outer.doVthSetSuccess();
			else {
				vcomMan.remove(this.outer.outer.outer.device.status.mac);
				DlgAlert dlgAlert = new DlgAlert(this.outer.outer.outer.getBounds(), 1,
						Lang.ALERT[Lang.lang], Lang.ALERTADDVCOMFAILED[Lang.lang], null);
				dlgAlert.setVisible(true);
			}
		}
	}
}
