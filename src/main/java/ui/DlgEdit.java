/*
 * A modal Swing dialog that shows and edits one device's system, UART and socket settings, and
 * sends them to the device through DevHelper commands whose results arrive later in JcmdCB
 * callbacks. The constructor builds three fixed-position panels plus a button panel, then ends in
 * _init. _init registers the dialog as the shared instance, fills the UART and socket pickers and,
 * after a 500 ms timer, asks the device for its configuration; a successful reply runs viewUpdate
 * on the event thread to copy the device model into the controls. Changing the UART, socket, DHCP
 * or protocol selection refreshes or enables the dependent fields. Confirm validates the form,
 * checks for local port clashes, writes the form into a clone of the device, and copies that clone
 * back only once the device accepts it.
 */
package ui;

import device.DevHelper;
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

public class DlgEdit extends JDialog {
	/**
	 * Set in _init to the most recently built dialog; the callbacks use it for their alert
	 * position and to close the dialog, and other dialogs reach it through sharedInstance.
	 */
	private static DlgEdit instance = null;
	/**
	 * Becomes true at the start of _init. Until then the change handlers return at once, so
	 * selection events fired while the controls are still being built do not read half-made fields
	 * or an unset device.
	 */
	private boolean inited = false;

	/**
	 * Returns null until the first dialog has run _init, and afterwards the last one built, even
	 * if it is hidden.
	 */
	public static DlgEdit sharedInstance() {
		return instance;
	}

	private static final long serialVersionUID = 1L;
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
	private JComboBox<String> combUartNo;

	private JTextField txtServAddress;
	private JTextField txtLocalPort;
	private JTextField txtKeepAlive;
	private JTextField txtServerPort;
	private JTextField txtTimeout;
	private JTextField txtSockBufsize;
	private JComboBox<String> comboSockName;
	private JComboBox<String> combProtocol;
	private JComboBox<String> combRout;

	private JButton btnHttp;

	private Device device;
	/**
	 * Route labels for the selected socket, rebuilt in comboSockNameChanged; the combRout index is
	 * an index into this array, in both cnvFromRout and deviceUpdate.
	 */
	private String strRout[];
	/**
	 * Socket labels backing comboSockName, taken from DevHelper.getStrSockName; deviceUpdate and
	 * the cnv methods map the combo index into this array.
	 */
	private String strSockName[];
	private JButton btnNewSock;
	
	/**
	 * Path of the last file chosen for export or import, kept so the completion callbacks can name
	 * it in the log.
	 */
	protected String fileName;
	private SockSetup httpSock; // HTTP head edited here, sent by Confirm
	private JTextField txtMask;

	/**
	 * Create the dialog.
	 */
	public DlgEdit(Rectangle bounds, Device dev) {
		// Also assigned again in _init; the listeners below read this field rather than the
		// parameter, except where they use dev directly.
		device = dev;
		setResizable(false);
		setTitle(Lang.DEVICESETTING[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The size set here is kept; the next line moves the window so its centre matches the
		// centre of the caller's bounds, as far as EUtil.uiBoundFit allows.
		setBounds(100, 100, 591, 562);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, every panel and control is placed by the absolute pixel bounds given
		// below.
		contentPanel.setLayout(null);
		{
			JPanel panelNetwork = new JPanel();
			panelNetwork.setLayout(null);
			panelNetwork.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
					Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
			panelNetwork.setBounds(10, 10, 276, 251);
			contentPanel.add(panelNetwork);

			JLabel lblUser = new JLabel(Lang.USER[Lang.lang] + ":");
			lblUser.setBounds(10, 25, 76, 15);
			panelNetwork.add(lblUser);

			txtUser = new JTextField();
			txtUser.setHorizontalAlignment(SwingConstants.RIGHT);
			txtUser.setColumns(10);
			txtUser.setBounds(96, 22, 160, 21);
			panelNetwork.add(txtUser);

			JLabel lblPassword = new JLabel(Lang.PASSWORD[Lang.lang] + ":");
			lblPassword.setBounds(10, 53, 76, 15);
			panelNetwork.add(lblPassword);

			txtPassword = new JTextField();
			txtPassword.setHorizontalAlignment(SwingConstants.RIGHT);
			txtPassword.setColumns(10);
			txtPassword.setBounds(96, 50, 160, 21);
			panelNetwork.add(txtPassword);

			JLabel lblHostName = new JLabel(Lang.HOSTNAME[Lang.lang] + ":");
			lblHostName.setBounds(10, 84, 76, 15);
			panelNetwork.add(lblHostName);

			txtHostName = new JTextField();
			txtHostName.setHorizontalAlignment(SwingConstants.RIGHT);
			txtHostName.setColumns(10);
			txtHostName.setBounds(96, 78, 160, 21);
			panelNetwork.add(txtHostName);

			JLabel lblDhcp = new JLabel(Lang.DHCP[Lang.lang] + ":");
			lblDhcp.setBounds(10, 109, 76, 15);
			panelNetwork.add(lblDhcp);

			combDhcp = new JComboBox<String>();
			combDhcp.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// A selection change fires a DESELECTED event for the old item and a SELECTED
					// event for the new one; acting only on SELECTED runs the handler once per
					// change.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						combDhcpChanged();
					}
				}
			});
			// The DHCP picker's index is what combDhcpChanged and deviceUpdate read: index 0
			// disables the static address fields, and index 1 makes deviceUpdate take them from
			// the form.
			combDhcp.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
			combDhcp.setBounds(168, 106, 88, 21);
			panelNetwork.add(combDhcp);

			JLabel lblIpAddress = new JLabel(Lang.IPADRESS[Lang.lang] + ":");
			lblIpAddress.setBounds(10, 137, 76, 15);
			panelNetwork.add(lblIpAddress);

			txtIpAddress = new JTextField();
			txtIpAddress.setHorizontalAlignment(SwingConstants.RIGHT);
			txtIpAddress.setColumns(10);
			txtIpAddress.setBounds(96, 134, 160, 21);
			panelNetwork.add(txtIpAddress);

