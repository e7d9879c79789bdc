/*
 * Binds one device, keyed by its MAC in the shared VcomManager, to a virtual serial port, or
 * removes that binding. The constructor lists COM1 to COM1000 and lays out the fields. It then
 * calls init(), which either locks the fields to the stored Vcom and labels the button Delete, or
 * resets them for adding. Next it asks the driver service to enumerate ports and shows a waiting
 * view, which vcomDriverCB or a 2-second timer hides, whichever finds connecting still true first.
 * The button's label decides whether doVcomAddDelete registers a new Vcom or removes the stored
 * one, and the IOTService reply decides the follow-up.
 */
package ui;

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

public class DlgVcomEdit extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the most recently constructed dialog; it is null before the first construction, and
	 * the close button and doVcomAddDelete hide the dialog through it.
	 */
	static private DlgVcomEdit instance = null;
	static public DlgVcomEdit sharedInstance() {
		return instance;
	}
	private final JPanel contentPanel = new JPanel();
	private JTextField txtDevPort;
	private JComboBox<String> combSocketType;
	private JComboBox<String> combSerialPort;
	private JButton btnAddDelete;
	/**
	 * Device being edited; its status.mac is the key for every VcomManager lookup in this dialog.
	 */
	private Device device;
	/**
	 * Create the dialog.
	 */
	public DlgVcomEdit(Rectangle bounds, Device dev) {
		instance = this;
		this.device = dev;

		setResizable(false);
		setTitle(Lang.VCOMSETUP[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 381, 181);
		// The first call fixes the 381x181 size, and this call hands that size to EUtil.uiBoundFit
		// together with the centre of the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), this.getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager, every component below is placed only by its explicit setBounds.
		contentPanel.setLayout(null);
		{
			JLabel lblSerialPort = new JLabel(Lang.SERIALPORT[Lang.lang]);
			lblSerialPort.setBounds(10, 26, 78, 15);
			contentPanel.add(lblSerialPort);
		}
		{
			combSerialPort = new JComboBox<String>();
			// Every name from COM1 to COM1000 is offered whether or not it exists; vcomDriverCB
			// later relabels the ports the driver reports.
			String[] comList = comListGenerate();
			combSerialPort.setModel(new DefaultComboBoxModel<String>(comList));
			combSerialPort.setBounds(98, 23, 155, 21);
			contentPanel.add(combSerialPort);
		}
		{
			JLabel lblSocketType = new JLabel(Lang.SOCKTYPE[Lang.lang]);
			lblSocketType.setBounds(10, 54, 78, 15);
			contentPanel.add(lblSocketType);
		}
		{
			combSocketType = new JComboBox<String>();
			combSocketType.setModel(new DefaultComboBoxModel<String>(new String[] {"TCP", "UDP"}));
			combSocketType.setBounds(98, 51, 155, 21);
			contentPanel.add(combSocketType);
		}
		// The device-port field is enabled only for the non-TCP choice, yet doVcomAddDelete reads
		// it for both types and uses 0 when it is empty.
		combSocketType.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				String type = (String)combSocketType.getSelectedItem();
				if (type.equals("TCP")) { //$NON-NLS-1$
					EUtil.textDisable(txtDevPort);
				}
				else {
					EUtil.textEnable(txtDevPort);
				}
			}
		});

		{
			JLabel lblDevicePort = new JLabel(Lang.SOCKETPORT[Lang.lang]);
			lblDevicePort.setBounds(10, 82, 78, 15);
			contentPanel.add(lblDevicePort);
		}
		{
			txtDevPort = new JTextField();
			txtDevPort.setColumns(10);
			txtDevPort.setBounds(98, 79, 155, 21);
			contentPanel.add(txtDevPort);
		}
		{
			JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
			btnClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					instance.setVisible(false);
				}
			});
			btnClose.setBounds(272, 77, 93, 23);
			contentPanel.add(btnClose);
		}
		{
			btnAddDelete = new JButton(Lang.ADD[Lang.lang]);
			btnAddDelete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					doVcomAddDelete();
				}
			});
			btnAddDelete.setBounds(272, 45, 93, 23);
			contentPanel.add(btnAddDelete);
		}
		// init must come after every field above is built, because it reads and sets all four of
		// them.
		init();
		// The waiting view goes up before the request is sent, so that a fast reply can take it
		// down.
		Waiting.showView(this.getBounds(), 5000, this, ""); //$NON-NLS-1$
		VcomDriverService vcomDrServ = VcomDriverService.sharedInstance();
		// This requests the driver's port enumeration; vcomDriverCB is the method here that takes
		// a VcomEnum list and clears the waiting state.
		VcomCmd vcomCmd = new VcomCmd(0, "enumerate"); //$NON-NLS-1$
		vcomDrServ.send(vcomCmd.dataToSend);
		Timer time = new Timer();
		// connecting is set before the timer is scheduled so the task sees it. Whichever of
		// vcomDriverCB or the 2000 ms task runs first hides the view, and the task always cancels
		// its Timer so that thread ends.
		connecting = true;
		time.schedule(new TimerTask() {
			public void run() {
				if (connecting) {
					Waiting.hideView();
					connecting = false;
				}
				time.cancel();
			}
		}, 2000);
	}
	
	/**
	 * For each enumerated port, the exact "COMn" entry is replaced at the same index by a tagged
	 * label. For example, physical COM3 at index 2 becomes "COM3 Inavailable", and any other type
	 * becomes "COM3 VCOM Used". Ports with no exact match are skipped, including already tagged
	 * labels and every port but one after init has shrunk the list.
	 */
	public void vcomDriverCB(ArrayList<VcomEnum> list) {
		Waiting.hideView();
		connecting = false;
		int num = list.size();
		for (int i = 0; i < num; i++) {
			VcomEnum vcomEnum = list.get(i);
			int tmp = findCombSerialPort("COM"+vcomEnum.comNo); //$NON-NLS-1$
			if (tmp != -1) {
				combSerialPort.removeItemAt(tmp);
				if (vcomEnum.type == VcomEnum.TYPE_PHY)
					combSerialPort.insertItemAt("COM"+vcomEnum.comNo+" Inavailable", tmp); //$NON-NLS-1$ //$NON-NLS-2$
				else 
					combSerialPort.insertItemAt("COM"+vcomEnum.comNo+" VCOM Used", tmp); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * True from the enumerate request until vcomDriverCB or the timer clears it; each of them
	 * hides the waiting view only while it is still true.
	 */
	private boolean connecting = false;
	/**
	 * A stored PATH_VCOM entry fills and locks the fields and makes the button Delete. No entry
	 * gives COM1 (index 0), TCP, a disabled port field and Add. A stored entry of another type
	 * leaves the fields exactly as the constructor built them.
	 */
	private void init() {
		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(device.status.mac);
		if (vp != null) {
			if (vp.type.equals(VPath.PATH_VCOM)) {
				Vcom vcom = (Vcom)vp;
				setCombSerialPort(vcom);
				combSocketType.setSelectedItem(vcom.devSockType);
				if (vcom.devSockType.equals("TCP")) { //$NON-NLS-1$
					EUtil.textDisable(txtDevPort);
				}
				else {
					EUtil.textEnable(txtDevPort);
				}
				// Locked so the values shown stay those of the stored Vcom that Delete will
				// remove.
				combSerialPort.setEnabled(false);
				combSocketType.setEnabled(false);
				txtDevPort.setEditable(false);
				btnAddDelete.setText(Lang.DELETE[Lang.lang]);
			}
		}
		else {
			combSerialPort.setSelectedIndex(0);
			combSocketType.setSelectedItem("TCP"); //$NON-NLS-1$
			EUtil.textDisable(txtDevPort);
			btnAddDelete.setText(Lang.ADD[Lang.lang]);
		}
	}

	/**
	 * The list is cut to the single entry vcom.com, so the search below matches at index 0.
	 */
	private void setCombSerialPort(Vcom vcom) {
		String[] comList = new String[1];
		comList[0] = vcom.com;
		combSerialPort.setModel(new DefaultComboBoxModel<String>(comList));
		int num = combSerialPort.getItemCount();
		for (int i = 0; i < num; i++) {
			String item = combSerialPort.getItemAt(i);
			if (item.equals(vcom.com)) {
				combSerialPort.setSelectedIndex(i);
				return;
			}
		}
		combSerialPort.setSelectedIndex(0);
	}
	
	/**
	 * Exact string match, returning -1 when absent, so "COM3" does not match a relabelled "COM3
	 * VCOM Used".
	 */
	private int findCombSerialPort(String com) {
		int num = combSerialPort.getItemCount();
		for (int i = 0; i < num; i++) {
			String tmp = combSerialPort.getItemAt(i);
			if (tmp.equals(com)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The label of the selected port is split on spaces. For "COM3 Inavailable" an alert is shown
	 * and the dialog stays open. For "COM3 VCOM Used", splits[0] "COM3" is used. Add acts only
	 * when no Vcom exists for the MAC, and Delete acts only when one does.
	 */
	private void doVcomAddDelete() {
		final VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(device.status.mac);
		Vcom vcom = (Vcom)vp;
		String com = (String)combSerialPort.getSelectedItem();
		String[] splits = com.split(" "); //$NON-NLS-1$
		if (splits.length > 1) {
			if (splits[1].equals("Inavailable")) { //$NON-NLS-1$
				String word = String.format("%s is Inavailable", splits[0]); //$NON-NLS-1$
				DlgAlert alert = new DlgAlert(this.getBounds(), 1, Lang.ALERT[Lang.lang], word, null);
				alert.setVisible(true);
				return;
			}
		}
		if (splits.length > 0) {
			com = splits[0];
			final String sockType = (String)combSocketType.getSelectedItem();
			String strPort = txtDevPort.getText();
			// An empty field yields 0; any other text goes through EUtil.strToInt.
			final int devPort;
			if (strPort != null && !strPort.equals("")) //$NON-NLS-1$
				devPort = EUtil.strToInt(strPort);		
			else
				devPort = 0;
			if (btnAddDelete.getText().equals(Lang.ADD[Lang.lang])) {
				if (vcom == null) {
					// The device's udpIp is used when it is non-null and non-empty, otherwise
					// status.ipAddress.
					vcom = new Vcom(com, device.status.mac, sockType, 
							(device.udpIp != null && !device.udpIp.equals("")) ? device.udpIp : device.status.ipAddress, //$NON-NLS-1$
							devPort, device.isLocal);
					// The entry is added to the manager and the driver before the module confirms,
					// so the failure branch below has an entry to remove.
					vcomMan.add(vcom);
					vcom.doDriverSendAdd();
					// IOTService
					vcom.doModuleSendAdd("IOTService", 5000, new JcmdCB() { //$NON-NLS-1$
						@Override
						public void cb(int state, Object obj) {
							// State 0 counts as success: the manager is saved and the device
							// socket dropped. If the device is online, it is reconnected through
							// the "vcomtcp" or "vcomudp" channel that matches the stored socket
							// type.
							if (state == 0) {
								vcomMan.save();
								device.deleteSocket();
								if (device.isOnline) {
									VPath vp = vcomMan.find(device.status.mac);
									if (vp != null) {
										if (vp.type.equals(VPath.PATH_VCOM)) {
											Vcom vcomNow = (Vcom)vp;
											ChannelManager chMan = ChannelManager.sharedInstance();
											if (vcomNow.devSockType.equals("TCP")) { //$NON-NLS-1$
												Channel vcomtcpChnl = chMan.findChannel("vcomtcp"); //$NON-NLS-1$
												vcomtcpChnl.channelConnect(device.status.mac);
											}
											else {
												Channel vcomudpChnl = chMan.findChannel("vcomudp"); //$NON-NLS-1$
												vcomudpChnl.channelConnect(device.status.mac);
											}
										}
									}
								}
								DlgHelper.udpateDlgAll(device);
							}
							else {
								vcomMan.remove(device.status.mac); // the module has no such port: nor does the manager
								DlgAlert alert = new DlgAlert(DlgVcomEdit.this.getBounds(),
										1, Lang.ALERT[Lang.lang], 
										Lang.ALERTADDVCOMFAILED[Lang.lang], null);
								alert.setVisible(true);
							}
						}
					});
				}
			}
			else if (btnAddDelete.getText().equals(Lang.DELETE[Lang.lang])) {
				if (vcom != null) {
					vcom.doDriverSendRemove();
					// IOTService
					vcom.doModuleSendRemove("IOTService", 5000, new JcmdCB() { //$NON-NLS-1$
						@Override
						public void cb(int state, Object obj) {
							// The removal runs whatever state the module returns, so a failed
							// module reply still drops and saves the entry.
							vcomMan.remove(vcomMan.find(device.status.mac));
							vcomMan.save();
							device.deleteSocket();
							DlgHelper.udpateDlgAll(device);
						}
					});
				}
			}
			// The dialog hides as soon as the requests are sent; the callbacks above run later,
			// after it is gone.
			instance.setVisible(false);
		}
		else {
			instance.setVisible(false);
		}
	}
	
	/**
	 * Index i holds "COM"+(i+1), so COM1 is at index 0 and COM1000 at index 999.
	 */
	static String[] comListGenerate(){
		String[] list = new String[1000];
		for(int i = 0; i < 1000; i++){
			list[i]="COM"+(i+1); //$NON-NLS-1$
		}
		return list;
	}
}
