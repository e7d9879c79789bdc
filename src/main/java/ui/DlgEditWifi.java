/*
 * Shows and edits one device's configuration in a modal Swing dialog: system network, UART,
 * socket, WiFi, LAN and mobile-network settings. The constructor lays out fixed-position panels
 * and then calls _init, which registers the shared instance, fills the UART list and, 500 ms later
 * on a timer thread, fetches the configuration through DevHelper.doGetConfig; on success
 * viewUpdate copies the Device fields into the widgets. Combo listeners enable or disable
 * dependent fields, and the inited flag makes them return early until _init runs. Confirm
 * validates with updateCheck and sockPortCheck, writes the form into a clone with deviceUpdate,
 * sends the clone, and copies it into the live device only when the send reports success.
 */
package ui;

import device.DevHelper;
import device.DevType;
import device.Device;
import device.Jcmd;
import device.JcmdCB;
import device.SockSetup;
import device.SockStatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import main.Lang;
import main.Resource;

import util.ELog;
import util.EUtil;

public class DlgEditWifi extends JDialog {

	/**
	 * Set by _init, which runs at the end of the constructor, so sharedInstance returns null until
	 * a dialog has been fully built and afterwards returns the most recently built one. Many
	 * callbacks use instance.getBounds() or instance.setVisible() rather than this, so they act on
	 * whichever dialog was built last.
	 */
	private static DlgEditWifi instance = null;
	/**
	 * Guard read by every change handler except combVPNChanged and combNetworkModeChanged. It
	 * stays false until _init, so any selection event fired while the constructor sets models and
	 * default indexes returns early, before the device data or later widgets are in place.
	 */
	private boolean inited = false;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static accessor for the dialog registered by the latest _init, or null if no dialog has
	 * reached that step yet.
	 */
	public static DlgEditWifi sharedInstance() {
		return DlgEditWifi.instance;
	}

	private final JPanel contentPanel = new JPanel();
	private JTextField txtUser;
	private JTextField txtPassword;
	private JTextField txtHostName;
	private JTextField txtIpAddress;
	private JTextField txtGateway;
	private JTextField txtDns;
	private JTextField txtUartBufsize;
	private JComboBox<String> combDhcp;
	private JComboBox<String> combBaudrate;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	private JComboBox<String> combFlowCtrl;
	private JTextField txtServAddress;
	private JTextField txtLocalPort;
	private JTextField txtKeepAlive;
	private JTextField txtServerPort;
	private JTextField txtTimeout;
	private JTextField txtSockBufsize;
	private JComboBox<String> comboSockName;
	private JComboBox<String> combProtocol;
	private JComboBox<String> combRout;
	private JComboBox<String> combWifiMode;
	private JComboBox<String> combNetworkMode;
	private JComboBox<String> combUartNo;
	
	private JComboBox<String> combLanDhcpEn;

	private JCheckBox chckHideSsid;
	private JButton btnHttp;
	private JButton btnWifiScan;
	/**
	 * The live device. Apart from socket add and delete, which edit its lists directly, it changes
	 * only through device.copy(newDev) after a command reports state 0.
	 */
	private Device device;
	/**
	 * Rout choices for the socket now selected, rebuilt by comboSockNameChanged. Its order must
	 * match combRout's model, because cnvFromRout, cnvToRout and deviceUpdate index this array
	 * with combo positions.
	 */
	private String[] strRout;
	/**
	 * Socket names in the same order as comboSockName's model; deviceUpdate turns the selected
	 * combo index into a socket name through this array.
	 */
	private String[] strSockName;
	private JButton btnNewSock;
	/**
	 * Path of the file picked for import, kept in a field so the import and export log lines can
	 * name it.
	 */
	protected String fileName;
	/**
	 * Built by the HTTP pen button as a clone of the selected socket; deviceUpdate copies its HTTP
	 * fields only when its name still matches the socket selected at Confirm time.
	 */
	private SockSetup httpSock; // HTTP head edited here, sent by Confirm
	private JPanel pnlMobileNet;
	private JComboBox<String> combAPN;
	private JComboBox<String> combVPN;
	private JComboBox<String> combEthWan;
	private JCheckBox chckPortForwardEn;
	private JButton btnPortForwardSetup;
	private JTextField txtAPWifiSSID;
	private JTextField txtAPWifiKey;
	private JTextField txtLanIpAddr;
	private JTextField txtLanMarsk;
	private JTextField txtSTAWifiSSID;
	private JTextField txtSTAWifiKey;
	private JTextField txtMask;
	private JTextField txtAPNUser;
	private JTextField txtAPNPassword;
	private JTextField txtVPNServer;
	private JTextField txtVPNUser;
	private JTextField txtVPNPassword;

