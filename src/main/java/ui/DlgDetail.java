/*
 * Shows a modal dialog for editing one Device's system, socket, UART and WiFi roaming settings.
 * The constructor places every widget by absolute bounds and ends by calling _init, which stores
 * the device, fills the UART and socket lists and runs the change handlers so each field shows the
 * device's values with a matching enable state. Most handlers return early until inited is set,
 * because selections made during construction already fire their listeners. On Confirm,
 * updateCheck validates the enabled fields, updateDetail writes them into newDev and confirmed is
 * set before the dialog hides; Cancel only hides it.
 */
package ui;

import device.DevHelper;
import device.DevType;
import device.Device;
import device.SockSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.Lang;
import main.Resource;

import util.EUtil;

public class DlgDetail extends JDialog {
	/**
	 * Set to this in _init. The button listeners use it to hide the dialog and to give the TLS
	 * alert its bounds.
	 */
	private DlgDetail instance;
	/**
	 * False until _init has stored device. Guarded handlers return while it is false, because they
	 * read device, and selections changed during construction fire listeners before device is set.
	 */
	private boolean inited = false;
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtTelnetPort;
	private JTextField txtWebPort;
	private JTextField txtIpv6Addr;
	private JComboBox<String> combTelnetEn;
	private JComboBox<String> combTelnetEcho;
	private JComboBox<String> combWebEn;
	private JComboBox<String> combIpv6En;
	private JComboBox<String> combIpv6Dhcp;
	private JComboBox<String> combSockName;
	private JComboBox<String> combSecurity;
	private JComboBox<String> combNTPEn;
	private JComboBox<String> combNTPGmt;
	private JComboBox<String> combUartNo;
	private JTextField txtSecurityKey;
	private JComboBox<String> combConnectMode;
	private JTextField txtStopSerial;
	private JTextField txtFrameLen;
	private JTextField txtTagStart;
	private JTextField txtFrameTime;
	private JTextField txtTagEnd;
	private JTextField txtXon;
	private JTextField txtXoff;
	private JTextField txtSerialString;
	private JTextField txtCliWaitTime;
	private JComboBox<String> combUartProto;
	private JComboBox<String> combTagEn;
	private JComboBox<String> combSwFlowCtrl;
	private JComboBox<String> combCliGetin;
	private JComboBox<String> combWiFiRoamingEn;
	/**
	 * The device the dialog was opened with. Handlers always reload displayed values from it, and
	 * Confirm writes into newDev rather than into this object.
	 */
	private Device device;
	/**
	 * Socket names from DevHelper.getStrSockName, also used as combSockName's model. An index into
	 * that combo therefore indexes this array in updateDetail.
	 */
	private String[] strSockName;
	private JTextField txtNTPServer;
	private JTextField txtNTPPort;
	private JTextField txtHeartBeatSerial;
	private JComboBox<String> combHeartBeatEn;

	/**
	 * Becomes true only after Confirm passes validation. Because the dialog is modal, a caller's
	 * setVisible(true) returns once the dialog hides, and the caller can then read this flag and
	 * newDev.
	 */
	public boolean confirmed = false;
	/**
	 * Holds Device.clone(device) after Confirm, with the dialog's values written into it by
	 * updateDetail. It stays null if Confirm never succeeds.
	 */
	public Device newDev;
	private JTextField txtMaxClientNum;
	private JTextField txtUartGapTime;
	private JTextField txtScanRSSIThreshold;
	private JTextField txtConnectRSSIThreshold;

