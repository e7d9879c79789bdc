package ui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.Lang;
import main.Prof;
import main.Resource;

import util.EUtil;

/**
 * Modal dialog with absolute layout: every panel and field is placed by pixel coordinates.
 */
public class DlgSoftwareSetting extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtUdpScanPort;
	private JTextField txtUdpLocalPort;
	private JCheckBox chckDevCfgEn;
	private JTextField txtDevCfgPort;
	private JTextField txtDevCfgPortStart;
	private JTextField txtDevCfgPortEnd;
	private JCheckBox chckVpathUdpEn;
	private JTextField txtVpathUdpPort;
	private JCheckBox chckVpathTcpEn;
	private JTextField txtVpathTcpPortStart;
	private JTextField txtVpathTcpPortEnd;
	private JTextField txtVthServerPort;
	private JCheckBox chckVcomParaSynch;
	private JCheckBox chckRemoteAccessEn;
	private JCheckBox chckEmailEn;
	private JTextField txtSmtpAddr;
	private JTextField txtSmtpPort;
	private JTextField txtEmailAccount;
	private JPasswordField txtEmailPassword;
	private JTextField txtEmailSendList;
	private JTextField txtZone;
	private JTextField txtScanInterval;
	private JComboBox<String> combLanguage;
	private JCheckBox chckCloseToTray;

	/**
	 * Edits the settings of res/ep_tool.properties (Prof); they take effect when the program starts again.
	 */
	public DlgSoftwareSetting(Rectangle bounds) {
		setResizable(false);
		setTitle(Lang.SOFTWARESETTING[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The size is set first so uiBoundFit can center a 730 x 540 dialog on the given bounds.
		setBounds(100, 100, 730, 540);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JPanel pnlComm = titledPanel(Lang.COMMUNICATION[Lang.lang], 10, 8, 345, 205);
		txtUdpScanPort = addText(pnlComm, Lang.UDPSCANPORT[Lang.lang], 0);
		txtUdpLocalPort = addText(pnlComm, Lang.UDPLOCALPORT[Lang.lang], 1);
		chckDevCfgEn = addCheck(pnlComm, Lang.DEVCONFIGEN[Lang.lang], 2);
		txtDevCfgPort = addText(pnlComm, Lang.DEVCFGPORT[Lang.lang] + " (UDP)", 3);
		txtDevCfgPortStart = addText(pnlComm, Lang.DEVCFGPORTSTRT[Lang.lang], 4);
		txtDevCfgPortEnd = addText(pnlComm, Lang.DEVCFGPORTEND[Lang.lang], 5);
		
		JPanel pnlVpath = titledPanel(Lang.VPATH[Lang.lang], 10, 218, 345, 232);
		chckVpathUdpEn = addCheck(pnlVpath, Lang.VPATHUDPENABLE[Lang.lang], 0);
		txtVpathUdpPort = addText(pnlVpath, Lang.VPATHUDPPORT[Lang.lang], 1);
		chckVpathTcpEn = addCheck(pnlVpath, Lang.VPATHTCPENABLE[Lang.lang], 2);
		txtVpathTcpPortStart = addText(pnlVpath, Lang.VPATHTCPPORTSTRT[Lang.lang], 3);
		txtVpathTcpPortEnd = addText(pnlVpath, Lang.VPATHTCPPORTEND[Lang.lang], 4);
		txtVthServerPort = addText(pnlVpath, Lang.VTHTCPSERVERPORT[Lang.lang], 5);
		chckVcomParaSynch = addCheck(pnlVpath, Lang.VCOMPARASYNCH[Lang.lang], 6);
		
		JPanel pnlRemote = titledPanel(Lang.REMOTEACCESS[Lang.lang], 365, 8, 345, 55);
		chckRemoteAccessEn = addCheck(pnlRemote, Lang.REMOTEACCESSENABLE[Lang.lang], 0);
		
		JPanel pnlEmail = titledPanel(Lang.EMAILALARM[Lang.lang], 365, 68, 345, 212);
		chckEmailEn = addCheck(pnlEmail, Lang.EMAILALARMENABLE[Lang.lang], 0);
		txtSmtpAddr = addText(pnlEmail, Lang.SMTPADDR[Lang.lang], 1);
		txtSmtpPort = addText(pnlEmail, Lang.SMTPPORT[Lang.lang], 2);
		txtEmailAccount = addText(pnlEmail, Lang.EMAILACCOUNT[Lang.lang], 3);
		txtEmailPassword = new JPasswordField();
		addRow(pnlEmail, Lang.EMAILPASSWORD[Lang.lang], txtEmailPassword, 4);
		JLabel lblSendList = new JLabel(Lang.EMAILSENDLIST[Lang.lang] + ":");
		// The send list gets a full-width field. Its label takes row 5 and the field sits 19 px
		// below, at y 162 and 181 in a panel 212 px high.
		lblSendList.setBounds(12, 22 + 28 * 5, 320, 18);
		pnlEmail.add(lblSendList);
		txtEmailSendList = new JTextField();
		txtEmailSendList.setBounds(12, 22 + 28 * 5 + 19, 320, 22);
		pnlEmail.add(txtEmailSendList);
		
		JPanel pnlOthers = titledPanel(Lang.OTHERS[Lang.lang], 365, 285, 345, 140);
		txtZone = addText(pnlOthers, Lang.Zone[Lang.lang], 0);
		combLanguage = new JComboBox<String>();
		// These items must match prof.lang. A value not in the list leaves the first item
		// selected, and that item is what gets saved.
		combLanguage.setModel(new DefaultComboBoxModel<String>(new String[] {"EN", "CN"}));
		addRow(pnlOthers, Lang.LANGUAGE[Lang.lang], combLanguage, 1);
		chckCloseToTray = addCheck(pnlOthers, Lang.CLOSETOTRAY[Lang.lang], 2);
		txtScanInterval = addText(pnlOthers, Lang.SCANINTERVAL[Lang.lang], 3);
		
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Prof is written only when every field passes. Otherwise the dialog stays open on
				// the alerted field.
				if (doSave()) {
					DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
							Lang.INFOMATION[Lang.lang], Lang.ALERTSOFTWAREUPDATE[Lang.lang], null);
					alert.setVisible(true);
					setVisible(false);
				}
			}
		});
		btnConfirm.setBounds(115, 462, 113, 27);
		contentPanel.add(btnConfirm);
		
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog. Edits stay in the fields and never reach Prof.
				setVisible(false);
			}
		});
		btnCancel.setBounds(242, 462, 113, 27);
		contentPanel.add(btnCancel);
		
		init();
	}
	
	private JPanel titledPanel(String title, int x, int y, int width, int height) {
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), 
				title, TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(x, y, width, height);
		panel.setLayout(null);
		contentPanel.add(panel);
		return panel;
	}
	
	/**
	 * Rows are 28 px apart. Row 3 puts the label at y 106 and the field at y 104.
	 */
	private void addRow(JPanel panel, String label, javax.swing.JComponent field, int row) {
		JLabel lbl = new JLabel(label + ":");
		lbl.setBounds(12, 22 + 28 * row, 170, 18);
		panel.add(lbl);
		field.setBounds(185, 20 + 28 * row, 147, 22);
		panel.add(field);
	}
	
	private JTextField addText(JPanel panel, String label, int row) {
		JTextField txt = new JTextField();
		addRow(panel, label, txt, row);
		return txt;
	}
	
	/**
	 * Checkboxes span the row width at y 19 + 28 * row, so row 2 sits at y 75.
	 */
	private JCheckBox addCheck(JPanel panel, String label, int row) {
		JCheckBox chck = new JCheckBox(label);
		chck.setBounds(8, 19 + 28 * row, 324, 24);
		panel.add(chck);
		return chck;
	}
	
	private void init() {
		Prof prof = Prof.sharedInstance();
		txtUdpScanPort.setText(prof.udpPort + "");
		txtUdpLocalPort.setText(prof.udpLocalPort + "");
		chckDevCfgEn.setSelected(prof.servEn);
		txtDevCfgPort.setText(prof.jcmdUdpPort + "");
		txtDevCfgPortStart.setText(prof.jcmdTcpPort + "");
		txtDevCfgPortEnd.setText(prof.jcmdTcpPortEnd + "");
		chckVpathUdpEn.setSelected(prof.vpathUdpEn);
		txtVpathUdpPort.setText(prof.vcomDataUdpPort + "");
		chckVpathTcpEn.setSelected(prof.vpathTcpEn);
		txtVpathTcpPortStart.setText(prof.vcomDataTcpPort + "");
		txtVpathTcpPortEnd.setText(prof.vcomDataTcpPortEnd + "");
		txtVthServerPort.setText(prof.vthServerPort + "");
		chckVcomParaSynch.setSelected(prof.vcomParaSynch);
		chckRemoteAccessEn.setSelected(prof.dalnoVelEnable);
		chckEmailEn.setSelected(prof.emailEnable);
		txtSmtpAddr.setText(prof.emailSMTPHost);
		txtSmtpPort.setText(prof.emailSMTPPort + "");
		txtEmailAccount.setText(prof.emailAccount);
		txtEmailPassword.setText(prof.emailPassword);
		// Joined with ';' so doSave can split it back into the same list.
		txtEmailSendList.setText(String.join(";", prof.emailSendTo));
		txtZone.setText(prof.zone);
		txtScanInterval.setText(prof.scanInterval + "");
		combLanguage.setSelectedItem(prof.lang);
		chckCloseToTray.setSelected(prof.closeToTray);
	}
	
	private boolean checkPort(JTextField txt, String name) {
		return checkNumber(txt, name, 1, 65535);
	}

	private boolean checkNumber(JTextField txt, String name, int min, int max) {
		// The trimmed text is written back, so the later strToInt reads exactly the checked value.
		txt.setText(txt.getText().trim());
		if (!DlgAlert.textCheckNumber(txt, min, max)) {
			String word = String.format("%s shall:>=%d <=%d", name, min, max);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		return true;
	}
	
	private boolean doSave() {
		// Checked in screen order, stopping at the first bad field, which alone gets an alert.
		// Ports are checked even when their feature checkbox is off.
		if (!checkPort(txtUdpScanPort, Lang.UDPSCANPORT[Lang.lang])
				|| !checkPort(txtUdpLocalPort, Lang.UDPLOCALPORT[Lang.lang])
				|| !checkPort(txtDevCfgPort, Lang.DEVCFGPORT[Lang.lang])
				|| !checkPort(txtDevCfgPortStart, Lang.DEVCFGPORTSTRT[Lang.lang])
				|| !checkPort(txtDevCfgPortEnd, Lang.DEVCFGPORTEND[Lang.lang])
				|| !checkPort(txtVpathUdpPort, Lang.VPATHUDPPORT[Lang.lang])
				|| !checkPort(txtVpathTcpPortStart, Lang.VPATHTCPPORTSTRT[Lang.lang])
				|| !checkPort(txtVpathTcpPortEnd, Lang.VPATHTCPPORTEND[Lang.lang])
				|| !checkPort(txtVthServerPort, Lang.VTHTCPSERVERPORT[Lang.lang])
				|| !checkPort(txtSmtpPort, Lang.SMTPPORT[Lang.lang])
				|| !checkNumber(txtScanInterval, Lang.SCANINTERVAL[Lang.lang], 100, 60000)) {
			return false;
		}
		
		// Every number has passed its range check, so Prof is never left half updated.
		Prof prof = Prof.sharedInstance();
		prof.udpPort = EUtil.strToInt(txtUdpScanPort.getText());
		prof.udpLocalPort = EUtil.strToInt(txtUdpLocalPort.getText());
		prof.servEn = chckDevCfgEn.isSelected();
		prof.jcmdUdpPort = EUtil.strToInt(txtDevCfgPort.getText());
		prof.jcmdTcpPort = EUtil.strToInt(txtDevCfgPortStart.getText());
		prof.jcmdTcpPortEnd = EUtil.strToInt(txtDevCfgPortEnd.getText());
		prof.vpathUdpEn = chckVpathUdpEn.isSelected();
		prof.vcomDataUdpPort = EUtil.strToInt(txtVpathUdpPort.getText());
		prof.vpathTcpEn = chckVpathTcpEn.isSelected();
		prof.vcomDataTcpPort = EUtil.strToInt(txtVpathTcpPortStart.getText());
		prof.vcomDataTcpPortEnd = EUtil.strToInt(txtVpathTcpPortEnd.getText());
		prof.vthServerPort = EUtil.strToInt(txtVthServerPort.getText());
		prof.vcomParaSynch = chckVcomParaSynch.isSelected();
		prof.dalnoVelEnable = chckRemoteAccessEn.isSelected();
		prof.emailEnable = chckEmailEn.isSelected();
		prof.emailSMTPHost = txtSmtpAddr.getText().trim();
		prof.emailSMTPPort = EUtil.strToInt(txtSmtpPort.getText());
		prof.emailAccount = txtEmailAccount.getText().trim();
		// The password is kept exactly as typed, spaces included.
		prof.emailPassword = new String(txtEmailPassword.getPassword());
		prof.emailSendTo = new ArrayList<String>();
		// Blank entries are dropped and each address is trimmed: "a; ;b " gives [a, b], and an
		// empty field gives an empty list.
		String[] splits = txtEmailSendList.getText().split(";");
		for (int i = 0; i < splits.length; i++) {
			if (!splits[i].trim().equals("")) {
				prof.emailSendTo.add(splits[i].trim());
			}
		}
		prof.zone = txtZone.getText().trim();
		prof.scanInterval = EUtil.strToInt(txtScanInterval.getText());
		prof.lang = (String)combLanguage.getSelectedItem();
		prof.closeToTray = chckCloseToTray.isSelected();
		prof.save();
		return true;
	}
}