			JLabel lblGateway = new JLabel(Lang.GATEWAY[Lang.lang] + ":");
			lblGateway.setBounds(10, 192, 76, 15);
			panelNetwork.add(lblGateway);

			txtGateway = new JTextField();
			txtGateway.setHorizontalAlignment(SwingConstants.RIGHT);
			txtGateway.setColumns(10);
			txtGateway.setBounds(96, 189, 160, 21);
			panelNetwork.add(txtGateway);

			JLabel lblDns = new JLabel(Lang.DNS[Lang.lang] + ":");
			lblDns.setBounds(10, 220, 76, 15);
			panelNetwork.add(lblDns);

			txtDns = new JTextField();
			txtDns.setHorizontalAlignment(SwingConstants.RIGHT);
			txtDns.setColumns(10);
			txtDns.setBounds(96, 217, 160, 21);
			panelNetwork.add(txtDns);
			
			JLabel lblMask = new JLabel(Lang.MASK[Lang.lang] + ":");
			lblMask.setBounds(10, 165, 76, 15);
			panelNetwork.add(lblMask);
			
			txtMask = new JTextField();
			txtMask.setHorizontalAlignment(SwingConstants.RIGHT);
			txtMask.setColumns(10);
			txtMask.setBounds(96, 162, 160, 21);
			panelNetwork.add(txtMask);
		}
		{
			JPanel panelUart = new JPanel();
			panelUart.setLayout(null);
			panelUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
					Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			panelUart.setBounds(10, 263, 276, 251);
			contentPanel.add(panelUart);

			JLabel lblBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
			lblBaudrate.setBounds(14, 65, 76, 15);
			panelUart.add(lblBaudrate);

			combBaudrate = new JComboBox<String>();
			// The baud rate and data bit lists depend on the product ID, so the same index can
			// mean different values on different products; DevHelper converts both ways with the
			// same ID.
			combBaudrate.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrBaudrate(dev.status.productID)));
			// Index 5 is only a placeholder until viewUpdate selects the device's real rate, and
			// it needs at least six entries in the list.
			combBaudrate.setSelectedIndex(5);
			combBaudrate.setBounds(166, 62, 94, 21);
			panelUart.add(combBaudrate);

			JLabel lblDatabits = new JLabel(Lang.DATABITS[Lang.lang] + ":");
			lblDatabits.setBounds(14, 96, 76, 15);
			panelUart.add(lblDatabits);

			combDatabits = new JComboBox<String>();
			combDatabits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrDatabits(device.status.productID)));
			combDatabits.setBounds(166, 93, 94, 21);
			panelUart.add(combDatabits);

			JLabel lblStopbits = new JLabel(Lang.STOPBITS[Lang.lang] + ":");
			lblStopbits.setBounds(14, 127, 76, 15);
			panelUart.add(lblStopbits);

			combStopbits = new JComboBox<String>();
			combStopbits.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrStopbits()));
			combStopbits.setBounds(166, 124, 94, 21);
			panelUart.add(combStopbits);

			JLabel lblParity = new JLabel(Lang.PARITY[Lang.lang] + ":");
			lblParity.setBounds(14, 158, 76, 15);
			panelUart.add(lblParity);

			combParity = new JComboBox<String>();
			combParity.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrParity()));
			combParity.setBounds(166, 155, 94, 21);
			panelUart.add(combParity);

			JLabel lblFlowCtrl = new JLabel(Lang.FLOWCTRL[Lang.lang] + ":");
			lblFlowCtrl.setBounds(14, 189, 94, 15);
			panelUart.add(lblFlowCtrl);

			combFlowCtrl = new JComboBox<String>();
			// These three fixed labels are paired by index with DevHelper.cnvFromFlowCtrl and
			// cnvToFlowCtrl, so reordering them changes the value that is sent.
			combFlowCtrl.setModel(new DefaultComboBoxModel<String>(new String[] { "Disable", "FlowCtrl", "Half-Duplex" }));
			combFlowCtrl.setSelectedIndex(1);
			combFlowCtrl.setBounds(166, 186, 94, 21);
			panelUart.add(combFlowCtrl);

			JLabel lblBufsize = new JLabel(Lang.BUFSIZE[Lang.lang] + ":");
			lblBufsize.setBounds(14, 220, 94, 15);
			panelUart.add(lblBufsize);

			txtUartBufsize = new JTextField();
			txtUartBufsize.setHorizontalAlignment(SwingConstants.RIGHT);
			txtUartBufsize.setColumns(10);
			txtUartBufsize.setBounds(132, 217, 128, 21);
			panelUart.add(txtUartBufsize);

			JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang] + ":");
			lblUartNo.setBounds(14, 34, 76, 15);
			panelUart.add(lblUartNo);

			// The model, one entry per UART of the device, is filled in _init; before that the
			// listener does nothing because inited is false.
			combUartNo = new JComboBox<String>();
			combUartNo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						combUartNoChanged();
					}
				}
			});
			combUartNo.setBounds(166, 31, 94, 21);
			panelUart.add(combUartNo);

		}
		{
			JPanel panelSock = new JPanel();
			panelSock.setLayout(null);
			panelSock.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
					Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			panelSock.setBounds(296, 10, 276, 343);
			contentPanel.add(panelSock);

			JLabel lblSockName = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
			lblSockName.setBounds(10, 33, 117, 15);
			panelSock.add(lblSockName);

			comboSockName = new JComboBox<String>();
			comboSockName.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						comboSockNameChanged();
					}
				}
			});
			comboSockName.setBounds(168, 30, 88, 21);
			panelSock.add(comboSockName);

			JLabel lblProtocol = new JLabel(Lang.PROTO[Lang.lang] + ":");
			lblProtocol.setBounds(10, 61, 76, 15);
			panelSock.add(lblProtocol);

			combProtocol = new JComboBox<String>();
			combProtocol.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						combProtocolChanged();
					}
				}
			});
			// The protocol index chosen here drives field enabling in combProtocolChanged, the
			// port rules in updateCheck and the fields written in deviceUpdate, so all three rely
			// on the order of DevHelper.getStrSockProto.
			combProtocol.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockProto()));
			combProtocol.setSelectedIndex(0);
			combProtocol.setBounds(134, 58, 122, 21);
			panelSock.add(combProtocol);

			JLabel lblServAddress = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
			lblServAddress.setBounds(10, 89, 95, 15);
			panelSock.add(lblServAddress);

			txtServAddress = new JTextField();
			txtServAddress.setHorizontalAlignment(SwingConstants.RIGHT);
			txtServAddress.setColumns(10);
			txtServAddress.setBounds(116, 86, 140, 21);
			panelSock.add(txtServAddress);

			JLabel lblServPort = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
			lblServPort.setBounds(10, 120, 95, 15);
			panelSock.add(lblServPort);

			txtServerPort = new JTextField();
			txtServerPort.setHorizontalAlignment(SwingConstants.RIGHT);
			txtServerPort.setColumns(10);
			txtServerPort.setBounds(116, 117, 140, 21);
			panelSock.add(txtServerPort);

			JLabel lblLocalPort = new JLabel(Lang.LOCALPORT[Lang.lang] + ":");
			lblLocalPort.setBounds(10, 148, 95, 15);
			panelSock.add(lblLocalPort);

			txtLocalPort = new JTextField();
			// These socket defaults, local port 0, keep-alive 60, timeout 300 and buffer 512, show
			// only until comboSockNameChanged loads a real socket.
			txtLocalPort.setText("0");
			txtLocalPort.setHorizontalAlignment(SwingConstants.RIGHT);
			txtLocalPort.setColumns(10);
			txtLocalPort.setBounds(116, 145, 140, 21);
			panelSock.add(txtLocalPort);

			JLabel lblKeepAlive = new JLabel(Lang.KEEPALIVE[Lang.lang] + ":");
			lblKeepAlive.setBounds(10, 176, 95, 15);
			panelSock.add(lblKeepAlive);

			txtKeepAlive = new JTextField();
			txtKeepAlive.setText("60");
			txtKeepAlive.setHorizontalAlignment(SwingConstants.RIGHT);
			txtKeepAlive.setColumns(10);
			txtKeepAlive.setBounds(116, 173, 140, 21);
			panelSock.add(txtKeepAlive);

			JLabel lblTimeout = new JLabel(Lang.TIMEOUT[Lang.lang] + ":");
			lblTimeout.setBounds(10, 207, 95, 15);
			panelSock.add(lblTimeout);

			txtTimeout = new JTextField();
			txtTimeout.setText("300");
			txtTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
			txtTimeout.setColumns(10);
			txtTimeout.setBounds(116, 204, 140, 21);
			panelSock.add(txtTimeout);

			JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
			lblRout.setBounds(10, 240, 95, 15);
			panelSock.add(lblRout);

			// Starts empty; comboSockNameChanged gives it a model built for the selected socket.
			combRout = new JComboBox<String>();
			combRout.setBounds(134, 237, 122, 21);
			panelSock.add(combRout);

			JLabel lblSockBufsize = new JLabel(Lang.BUFSIZE[Lang.lang] + ":");
			lblSockBufsize.setBounds(10, 273, 95, 15);
			panelSock.add(lblSockBufsize);

			txtSockBufsize = new JTextField();
			txtSockBufsize.setText("512");
			txtSockBufsize.setHorizontalAlignment(SwingConstants.RIGHT);
			txtSockBufsize.setColumns(10);
			txtSockBufsize.setBounds(116, 270, 140, 21);
			panelSock.add(txtSockBufsize);

			JButton sockDel = new JButton(Lang.SOCKDEL[Lang.lang]);
			// On a protected configuration the buttons that would change the device are disabled;
			// Export, Detail, Cancel and the two setting-file buttons stay enabled.
			if(dev.status.cfgProtected){
				sockDel.setEnabled(false);
			}
			sockDel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The name shown in the confirmation is read when the button is pressed; the
					// callback reads the selection again once the user confirms.
					String word = String.format(Lang.ALERTSOCKDEL[Lang.lang], (String) comboSockName.getSelectedItem());
					DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], word, new DlgAlertCB() {
						@Override
						public void cb(int state) {
							if (state == DlgAlert.ALERT_STATE_CONFIRM) {
								String sockName = (String) comboSockName.getSelectedItem();
								// The socket is removed from the local lists before the delete is
								// sent, so the viewUpdate on success rebuilds the pickers without
								// it; on failure both entries are put back.
								SockSetup sockSet = device.findSockSetup(sockName);
								device.sockSetupList.remove(sockSet);
								SockStatus sockSta = device.findSockStatus(sockName);
								device.status.sockStatusList.remove(sockSta);
								// doDelSock gets only the socket name; its callback reports 0 for
								// success.
								DevHelper.doDelSock(device, new JcmdCB() {
									@Override
									public void cb(int state, Object obj) {
										if(state == 0) {
											// Refreshes this dialog's pickers, then has DlgHelper
											// refresh the status view from the changed device.
											viewUpdate();
											DlgHelper.udpateDlgStatus(device);
										} else {
											System.out.println("Update failed!");
											device.sockSetupList.add(sockSet); // the device keeps it
											// The status entry is restored only if one was found,
											// because a socket can have a setup entry and no
											// status entry.
											if (sockSta != null)
												device.status.sockStatusList.add(sockSta);
											DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
											alert.setVisible(true);
										}
									}
								}, sockName);
							}
						}
					});
					alert.setVisible(true);
				}
			});
			sockDel.setBounds(139, 307, 117, 23);
			panelSock.add(sockDel);

			btnNewSock = new JButton(Lang.NEWSOCK[Lang.lang]);
			btnNewSock.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// The new socket starts with an empty name and the device's product ID;
					// DlgNewSock fills it and is offered the device's existing route labels.
					SockSetup sock = new SockSetup("", dev.status.productID);
					DlgNewSock dlg = new DlgNewSock(getBounds(), sock, DevHelper.getStrRout(device, null));
					dlg.setVisible(true);
					// confirmed is read after setVisible returns; if the user did not confirm,
					// nothing is sent.
					if (dlg.confirmed == false) {
						return;
					}
					// Unlike delete, the socket joins the local list only after the device reports
					// success, so a failed add leaves the model unchanged.
					DevHelper.doAddSock(device, new JcmdCB() {
						@Override
						public void cb(int state, Object obj) {
							if(state == 0) {
								ELog.Log(ELog.BOTHLOG, "New Sock " + sock.name + " to Device " + device.status.mac);
								device.sockSetupList.add(sock);
								viewUpdate();
								DlgHelper.udpateDlgStatus(device);
							} else {
								System.out.println("Update failed!");
								DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
								alert.setVisible(true);
							}
						}
					}, sock);
				}
			});
			btnNewSock.setBounds(10, 307, 117, 23);
			if(dev.status.cfgProtected){
				btnNewSock.setEnabled(false);
			}
			panelSock.add(btnNewSock);

			// An icon-only button beside the protocol picker, hidden until the protocol at index 4
			// or a socket whose protocol is "HTTP" is selected.
			btnHttp = new JButton("");
			btnHttp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String sockName = (String) comboSockName.getSelectedItem();
					SockSetup sock = device.findSockSetup(sockName);
					if (sock != null) {
						// The header dialog edits a copy, so the device model stays untouched
						// until Confirm; deviceUpdate merges the copy only if its name still
						// matches the selected socket.
						httpSock = SockSetup.clone(sock, device.status.productID);
						DlgHttpHead http = new DlgHttpHead(getBounds(), httpSock);
						http.setVisible(true);
					}
				}
			});
			btnHttp.setIcon(new ImageIcon(Resource.resFold + "pen_small.png"));
			btnHttp.setBounds(102, 56, 25, 25);
			panelSock.add(btnHttp);
			btnHttp.setVisible(false);
		}
		{
			JPanel panelButtons = new JPanel();
			panelButtons.setLayout(null);
			panelButtons.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "",
					TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			panelButtons.setBounds(296, 366, 276, 137);
			contentPanel.add(panelButtons);
			{
				JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
				if(dev.status.cfgProtected){
					btnConfirm.setEnabled(false);
				}
				btnConfirm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// The checks run in order: field formats first, then local port clashes;
						// either failure has already shown its own alert, so the handler just
						// returns.
						boolean check = updateCheck();
						if (check == false) {
							return;
						}
						// EUtil.strToInt converts the local port text, which updateCheck has just
						// accepted as a number from 0 to 65535.
						check = sockPortCheck((String) comboSockName.getSelectedItem(), EUtil.strToInt(txtLocalPort.getText()));
						if (check == false) {
							return;
						}
						DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTDOCONFIG[Lang.lang],new DlgAlertCB() {
							@Override
							public void cb(int state) {
								if(state == DlgAlert.ALERT_STATE_CONFIRM) {
									System.out.println("Alert Confirmed");
									// Changes go into a clone, so the live device stays as it was
									// while the command runs and after a failure; it takes the new
									// values through device.copy only when the callback reports
									// state 0.
									final Device newDev = Device.clone(device);
									deviceUpdate(newDev);
									DevHelper.doUpdate(device, new JcmdCB() {
										@Override
										public void cb(int state, Object obj) {
											if(state == 0) {
												ELog.Log(ELog.BOTHLOG, "Update Device Config " + device.status.mac);
												device.copy(newDev);
												// Closing the modal dialog here ends the edit; the
												// status view is then refreshed from the updated
												// device.
												instance.setVisible(false);
												DlgHelper.udpateDlgStatus(device);
											} else if(state == Jcmd.JCMD_ERR_DONOTHING) {		// Do nothing.
											} else {
												System.out.println("Update failed!");
												DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
												alert.setVisible(true);
											}
										}
									}, newDev);
								}else{
									System.out.println("Alert Canceled");
								}
							}
						});
						alert.setVisible(true);
					}
				});
				btnConfirm.setBounds(10, 10, 117, 23);
				panelButtons.add(btnConfirm);
			}
			{
				JButton btnExport = new JButton(Lang.EXPORT[Lang.lang]);
				btnExport.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
				        JFileChooser jfc = new JFileChooser();  
				        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				        String workHome = EUtil.getWorkHome();
						// The chooser opens in the data folder under the work home and shows only
						// .xml files.
						File dir = new File(workHome +"/data/"); 
						jfc.setCurrentDirectory(dir);
						FileNameExtensionFilter filter=new FileNameExtensionFilter( ".xml", "xml");
						jfc.setFileFilter(filter);
				        jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);  
				        File file = jfc.getSelectedFile();
				        // A null file means no file was chosen, so nothing is exported.
				        if (file == null) {
							return;
						}
				        String name = file.getAbsolutePath();
				        int len = name.length();
				        // Appends the extension when the last four characters are not exactly
				        // ".xml", e.g. "/home/u/cfg" becomes "/home/u/cfg.xml" and "/home/u/a.XML"
				        // becomes "/home/u/a.XML.xml", since the test is case-sensitive.
				        if (!name.substring(len - 4).equals(".xml")) {
							name = name + ".xml";
						}
				        fileName = name;
						// The waiting view is passed 25000 and this dialog; the callback hides it
						// whatever the state, before showing the result alert.
						Waiting.showView(getBounds(), 25000, instance, device.status.mac);
						DevHelper.doGetConfigXml(device, new JcmdCB() {
							@Override
							public void cb(int state, Object obj) {
								Waiting.hideView();
								DlgAlert alert;
								if (state == 0) {
									ELog.Log(ELog.BOTHLOG, "Export device " + device.status.mac + "'s config to file " + fileName);
									alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTOK[Lang.lang], null);
								} else {
									alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.INFOMATION[Lang.lang], Lang.ALERTEXPORTFAIL[Lang.lang], null);
								}
								alert.setVisible(true);
							}
						}, name);
					}
				});

				btnExport.setBounds(10, 43, 117, 23);
				panelButtons.add(btnExport);
			}
			{
				JButton btnDetail = new JButton(Lang.DETAIL[Lang.lang]);
				btnDetail.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// DlgDetail edits its own copy of the device; its confirmed flag and
						// newDev are read after setVisible returns, and the device takes newDev
						// only if the update reports state 0.
						DlgDetail detail = new DlgDetail(instance.getBounds(), device);
						detail.setVisible(true);
						if(detail.confirmed) {
							final Device newDev = detail.newDev;
							DevHelper.doUpdate(device, new JcmdCB() {
								@Override
								public void cb(int state, Object obj) {
									if(state == 0) {
										device.copy(newDev);
									}
								}
							}, newDev);
						}
					}
				});
				btnDetail.setBounds(149, 73, 117, 23);
				panelButtons.add(btnDetail);
			}
			{
				JButton btnImport = new JButton(Lang.IMPORT[Lang.lang]);
				if(dev.status.cfgProtected){
					btnImport.setEnabled(false);
				}
				btnImport.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
				        JFileChooser jfc = new JFileChooser();  
				        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				        String workHome = EUtil.getWorkHome();
						File dir = new File(workHome +"/data/"); 
						jfc.setCurrentDirectory(dir);
						FileNameExtensionFilter filter=new FileNameExtensionFilter( ".xml", "xml");
						jfc.setFileFilter(filter);
				        jfc.showDialog(new JLabel(), Lang.SELECT[Lang.lang]);  
				        File file = jfc.getSelectedFile();
				        if (file == null) {
							return;
						}
				        String name = file.getAbsolutePath();
				        // Unlike export, import keeps the chosen path as it is, with no extension
				        // added.
				        fileName = name;
				        
						String word = String.format(Lang.ALERTIMPORTCONFIRM[Lang.lang], file.getName());
						DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], word, new DlgAlertCB() {
							@Override
							public void cb(int state) {
								if (state == DlgAlert.ALERT_STATE_CONFIRM) {
									DevHelper.doSetConfigXml(device, new JcmdCB() {
										@Override
										public void cb(int state, Object obj) {
											if (state == 0) {
												DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.ALERTCONFIRM[Lang.lang],Lang.ALERTIMPORTFINISHED[Lang.lang], null);
												ELog.Log(ELog.BOTHLOG, "Import device " + device.status.mac + "'s config from file " + fileName);
												alert.setVisible(true);
												// After a successful import both this dialog and a
												// visible status dialog are closed, and the device's
												// client channel is closed along with the status
												// view.
												instance.setVisible(false);
												DlgStatus status = DlgStatus.sharedInstance();
												if (status != null && status.isVisible()) {
													status.setVisible(false);
													device.closeClientChannel();
												}
											} else {
												System.out.println("Update failed!");
												DlgAlert errAlert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
												errAlert.setVisible(true);
											}
										}
									}, name);
								}
							}
						});
						alert.setVisible(true);
					}
				});
				btnImport.setBounds(10, 73, 117, 23);
				panelButtons.add(btnImport);
			}
			{
				JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
				btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						instance.setVisible(false);
					}
				});
				btnCancel.setBounds(149, 10, 117, 23);
				panelButtons.add(btnCancel);
			}
			{
				// Opens DlgVPathEdit for the same device; the result is not read back here.
				JButton btnVcom = new JButton(Lang.VPATH[Lang.lang]);
				if(dev.status.cfgProtected){
					btnVcom.setEnabled(false);
				}
				btnVcom.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						DlgVPathEdit vpathEdit = new DlgVPathEdit(getBounds(), device);
						vpathEdit.setVisible(true);
					}
				});
				btnVcom.setBounds(149, 43, 117, 23);
				panelButtons.add(btnVcom);
			}
			{
				JButton btnFsettingUpdate = new JButton(Lang.FSETUPDATE[Lang.lang]);
				btnFsettingUpdate.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// doFSetting gets true here and false from the clear button; both report 0
						// for success and show only an info or failure alert.
						DevHelper.doFSetting(device, true, new JcmdCB() {

							@Override
							public void cb(int state, Object obj) {
								if (state != 0) {
									DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
									alert.setVisible(true);
								} else {
									DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.INFOMATION[Lang.lang], Lang.SETSUCCESS[Lang.lang], null);
									alert.setVisible(true);
								}
							}
						});
					}
				});
				btnFsettingUpdate.setBounds(10, 105, 117, 23);
				panelButtons.add(btnFsettingUpdate);
			}
			{
				JButton btnFsetClear = new JButton(Lang.FSETCLEAR[Lang.lang]);
				btnFsetClear.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						DevHelper.doFSetting(device, false, new JcmdCB() {
							@Override
							public void cb(int state, Object obj) {
								if (state != 0) {
									DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], Lang.ALERTSETFAILED[Lang.lang], null);
									alert.setVisible(true);
								} else {
									DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_INFO, Lang.INFOMATION[Lang.lang], Lang.SETSUCCESS[Lang.lang], null);
									alert.setVisible(true);
								}
							}

						});
					}
				});
				btnFsetClear.setBounds(149, 105, 117, 23);
				panelButtons.add(btnFsetClear);
			}
		}

		_init(dev);
	}

	private void _init(Device dev) {
		// Registering the instance comes first, because the listeners and callbacks reach this
		// dialog through the static field.
		instance = this;
		inited = true;
		device = dev;

		strSockName = DevHelper.getStrSockName(device);
		// New sockets are allowed only while the device has fewer than five and its configuration
		// is not protected; viewUpdate repeats this check after every refresh.
		if (device.sockSetupList.size() < 5 && device.status.cfgProtected == false) {
			btnNewSock.setEnabled(true);
		} else {
			btnNewSock.setEnabled(false);
		}

		// Labels are one-based, e.g. a device with two UARTs gets "UART 1" and "UART 2"; the
		// picker index is the uartSetup index.
		String[] list = new String[dev.uartSetup.length];
		for (int i = 0; i < dev.uartSetup.length; i++) {
			list[i] = "UART " + (i + 1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		// With only one UART there is nothing to choose, so the picker is disabled.
		if (list.length == 1) {
			combUartNo.setEnabled(false);
		} else {
			combUartNo.setEnabled(true);
		}
		// Applies the field enabling for the protocol selected now, index 0 unless a socket has
		// been loaded.
		combProtocolChanged();
		// The waiting view is passed 7000 and is hidden by the callback on both success and
		// failure.
		Waiting.showView(getBounds(), 7000, this, device.status.mac);
		Timer timer = new Timer();
		// The configuration request starts 500 ms after _init, on the Timer's thread rather than
		// the event thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				DevHelper.doGetConfig(device, new JcmdCB() {
					@Override
					public void cb(int state, Object obj) {
						if (state == 0) {
							SwingUtilities.invokeLater(new Runnable() { // the fields are the event thread's
								public void run() {
									viewUpdate();
								}
							});
							Waiting.hideView();
						}
						else {	//failed
								// If the configuration cannot be read, the user is told and the
								// dialog closes, since its fields were never filled.
								DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERTCONNFAILED[Lang.lang],Lang.ALERTDOAGAIN[Lang.lang], null);
								Waiting.hideView();
								alert.setVisible(true);
								setVisible(false);
						}
					}
				});
				// A one-shot task: cancelling the Timer from inside its own task lets the Timer's
				// thread end once run returns.
				timer.cancel();
			}
		}, 500);
	}

	/**
	 * Copies the device model into every control. It runs after a configuration read and after a
	 * socket is added or deleted, so it must cope with a socket list that has changed.
	 */
	public void viewUpdate() {
		txtUser.setText(device.sysSetup.user);
		txtPassword.setText(device.sysSetup.password);
		txtHostName.setText(device.sysSetup.hostName);
		txtIpAddress.setText(device.sysSetup.ipAddress);
 		txtMask.setText(device.sysSetup.mask);
		txtGateway.setText(device.sysSetup.gateWay);
		txtDns.setText(device.sysSetup.dns);

		// The UART fields shown are those of the UART selected now; the other UARTs' values stay
		// in the device model.
		int uartNo = combUartNo.getSelectedIndex();
		txtUartBufsize.setText(device.uartSetup[uartNo].bufSize + "");
		combDhcp.setSelectedIndex(DevHelper.cnvFromBool(device.sysSetup.dhcpEn));
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));

		// The selected socket's name is captured from the old label array before it is rebuilt, so
		// the same socket stays selected if it still exists; if it was deleted, cnvFromSockName
		// falls back to index 0.
		String name = cnvToSockName(comboSockName.getSelectedIndex());
		strSockName = DevHelper.getStrSockName(device);
		// If the device has no sockets, the old model and fields are left as they are.
		if (strSockName.length > 0) {
			comboSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			if (name == null) {
				comboSockName.setSelectedIndex(0);
			} else {
				comboSockName.setSelectedIndex(cnvFromSockName(name));
			}
			// Loads the socket fields, route list and HTTP button for whatever socket is now
			// selected.
			comboSockNameChanged();
		}

		// Setting the DHCP index above may not fire the listener, so the enabling of the static
		// address fields is applied explicitly.
		combDhcpChanged();
		if (device.sockSetupList.size() < 5 && device.status.cfgProtected == false) {
			btnNewSock.setEnabled(true);
		} else {
			btnNewSock.setEnabled(false);
		}
	}

	private void combUartNoChanged() {
		if (inited == false) {
			return;
		}
		int uartNo = combUartNo.getSelectedIndex();
		combBaudrate.setSelectedIndex(DevHelper.cnvFromBaudrate(device.uartSetup[uartNo].baudrate, device.status.productID));
		combDatabits.setSelectedIndex(DevHelper.cnvFromDatabits(device.uartSetup[uartNo].databits, device.status.productID));
		combStopbits.setSelectedIndex(DevHelper.cnvFromStopbits(device.uartSetup[uartNo].stopbits));
		combParity.setSelectedIndex(DevHelper.cnvFromParity(device.uartSetup[uartNo].parity));
		combFlowCtrl.setSelectedIndex(DevHelper.cnvFromFlowCtrl(device.uartSetup[uartNo].flowCtrl));
	}

	private void combDhcpChanged() {
		if (inited == false) {
			return;
		}
		// Index 0 disables the IP address, mask and gateway; DNS stays editable in both states.
		if (combDhcp.getSelectedIndex() == 0) {
			EUtil.textDisable(txtIpAddress);
			EUtil.textDisable(txtMask);
			EUtil.textDisable(txtGateway);
		}
		else {
			EUtil.textEnable(txtIpAddress);
			EUtil.textEnable(txtMask);
			EUtil.textEnable(txtGateway);
		}
	}

	private void comboSockNameChanged() {
		// Hidden first, even before inited is checked, so the button is shown only once a socket's
		// protocol has been read.
		btnHttp.setVisible(false);
		if (inited == false) {
			return;
		}
		String name = (String) comboSockName.getSelectedItem();
		SockSetup sock = device.findSockSetup(name);
		txtServAddress.setText(sock.servAddress);
		txtServerPort.setText(sock.servPort + "");
		txtLocalPort.setText(sock.localPort + "");
		txtKeepAlive.setText(sock.keepAlive + "");
		txtTimeout.setText(sock.timeOut + "");
		txtSockBufsize.setText(sock.bufSize + "");
		// The protocol picker is set from the socket's protocol string; combProtocolChanged then
		// applies that protocol's field enabling.
		combProtocol.setSelectedIndex(DevHelper.cnvFromSockProto(sock.protocol));

		combProtocolChanged();
		// Route choices are built per socket, so the route list is replaced each time the socket
		// changes.
		strRout = DevHelper.getStrRout(device, sock);
		combRout.setModel(new DefaultComboBoxModel<String>(strRout));
		// A socket with no route gets the first route label.
		if (sock.rout == null) {
			combRout.setSelectedIndex(0);
		} else {
			combRout.setSelectedIndex(cnvFromRout(sock.rout));
		}

		// Visibility follows the stored protocol string and overrides what combProtocolChanged set
		// from the picker index.
		if (sock.protocol.equals("HTTP")) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
	}

	/**
	 * Linear search for a route label; an unknown name gives 0, e.g. a stored route missing from
	 * strRout selects the first entry.
	 */
	public int cnvFromRout(String name) {
		int num = strRout.length;
		for (int i = 0; i < num; i++) {
			if (name.equals(strRout[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * An index outside the array, such as -1 for no selection, gives the first label; strRout
	 * needs at least one entry.
	 */
	public String cnvToRout(int idx) {
		int num = strRout.length;
		if (idx >= 0 && idx < num) {
			return strRout[idx];
		}
		return strRout[0];
	}

	/**
	 * Linear search for a socket label; a name that is no longer present, such as a just-deleted
	 * socket, gives 0.
	 */
	public int cnvFromSockName(String name) {
		int num = strSockName.length;
		for (int i = 0; i < num; i++) {
			if (name.equals(strSockName[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns null only when there are no socket labels, which viewUpdate reads as no previous
	 * selection; other out-of-range indices give the first label.
	 */
	public String cnvToSockName(int idx) {
		int num = strSockName.length;
		if (num == 0) {
			return null;
		}
		if (idx >= 0 && idx < num) {
			return strSockName[idx];
		}
		return strSockName[0];
	}

	private void combProtocolChanged() {
		if (inited == false) {
			return;
		}
		// The indices follow the order of DevHelper.getStrSockProto; deviceUpdate and updateCheck
		// use the same index groups.
		int index = combProtocol.getSelectedIndex();
		// Protocols 0, 2 and 5 use the local port instead of a server address and port
		if (index == 0 || index == 2 || index == 5) {
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServerPort);
			EUtil.textEnable(txtLocalPort);
		} else {
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServerPort);
			EUtil.textDisable(txtLocalPort);
		}
		// Protocols 2, 3 and 5 have no keepAlive/timeOut
		if (index == 2 || index == 3 || index == 5) {
			EUtil.textDisable(txtKeepAlive);
			EUtil.textDisable(txtTimeout);
		}
		else {
			EUtil.textEnable(txtKeepAlive);
			EUtil.textEnable(txtTimeout);
		}
		// Index 4 is the protocol whose HTTP header can be edited with btnHttp.
		if (index == 4) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
	}

	/**
	 * Writes the form into newDev, a clone of the device. Most text fields are copied only when
	 * they differ, so the matching status fields are rewritten only when a setting really changed.
	 * Only the UART and socket selected in the pickers are updated.
	 */
	private void deviceUpdate(Device newDev) {
		newDev.sysSetup.user = txtUser.getText();
		newDev.sysSetup.password = txtPassword.getText();

		if (txtHostName.getText().equals(newDev.sysSetup.hostName) == false) {
			newDev.sysSetup.hostName = txtHostName.getText();
			newDev.status.hostName = txtHostName.getText();
		}

		int index = combDhcp.getSelectedIndex();
		// The picker index becomes a boolean through DevHelper.cnvToBool, and the status copy is
		// kept in step with the setup value.
		if (DevHelper.cnvToBool(index) != newDev.sysSetup.dhcpEn) {
			newDev.sysSetup.dhcpEn = DevHelper.cnvToBool(index);
			newDev.status.dhcpEn = DevHelper.cnvToBool(index);
		}

		// Index 1 is the state in which combDhcpChanged enables these fields, so the address, mask
		// and gateway are taken from the form only then.
		if (index == 1) {
			if (txtIpAddress.getText().equals(newDev.sysSetup.ipAddress) == false) {
				newDev.sysSetup.ipAddress = txtIpAddress.getText();
				newDev.status.ipAddress = txtIpAddress.getText();
			}
			if(txtMask.getText().equals(newDev.sysSetup.mask) == false){
				newDev.sysSetup.mask = txtMask.getText();
			}
			if (txtGateway.getText().equals(newDev.sysSetup.gateWay) == false) {
				newDev.sysSetup.gateWay = txtGateway.getText();
				newDev.status.gateWay = txtGateway.getText();
			}
		}

		if (txtDns.getText().equals(newDev.sysSetup.dns) == false) {
			newDev.sysSetup.dns = txtDns.getText();
			newDev.status.dns = txtDns.getText();
		}

		int baud = DevHelper.cnvToBaudrate(combBaudrate.getSelectedIndex(), device.status.productID);
		int databits = DevHelper.cnvToDatabits(combDatabits.getSelectedIndex(), device.status.productID);
		int stopbits = DevHelper.cnvToStopbits(combStopbits.getSelectedIndex());
		String parity = DevHelper.cnvToParity(combParity.getSelectedIndex());
		int uartNo = combUartNo.getSelectedIndex();
		// The status line is rebuilt in the form "baud,databits,stopbits,parity" only when one of
		// these four values changed; flow control and buffer size are written every time.
		if (baud != newDev.uartSetup[uartNo].baudrate || databits != newDev.uartSetup[uartNo].databits || stopbits != newDev.uartSetup[uartNo].stopbits || !parity.equals(newDev.uartSetup[uartNo].parity)) {
			newDev.uartSetup[uartNo].baudrate = baud;
			newDev.uartSetup[uartNo].databits = databits;
			newDev.uartSetup[uartNo].stopbits = stopbits;
			newDev.uartSetup[uartNo].parity = parity;
			newDev.status.uartStatus[uartNo].uartCfg = baud + "," + databits + "," + stopbits + "," + parity;
		}
		newDev.uartSetup[uartNo].flowCtrl = DevHelper.cnvToFlowCtrl(combFlowCtrl.getSelectedIndex());
		newDev.uartSetup[uartNo].bufSize = EUtil.strToInt(txtUartBufsize.getText());

		int idx = comboSockName.getSelectedIndex();
		if (idx >= 0) {
			// strSockName matches comboSockName's model, so the selected index maps to the
			// socket's name in the clone.
			String name = strSockName[comboSockName.getSelectedIndex()];
			SockSetup sock = newDev.findSockSetup(name);
			if (sock != null) {
				// The header edited in DlgHttpHead is merged only when it was made for this
				// socket; if the selection changed after editing, it is left out.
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
				// Protocols 0, 2 and 5 use the local port instead of a server address and port
				if (index == 0 || index == 2 || index == 5) {
					sock.localPort = EUtil.strToInt(txtLocalPort.getText());
				} else {
					sock.servAddress = txtServAddress.getText();
					sock.servPort = EUtil.strToInt(txtServerPort.getText());
					sock.localPort = 0;
				}
				// Protocols 2, 3 and 5 have no keepAlive/timeOut
				if (index == 2 || index == 3 || index == 5) {
				} else {
					sock.keepAlive = EUtil.strToInt(txtKeepAlive.getText());
					sock.timeOut = EUtil.strToInt(txtTimeout.getText());
				}
				sock.bufSize = EUtil.strToInt(txtSockBufsize.getText());
				// The route is stored as its label, looked up by the route picker's index.
				sock.rout = strRout[combRout.getSelectedIndex()];
			}
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, after showing an alert
	 * that describes it. Every field is checked whatever the protocol, so a field the protocol
	 * disables must still hold a valid value.
	 */
	private boolean updateCheck() {

		// User, password and host name each need from 1 to 29 characters.
		boolean check = DlgAlert.textCheckString(txtUser, 1, 29);
		if (check == false) {
			String word = String.format("Length of user shall:>0 <=%d", 29);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtPassword, 1, 29);
		if (check == false) {
			String word = String.format("Length of password shall:>0 <=%d", 29);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtHostName, 1, 29);
		if (check == false) {
			String word = String.format("Length of hostName shall:>0 <=%d", 29);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtIpAddress);
		if (check == false) {
			String word = String.format("Ip Address shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckIP(txtMask);
		if (check == false) {
			String word = String.format("Mask shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckIP(txtGateway);
		if (check == false) {
			String word = String.format("Gateway shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckIP(txtDns);
		if (check == false) {
			String word = String.format("Dns shall be IP format");
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		// The UART buffer size and, later, the socket buffer size must be numbers from 32 to 1400.
		check = DlgAlert.textCheckNumber(txtUartBufsize,32, 1400);
		if (check == false) {
			String word = String.format("Uart Bufsize shall:>=32 <=%d", 1400);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckString(txtServAddress, 1, 99);
		if (check == false) {
			String word = String.format("Length of Server Address shall:>0 <=%d", 99);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtServerPort, 0, 65535);
		if (check == false) {
			String word = String.format("Server Port shall:>=0 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		int index = combProtocol.getSelectedIndex();
		String strPort = txtServerPort.getText();
		// For indices 1, 3 and 4 the server port text may not be "0"; the local port rule below
		// does the same for indices 0, 2 and 5, the protocols that use a local port.
		if (index == 1 || index == 3 || index == 4) {
			if (strPort.equals("0")) {
				String word = String.format("Server Port shall:!=0");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		check = DlgAlert.textCheckNumber(txtLocalPort, 0, 65535);
		if (check == false) {
			String word = String.format("Local Port shall:>=0 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		strPort = txtLocalPort.getText();
		if (index == 0 || index == 2 || index == 5) {
			if (strPort.equals("0")) {
				String word = String.format("Local Port shall:!=0");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		check = DlgAlert.textCheckNumber(txtKeepAlive, 0, 10000000);
		if (check == false) {
			String word = String.format("KeepAlive shall:>0 <%d", 10000000);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtTimeout, 0, 10000000);
		if (check == false) {
			String word = String.format("Timeout shall:>0 <%d", 10000000);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		check = DlgAlert.textCheckNumber(txtSockBufsize,32, 1400);
		if (check == false) {
			String word = String.format("Sock Bufsize shall:>=32 <=%d", 1400);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		return true;
	}

	/**
	 * Returns true when the socket keeps its current local port. Otherwise it rejects a port
	 * already held by another socket whose protocol is "TCP-SERVER", "UDP-SERVER" or "TELNETD", or
	 * one that matches the enabled telnet or web port. Each rejection shows an alert naming what
	 * holds the port.
	 */
	public boolean sockPortCheck(String sockName, int localPort) {
		SockSetup sock = device.findSockSetup(sockName);
		// An unchanged port was already accepted when it was set, so it is not checked again.
		if (sock != null && sock.localPort == localPort) {
			return true;
		}
		int num = device.sockSetupList.size();
		for (int i = 0; i < num; i++) {
			SockSetup temp = device.sockSetupList.get(i);
			// The socket being edited is skipped so it does not clash with itself.
			if (sock != null && sock.name.equals(temp.name)) {
				continue;
			}
			if (localPort == temp.localPort &&(temp.protocol.equals("TCP-SERVER") || temp.protocol.equals("UDP-SERVER") || temp.protocol.equals("TELNETD"))) {
				String word = String.format(Lang.ALERTLOCALPORT[Lang.lang], "SOCK " + temp.name);
				DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], word, null);
				alert.setVisible(true);
				return false;
			}
		}
		// Device ports clash only when their service is enabled, e.g. a local port equal to
		// telnetPort is rejected only if telnetEn is set; the alert names the telnet service when
		// the port equals telnetPort, and the web server otherwise.
		if ((localPort == device.sysSetup.telnetPort && device.sysSetup.telnetEn) || (localPort == device.sysSetup.webPort && device.sysSetup.webEn)) {
			String word = String.format(Lang.ALERTLOCALPORT[Lang.lang], localPort == device.sysSetup.telnetPort ? "TelnetD" : "WebServer");
			DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang], word, null);
			alert.setVisible(true);
			return false;
		}
		return true;
	}
}