	/**
	 * Create the dialog.
	 */
	public DlgDetail(Rectangle bounds, Device dev) {
		setResizable(false);
		setTitle(Lang.SETUPDETAIL[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The size 959 by 546 is set first so that getBounds hands it to EUtil.uiBoundFit together
		// with the center of the caller's rectangle. The bounds returned by that call become the
		// dialog's final bounds.
		setBounds(100, 100, 959, 546);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, every panel and widget below keeps the exact coordinates given to
		// setBounds. Resizing anything means editing those numbers by hand, and
		// setResizable(false) keeps the window at that size.
		contentPanel.setLayout(null);

		JPanel sysPanel = new JPanel();
		sysPanel.setLayout(null);
		sysPanel.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		sysPanel.setBounds(10, 10, 314, 335);
		contentPanel.add(sysPanel);

		JLabel telnetLabel = new JLabel(Lang.TELNET[Lang.lang] + ":");
		telnetLabel.setBounds(10, 30, 81, 15);
		sysPanel.add(telnetLabel);

		combTelnetEn = new JComboBox<String>();
		combTelnetEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combTelnetEnChanged();
				}
			}
		});
		// In the lists built here, index 0 is "Enable" and index 1 is "Disable". The handlers and
		// updateDetail treat index 0 as "on" throughout.
		combTelnetEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combTelnetEn.setBounds(219, 27, 81, 21);
		sysPanel.add(combTelnetEn);

		JLabel telnetPortLabel = new JLabel(Lang.TELNETPORT[Lang.lang] + ":");
		telnetPortLabel.setBounds(10, 63, 81, 15);
		sysPanel.add(telnetPortLabel);

		txtTelnetPort = new JTextField();
		// This placeholder is overwritten by combTelnetEnChanged during _init with
		// device.sysSetup.telnetPort.
		txtTelnetPort.setText("23");
		txtTelnetPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtTelnetPort.setColumns(10);
		txtTelnetPort.setBounds(203, 60, 97, 21);
		sysPanel.add(txtTelnetPort);

		JLabel telnetEchoLabel = new JLabel(Lang.TELNETECHO[Lang.lang] + ":");
		telnetEchoLabel.setBounds(10, 96, 81, 15);
		sysPanel.add(telnetEchoLabel);

		combTelnetEcho = new JComboBox<String>();
		combTelnetEcho.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combTelnetEcho.setBounds(219, 93, 81, 21);
		sysPanel.add(combTelnetEcho);

		JLabel webLabel = new JLabel(Lang.EMBEDDEDWEB[Lang.lang] + ":");
		webLabel.setBounds(10, 129, 131, 15);
		sysPanel.add(webLabel);

		combWebEn = new JComboBox<String>();
		combWebEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combWebEnChanged();
				}
			}
		});
		combWebEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combWebEn.setBounds(219, 126, 81, 21);
		sysPanel.add(combWebEn);

		JLabel webPortLabel = new JLabel(Lang.WEBPORT[Lang.lang] + ":");
		webPortLabel.setBounds(10, 162, 81, 15);
		sysPanel.add(webPortLabel);

		txtWebPort = new JTextField();
		txtWebPort.setText("80");
		txtWebPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtWebPort.setColumns(10);
		txtWebPort.setBounds(203, 159, 97, 21);
		sysPanel.add(txtWebPort);

		JLabel lblNtp = new JLabel("NTP:");
		lblNtp.setBounds(10, 195, 131, 15);
		sysPanel.add(lblNtp);

		combNTPEn = new JComboBox<String>();
		combNTPEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combNTPEn.setSelectedIndex(1);
		combNTPEn.setBounds(219, 192, 81, 21);
		// The NTP combo is set from the device here, not in _init. Its listener is attached only
		// afterwards, so neither selection fires combNTPEnChanged. The enable state of the server
		// and port fields is therefore set by hand further down.
		combNTPEn.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.ntpEn));
		sysPanel.add(combNTPEn);
		combNTPEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combNTPEnChanged();
				}
			}
		});

		JLabel lblNtpServer = new JLabel(Lang.NTPSERVER[Lang.lang] + ":");
		lblNtpServer.setBounds(10, 229, 100, 15);
		sysPanel.add(lblNtpServer);

		txtNTPServer = new JTextField();
		// A null server name is shown as empty text, so the later getText calls never return null.
		if (dev.sysSetup.ntpServer != null) {
			txtNTPServer.setText(dev.sysSetup.ntpServer);
		} else {
			txtNTPServer.setText("");
		}
		txtNTPServer.setHorizontalAlignment(SwingConstants.RIGHT);
		txtNTPServer.setColumns(10);
		txtNTPServer.setBounds(124, 226, 176, 21);
		sysPanel.add(txtNTPServer);

		JLabel lblNtpPort = new JLabel(Lang.NTPPORT[Lang.lang] + ":");
		lblNtpPort.setBounds(10, 259, 81, 15);
		sysPanel.add(lblNtpPort);

		txtNTPPort = new JTextField();
		// A port of 0 is treated as unset and shown as 123. Any other value is shown as is, for
		// example 4123.
		if (dev.sysSetup.ntpPort != 0) {
			txtNTPPort.setText(dev.sysSetup.ntpPort + "");
		} else {
			txtNTPPort.setText("123");
		}
		txtNTPPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtNTPPort.setColumns(10);
		txtNTPPort.setBounds(203, 256, 97, 21);
		sysPanel.add(txtNTPPort);
		// This mirrors combNTPEnChanged for the two text fields only. combNTPGmt keeps its default
		// enabled state until the NTP combo changes.
		if (dev.sysSetup.ntpEn) {
			EUtil.textEnable(txtNTPServer);
			EUtil.textEnable(txtNTPPort);
		} else {
			EUtil.textDisable(txtNTPServer);
			EUtil.textDisable(txtNTPPort);
		}

		JLabel lblGmt = new JLabel(Lang.NTPGMT[Lang.lang] + ":");
		lblGmt.setBounds(10, 290, 131, 15);
		sysPanel.add(lblGmt);
		combNTPGmt = new JComboBox<String>();
		combNTPGmt.setModel(new DefaultComboBoxModel<String>(
				new String[] { "-12", "-11", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
						"11", "12", "13", "14" }));
		combNTPGmt.setBounds(219, 287, 81, 21);
		// The list holds 27 entries, from "-12" to "14". A stored offset in that range selects the
		// matching text, for example 8 selects "8". Anything outside it, such as 20, falls back to
		// "0".
		if ((dev.sysSetup.ntpGmt >= -12) && (dev.sysSetup.ntpGmt <= 14)) {
			combNTPGmt.setSelectedItem(dev.sysSetup.ntpGmt + "");
		} else {
			combNTPGmt.setSelectedItem("0");
		}
		sysPanel.add(combNTPGmt);

		JLabel ipv6Label = new JLabel(Lang.IPV6[Lang.lang] + ":");
		ipv6Label.setBounds(10, 167, 81, 15);

		// combIpv6EnChanged refreshes this combo, txtIpv6Addr and combIpv6Dhcp from
		// device.sysSetup. updateDetail saves them only while this combo is at index 0.
		combIpv6En = new JComboBox<String>();
		combIpv6En.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combIpv6EnChanged();
				}
			}
		});
		combIpv6En.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combIpv6En.setSelectedIndex(1);
		combIpv6En.setBounds(157, 161, 81, 21);

		JLabel ipv6AddrLabel = new JLabel(Lang.IPV6ADDR[Lang.lang] + ":");
		ipv6AddrLabel.setBounds(10, 195, 81, 15);

		txtIpv6Addr = new JTextField();
		txtIpv6Addr.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtIpv6Addr);
		txtIpv6Addr.setColumns(10);
		txtIpv6Addr.setBounds(141, 189, 97, 21);

		JLabel ipv6DhcpLabel = new JLabel(Lang.IPV6DHCP[Lang.lang] + ":");
		ipv6DhcpLabel.setBounds(10, 223, 81, 15);

		combIpv6Dhcp = new JComboBox<String>();
		combIpv6Dhcp.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combIpv6Dhcp.setSelectedIndex(1);
		combIpv6Dhcp.setEnabled(false);
		combIpv6Dhcp.setBounds(157, 217, 81, 21);

		JPanel sockPanel = new JPanel();
		sockPanel.setLayout(null);
		sockPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP,
				null, new Color(0, 0, 0)));
		sockPanel.setBounds(626, 10, 314, 360);
		contentPanel.add(sockPanel);

		JLabel sockNameLabel = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		sockNameLabel.setBounds(10, 41, 112, 15);
		sockPanel.add(sockNameLabel);

		// The model is set in _init from strSockName. Changing the selection reloads every socket
		// field through combSockNameChanged.
		combSockName = new JComboBox<String>();
		combSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSockNameChanged();
				}
			}
		});
		combSockName.setBounds(219, 38, 81, 21);
		sockPanel.add(combSockName);

		JLabel securityLabel = new JLabel(Lang.SECURITY[Lang.lang] + ":");
		securityLabel.setBounds(10, 79, 112, 15);
		sockPanel.add(securityLabel);

		combSecurity = new JComboBox<String>();
		combSecurity.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSecurityChanged();
				}
			}
		});
		combSecurity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSecurity()));
		// This selection change fires combSecurityChanged, which returns at once because inited is
		// still false and device is still null.
		combSecurity.setSelectedIndex(1);
		combSecurity.setBounds(219, 76, 81, 21);
		sockPanel.add(combSecurity);

		JLabel secuKeyLabel = new JLabel(Lang.SECUKEY[Lang.lang] + ":");
		secuKeyLabel.setBounds(10, 110, 112, 15);
		sockPanel.add(secuKeyLabel);

		txtSecurityKey = new JTextField();
		// This is only placeholder text. combSecurityChanged replaces it with the selected
		// socket's secuKey whenever that socket is found.
		txtSecurityKey.setText("01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f 00");
		txtSecurityKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSecurityKey.setColumns(10);
		txtSecurityKey.setBounds(10, 138, 290, 21);
		sockPanel.add(txtSecurityKey);

		JLabel connectModeLabel = new JLabel(Lang.CONNECTMODE[Lang.lang] + ":");
		connectModeLabel.setBounds(10, 176, 107, 15);
		sockPanel.add(connectModeLabel);

		combConnectMode = new JComboBox<String>();
		combConnectMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combConnectModeChanged();
				}
			}
		});
		combConnectMode.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrConnMode()));
		combConnectMode.setBounds(219, 173, 81, 21);
		sockPanel.add(combConnectMode);

		JLabel stopSerialLabel = new JLabel(Lang.STOPSERIAL[Lang.lang] + ":");
		stopSerialLabel.setBounds(10, 213, 112, 15);
		sockPanel.add(stopSerialLabel);

		txtStopSerial = new JTextField();
		txtStopSerial.setHorizontalAlignment(SwingConstants.RIGHT);
		// Disabled until combConnectModeChanged sees a connect mode index other than 0.
		EUtil.textDisable(txtStopSerial);
		txtStopSerial.setColumns(10);
		txtStopSerial.setBounds(146, 210, 154, 21);
		sockPanel.add(txtStopSerial);

		JLabel lblHeartbeat = new JLabel(Lang.HEARTBEAT[Lang.lang] + ":");
		lblHeartbeat.setBounds(10, 248, 107, 15);
		sockPanel.add(lblHeartbeat);

		combHeartBeatEn = new JComboBox<String>();
		// Enabled only for TCP-CLIENT sockets by combSockNameChanged. Index 0 unlocks
		// txtHeartBeatSerial through combHeartBeatEnChanged.
		combHeartBeatEn.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combHeartBeatEn.setBounds(219, 245, 81, 21);
		combHeartBeatEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combHeartBeatEnChanged();
				}
			}
		});
		sockPanel.add(combHeartBeatEn);

		txtHeartBeatSerial = new JTextField();
		txtHeartBeatSerial.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHeartBeatSerial.setColumns(10);
		txtHeartBeatSerial.setBounds(146, 279, 154, 21);
		sockPanel.add(txtHeartBeatSerial);

		JLabel lblHeartbeatSerial = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang] + ":");
		lblHeartbeatSerial.setBounds(10, 282, 136, 15);
		sockPanel.add(lblHeartbeatSerial);

		// Enabled only for TCP-SERVER sockets. updateCheck checks the range 1..20 only while this
		// field is enabled, so its enable state decides whether it is validated.
		txtMaxClientNum = new JTextField();
		txtMaxClientNum.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMaxClientNum.setColumns(10);
		txtMaxClientNum.setBounds(146, 313, 154, 21);
		sockPanel.add(txtMaxClientNum);

		JLabel lblMaxClient = new JLabel("Max Client Num:");
		lblMaxClient.setBounds(10, 316, 136, 15);
		sockPanel.add(lblMaxClient);

		JPanel uartPanel = new JPanel();
		uartPanel.setLayout(null);
		uartPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null,
				new Color(0, 0, 0)));
		uartPanel.setBounds(338, 10, 274, 484);
		contentPanel.add(uartPanel);

		JLabel uartProtoLabel = new JLabel(Lang.UARTPROTO[Lang.lang] + ":");
		uartProtoLabel.setBounds(14, 58, 135, 15);
		uartPanel.add(uartProtoLabel);

		combUartProto = new JComboBox<String>();
		combUartProto.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combUartProtoChanged();
				}
			}
		});
		combUartProto.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrUartProto()));
		// Index 2 is the only protocol that enables frame length, frame time and the tag combo,
		// both in combUartProtoChanged and in updateCheck and updateDetail.
		combUartProto.setSelectedIndex(1);
		combUartProto.setBounds(177, 55, 81, 21);
		uartPanel.add(combUartProto);

		JLabel frameLenLabel = new JLabel(Lang.FRAMELEN[Lang.lang] + ":");
		frameLenLabel.setBounds(14, 90, 135, 15);
		uartPanel.add(frameLenLabel);

		txtFrameLen = new JTextField();
		txtFrameLen.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtFrameLen);
		txtFrameLen.setColumns(10);
		txtFrameLen.setBounds(177, 87, 81, 21);
		uartPanel.add(txtFrameLen);

		JLabel lblFrameTime = new JLabel(Lang.FRAMETIME[Lang.lang] + ":");
		lblFrameTime.setBounds(14, 118, 81, 15);
		uartPanel.add(lblFrameTime);

		txtFrameTime = new JTextField();
		txtFrameTime.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtFrameTime);
		txtFrameTime.setColumns(10);
		txtFrameTime.setBounds(177, 115, 81, 21);
		uartPanel.add(txtFrameTime);

		JLabel tagEnLabel = new JLabel(Lang.TAGEN[Lang.lang] + ":");
		tagEnLabel.setBounds(14, 149, 81, 15);
		uartPanel.add(tagEnLabel);

		combTagEn = new JComboBox<String>();
		combTagEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combTagEnChanged();
				}
			}
		});
		combTagEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		// The tag fields follow two conditions: this combo must be enabled (protocol index 2), and
		// its selection must be index 0. combTagEnChanged tests both.
		combTagEn.setEnabled(false);
		combTagEn.setBounds(177, 146, 81, 21);
		uartPanel.add(combTagEn);

		JLabel tagStartLabel = new JLabel(Lang.TAGSTART[Lang.lang] + ":");
		tagStartLabel.setBounds(14, 183, 81, 15);
		uartPanel.add(tagStartLabel);

		txtTagStart = new JTextField();
		txtTagStart.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtTagStart);
		txtTagStart.setColumns(10);
		txtTagStart.setBounds(203, 180, 55, 21);
		uartPanel.add(txtTagStart);

		JLabel tagEndLabel = new JLabel(Lang.TAGEND[Lang.lang] + ":");
		tagEndLabel.setBounds(14, 217, 81, 15);
		uartPanel.add(tagEndLabel);

		txtTagEnd = new JTextField();
		txtTagEnd.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtTagEnd);
		txtTagEnd.setColumns(10);
		txtTagEnd.setBounds(203, 214, 55, 21);
		uartPanel.add(txtTagEnd);

		JLabel swFlowCtrlLabel = new JLabel(Lang.SWFLOWCTRL[Lang.lang] + ":");
		swFlowCtrlLabel.setBounds(14, 251, 135, 15);
		uartPanel.add(swFlowCtrlLabel);

		combSwFlowCtrl = new JComboBox<String>();
		combSwFlowCtrl.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSwFlowCtrlChanged();
				}
			}
		});
		combSwFlowCtrl.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combSwFlowCtrl.setSelectedIndex(1);
		combSwFlowCtrl.setBounds(177, 248, 81, 21);
		uartPanel.add(combSwFlowCtrl);

		JLabel xonLabel = new JLabel(Lang.XON[Lang.lang] + ":");
		xonLabel.setBounds(14, 285, 81, 15);
		uartPanel.add(xonLabel);

		txtXon = new JTextField();
		txtXon.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtXon);
		txtXon.setColumns(10);
		txtXon.setBounds(203, 282, 55, 21);
		uartPanel.add(txtXon);

		JLabel xoffLabel = new JLabel(Lang.XOFF[Lang.lang] + ":");
		xoffLabel.setBounds(14, 319, 81, 15);
		uartPanel.add(xoffLabel);

		txtXoff = new JTextField();
		txtXoff.setHorizontalAlignment(SwingConstants.RIGHT);
		EUtil.textDisable(txtXoff);
		txtXoff.setColumns(10);
		txtXoff.setBounds(203, 316, 55, 21);
		uartPanel.add(txtXoff);

		JLabel cliGetinLabel = new JLabel(Lang.CLIGETIN[Lang.lang] + ":");
		cliGetinLabel.setBounds(14, 353, 97, 15);
		uartPanel.add(cliGetinLabel);

		combCliGetin = new JComboBox<String>();
		combCliGetin.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combCliGetinChanged();
				}
			}
		});
		// Index 0 disables both fields below. Index 1 enables the serial string and the wait time.
		// Index 2 enables only the wait time. updateCheck and updateDetail follow the same split.
		combCliGetin.setModel(new DefaultComboBoxModel<String>(new String[] { "Disable", "Serial-String", "Always" }));
		combCliGetin.setSelectedIndex(1);
		combCliGetin.setBounds(144, 350, 114, 21);
		uartPanel.add(combCliGetin);

		JLabel serialStringLabel = new JLabel(Lang.SERIALSTRING[Lang.lang] + ":");
		serialStringLabel.setBounds(14, 387, 97, 15);
		uartPanel.add(serialStringLabel);

		txtSerialString = new JTextField();
		txtSerialString.setText("01020304050607080900");
		txtSerialString.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSerialString.setColumns(10);
		txtSerialString.setBounds(101, 384, 157, 21);
		uartPanel.add(txtSerialString);

		JLabel lblCliWaitTime = new JLabel(Lang.CLIWAITTIME[Lang.lang] + ":");
		lblCliWaitTime.setBounds(14, 417, 97, 15);
		uartPanel.add(lblCliWaitTime);

		txtCliWaitTime = new JTextField();
		txtCliWaitTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtCliWaitTime.setColumns(10);
		txtCliWaitTime.setBounds(177, 414, 81, 21);
		uartPanel.add(txtCliWaitTime);

		JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang] + ":");
		lblUartNo.setBounds(14, 27, 135, 15);
		uartPanel.add(lblUartNo);

		combUartNo = new JComboBox<String>();
		combUartNo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combUartNoChanged();
				}
			}
		});
		// The model is filled in _init, with one entry per device.uartSetup element, so the
		// selected index is also the uartSetup index.
		combUartNo.setBounds(177, 24, 81, 21);
		uartPanel.add(combUartNo);

		// Validated on every Confirm to the range 10..1000. The placeholder "0" is replaced from
		// the selected UART's gapTime by combUartProtoChanged.
		txtUartGapTime = new JTextField();
		txtUartGapTime.setBounds(177, 445, 81, 21);
		uartPanel.add(txtUartGapTime);
		txtUartGapTime.setText("0");
		txtUartGapTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartGapTime.setColumns(10);

		JLabel lblGapTime = new JLabel("Gap Time:");
		lblGapTime.setBounds(14, 445, 85, 15);
		uartPanel.add(lblGapTime);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		buttonPanel.setBounds(626, 380, 314, 114);
		contentPanel.add(buttonPanel);
		buttonPanel.setLayout(null);

		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		// When the device reports a protected configuration, Confirm cannot be pressed, so the
		// dialog can only be left without saving.
		if (dev.status.cfgProtected) {
			btnConfirm.setEnabled(false);
		}
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Before anything is saved, sockets whose protocol is not TCP-CLIENT may not use
				// security index 3. Choosing it shows the ALERTERRORTLS alert and keeps the dialog
				// open.
				SockSetup sock = device.findSockSetup((String) combSockName.getSelectedItem());
				if (sock != null) {
					if (!sock.protocol.equals("TCP-CLIENT")) {
						int security = combSecurity.getSelectedIndex();
						if (security == 3) {
							DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERTERROR[Lang.lang], Lang.ALERTERRORTLS[Lang.lang],
									null);
							alert.setVisible(true);
							return;
						}
					}
				}
				// A fresh clone is taken on every press, so a press that fails validation leaves
				// no partial edits behind for the next attempt. updateDetail then writes into
				// newDev, not into device.
				newDev = Device.clone(device);
				if (updateDetail(newDev)) {
					confirmed = true;
					instance.setVisible(false);
				}
			}
		});

		btnConfirm.setBounds(14, 20, 137, 30);
		buttonPanel.add(btnConfirm);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides without touching confirmed or newDev. A caller that checks confirmed sees
				// false.
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(14, 59, 137, 30);
		buttonPanel.add(btnCancel);

		JButton btnHisPara = new JButton(Lang.EDITHISPARA[Lang.lang]);
		btnHisPara.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens DlgHisPara using this dialog's bounds and the same device object.
				DlgHisPara dlg = new DlgHisPara(getBounds(), device);
				dlg.setVisible(true);
			}
		});
		btnHisPara.setBounds(165, 20, 135, 69);
		buttonPanel.add(btnHisPara);

		JPanel wifiPanel = new JPanel();
		wifiPanel.setLayout(null);
		wifiPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "WiFi Roaming", TitledBorder.LEADING, TitledBorder.TOP, null,
				new Color(0, 0, 0)));
		wifiPanel.setBounds(10, 358, 314, 139);
		contentPanel.add(wifiPanel);

		JLabel lblWifiRoaming = new JLabel("WiFi Roaming:");
		lblWifiRoaming.setBounds(14, 40, 112, 15);
		wifiPanel.add(lblWifiRoaming);

		combWiFiRoamingEn = new JComboBox<String>();
		combWiFiRoamingEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combWiFiRoamingEn.setSelectedIndex(1);
		combWiFiRoamingEn.setBounds(223, 37, 81, 21);
		wifiPanel.add(combWiFiRoamingEn);
		combWiFiRoamingEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combWiFiRoamingEnChanged();
				}
			}
		});

		JLabel lblScanRssiThreshold = new JLabel("Scan RSSI Threshold:");
		lblScanRssiThreshold.setBounds(14, 74, 164, 15);
		wifiPanel.add(lblScanRssiThreshold);

		txtScanRSSIThreshold = new JTextField();
		// Both threshold fields start disabled. _init then enables or disables them according to
		// product support and sets their text.
		txtScanRSSIThreshold.setEnabled(false);
		txtScanRSSIThreshold.setEditable(false);
		txtScanRSSIThreshold.setHorizontalAlignment(SwingConstants.RIGHT);
		txtScanRSSIThreshold.setColumns(10);
		txtScanRSSIThreshold.setBounds(192, 71, 112, 21);
		wifiPanel.add(txtScanRSSIThreshold);

		JLabel lblConnectRssiThreshold = new JLabel("Connect RSSI Threshold:");
		lblConnectRssiThreshold.setBounds(14, 108, 176, 15);
		wifiPanel.add(lblConnectRssiThreshold);

		txtConnectRSSIThreshold = new JTextField();
		txtConnectRSSIThreshold.setEnabled(false);
		txtConnectRSSIThreshold.setEditable(false);
		txtConnectRSSIThreshold.setHorizontalAlignment(SwingConstants.RIGHT);
		txtConnectRSSIThreshold.setColumns(10);
		txtConnectRSSIThreshold.setBounds(192, 105, 112, 21);
		wifiPanel.add(txtConnectRSSIThreshold);

		// This call must come last, because _init and the handlers it runs touch widgets from
		// every panel.
		_init(dev);
	}

	private void _init(Device dev) {
		device = dev;
		instance = this;
		inited = true;
		// Builds one display label per UART, numbered from 1. For example, two entries give "UART
		// 1" and "UART 2". Selecting index 0 below requires at least one entry, because JComboBox
		// rejects an index beyond the list.
		String[] list = new String[dev.uartSetup.length];
		for (int i = 0; i < dev.uartSetup.length; i++) {
			list[i] = "UART " + (i + 1);
		}

		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);

		// With a single UART there is nothing to switch between, so the selector is disabled.
		if (list.length == 1) {
			combUartNo.setEnabled(false);
		} else {
			combUartNo.setEnabled(true);
		}

		combTelnetEn.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.telnetEn));
		combWebEn.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.webEn));
		combIpv6En.setSelectedIndex(DevHelper.cnvFromBool(dev.sysSetup.ipv6En));
		// The socket combo keeps an empty model when the device has no sockets. The socket
		// handlers then find no SockSetup, and the socket fields keep their placeholders.
		strSockName = DevHelper.getStrSockName(device);
		if (strSockName.length > 0) {
			combSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			combSockName.setSelectedIndex(0);
		}
		int uartNo = combUartNo.getSelectedIndex();
		combUartProto.setSelectedIndex(DevHelper.cnvFromUartProto(dev.uartSetup[uartNo].proto));
		// Software flow control shows as enabled only when flowCtrl is "FlowCtrl" and swFlowCtrl
		// is true. Any other combination shows Disable.
		if (dev.uartSetup[uartNo].flowCtrl.equals("FlowCtrl") && dev.uartSetup[uartNo].swFlowCtrl) {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(true));
		} else {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(false));
		}
		combCliGetin.setSelectedIndex(DevHelper.cnvFromCliGetin(device.uartSetup[uartNo].cliGetin));
		// The mapping is explicit here: true gives index 0 ("Enable") and false gives index 1.
		combWiFiRoamingEn.setSelectedIndex(dev.sysSetup.wifiRoadmingEn ? 0 : 1);
		// Because inited is already true, the selections above may have run some handlers already.
		// Each handler only sets enable states and copies values from device, so running it again
		// here gives the same result.
		combTelnetEnChanged();
		combWebEnChanged();
		combIpv6EnChanged();
		combSockNameChanged();
		combUartProtoChanged();
		combSwFlowCtrlChanged();
		combCliGetinChanged();
		combWiFiRoamingEnChanged();
		// Product support has the final say over the roaming widgets. Whatever
		// combWiFiRoamingEnChanged just did, unsupported products get both the combo and the
		// thresholds disabled, and supported ones get all three enabled.
		if (!DevType.isSupportRoaming(dev.status.productID)) {
			combWiFiRoamingEn.setEnabled(false);
			EUtil.textDisable(txtScanRSSIThreshold);
			EUtil.textDisable(txtConnectRSSIThreshold);
		} else {
			combWiFiRoamingEn.setEnabled(true);
			EUtil.textEnable(txtScanRSSIThreshold);
			EUtil.textEnable(txtConnectRSSIThreshold);
		}
		// The thresholds are shown as plain decimal text, for example 45 becomes "45".
		txtScanRSSIThreshold.setText(dev.sysSetup.scanRssiThreshold + "");
		txtConnectRSSIThreshold.setText(dev.sysSetup.connectRssiThreshold + "");
	}

	/**
	 * Switching UARTs reloads every UART field from device for the new index. Values typed for the
	 * previous UART are discarded, and updateDetail only saves the UART selected at Confirm time.
	 */
	private void combUartNoChanged() {
		int uartNo = combUartNo.getSelectedIndex();
		combUartProto.setSelectedIndex(DevHelper.cnvFromUartProto(device.uartSetup[uartNo].proto));
		if (device.uartSetup[uartNo].flowCtrl.equals("FlowCtrl") && device.uartSetup[uartNo].swFlowCtrl) {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(true));
		} else {
			combSwFlowCtrl.setSelectedIndex(DevHelper.cnvFromBool(false));
		}
		combCliGetin.setSelectedIndex(DevHelper.cnvFromCliGetin(device.uartSetup[uartNo].cliGetin));
		combUartProtoChanged();
		// the same choices fire no event: the fields still take this UART's values
		combSwFlowCtrlChanged();
		combCliGetinChanged();
	}

	/**
	 * Index 0 enables the port field and the echo combo. Both values are reloaded from device on
	 * every change, so toggling Disable and back to Enable drops a typed port.
	 */
	private void combTelnetEnChanged() {
		if (!inited) {
			return;
		}

		int index = combTelnetEn.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtTelnetPort);
			combTelnetEcho.setEnabled(true);
		} else {
			EUtil.textDisable(txtTelnetPort);
			combTelnetEcho.setEnabled(false);
		}
		txtTelnetPort.setText(device.sysSetup.telnetPort + "");
		combTelnetEcho.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.telnetEcho));
	}

	/**
	 * Same pattern as telnet: the enable state follows index 0, and the port text is always
	 * reloaded from device.sysSetup.webPort.
	 */
	private void combWebEnChanged() {
		if (!inited) {
			return;
		}

		int index = combWebEn.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtWebPort);
		} else {
			EUtil.textDisable(txtWebPort);
		}
		txtWebPort.setText(device.sysSetup.webPort + "");
	}

	/**
	 * Only the enable state changes here. The threshold text is set once in _init and is not
	 * reloaded.
	 */
	private void combWiFiRoamingEnChanged() {
		if (!inited) {
			return;
		}

		int index = combWiFiRoamingEn.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtScanRSSIThreshold);
			EUtil.textEnable(txtConnectRSSIThreshold);
		} else {
			EUtil.textDisable(txtScanRSSIThreshold);
			EUtil.textDisable(txtConnectRSSIThreshold);
		}
	}

	private void combIpv6EnChanged() {
		if (!inited) {
			return;
		}

		int index = combIpv6En.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtIpv6Addr);
			combIpv6Dhcp.setEnabled(true);
		} else {
			EUtil.textDisable(txtIpv6Addr);
			combIpv6Dhcp.setEnabled(false);
		}
		txtIpv6Addr.setText(device.sysSetup.ipv6Addr);
		combIpv6Dhcp.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.ipv6DhcpEn));
	}

	/**
	 * Loads security, connect mode and max client count for the selected socket. Its protocol then
	 * decides the rest: TCP-CLIENT unlocks heartbeat, TCP-SERVER unlocks max client, and any other
	 * protocol locks both. Nothing changes when the name matches no socket.
	 */
	private void combSockNameChanged() {
		if (!inited) {
			return;
		}

		String name = (String) combSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		if (sock != null) {

			combSecurity.setSelectedIndex(DevHelper.cnvFromSecurity(sock.security));
			// combSecurityChanged and combConnectModeChanged are called directly because
			// setSelectedIndex fires no event when the index is unchanged. Without these calls,
			// the key and stop serial text of the previous socket would remain.
			combSecurityChanged();
			combConnectMode.setSelectedIndex(DevHelper.cnvFromConnMode(sock.connectMode));
			combConnectModeChanged();

			txtMaxClientNum.setText(sock.maxClientNum + "");
			if (!sock.protocol.equals("TCP-CLIENT")) {
				// For non-client sockets, heartbeat is forced to Disable with empty text, which
				// matches what updateDetail stores for them.
				combHeartBeatEn.setSelectedIndex(1);
				txtHeartBeatSerial.setText("");
				combHeartBeatEn.setEnabled(false);
				EUtil.textDisable(txtHeartBeatSerial);
				if (sock.protocol.equals("TCP-SERVER")) {
					EUtil.textEnable(txtMaxClientNum);
				} else {
					EUtil.textDisable(txtMaxClientNum);
				}
			} else {
				combHeartBeatEn.setEnabled(true);
				int sel;
				if (sock.heartBeatEn) {
					sel = 0;
				} else {
					sel = 1;
				}
				combHeartBeatEn.setSelectedIndex(sel);
				txtHeartBeatSerial.setText(sock.heartBeatSerial);
				// Applies the heartbeat field's enable state for the selection just loaded.
				combHeartBeatEnChanged();
				EUtil.textDisable(txtMaxClientNum);
			}
		}
	}

	/**
	 * Has no inited guard. It touches only the heartbeat widgets, all of which exist before its
	 * listener is attached.
	 */
	private void combHeartBeatEnChanged() {
		if (combHeartBeatEn.getSelectedIndex() == 0) {
			EUtil.textEnable(txtHeartBeatSerial);
		} else {
			EUtil.textDisable(txtHeartBeatSerial);
		}
	}

	/**
	 * Security indexes 0 and 3 take no key, so the key field is disabled. The text is always
	 * reloaded from the selected socket's secuKey, even while disabled.
	 */
	private void combSecurityChanged() {
		if (!inited) {
			return;
		}

		int index = combSecurity.getSelectedIndex();
		if (index == 0 || index == 3) {
			EUtil.textDisable(txtSecurityKey);
		} else {
			EUtil.textEnable(txtSecurityKey);
		}

		String name = (String) combSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		if (sock != null) {
			txtSecurityKey.setText(sock.secuKey);
		}
	}

	/**
	 * Connect mode 0 disables the stop serial field. The socket's stopSerial is shown in either
	 * case.
	 */
	private void combConnectModeChanged() {
		if (!inited) {
			return;
		}

		int index = combConnectMode.getSelectedIndex();
		if (index == 0) {
			EUtil.textDisable(txtStopSerial);
		} else {
			EUtil.textEnable(txtStopSerial);
		}

		String name = (String) combSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		if (sock != null) {
			txtStopSerial.setText(sock.stopSerial);
		}
	}

	/**
	 * Besides the protocol fields, this also reloads the gap time, frame length, frame time and
	 * tag choice of the selected UART. combTagEnChanged is then called so the tag fields follow
	 * the new combTagEn enable state, even when the tag selection did not change.
	 */
	private void combUartProtoChanged() {
		if (!inited) {
			return;
		}

		int index = combUartProto.getSelectedIndex();
		if (index == 2) {
			EUtil.textEnable(txtFrameLen);
			EUtil.textEnable(txtFrameTime);
			combTagEn.setEnabled(true);
		} else {
			EUtil.textDisable(txtFrameLen);
			EUtil.textDisable(txtFrameTime);
			combTagEn.setEnabled(false);
		}
		// The selected UART index is read again from combUartNo, so these values always belong to
		// the UART currently shown.
		int uartNo = combUartNo.getSelectedIndex();
		txtUartGapTime.setText(device.uartSetup[uartNo].gapTime + "");
		txtFrameLen.setText(device.uartSetup[uartNo].frameLen + "");
		txtFrameTime.setText(device.uartSetup[uartNo].frameTime + "");
		combTagEn.setSelectedIndex(DevHelper.cnvFromBool(device.uartSetup[uartNo].tagEn));
		combTagEnChanged();
	}

	private void combTagEnChanged() {
		if (!inited) {
			return;
		}

		// A disabled tag combo, meaning the protocol is not index 2, always disables the tag
		// fields, whatever its selection.
		if (!combTagEn.isEnabled()) {
			EUtil.textDisable(txtTagStart);
			EUtil.textDisable(txtTagEnd);
		} else {
			int index = combTagEn.getSelectedIndex();
			if (index == 0) {
				EUtil.textEnable(txtTagStart);
				EUtil.textEnable(txtTagEnd);
			} else {
				EUtil.textDisable(txtTagStart);
				EUtil.textDisable(txtTagEnd);
			}
		}
		int uartNo = combUartNo.getSelectedIndex();
		// Tag bytes are shown in lowercase hex without a prefix, for example 10 becomes "a".
		// updateDetail parses them back with radix 16.
		txtTagStart.setText(Integer.toHexString(device.uartSetup[uartNo].tagStart));
		txtTagEnd.setText(Integer.toHexString(device.uartSetup[uartNo].tagEnd));
	}

	/**
	 * Index 0 unlocks Xon and Xoff. Both are shown as hex, for example 17 becomes "11".
	 */
	private void combSwFlowCtrlChanged() {
		if (!inited) {
			return;
		}

		int index = combSwFlowCtrl.getSelectedIndex();
		if (index == 0) {
			EUtil.textEnable(txtXon);
			EUtil.textEnable(txtXoff);
		} else {
			EUtil.textDisable(txtXon);
			EUtil.textDisable(txtXoff);
		}
		int uartNo = combUartNo.getSelectedIndex();
		txtXon.setText(Integer.toHexString(device.uartSetup[uartNo].xon));
		txtXoff.setText(Integer.toHexString(device.uartSetup[uartNo].xoff));
	}

	/**
	 * Applies the split described for combCliGetin's list. Both texts are reloaded from the
	 * selected UART on every change.
	 */
	private void combCliGetinChanged() {
		if (!inited) {
			return;
		}

		int index = combCliGetin.getSelectedIndex();
		if (index == 0) {
			EUtil.textDisable(txtCliWaitTime);
		} else {
			EUtil.textEnable(txtCliWaitTime);
		}

		if (index == 1) {
			EUtil.textEnable(txtSerialString);
		} else {
			EUtil.textDisable(txtSerialString);
		}
		int uartNo = combUartNo.getSelectedIndex();
		txtSerialString.setText(device.uartSetup[uartNo].serialString);
		txtCliWaitTime.setText(device.uartSetup[uartNo].cliWaitTime + "");
	}

	/**
	 * Returns false, without writing anything, if updateCheck rejects a field. Otherwise it copies
	 * the dialog's values into ndev. Values belonging to a disabled option are not written and
	 * keep what the clone held; for example, with telnet disabled, telnetPort is left unchanged.
	 */
	private boolean updateDetail(Device ndev) {
		boolean check = updateCheck();
		if (!check) {
			return false;
		}
		int index = combTelnetEn.getSelectedIndex();
		ndev.sysSetup.telnetEn = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.telnetPort = EUtil.strToInt(txtTelnetPort.getText());
			ndev.sysSetup.telnetEcho = DevHelper.cnvToBool(combTelnetEcho.getSelectedIndex());
		}

		index = combWebEn.getSelectedIndex();
		ndev.sysSetup.webEn = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.webPort = EUtil.strToInt(txtWebPort.getText());
		}

		index = combIpv6En.getSelectedIndex();
		ndev.sysSetup.ipv6En = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.ipv6Addr = txtIpv6Addr.getText();
			ndev.sysSetup.ipv6DhcpEn = DevHelper.cnvToBool(combIpv6Dhcp.getSelectedIndex());
		}

		index = combNTPEn.getSelectedIndex();
		ndev.sysSetup.ntpEn = DevHelper.cnvToBool(index);
		if (index == 0) {
			ndev.sysSetup.ntpServer = txtNTPServer.getText();
			ndev.sysSetup.ntpPort = EUtil.strToInt(txtNTPPort.getText());
			ndev.sysSetup.ntpGmt = EUtil.strToInt((String) combNTPGmt.getSelectedItem());
		}
		// Roaming is on only at index 0. The thresholds are saved only then.
		ndev.sysSetup.wifiRoadmingEn = combWiFiRoamingEn.getSelectedIndex() == 0;
		if (ndev.sysSetup.wifiRoadmingEn) {
			ndev.sysSetup.scanRssiThreshold = EUtil.strToInt(txtScanRSSIThreshold.getText());
			ndev.sysSetup.connectRssiThreshold = EUtil.strToInt(txtConnectRSSIThreshold.getText());
		}

		index = combUartProto.getSelectedIndex();
		// Only the UART selected at this moment is written. The other uartSetup entries keep their
		// cloned values.
		int uartNo = combUartNo.getSelectedIndex();

		ndev.uartSetup[uartNo].gapTime = EUtil.strToInt(txtUartGapTime.getText());
		ndev.uartSetup[uartNo].proto = DevHelper.cnvToUartProto(index);
		// Frame and tag values are stored only for protocol index 2. Tag bytes additionally
		// require the tag combo at index 0, and are parsed from hex, so "7f" becomes 127.
		if (index == 2) {
			ndev.uartSetup[uartNo].frameLen = EUtil.strToInt(txtFrameLen.getText());
			ndev.uartSetup[uartNo].frameTime = EUtil.strToInt(txtFrameTime.getText());
			int idx = combTagEn.getSelectedIndex();
			ndev.uartSetup[uartNo].tagEn = DevHelper.cnvToBool(idx);
			if (idx == 0) {
				ndev.uartSetup[uartNo].tagStart = Integer.parseInt(txtTagStart.getText(), 16);
				ndev.uartSetup[uartNo].tagEnd = Integer.parseInt(txtTagEnd.getText(), 16);
			}
		}

		index = combSwFlowCtrl.getSelectedIndex();
		ndev.uartSetup[uartNo].swFlowCtrl = DevHelper.cnvToBool(index);
		// Enabling software flow control also sets flowCtrl to "FlowCtrl". Disabling it leaves
		// flowCtrl as cloned.
		if (index == 0) {
			ndev.uartSetup[uartNo].flowCtrl = "FlowCtrl";
			ndev.uartSetup[uartNo].xon = Integer.parseInt(txtXon.getText(), 16);
			ndev.uartSetup[uartNo].xoff = Integer.parseInt(txtXoff.getText(), 16);
		}

		// Index 1 stores both the serial string and the wait time, index 2 only the wait time, and
		// index 0 only the mode.
		index = combCliGetin.getSelectedIndex();
		ndev.uartSetup[uartNo].cliGetin = DevHelper.cnvToCliGetin(index);
		if (index == 1) {
			ndev.uartSetup[uartNo].serialString = txtSerialString.getText();
			ndev.uartSetup[uartNo].cliWaitTime = EUtil.strToInt(txtCliWaitTime.getText());
		} else if (index == 2) {
			ndev.uartSetup[uartNo].cliWaitTime = EUtil.strToInt(txtCliWaitTime.getText());
		}

		index = combSockName.getSelectedIndex();
		// no socket is selected when the device has none
		SockSetup sock = index >= 0 ? ndev.findSockSetup(strSockName[index]) : null;
		if (sock != null) {
			index = combSecurity.getSelectedIndex();
			sock.security = DevHelper.cnvToSecurity(index);
			if (index != 0 && index != 3) {
				sock.secuKey = txtSecurityKey.getText();
			}
			index = combConnectMode.getSelectedIndex();
			sock.connectMode = DevHelper.cnvToConnMode(index);
			if (index != 0) {
				sock.stopSerial = txtStopSerial.getText();
			}
			// Heartbeat is stored by comparing the selected text with "Enable". Non-client sockets
			// always get heartbeat off and empty text. Max client count is stored only for
			// TCP-SERVER, matched ignoring case.
			if (sock.protocol.equals("TCP-CLIENT")) {
				String en = (String) combHeartBeatEn.getSelectedItem();
				sock.heartBeatEn = en.equals("Enable");
				sock.heartBeatSerial = txtHeartBeatSerial.getText();
			} else {
				sock.heartBeatEn = false;
				sock.heartBeatSerial = "";
				if (sock.protocol.equalsIgnoreCase("TCP-SERVER")) {
					sock.maxClientNum = EUtil.strToInt(txtMaxClientNum.getText());
				}
			}
		}
		return true;
	}

	/**
	 * Checks fields one after another and stops at the first failure, showing that field's message
	 * and returning false so the dialog stays open. Fields tied to a disabled option are skipped,
	 * except the gap time, which is always checked.
	 */
	private boolean updateCheck() {
		boolean check = DlgAlert.textCheckNumber(txtTelnetPort, 0, 65535);
		if (!check) {
			String word = String.format("Telnet Port shall:>=1 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtWebPort, 0, 65535);
		if (!check) {
			String word = String.format("Web Port shall:>=1 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// Security indexes 0 and 3 use no key, so nothing is checked. Index 1 expects 16 hex bytes
		// and index 2 expects 24, as the AES and DES3 messages state.
		if (combSecurity.getSelectedIndex() == 0 || combSecurity.getSelectedIndex() == 3) {
		} else if (combSecurity.getSelectedIndex() == 1) {
			check = DlgAlert.textCheckHexString(txtSecurityKey, 16, 16);
			if (!check) {
				String word = String.format("Length of AES Key shall: = 16-byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		} else if (combSecurity.getSelectedIndex() == 2) {
			check = DlgAlert.textCheckHexString(txtSecurityKey, 24, 24);
			if (!check) {
				String word = String.format("Length of DES3 Key shall: = 24-byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		// The stop serial length is checked only for connect mode index 1.
		if (combConnectMode.getSelectedIndex() == 1) {
			check = DlgAlert.textCheckHexString(txtStopSerial, 3, 9);
			if (!check) {
				String word = String.format("Length of Stop Serial shall: >=3, <= 9-byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		// Frame length must be 8..1400 and frame time 100..10000. Both are checked only for
		// protocol index 2, and the tag bytes only when tags are also enabled.
		if (combUartProto.getSelectedIndex() == 2) {
			check = DlgAlert.textCheckNumber(txtFrameLen, 8, 1400);
			if (!check) {
				String word = String.format("FrameLen shall:>=8 <=%d", 1400);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			check = DlgAlert.textCheckNumber(txtFrameTime, 100, 10000);
			if (!check) {
				String word = String.format("FrameTime shall:>=100 <=%d", 10000);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			if (combTagEn.getSelectedIndex() == 0) {
				check = DlgAlert.textCheckHexByte(txtTagStart);
				if (!check) {
					String word = String.format("TagStart shall be one Hex byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
				check = DlgAlert.textCheckHexByte(txtTagEnd);
				if (!check) {
					String word = String.format("TagEnd shall be one Hex byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			}
		}
		if (combSwFlowCtrl.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckHexByte(txtXon);
			if (!check) {
				String word = String.format("Xon shall be one Hex byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			check = DlgAlert.textCheckHexByte(txtXoff);
			if (!check) {
				String word = String.format("Xoff shall be one Hex byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		if (combCliGetin.getSelectedIndex() == 1) {
			check = DlgAlert.textCheckHexString(txtSerialString, 0, 10);
			if (!check) {
				String word = String.format("Length of Serial String shall: <= 10-byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		if (combCliGetin.getSelectedIndex() != 0) {
			check = DlgAlert.textCheckNumber(txtCliWaitTime, 0, 300);
			if (!check) {
				String word = String.format("Clie WaitTime shall:>=0 <=%d", 300);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		// The NTP server and port are validated only while the NTP combo is at index 0, the same
		// condition under which updateDetail saves them.
		if (combNTPEn.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckString(txtNTPServer, 1, 49);
			if (!check) {
				String word = String.format("Length of NTP Server shall: <= 49-byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}

			check = DlgAlert.textCheckNumber(txtNTPPort, 0, 127);
			if (!check) {
				String word = String.format("NTP Port shall:>=1 <=%d", 127);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		// This check depends only on the heartbeat selection, not on the socket protocol.
		// combSockNameChanged forces index 1 for non-client sockets, so there it is skipped.
		if (combHeartBeatEn.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckHexString(txtHeartBeatSerial, 3, 12);
			if (!check) {
				String word = String.format("HeartBeat serial shall:>=3 <=%d", 12);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		if (combWiFiRoamingEn.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckNumber(txtScanRSSIThreshold, 0, 70);
			if (!check) {
				String word = String.format("Scan RSSI Threshold shall:>=0 <=%d", 70);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
			check = DlgAlert.textCheckNumber(txtConnectRSSIThreshold, 40, 100);
			if (!check) {
				String word = String.format("Connect RSSI Threshold shall:>=40 <=%d", 100);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}

		// Runs regardless of protocol. A gap time outside 10..1000, including the placeholder "0",
		// blocks Confirm.
		check = DlgAlert.textCheckNumber(txtUartGapTime, 10, 1000);
		if (!check) {
			String word = String.format("Gap Time shall:>=10 <=%d", 1000);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}

		if (txtMaxClientNum.isEnabled()) {
			check = DlgAlert.textCheckNumber(txtMaxClientNum, 1, 20);
			if (!check) {
				String word = String.format("Max Client Number shall:>=1 <=%d", 20);
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		return true;
	}

	/**
	 * Has no inited guard. Its listener is attached only after the NTP combo is set up, and it
	 * touches only NTP widgets.
	 */
	private void combNTPEnChanged() {
		if (combNTPEn.getSelectedIndex() == 0) {
			EUtil.textEnable(txtNTPServer);
			EUtil.textEnable(txtNTPPort);
			combNTPGmt.setEnabled(true);
		} else {
			EUtil.textDisable(txtNTPServer);
			EUtil.textDisable(txtNTPPort);
			combNTPGmt.setEnabled(false);
		}
	}
}