	/**
	 * Takes the caller's bounds only to centre the dialog, and the device whose sysSetup, status,
	 * uartSetup and socket lists feed every widget; the field values are not loaded until the
	 * timed fetch in _init succeeds.
	 */
	public DlgEditWifi(Rectangle bounds, Device dev) {		
		device = dev;
		setResizable(false);
		setTitle(Lang.DEVICESETTING[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The size is set first so uiBoundFit receives the dialog's own 960x622 rectangle, which
		// it then places around the centre point of the caller's bounds.
		setBounds(100, 100, 960, 622);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every child is placed by setBounds, so moving or resizing a widget
		// means editing its coordinates by hand.
		contentPanel.setLayout(null);
		
		JPanel pnlSystem = new JPanel();
		pnlSystem.setLayout(null);
		pnlSystem.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlSystem.setBounds(14, 13, 276, 288);
		contentPanel.add(pnlSystem);
		
		JLabel lblUser = new JLabel(Lang.USER[Lang.lang] + ":");
		lblUser.setBounds(10, 26, 76, 15);
		pnlSystem.add(lblUser);
		
		txtUser = new JTextField();
		txtUser.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUser.setColumns(10);
		txtUser.setBounds(96, 23, 160, 21);
		pnlSystem.add(txtUser);
		
		JLabel lblPassword = new JLabel(Lang.PASSWORD[Lang.lang] + ":");
		lblPassword.setBounds(10, 57, 76, 15);
		pnlSystem.add(lblPassword);
		
		txtPassword = new JTextField();
		txtPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		txtPassword.setColumns(10);
		txtPassword.setBounds(96, 54, 160, 21);
		pnlSystem.add(txtPassword);
		
		JLabel lblHostName = new JLabel(Lang.HOSTNAME[Lang.lang] + ":");
		lblHostName.setBounds(10, 85, 76, 15);
		pnlSystem.add(lblHostName);
		
		txtHostName = new JTextField();
		txtHostName.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHostName.setColumns(10);
		txtHostName.setBounds(96, 82, 160, 21);
		pnlSystem.add(txtHostName);
		
		JLabel lblDhcp = new JLabel(Lang.DHCP[Lang.lang] + ":");
		lblDhcp.setBounds(10, 113, 76, 15);
		pnlSystem.add(lblDhcp);
		
		combDhcp = new JComboBox<String>();
		// The listener is attached before the model is set; combDhcpChanged returns at once until
		// inited is true, so early events are harmless.
		combDhcp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combDhcpChanged();
				}
			}
		});
		// Index 0 of this list acts as DHCP on: combDhcpChanged disables the static IP, mask and
		// gateway fields at index 0, and deviceUpdate copies those fields only at index 1.
		combDhcp.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combDhcp.setBounds(168, 110, 88, 21);
		pnlSystem.add(combDhcp);
		
		JLabel lblIpAddress = new JLabel(Lang.IPADRESS[Lang.lang] + ":");
		lblIpAddress.setBounds(10, 141, 76, 15);
		pnlSystem.add(lblIpAddress);
		
		txtIpAddress = new JTextField();
		txtIpAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtIpAddress.setColumns(10);
		txtIpAddress.setBounds(96, 138, 160, 21);
		pnlSystem.add(txtIpAddress);
		
		JLabel lblGateway = new JLabel(Lang.GATEWAY[Lang.lang] + ":");
		lblGateway.setBounds(10, 201, 76, 15);
		pnlSystem.add(lblGateway);
		
		txtGateway = new JTextField();
		txtGateway.setHorizontalAlignment(SwingConstants.RIGHT);
		txtGateway.setColumns(10);
		txtGateway.setBounds(96, 198, 160, 21);
		pnlSystem.add(txtGateway);
		
		JLabel lblDns = new JLabel(Lang.DNS[Lang.lang] + ":");
		lblDns.setBounds(10, 229, 76, 15);
		pnlSystem.add(lblDns);
		
		txtDns = new JTextField();
		txtDns.setHorizontalAlignment(SwingConstants.RIGHT);
		txtDns.setColumns(10);
		txtDns.setBounds(96, 226, 160, 21);
		pnlSystem.add(txtDns);
		
		combNetworkMode = new JComboBox<String>();
		// Index 1, Bridge, makes combNetworkModeChanged force DHCP to index 1 and WiFi mode to
		// STA. The stored mode is selected before the listener is added, so no handler runs for
		// this first selection.
		combNetworkMode.setModel(new DefaultComboBoxModel<String>(new String[] {"Router", "Bridge"}));
		combNetworkMode.setBounds(168, 254, 88, 21);
		combNetworkMode.setSelectedItem(dev.sysSetup.networkMode);
		pnlSystem.add(combNetworkMode);
		combNetworkMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combNetworkModeChanged();
				}
			}
		});
		
		JLabel lblNetworkMode = new JLabel(Lang.NETWORKMODE[Lang.lang] + ":");
		lblNetworkMode.setBounds(10, 257, 111, 15);
		pnlSystem.add(lblNetworkMode);
		
		JLabel lblMask = new JLabel("Mask:");
		lblMask.setBounds(10, 172, 76, 15);
		pnlSystem.add(lblMask);
		
		txtMask = new JTextField();
		txtMask.setHorizontalAlignment(SwingConstants.RIGHT);
		txtMask.setColumns(10);
		txtMask.setBounds(96, 169, 160, 21);
		pnlSystem.add(txtMask);
		
		JPanel pnlUart = new JPanel();
		pnlUart.setLayout(null);
		pnlUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlUart.setBounds(14, 303, 276, 271);
		contentPanel.add(pnlUart);
		
		JLabel lblBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
		lblBaudrate.setBounds(14, 70, 76, 15);
		pnlUart.add(lblBaudrate);
		
		combBaudrate = new JComboBox<String>();
		// Baud rate, data bit and later conversion lists all take the product ID, so the same
		// combo index can mean different values on different products; index 5 is only a default
		// until viewUpdate selects the device's value.
		combBaudrate.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrBaudrate(device.status.productID)));
		combBaudrate.setSelectedIndex(5);
		combBaudrate.setBounds(166, 67, 94, 21);
		pnlUart.add(combBaudrate);
		
		JLabel lblDatabits = new JLabel(Lang.DATABITS[Lang.lang] + ":");
		lblDatabits.setBounds(14, 102, 76, 15);
		pnlUart.add(lblDatabits);
		
		combDatabits = new JComboBox<String>();
		combDatabits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrDatabits(device.status.productID)));
		combDatabits.setBounds(166, 99, 94, 21);
		pnlUart.add(combDatabits);
		
		JLabel lblStopbits = new JLabel(Lang.STOPBITS[Lang.lang] + ":");
		lblStopbits.setBounds(14, 134, 76, 15);
		pnlUart.add(lblStopbits);
		
		combStopbits = new JComboBox<String>();
		combStopbits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrStopbits()));
		combStopbits.setBounds(166, 131, 94, 21);
		pnlUart.add(combStopbits);
		
		JLabel lblParity = new JLabel(Lang.PARITY[Lang.lang] + ":");
		lblParity.setBounds(14, 166, 76, 15);
		pnlUart.add(lblParity);
		
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrParity()));
		combParity.setBounds(166, 163, 94, 21);
		pnlUart.add(combParity);
		
		JLabel lblFlowCtrl = new JLabel(Lang.FLOWCTRL[Lang.lang] + ":");
		lblFlowCtrl.setBounds(14, 198, 94, 15);
		pnlUart.add(lblFlowCtrl);
		
		combFlowCtrl = new JComboBox<String>();
		// Default flow control is index 1 until viewUpdate loads the device's value through
		// cnvFromFlowCtrl.
		combFlowCtrl.setModel(new DefaultComboBoxModel<String>(new String[] {"Disable", "FlowCtrl", "Half-Duplex"}));
		combFlowCtrl.setSelectedIndex(1);
		combFlowCtrl.setBounds(166, 195, 94, 21);
		pnlUart.add(combFlowCtrl);
		
		JLabel lblBufsize = new JLabel(Lang.BUFSIZE[Lang.lang] + ":");
		lblBufsize.setBounds(14, 230, 94, 15);
		pnlUart.add(lblBufsize);
		
		txtUartBufsize = new JTextField();
		txtUartBufsize.setHorizontalAlignment(SwingConstants.RIGHT);
		txtUartBufsize.setColumns(10);
		txtUartBufsize.setBounds(132, 227, 128, 21);
		pnlUart.add(txtUartBufsize);
		
		JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang] + ":");
		lblUartNo.setBounds(14, 39, 117, 15);
		pnlUart.add(lblUartNo);
		
		combUartNo = new JComboBox<String>();
		// The model is filled in _init with one entry per uartSetup element. The selected index
		// picks which uartSetup element viewUpdate, combUartNoChanged and deviceUpdate read and
		// write.
		combUartNo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combUartNoChanged();
				}
			}
		});
		combUartNo.setBounds(166, 35, 94, 21);
		pnlUart.add(combUartNo);
		
		JPanel pnlSock = new JPanel();
		pnlSock.setLayout(null);
		pnlSock.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlSock.setBounds(304, 13, 276, 371);
		contentPanel.add(pnlSock);
		
		JLabel lblSockName = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		lblSockName.setBounds(14, 35, 117, 15);
		pnlSock.add(lblSockName);
		
		comboSockName = new JComboBox<String>();
		// Choosing a socket reloads every socket field from that socket's SockSetup through
		// comboSockNameChanged.
		comboSockName.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					comboSockNameChanged();
				}
			}
		});
		comboSockName.setBounds(172, 32, 88, 21);
		pnlSock.add(comboSockName);
		
		JLabel lblProtocol = new JLabel(Lang.PROTO[Lang.lang] + ":");
		lblProtocol.setBounds(14, 68, 76, 15);
		pnlSock.add(lblProtocol);
		
		combProtocol = new JComboBox<String>();
		// Protocol changes are handled by index groups in combProtocolChanged: indexes 0, 2 and 5
		// edit the local port, 1, 3 and 4 edit the server address and port, 2, 3 and 5 have no
		// keep-alive or timeout, and index 4 shows the HTTP-head button.
		combProtocol.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combProtocolChanged();
				}
			}
		});
		combProtocol.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockProto()));
		combProtocol.setSelectedIndex(0);
		combProtocol.setBounds(138, 65, 122, 21);
		pnlSock.add(combProtocol);
		
		JLabel lblServAddress = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
		lblServAddress.setBounds(14, 99, 95, 15);
		pnlSock.add(lblServAddress);
		
		txtServAddress = new JTextField();
		txtServAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServAddress.setColumns(10);
		txtServAddress.setBounds(120, 96, 140, 21);
		pnlSock.add(txtServAddress);
		
		JLabel lblServPort = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
		lblServPort.setBounds(14, 130, 95, 15);
		pnlSock.add(lblServPort);
		
		txtServerPort = new JTextField();
		txtServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServerPort.setColumns(10);
		txtServerPort.setBounds(120, 127, 140, 21);
		pnlSock.add(txtServerPort);
		
		JLabel lblLocalPort = new JLabel(Lang.LOCALPORT[Lang.lang] + ":");
		lblLocalPort.setBounds(14, 164, 95, 15);
		pnlSock.add(lblLocalPort);
		
		// Starts at 0, and combProtocolChanged puts 0 back whenever a protocol that uses the
		// server address is chosen.
		txtLocalPort = new JTextField(); // Local Port
		txtLocalPort.setText("0");
		txtLocalPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLocalPort.setColumns(10);
		txtLocalPort.setBounds(120, 161, 140, 21);
		pnlSock.add(txtLocalPort);
		
		JLabel lblKeepAlive = new JLabel(Lang.KEEPALIVE[Lang.lang] + ":");
		lblKeepAlive.setBounds(14, 195, 95, 15);
		pnlSock.add(lblKeepAlive);
		
		txtKeepAlive = new JTextField(); // Keep Alive
		txtKeepAlive.setText("60");
		txtKeepAlive.setHorizontalAlignment(SwingConstants.RIGHT);
		txtKeepAlive.setColumns(10);
		txtKeepAlive.setBounds(120, 192, 140, 21);
		pnlSock.add(txtKeepAlive);
		
		JLabel lblTimeout = new JLabel(Lang.TIMEOUT[Lang.lang] + ":");
		lblTimeout.setBounds(14, 226, 95, 15);
		pnlSock.add(lblTimeout);
		
		txtTimeout = new JTextField();
		txtTimeout.setText("300");
		txtTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		txtTimeout.setColumns(10);
		txtTimeout.setBounds(120, 223, 140, 21);
		pnlSock.add(txtTimeout);
		
		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
		lblRout.setBounds(14, 257, 95, 15);
		pnlSock.add(lblRout);
		
		combRout = new JComboBox<String>();
		combRout.setBounds(138, 254, 122, 21);
		pnlSock.add(combRout);
		
		JLabel lblSockBufsize = new JLabel(Lang.BUFSIZE[Lang.lang] + ":");
		lblSockBufsize.setBounds(14, 291, 95, 15);
		pnlSock.add(lblSockBufsize);
		
		txtSockBufsize = new JTextField();
		txtSockBufsize.setText("512");
		txtSockBufsize.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockBufsize.setColumns(10);
		txtSockBufsize.setBounds(120, 288, 140, 21);
		pnlSock.add(txtSockBufsize);
		
		// Config-protected devices cannot delete sockets; the same flag disables new socket,
		// Confirm, import and virtual-path editing.
		JButton sockDel = new JButton(Lang.SOCKDEL[Lang.lang]);
		if (dev.status.cfgProtected) {
			sockDel.setEnabled(false);
		}
		sockDel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The confirmation text is formatted with the socket name selected when the button
				// is pressed.
				String word = String.format(Lang.ALERTSOCKDEL[Lang.lang], (String) comboSockName.getSelectedItem());
				DlgAlert alert = new DlgAlert(DlgEditWifi.this.getBounds(), DlgAlert.ALERT_TYPE_CONFIRM,
						Lang.ALERTCONFIRM[Lang.lang], word, new DlgAlertCB() {

							@Override
							public void cb(int state) {
								if (state == DlgAlert.ALERT_STATE_CONFIRM) {
									// Setup and status are removed from the local lists before the
									// delete command is sent, so a refresh during the command
									// already omits the socket; the failure branch puts them back.
									String sockName = (String) comboSockName.getSelectedItem();
									SockSetup sockSet = device.findSockSetup(sockName);
									device.sockSetupList.remove(sockSet);
									
									SockStatus sockSta = device.findSockStatus(sockName);
									device.status.sockStatusList.remove(sockSta);
									
									// On success the dialog is refreshed from the shortened lists
									// and DlgHelper updates the status views of the same device.
									DevHelper.doDelSock(device, new JcmdCB() {
										public void cb(int state, Object obj) {
											if (state == 0) {
												viewUpdate();
												DlgHelper.udpateDlgStatus(device);
											} else {
												System.out.println("Update failed!");
												device.sockSetupList.add(sockSet); // the device keeps it
												// findSockStatus may have found nothing, so the
												// status entry is restored only when one existed.
												if (sockSta != null)
													device.status.sockStatusList.add(sockSta);
												DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT,
													Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
												alert.setVisible(true);
											}
										}
									}, (String)comboSockName.getSelectedItem());
								}
							}
						});
				alert.setVisible(true);
			}
		});
		sockDel.setBounds(143, 322, 117, 23);
		pnlSock.add(sockDel);
		
		btnNewSock = new JButton(Lang.NEWSOCK[Lang.lang]);
		btnNewSock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The new socket starts with an empty name and the device's product ID; DlgNewSock
				// fills it in, and its confirmed flag is read right after setVisible(true)
				// returns.
				SockSetup sock = new SockSetup("", dev.status.productID);
				DlgNewSock dlg = new DlgNewSock(getBounds(), sock, DevHelper.getStrRout(device, null)); 
				dlg.setVisible(true);
				if (dlg.confirmed) {
					DevHelper.doAddSock(device, new JcmdCB() {
						public void cb(int state, Object obj) {
							if (state == 0) {
								ELog.Log(ELog.BOTHLOG, "New Sock " + sock.name + " to Device " + device.status.mac);
								// Unlike deletion, the new socket joins the local list only after
								// the device reports success, so a failed add leaves the list
								// unchanged.
								device.sockSetupList.add(sock);
								viewUpdate();
								DlgHelper.udpateDlgStatus(device);
							} else {
								System.out.println("Update failed!");
								DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
									Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
								alert.setVisible(true);
							}
						}
					}, sock);
				}	
			}
		});
		btnNewSock.setBounds(14, 322, 117, 23);
		// Only the protection flag is applied here; _init and viewUpdate recompute the state with
		// the five-socket limit as well.
		if (dev.status.cfgProtected) {
			btnNewSock.setEnabled(false);
		}
		pnlSock.add(btnNewSock);
		
		btnHttp = new JButton("");
		btnHttp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The HTTP head is edited on a clone so closing DlgHttpHead changes nothing on the
				// device; the clone stays in httpSock until Confirm copies its HTTP fields.
				String sockName = (String) comboSockName.getSelectedItem();
				SockSetup sock = device.findSockSetup(sockName);
				if (sock != null) {
					httpSock = SockSetup.clone(sock, device.status.productID);
					DlgHttpHead http = new DlgHttpHead(getBounds(), httpSock);
					http.setVisible(true);
				}
			}
		});
		btnHttp.setIcon(new ImageIcon(Resource.resFold + "pen_small.png"));
		btnHttp.setBounds(106, 63, 25, 25);
		pnlSock.add(btnHttp);
		// Hidden until a socket whose protocol is HTTP is selected or protocol index 4 is chosen.
		btnHttp.setVisible(false);

		JPanel pnlButtons = new JPanel();
		pnlButtons.setLayout(null);
		pnlButtons.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlButtons.setBounds(594, 469, 350, 105);
		contentPanel.add(pnlButtons);

		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		if (device.status.cfgProtected) {
			btnConfirm.setEnabled(false);
		}
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Field validation runs first and the local-port conflict check second; each shows
				// its own alert and a failure stops before any confirmation is asked.
				boolean check = updateCheck();
				if (check == false) {
					return;
				}
				
				// The local port text is converted with EUtil.strToInt after updateCheck has
				// accepted it as a number from 0 to 65535.
				check = sockPortCheck((String)comboSockName.getSelectedItem(), EUtil.strToInt(txtLocalPort.getText()));
				if (!check) {
					return;
				}
				
				
				DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_CONFIRM,
						Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang], new DlgAlertCB() {

							@Override
							public void cb(int state) {
								if (state == DlgAlert.ALERT_STATE_CONFIRM) {
									System.out.println("Alert Confirmed");
									// Edits go into a clone so a failed or ignored update leaves
									// the live device as it was; deviceUpdate writes every form
									// value into the clone.
									final Device newDev = Device.clone(device);		
									deviceUpdate(newDev);
									// doUpdate receives both the current device and the edited
									// clone; the callback alone decides whether the clone is
									// copied back.
									DevHelper.doUpdate(device, new JcmdCB() {
										public void cb(int state, Object obj) {
											if (state == 0) {
												ELog.Log(ELog.BOTHLOG, "Update Device Config " + device.status.mac);
												// Only after success is the clone copied into the
												// live device, then this dialog is hidden and the
												// status views are refreshed.
												device.copy(newDev);
												DlgEditWifi.instance.setVisible(false);
												DlgHelper.udpateDlgStatus(device);
											} else if (state != Jcmd.JCMD_ERR_DONOTHING){
												System.out.println("Update failed!");
												DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
														Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
												alert.setVisible(true);
											}
										}
									}, newDev);
								} else {
									System.out.println("Alert Canceled");
								}
							}
						});
				alert.setVisible(true);
			}
		});
		btnConfirm.setBounds(10, 10, 107, 23);
		pnlButtons.add(btnConfirm);

		JButton btnExport = new JButton(Lang.EXPORT[Lang.lang]);
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

				// The chooser starts in the data folder under the work home and shows only .xml
				// files.
				String workHome = EUtil.getWorkHome();
				File dir = new File(workHome + "/data/");
				jfc.setCurrentDirectory(dir);

				FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml", "xml");
				jfc.setFileFilter(filter);

				// The return code of showDialog is not checked; only a null selected file ends the
				// action.
				jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
				File file = jfc.getSelectedFile();
				if (file != null) {
					String name = file.getAbsolutePath();
					// The extension is appended unless the path already ends in .xml, so a path
					// ending in cfg becomes cfg.xml and one ending in cfg.xml stays as it is.
					int len = name.length();
					if (!name.substring(len-4).equals(".xml")) {
						name += ".xml";
					}
					// A waiting view with a 25000 ms limit covers the export; the callback hides
					// it before showing either the success or the failure message.
					Waiting.showView(getBounds(), 25000, DlgEditWifi.instance, device.status.mac);
					DevHelper.doGetConfigXml(device, new JcmdCB() {
						public void cb(int state, Object obj) {
							DlgAlert alert;
							Waiting.hideView();
							if (state == 0) {
								ELog.Log(ELog.BOTHLOG, "Export device "+ device.status.mac + "'s config to file " + fileName);
								alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
										Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTOK[Lang.lang], null);
							} else {						
								alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
										Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTFAIL[Lang.lang], null);
							}
							alert.setVisible(true);
						}
					}, name);
				}
			}
		});
		btnExport.setBounds(10, 40, 107, 23);
		pnlButtons.add(btnExport);

		JButton btnDetail = new JButton(Lang.DETAIL[Lang.lang]);
		btnDetail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// DlgDetail builds its own edited device; after a confirmed close that device is
				// sent, and on state 0 copied into the live device. A failed send shows no alert
				// here.
				DlgDetail detail = new DlgDetail(instance.getBounds(), device);
				detail.setVisible(true);
				if (detail.confirmed) {
					final Device newDev = detail.newDev;
					DevHelper.doUpdate(device, new JcmdCB() {
						public void cb(int state, Object obj) {
							if (state == 0) {
								device.copy(newDev);
							}
						}
					}, newDev);
				}
			}
		});
		btnDetail.setBounds(252, 10, 90, 38);
		pnlButtons.add(btnDetail);

		JButton btnImport = new JButton(Lang.IMPORT[Lang.lang]);
		if (dev.status.cfgProtected) {
			btnImport.setEnabled(false);
		}
		btnImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				
				String workHome = EUtil.getWorkHome();
				File dir = new File(workHome + "/data/");
				jfc.setCurrentDirectory(dir);
				
				FileNameExtensionFilter filter = new FileNameExtensionFilter(".xml", "xml");
				jfc.setFileFilter(filter);
				
				jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);
				File file = jfc.getSelectedFile();
		        // The absolute path is kept in fileName for the log line written after a
		        // successful import.
		        if (file != null){
		            String name = file.getAbsolutePath();
		            fileName = name;
		            
					String word = String.format(Lang.ALERTIMPORTCONFIRM[Lang.lang], 
							file.getName());
					DlgAlert alert = new DlgAlert(getBounds(),
							DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], word,
							new DlgAlertCB() {

								@Override
								public void cb(int state) {
									if (state == DlgAlert.ALERT_STATE_CONFIRM) {
										// The chosen file's path is sent to the device. On success
										// this dialog is hidden, and if the shared status dialog
										// is visible it is hidden too and the device's client
										// channel is closed.
										DevHelper.doSetConfigXml(device, new JcmdCB() {
											public void cb(int state, Object obj) {
												if (state == 0) {
													DlgAlert alert1 = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, 
															Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTIMPORTFINISHED[Lang.lang], null);
													ELog.Log(ELog.BOTHLOG, "Import device "+ device.status.mac + "'s config from file " + fileName);
													alert1.setVisible(true);
													
													DlgEditWifi.instance.setVisible(false);
													
													DlgStatusWifi statusWifi = DlgStatusWifi.sharedInstance();
													if (statusWifi != null && statusWifi.isVisible()) {
														statusWifi.setVisible(false);
														device.closeClientChannel();
													}
												} else {
													System.out.println("Update failed!");
													DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
													alert.setVisible(true);
												}
											}
										}, name);
									}
								}
				    });
					alert.setVisible(true);
		        }
			}
		});
		btnImport.setBounds(131, 40, 107, 23);
		pnlButtons.add(btnImport);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog; edits live only in the widgets, so nothing on the
				// device needs to be undone.
				DlgEditWifi.instance.setVisible(false);
			}
		});
		btnCancel.setBounds(131, 10, 107, 23);
		pnlButtons.add(btnCancel);
		JButton btnVcom = new JButton(Lang.VPATH[Lang.lang]);
		if (dev.status.cfgProtected) {
			btnVcom.setEnabled(false);
		}
		btnVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathEdit vpathEdit = new DlgVPathEdit(getBounds(), device);
				vpathEdit.setVisible(true);
			}
		});
		btnVcom.setBounds(252, 57, 90, 38);
		pnlButtons.add(btnVcom);

		JButton btnFsetupdate = new JButton(Lang.FSETUPDATE[Lang.lang]);
		btnFsetupdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Sends doFSetting with true; Clear below sends the same command with false, and
				// both show either a failure alert or a success message.
				DevHelper.doFSetting(device, true, new JcmdCB() {
					@Override
					public void cb(int state, Object obj) {
						if (state != 0) {
							DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT,   
									Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
							alert.setVisible(true);
						} else {
							DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_INFO,   
									Lang.INFOMATION[Lang.lang], Lang.SETSUCCESS[Lang.lang], null);
							alert.setVisible(true);
						}
					}
				});
			}
		});
		btnFsetupdate.setBounds(10, 72, 107, 23);
		pnlButtons.add(btnFsetupdate);

		JButton btnFsetClear = new JButton(Lang.FSETCLEAR[Lang.lang]);
		btnFsetClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DevHelper.doFSetting(device, false, new JcmdCB() {
					@Override
					public void cb(int state, Object obj) {
						if (state != 0) {
							DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT,   
									Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
							alert.setVisible(true);
						} else {
							DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_INFO,   
									Lang.INFOMATION[Lang.lang], Lang.SETSUCCESS[Lang.lang], null);
							alert.setVisible(true);
						}
					}
				});
			}
		});
		btnFsetClear.setBounds(131, 72, 107, 23);
		pnlButtons.add(btnFsetClear);
		
		JPanel pnlWifi = new JPanel();
		pnlWifi.setLayout(null);
		pnlWifi.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "WiFi", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlWifi.setBounds(594, 13, 350, 194);
		contentPanel.add(pnlWifi);
		
		JLabel lblMode = new JLabel(Lang.MODE[Lang.lang] + ":");
		lblMode.setBounds(14, 23, 76, 15);
		pnlWifi.add(lblMode);
		
		combWifiMode = new JComboBox<String>();
		// Item order matters: combWifiModeChanged reads 0 as AP, 1 as STA, 2 as APSTA and anything
		// else as OFF, while deviceUpdate matches the item strings.
		combWifiMode.setModel(new DefaultComboBoxModel<String>(new String[] {"AP", "STA", "APSTA", "OFF"}));
		combWifiMode.setSelectedIndex(1);
		combWifiMode.setBounds(166, 20, 170, 21);
		pnlWifi.add(combWifiMode);
		combWifiMode.addItemListener(new DlgEditWifiModeListener(this));
		
		JLabel lblWifiSSID = new JLabel(Lang.APSSID[Lang.lang] + ":");
		lblWifiSSID.setBounds(14, 50, 94, 15);
		pnlWifi.add(lblWifiSSID);
		
		txtAPWifiSSID = new JTextField();
		txtAPWifiSSID.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPWifiSSID.setColumns(10);
		txtAPWifiSSID.setBounds(103, 47, 151, 21);
		pnlWifi.add(txtAPWifiSSID);
		
		JLabel lblWifiKey = new JLabel(Lang.APKEY[Lang.lang] + ":");
		lblWifiKey.setBounds(14, 77, 94, 15);
		pnlWifi.add(lblWifiKey);
		
		txtAPWifiKey = new JTextField();
		txtAPWifiKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPWifiKey.setColumns(10);
		txtAPWifiKey.setBounds(103, 74, 233, 21);
		pnlWifi.add(txtAPWifiKey);
		
		btnWifiScan = new JButton(Lang.WIFISCAN[Lang.lang]);
		btnWifiScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgWifiScan wifiScan = new DlgWifiScan(getBounds(), DlgEditWifi.instance, device);
				wifiScan.setVisible(true);
			}
		});
		btnWifiScan.setBounds(14, 159, 322, 27);
		pnlWifi.add(btnWifiScan);
		
		JLabel lblStaSsid = new JLabel(Lang.STASSID[Lang.lang] + ":");
		lblStaSsid.setBounds(14, 104, 94, 15);
		pnlWifi.add(lblStaSsid);
		
		txtSTAWifiSSID = new JTextField();
		txtSTAWifiSSID.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSTAWifiSSID.setColumns(10);
		txtSTAWifiSSID.setBounds(103, 101, 233, 21);
		pnlWifi.add(txtSTAWifiSSID);
		
		txtSTAWifiKey = new JTextField();
		txtSTAWifiKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSTAWifiKey.setColumns(10);
		txtSTAWifiKey.setBounds(103, 130, 233, 21);
		pnlWifi.add(txtSTAWifiKey);
		
		JLabel lblStaKey = new JLabel(Lang.STAKEY[Lang.lang] + ":");
		lblStaKey.setBounds(14, 133, 94, 15);
		pnlWifi.add(lblStaKey);
		
		// Hide is enabled only in modes that include the access point; deviceUpdate stores it only
		// for AP and APSTA.
		chckHideSsid = new JCheckBox("Hide");
		chckHideSsid.setBounds(264, 44, 76, 27);
		pnlWifi.add(chckHideSsid);
		
		JPanel pnlLan = new JPanel();
		pnlLan.setLayout(null);
		pnlLan.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.LAN[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlLan.setBounds(304, 397, 276, 177);
		contentPanel.add(pnlLan);
		
		JLabel lblLanIpAddr = new JLabel(Lang.IPADRESS[Lang.lang] + ":");
		lblLanIpAddr.setBounds(14, 32, 76, 15);
		pnlLan.add(lblLanIpAddr);
		
		txtLanIpAddr = new JTextField();
		txtLanIpAddr.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLanIpAddr.setColumns(10);
		txtLanIpAddr.setBounds(100, 29, 160, 21);
		pnlLan.add(txtLanIpAddr);
		
		JLabel lblLanDhcp = new JLabel(Lang.DHCP[Lang.lang] + ":");
		lblLanDhcp.setBounds(14, 96, 76, 15);
		pnlLan.add(lblLanDhcp);
		
		combLanDhcpEn = new JComboBox<String>();
		// Index 0, Enable, maps to lanDhcpEn true in both viewUpdate and deviceUpdate; the
		// Ethernet WAN combo below uses the same mapping for ethWan.
		combLanDhcpEn.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combLanDhcpEn.setBounds(172, 91, 88, 21);
		pnlLan.add(combLanDhcpEn);
		
		JLabel lblMarsk = new JLabel(Lang.MASK[Lang.lang] + ":");
		lblMarsk.setBounds(14, 63, 76, 15);
		pnlLan.add(lblMarsk);
		
		txtLanMarsk = new JTextField();
		txtLanMarsk.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLanMarsk.setColumns(10);
		txtLanMarsk.setBounds(100, 60, 160, 21);
		pnlLan.add(txtLanMarsk);
		
		JLabel lblEthWan = new JLabel(Lang.ETHWAN[Lang.lang] + ":");
		lblEthWan.setBounds(14, 129, 76, 15);
		pnlLan.add(lblEthWan);
		
		combEthWan = new JComboBox<String>();
		combEthWan.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		combEthWan.setSelectedIndex(0);
		combEthWan.setBounds(172, 124, 88, 21);
		pnlLan.add(combEthWan);
		
		pnlMobileNet = new JPanel();
		pnlMobileNet.setLayout(null);
		pnlMobileNet.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.MOBILENETWORD[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnlMobileNet.setBounds(594, 215, 350, 250);
		// Hidden until viewUpdate finds a product that supports a mobile network.
		pnlMobileNet.setVisible(false);
		contentPanel.add(pnlMobileNet);
		
		JLabel lblApn = new JLabel("APN:");
		lblApn.setBounds(14, 23, 76, 15);
		pnlMobileNet.add(lblApn);
		
		combAPN = new JComboBox<String>();
		// The combo is editable so any APN can be typed; deviceUpdate stores getSelectedItem,
		// which for an editable combo is the text in the editor.
		combAPN.setEditable(true);
		combAPN.setModel(new DefaultComboBoxModel<String>(new String[] {"3GNET", "CMNET", "CTNET"}));
		combAPN.setSelectedIndex(1);
		combAPN.setBounds(166, 20, 170, 21);
		pnlMobileNet.add(combAPN);
		
		JLabel lblApnUser = new JLabel("APN " + Lang.USER[Lang.lang] + ":");
		lblApnUser.setBounds(14, 50, 94, 15);
		pnlMobileNet.add(lblApnUser);
		
		txtAPNUser = new JTextField();
		txtAPNUser.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPNUser.setColumns(10);
		txtAPNUser.setBounds(132, 47, 204, 21);
		pnlMobileNet.add(txtAPNUser);
		
		JLabel lblApnPassword = new JLabel("APN " + Lang.PASSWORD[Lang.lang] + ":");
		lblApnPassword.setBounds(14, 77, 104, 15);
		pnlMobileNet.add(lblApnPassword);
		
		txtAPNPassword = new JTextField();
		txtAPNPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		txtAPNPassword.setColumns(10);
		txtAPNPassword.setBounds(132, 74, 204, 21);
		pnlMobileNet.add(txtAPNPassword);
		
		JLabel lblVpn = new JLabel("VPN:");
		lblVpn.setBounds(14, 104, 94, 15);
		pnlMobileNet.add(lblVpn);
		
		txtVPNServer = new JTextField();
		txtVPNServer.setHorizontalAlignment(SwingConstants.RIGHT);
		txtVPNServer.setColumns(10);
		txtVPNServer.setBounds(132, 130, 204, 21);
		pnlMobileNet.add(txtVPNServer);
		
		JLabel lblVpnServer = new JLabel("PPTP " + Lang.VPNSERVER[Lang.lang] + ":");
		lblVpnServer.setBounds(14, 133, 104, 15);
		pnlMobileNet.add(lblVpnServer);
		
		combVPN = new JComboBox<String>();
		combVPN.setModel(new DefaultComboBoxModel<String>(new String[] {"Enable", "Disable"}));
		// Index 1 means VPN disabled, and combVPNChanged then greys out the PPTP server, user and
		// password fields.
		combVPN.setSelectedIndex(1);
		combVPN.setBounds(166, 101, 170, 21);
		pnlMobileNet.add(combVPN);
		combVPN.addItemListener(new DlgEditWifiVpnListener(this));
		
		JLabel lblPptpUser = new JLabel("PPTP " + Lang.USER[Lang.lang] + ":");
		lblPptpUser.setBounds(14, 162, 104, 15);
		pnlMobileNet.add(lblPptpUser);
		
		txtVPNUser = new JTextField();
		txtVPNUser.setHorizontalAlignment(SwingConstants.RIGHT);
		txtVPNUser.setColumns(10);
		txtVPNUser.setBounds(132, 159, 204, 21);
		pnlMobileNet.add(txtVPNUser);
		
		txtVPNPassword = new JTextField();
		txtVPNPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		txtVPNPassword.setColumns(10);
		txtVPNPassword.setBounds(132, 186, 204, 21);
		pnlMobileNet.add(txtVPNPassword);
		
		JLabel lblPptpPassword = new JLabel("PPTP " + Lang.PASSWORD[Lang.lang] + ":");
		lblPptpPassword.setBounds(14, 189, 112, 15);
		pnlMobileNet.add(lblPptpPassword);
		
		btnPortForwardSetup = new JButton(Lang.SETUP[Lang.lang] + " >>");
		btnPortForwardSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Port forwarding is edited on a clone with portForwardEn forced true; after a
				// confirmed close the clone is sent, and on success the whole clone is copied into
				// the live device.
				final Device newDev = Device.clone(device);
				newDev.sysSetup.portForwardEn = true;
				DlgPortForward dlg = new DlgPortForward(DlgEditWifi.this.getBounds(), newDev);
				dlg.setVisible(true);
				
				if (dlg.confirmed) {
					DevHelper.doUpdatePortForward(device, new JcmdCB() {
						public void cb(int state, Object obj) {
							if (state == 0) {
								ELog.Log(ELog.BOTHLOG, "Update PortForward " + device.status.mac);
								device.copy(newDev);
							} else {
								System.out.println("Update PortForward failed!");
								DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
										Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
								alert.setVisible(true);
							}
						}
					}, newDev);
				}
			}
		});
		btnPortForwardSetup.setBounds(211, 214, 125, 27);
		pnlMobileNet.add(btnPortForwardSetup);
		
		chckPortForwardEn = new JCheckBox(Lang.PORTFORWARDEN[Lang.lang]);
		// The checkbox only switches the setup button here; its value reaches the device through
		// deviceUpdate when Confirm is pressed.
		chckPortForwardEn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckPortForwardEn.isSelected()) {
					btnPortForwardSetup.setEnabled(true);
				} else {
					btnPortForwardSetup.setEnabled(false);
				}
			}
		});
		chckPortForwardEn.setBounds(14, 216, 187, 27);
		pnlMobileNet.add(chckPortForwardEn);

		// _init runs last because it reads and changes widgets created above.
		_init(dev);
	}
	
	private void _init(Device dev) {
		// From here on the change handlers run, and callbacks that go through instance reach this
		// dialog.
		instance = this;
		inited = true;
		device = dev;
		
		strSockName = DevHelper.getStrSockName(device);
		// New sockets are allowed only while fewer than five exist and the configuration is not
		// protected.
		if (device.sockSetupList.size() < 5 && !device.status.cfgProtected) {
			btnNewSock.setEnabled(true);
		} else {
			btnNewSock.setEnabled(false);
		}
		// Applies the field enablement for the protocol selected now, since setting the protocol
		// model earlier returned before inited was true.
		combProtocolChanged();
		
		// Labels are one-based, so a device with two UART setups gets UART 1 and UART 2 for
		// indexes 0 and 1.
		String[] list = new String[dev.uartSetup.length];
		for (int i = 0; i < dev.uartSetup.length; i++) {
			list[i] = "UART " + (i + 1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		// With a single UART there is nothing to choose, so the combo is disabled.
		if (list.length == 1) {
			combUartNo.setEnabled(false);
		} else {
			combUartNo.setEnabled(true);
		}
		
		// Mobile-network products start with DHCP at index 0. combDhcpChanged is then called
		// directly, because setSelectedIndex fires no event when that index is already selected.
		if (DevType.isSupportMobileNet(device.status.productID)) {
			combDhcp.setSelectedIndex(0);
		}
		combDhcpChanged();
		// Shows a waiting view with a 7000 ms limit; both branches of the fetch callback hide it.
		Waiting.showView(getBounds(), 7000, this, device.status.mac);
		// The fetch is started on the timer's thread after 500 ms, not on the thread building the
		// dialog, so the modal setVisible that follows construction can proceed.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {		
			@Override
			public void run() {
				DevHelper.doGetConfig(device, new JcmdCB() {
					public void cb(int state, Object obj) {
						if (state == 0) {
							SwingUtilities.invokeLater(new Runnable() { // the fields are the event thread's
								public void run() {
									viewUpdate();
								}
							});
							Waiting.hideView();
						} else {
							// A failed fetch tells the user to retry and hides this dialog, so it
							// never stays open without the device's values.
							DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT,
									Lang.ALERTCONNFAILED[Lang.lang], Lang.ALERTDOAGAIN[Lang.lang], null);
							Waiting.hideView();
							alert.setVisible(true);
							setVisible(false);
						}
					}
				});
				// Cancelling after the single run ends the timer's background thread.
				timer.cancel();
			}
		}, 500);
	}
	
	/**
	 * Copies the live device into every widget; called after the initial fetch and after a socket
	 * is added or deleted.
	 */
	public void viewUpdate() {
		txtUser.setText(device.sysSetup.user);
		txtPassword.setText(device.sysSetup.password);
		txtHostName.setText(device.sysSetup.hostName);
		txtIpAddress.setText(device.sysSetup.ipAddress);
		txtMask.setText(device.sysSetup.mask);
		txtGateway.setText(device.sysSetup.gateWay);
		txtDns.setText(device.sysSetup.dns);
		
		// UART fields show the UART selected now, so a refresh keeps the user's UART choice.
		int uartNo = combUartNo.getSelectedIndex();	
		txtUartBufsize.setText(device.uartSetup[uartNo].bufSize + "");
		// Mobile-network products always show DHCP as cnvFromBool(true), whatever dhcpEn holds.
		if (DevType.isSupportMobileNet(device.status.productID)) {
			combDhcp.setSelectedIndex(DevHelper.cnvFromBool(true));
		} else {
			combDhcp.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.dhcpEn));
		}
		
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits)); 
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity)); 
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl)); 
		
		// The selected name is taken before the model is rebuilt and then found again by name.
		// With sockets A, B and C and B selected, deleting B gives A and C, the name B is not
		// found, and cnvFromSockName falls back to index 0, which is A.
		String name = cnvToSockName(comboSockName.getSelectedIndex());
		strSockName = DevHelper.getStrSockName(device);
		if (strSockName.length > 0) {
			comboSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			// cnvToSockName returns null only when strSockName was empty, so in that case the
			// first socket is selected.
			if (name == null) {
				comboSockName.setSelectedIndex(0);
			} else {
				comboSockName.setSelectedIndex(cnvFromSockName(name));
			}
			// Called directly because a new model whose selected index does not change fires no
			// SELECTED event, and the socket fields would otherwise keep the previous socket's
			// values.
			comboSockNameChanged();
		}
		combDhcpChanged();
		
		if (device.sockSetupList.size() < 5 && !device.status.cfgProtected) {
			btnNewSock.setEnabled(true);
		} else {
			btnNewSock.setEnabled(false);
		}

		// Products without station support are locked to AP mode.
		if (DevType.isSupportSTA(device.status.productID)) {
			combWifiMode.setSelectedItem(device.sysSetup.wifiMode);
		} else {
			combWifiMode.setSelectedItem("AP");
			combWifiMode.setEnabled(false);
		}
		combWifiModeChanged(); // also when the mode was already selected
		
		chckHideSsid.setSelected(device.sysSetup.hideSsid);
		txtAPWifiSSID.setText(device.sysSetup.wifiAPSSID);
		txtAPWifiKey.setText(device.sysSetup.wifiAPKey);
		txtSTAWifiSSID.setText(device.sysSetup.wifiStaSSID);
		txtSTAWifiKey.setText(device.sysSetup.wifiStaKey);
		
		// Reapplies the Bridge rules after the loaded values are in place, so in Bridge mode DHCP
		// index 1 and WiFi mode STA win over the stored DHCP and WiFi mode.
		combNetworkModeChanged();
		
		if (DevType.isSupportMobileNet(device.status.productID)) {
			pnlMobileNet.setVisible(true);
			combAPN.setSelectedItem(device.sysSetup.apn);
			txtAPNUser.setText(device.sysSetup.apnUser);
			txtAPNPassword.setText(device.sysSetup.apnPasswrod);
			// VPN index 0 means enabled, matching combVPNChanged and deviceUpdate.
			combVPN.setSelectedIndex(device.sysSetup.vpnEn ? 0 : 1);
			txtVPNServer.setText(device.sysSetup.pptpServer);
			txtVPNUser.setText(device.sysSetup.pptpUser);
			txtVPNPassword.setText(device.sysSetup.pptpPassword);
			// Field enablement has to follow the loaded VPN choice.
			combVPNChanged();
		
			chckPortForwardEn.setSelected(device.sysSetup.portForwardEn);
			// The setup button follows the stored flag, as the checkbox listener does for clicks.
			if (!device.sysSetup.portForwardEn) {
				btnPortForwardSetup.setEnabled(false);
			} else {
				btnPortForwardSetup.setEnabled(true);
			}	
		} else {
			pnlMobileNet.setVisible(false);
		}
		
		txtLanIpAddr.setText(device.sysSetup.lanIpAddr);
		txtLanMarsk.setText(device.sysSetup.lanMarsk);
		combLanDhcpEn.setSelectedIndex(device.sysSetup.lanDhcpEn ? 0 : 1);
		combEthWan.setSelectedIndex(device.sysSetup.ethWan ? 0 : 1);
	}
	
	/**
	 * Index 0 makes the PPTP server, user and password fields editable and any other index
	 * disables them; deviceUpdate likewise stores those fields only when index 0 is selected.
	 */
	final void combVPNChanged() {
		if (combVPN.getSelectedIndex() == 0) {
			EUtil.textEnable(txtVPNServer);
			EUtil.textEnable(txtVPNUser);
			EUtil.textEnable(txtVPNPassword);
		} else {
			EUtil.textDisable(txtVPNServer);
			EUtil.textDisable(txtVPNUser);
			EUtil.textDisable(txtVPNPassword);
		}
	}
	
	/**
	 * Bridge mode, index 1, forces DHCP to index 1, locks the DHCP combo and switches WiFi to STA;
	 * Router unlocks the combo. Mobile-network products keep the combo locked in both modes.
	 */
	private void combNetworkModeChanged() {
		if (combNetworkMode.getSelectedIndex() == 1) {
			combDhcp.setSelectedIndex(1);
			combDhcp.setEnabled(false);
			
			combWifiMode.setSelectedIndex(1);
		} else {
			combDhcp.setEnabled(true);
		}
		
		if (DevType.isSupportMobileNet(device.status.productID)) {
			combDhcp.setEnabled(false);
		}
	}
	
	/**
	 * Index 0 greys out the static IP, mask and gateway fields; DNS stays editable in both cases.
	 */
	private void combDhcpChanged() {
		if (!inited) {
			return;
		}
		
		if (combDhcp.getSelectedIndex() == 0) {
			EUtil.textDisable(txtIpAddress);
			EUtil.textDisable(txtMask);
			EUtil.textDisable(txtGateway);
		} else {
			EUtil.textEnable(txtIpAddress);
			EUtil.textEnable(txtMask);
			EUtil.textEnable(txtGateway);
		}
	}
	
	/**
	 * Enables the fields each mode uses: AP enables AP SSID, key and Hide; STA enables STA SSID,
	 * key and scan; APSTA enables all of these; index 3, OFF, disables everything.
	 */
	final void combWifiModeChanged() {
		if (!inited) {
			return;
		}
		if (combWifiMode.getSelectedIndex() == 0) {
			EUtil.textEnable(txtAPWifiSSID);
			EUtil.textEnable(txtAPWifiKey);
			EUtil.textDisable(txtSTAWifiSSID);
			EUtil.textDisable(txtSTAWifiKey);
			
			chckHideSsid.setEnabled(true);
			btnWifiScan.setEnabled(false);
		} else if (combWifiMode.getSelectedIndex() == 1){
			EUtil.textDisable(txtAPWifiSSID);
			EUtil.textDisable(txtAPWifiKey);
			EUtil.textEnable(txtSTAWifiSSID);
			EUtil.textEnable(txtSTAWifiKey);
			
			chckHideSsid.setEnabled(false);
			btnWifiScan.setEnabled(true);
		} else if (combWifiMode.getSelectedIndex() == 2) {
			EUtil.textEnable(txtAPWifiSSID);
			EUtil.textEnable(txtAPWifiKey);
			EUtil.textEnable(txtSTAWifiSSID);
			EUtil.textEnable(txtSTAWifiKey);
			
			chckHideSsid.setEnabled(true);
			btnWifiScan.setEnabled(true);
		} else {
			EUtil.textDisable(txtAPWifiSSID);
			EUtil.textDisable(txtAPWifiKey);
			EUtil.textDisable(txtSTAWifiSSID);
			EUtil.textDisable(txtSTAWifiKey);
			
			chckHideSsid.setEnabled(false);
			btnWifiScan.setEnabled(false);
		}
	}

	/**
	 * Loads the serial settings of the UART just chosen into the serial combos; the settings are
	 * converted to combo indexes with the same DevHelper functions that viewUpdate uses.
	 */
	private void combUartNoChanged() {
		if (!inited) {
			return;
		}
		int uartNo = combUartNo.getSelectedIndex();	
		
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits)); 
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity)); 
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl)); 
	}

	private void comboSockNameChanged() {
		// The HTTP button is hidden before the inited check, so it starts hidden even for events
		// fired during construction.
		btnHttp.setVisible(false);
		if (!inited) {
			return;
		}
		String name = (String)comboSockName.getSelectedItem();
		// Reads the setup from the live device, so switching sockets discards unsent edits to the
		// previously shown socket.
		SockSetup sock = device.findSockSetup(name);
		txtServAddress.setText(sock.servAddress);
		txtServerPort.setText(sock.servPort + "");
		txtLocalPort.setText(sock.localPort + "");
		txtKeepAlive.setText(sock.keepAlive + "");
		txtTimeout.setText(sock.timeOut + "");
		txtSockBufsize.setText(sock.bufSize + "");
		// Setting the protocol may fire combProtocolChanged; the direct call below covers the case
		// where the index does not change and no event fires.
		combProtocol.setSelectedIndex(DevHelper.cnvFromSockProto(sock.protocol));
		
		combProtocolChanged();
		
		// The route list depends on the socket, so the model is rebuilt for every socket change
		// before the stored route is selected.
		strRout = DevHelper.getStrRout(device, sock);
		
		combRout.setModel(new DefaultComboBoxModel<String>(strRout));
		// A socket with no stored route shows the first choice.
		if (sock.rout == null) {
			combRout.setSelectedIndex(0);
		} else {
			combRout.setSelectedIndex(cnvFromRout(sock.rout));
		}
		if (sock.protocol.equals("HTTP")) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
		
	}
	
	/**
	 * Linear search of strRout; a missing value maps to 0. With A and B as choices, B gives 1 and
	 * an unknown value gives 0.
	 */
	public int cnvFromRout(String r) {
		int num = strRout.length;
		for (int i = 0; i < num; i++) {
			if (r.equals(strRout[i])) {
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * An index outside the array, such as -1 when nothing is selected, maps to the first choice.
	 */
	public String cnvToRout(int idx) {
		int num =strRout.length;
		if (idx < 0 || idx >= num) {
			return strRout[0];
		}
		return strRout[idx];
	}
	
	/**
	 * Linear search of strSockName, falling back to 0 when the name is missing, as happens after
	 * the selected socket is deleted.
	 */
	public int cnvFromSockName(String r) {
		int num =strSockName.length;
		for (int i = 0; i < num; i++) {
			if (r.equals(strSockName[i])) {
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns null only when there are no sockets; an index outside the array, such as -1, gives
	 * the first name.
	 */
	public String cnvToSockName(int idx) {
		int num =strSockName.length;
		if (num == 0) {
			return null;
		}
		if (idx < 0 || idx >= num) {
			return strSockName[0];
		}
		return strSockName[idx];
	}
	
	private void combProtocolChanged() {
		if (!inited) {
			return;
		}
		int index = combProtocol.getSelectedIndex();
		// Indexes 0, 2 and 5 edit the local port, and the other indexes edit the server address
		// and port with the local port reset to 0; deviceUpdate and updateCheck use the same
		// groups.
		if (index == 0 || index == 2 || index == 5) {
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServerPort);
			EUtil.textEnable(txtLocalPort);
		} else {
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			EUtil.textDisable(txtLocalPort);
			txtLocalPort.setText("0");
		}
		// Indexes 2, 3 and 5 have no keep-alive or timeout, so those fields are greyed out and
		// deviceUpdate skips them.
		if (index == 2 || index == 3 || index == 5) {
			EUtil.textDisable(txtKeepAlive);
			EUtil.textDisable(txtTimeout);
		} else {
			EUtil.textEnable(txtKeepAlive);
			EUtil.textEnable(txtTimeout);
		}
		if (index == 4) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
	}

	/**
	 * Writes only into the clone; the live device is read only for the product ID. Host name,
	 * DHCP, IP, gateway and DNS are mirrored into the clone's status so views show the new values
	 * once it is copied in.
	 */
	private void deviceUpdate(Device newDev) {
		newDev.sysSetup.user = txtUser.getText();
		newDev.sysSetup.password = txtPassword.getText();
		if (!txtHostName.getText().equals(newDev.sysSetup.hostName)) {
			newDev.sysSetup.hostName = txtHostName.getText();
			newDev.status.hostName = txtHostName.getText();
		}
		
		int index = combDhcp.getSelectedIndex();
		if (DevHelper.cnvToBool(index) != newDev.sysSetup.dhcpEn) {
			newDev.sysSetup.dhcpEn = DevHelper.cnvToBool(index);
			newDev.status.dhcpEn = DevHelper.cnvToBool(index);
		}

		// Static address fields are stored only when DHCP is index 1; otherwise the clone keeps
		// its previous IP, mask and gateway.
		if (index == 1){
			if (!txtIpAddress.getText().equals(newDev.sysSetup.ipAddress)) {
				newDev.sysSetup.ipAddress = txtIpAddress.getText();
				newDev.status.ipAddress = txtIpAddress.getText();
			}
			if (!txtMask.getText().equals(newDev.sysSetup.mask)) {
				newDev.sysSetup.mask = txtMask.getText();
			}
			if (!txtGateway.getText().equals(newDev.sysSetup.gateWay)) {
				newDev.sysSetup.gateWay = txtGateway.getText();
				newDev.status.gateWay = txtGateway.getText();
			}
		}
		if (!txtDns.getText().equals(newDev.sysSetup.dns)) {
			newDev.sysSetup.dns = txtDns.getText();
			newDev.status.dns = txtDns.getText();
		}
		
		
		int baud = DevHelper.cnvToBaudrate(combBaudrate.getSelectedIndex(), device.status.productID);
		int databits = DevHelper.cnvToDatabits(combDatabits.getSelectedIndex(), device.status.productID);
		int stopbits = DevHelper.cnvToStopbits(combStopbits.getSelectedIndex()); 
		String parity = DevHelper.cnvToParity(combParity.getSelectedIndex());

		int uartNo = combUartNo.getSelectedIndex();	
		// Only the selected UART is updated. The status line is rebuilt only when a serial setting
		// changed; for example baud 115200, 8 data bits, 1 stop bit and parity string P give
		// 115200,8,1,P.
		if (baud != newDev.uartSetup[uartNo].baudrate 
				|| databits != newDev.uartSetup[uartNo].databits
				|| stopbits != newDev.uartSetup[uartNo].stopbits
				|| !parity.equals(newDev.uartSetup[uartNo].parity)) {
			newDev.uartSetup[uartNo].baudrate = baud;
			newDev.uartSetup[uartNo].databits = databits;
			newDev.uartSetup[uartNo].stopbits = stopbits;
			newDev.uartSetup[uartNo].parity = parity;
			
			newDev.status.uartStatus[uartNo].uartCfg = baud + "," + databits + "," + stopbits + "," + parity;
		}
		
		// Flow control and buffer size are written unconditionally, unlike the four serial
		// settings above.
		newDev.uartSetup[uartNo].flowCtrl = DevHelper.cnvToFlowCtrl(combFlowCtrl.getSelectedIndex()); 
		newDev.uartSetup[uartNo].bufSize = EUtil.strToInt(txtUartBufsize.getText());
		
		int idx = comboSockName.getSelectedIndex();
		if (idx >= 0) {
			// The name comes from strSockName by combo position, so that array and the combo model
			// must have the same order.
			String name = strSockName[comboSockName.getSelectedIndex()];
			SockSetup sock = newDev.findSockSetup(name);
			if (sock != null) {
				// HTTP head edits from the pen dialog apply only if they were made on the socket
				// still selected.
				if (httpSock != null && httpSock.name.equals(name)) {
					sock.httpType = httpSock.httpType;
					sock.httpPath = httpSock.httpPath;
					sock.httpVersion = httpSock.httpVersion;
					sock.httpOther = httpSock.httpOther;
				}
				

				index = combProtocol.getSelectedIndex();
				sock.protocol = DevHelper.cnvToSockProto(index);
				
				SockStatus sockStatus = newDev.findSockStatus(name);
				if (sockStatus != null) {
					sockStatus.protocol = sock.protocol;
				}
				
				// Only the fields of the chosen protocol group are copied, so hidden fields keep
				// the socket's stored values.
				if (index == 0 || index == 2 || index == 5) {
					sock.localPort = EUtil.strToInt(txtLocalPort.getText());
				} else {
					sock.servAddress = txtServAddress.getText();
					sock.servPort = EUtil.strToInt(txtServerPort.getText());
				}
				
				if (index != 2 && index != 3 && index != 5) {
					sock.keepAlive = EUtil.strToInt(txtKeepAlive.getText());
					sock.timeOut = EUtil.strToInt(txtTimeout.getText());
				}
				
				sock.bufSize = EUtil.strToInt(txtSockBufsize.getText());
				// The selected route index is used directly on strRout, which comboSockNameChanged
				// built for this socket.
				sock.rout = strRout[combRout.getSelectedIndex()];
			}
		}
		
		// Each mode stores only its own fields: AP and APSTA store the AP SSID, key and Hide, STA
		// and APSTA store the station SSID and key, and fields outside the chosen mode keep their
		// previous values.
		String wifiMode = (String) combWifiMode.getSelectedItem();
		if (wifiMode.equals("AP")) {
			newDev.sysSetup.wifiMode = "AP";
			newDev.sysSetup.wifiAPSSID = txtAPWifiSSID.getText();
			newDev.sysSetup.wifiAPKey = txtAPWifiKey.getText();
			newDev.sysSetup.hideSsid = chckHideSsid.isSelected();
		} else if (wifiMode.equals("STA")) {
			newDev.sysSetup.wifiMode = "STA";
			newDev.sysSetup.wifiStaSSID = txtSTAWifiSSID.getText();
			newDev.sysSetup.wifiStaKey = txtSTAWifiKey.getText();
		} else if (wifiMode.equals("APSTA")) {
			newDev.sysSetup.wifiMode = "APSTA";
			newDev.sysSetup.wifiAPSSID = txtAPWifiSSID.getText();
			newDev.sysSetup.wifiAPKey = txtAPWifiKey.getText();
			newDev.sysSetup.wifiStaSSID = txtSTAWifiSSID.getText();
			newDev.sysSetup.wifiStaKey = txtSTAWifiKey.getText();
			newDev.sysSetup.hideSsid = chckHideSsid.isSelected();
		} else {
			newDev.sysSetup.wifiMode = "OFF";
		}
		
		if (DevType.isSupportMobileNet(newDev.status.productID)) {
			newDev.sysSetup.apn = (String) combAPN.getSelectedItem();
			newDev.sysSetup.apnUser = txtAPNUser.getText();
			newDev.sysSetup.apnPasswrod = txtAPNPassword.getText();
			newDev.sysSetup.vpnEn = (combVPN.getSelectedIndex() == 0 ? true : false);
			// PPTP details are stored only when VPN is enabled; with VPN off the clone keeps its
			// previous PPTP values.
			if (newDev.sysSetup.vpnEn) {
				newDev.sysSetup.pptpServer = txtVPNServer.getText();
				newDev.sysSetup.pptpUser = txtVPNUser.getText();
				newDev.sysSetup.pptpPassword = txtVPNPassword.getText();
			}
		}
		
		// LAN, Ethernet WAN, network mode and port-forward flag are written for every product,
		// including those with the mobile panel hidden.
		newDev.sysSetup.lanIpAddr = txtLanIpAddr.getText();
		newDev.sysSetup.lanMarsk = txtLanMarsk.getText();
		newDev.sysSetup.lanDhcpEn = (combLanDhcpEn.getSelectedIndex() == 0 ? true : false);
		newDev.sysSetup.ethWan = (combEthWan.getSelectedIndex() == 0 ? true : false);
		newDev.sysSetup.networkMode = (String) combNetworkMode.getSelectedItem();
		newDev.sysSetup.portForwardEn = chckPortForwardEn.isSelected();
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first failure, showing one alert for it. All
	 * fields are checked, including greyed-out ones, so a hidden server address still needs 1 to
	 * 99 characters.
	 */
	private boolean updateCheck() {
		boolean check;
		check = DlgAlert.textCheckString(txtUser, 1, 29);
		if (!check) {
			String word = String.format("Length of user shall:>0" + " <=%d", 29);  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtPassword, 1, 29);
		if (!check) {
			String word = String.format("Length of password shall:>0" + " <=%d", 29); 
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtHostName, 1, 29);
		if (!check) {
			String word = String.format("Length of hostName shall:>0" + " <=%d", 29); 
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtIpAddress);
		if (!check) {
			String word = String.format("Ip Address shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtMask);
		if (!check) {
			String word = String.format("Mask shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtLanIpAddr);
		if (!check) {
			String word = String.format("Lan Ip Address shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtLanMarsk);
		if (!check) {
			String word = String.format("Lan Marsk shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtGateway);
		if (!check) {
			String word = String.format("Gateway shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtDns);
		if (!check) {
			String word = String.format("Dns shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckNumber(txtUartBufsize, 32, 8192);
		if (!check) {
			String word = String.format("Uart Bufsize shall:>=32 <=%d", 8192);  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtServAddress, 1, 99);
		if (!check) {
			String word = String.format("Length of Server Address shall:>0" + " <=%d", 99);  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtServerPort, 0, 65535);
		if (!check) {
			String word = String.format("Server Port shall:>=0" + " <=%d", 65535); 
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		int index = combProtocol.getSelectedIndex();
		String strPort = txtServerPort.getText();
		// Protocols that connect out, indexes 1, 3 and 4, need a non-zero server port; the text is
		// compared with 0 exactly as typed.
		if ((index == 1 || index == 3 || index == 4) && strPort.equals("0")) {
			String word = String.format("Server Port shall:!=0" ); 
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckNumber(txtLocalPort, 0, 65535);
		if (!check) {
			String word = String.format("Local Port shall:>=0 <=%d", 65535); 
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		strPort = txtLocalPort.getText();
		// Protocols that listen locally, indexes 0, 2 and 5, need a non-zero local port.
		if ((index == 0 || index == 2 || index == 5) && strPort.equals("0")) {
			String word = String.format("Local Port shall:!=0" ); 
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtKeepAlive, 0, 10000000);
		if (!check) {
			String word = String.format("KeepAlive shall:>0 <%d", 10000000);  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtTimeout, 0, 10000000);
		if (!check) {
			String word = String.format("Timeout shall:>0 <%d", 10000000);  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtSockBufsize, 32, 8192);
		if (!check) {
			String word = String.format("Sock Bufsize shall:>=32 <=%d", 8192);  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}

		check = DlgAlert.textCheckString(txtAPWifiSSID, 1, 32);
		if (!check) {
			String word = String.format("WiFi SSID shall:<=32");  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// An empty AP key passes; any other text must pass the hex-string check with a length of 8
		// to 64.
		check = DlgAlert.textCheckHexString(txtAPWifiKey, 8, 64);
		if (!check) {			
			String tmp = txtAPWifiKey.getText();
			if (tmp != null && !tmp.equals("")) {
				String word = String.format("WiFi Key shall:>=8 <=64");  
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		check = DlgAlert.textCheckString(txtSTAWifiSSID, 1, 32);
		if (!check) {
			String word = String.format("WiFi SSID shall:<=32");  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// The station key may be empty, since the minimum length passed is 0.
		check = DlgAlert.textCheckHexString(txtSTAWifiKey, 0, 64);
		if (!check) {
			String word = String.format("WiFi Key shall:<=64");  
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true at once when the named socket keeps its current local port. Otherwise the port
	 * is checked against every other socket, conflicting only with TCP-SERVER, UDP-SERVER or
	 * TELNETD ones, and then against the telnet and web ports when those services are enabled. Any
	 * conflict shows an alert naming its owner and returns false.
	 */
	public boolean sockPortCheck(String sockName, int localPort) {
		SockSetup sock = device.findSockSetup(sockName);
		if (sock != null) {
			if (sock.localPort == localPort) {
				return true;
			}
		}
		
		int num = device.sockSetupList.size();
		for (int i = 0; i < num; i++) {
			SockSetup temp = device.sockSetupList.get(i);
			// The socket being edited is skipped so it never conflicts with its own stored port.
			if (sock != null && sock.name.equals(temp.name)) {
				continue;
			}
			
			if (localPort == temp.localPort) {
				if (temp.protocol.equals("TCP-SERVER") ||
					temp.protocol.equals("UDP-SERVER") ||
					temp.protocol.equals("TELNETD")) {
					String word = String.format(Lang.ALERTLOCALPORT[Lang.lang], "SOCK " + temp.name);
					DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], word, null);
					alert.setVisible(true);
					return false;
				}
			}
		}
		
		// Example: local port 23 with telnet enabled on port 23 fails with an alert naming
		// TelnetD; any other match here is reported as WebServer.
		if ((localPort == device.sysSetup.telnetPort && device.sysSetup.telnetEn) ||
			(localPort == device.sysSetup.webPort && device.sysSetup.webEn)) {
			String word = String.format(Lang.ALERTLOCALPORT[Lang.lang], (localPort == device.sysSetup.telnetPort) ? "TelnetD" : "WebServer");
			DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], word, null);
			alert.setVisible(true);
			return false;
		}
		
		return true;
	}

	/**
	 * Fills only the station SSID text field; the value reaches the device through deviceUpdate
	 * when Confirm is pressed.
	 */
	public void setSTAWifiSsid(String ssid) {
		txtSTAWifiSSID.setText(ssid);
	}

}
