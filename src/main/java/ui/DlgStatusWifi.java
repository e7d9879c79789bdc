/*
 * A modal Swing dialog that shows one device's status in system, socket, UART, network and WiFi
 * panels, with buttons to reload, restart or edit the device. The constructor places every widget
 * by pixel position and then calls _init. _init stores the device, publishes the dialog in the
 * static instance field, fills the UART list and schedules a single background request for fresh
 * status. When that request succeeds, viewUpdate copies the device.status fields into the labels
 * on the event thread. The two combo boxes re-render their UART or socket rows from the same
 * device.status, and do nothing until _init has set inited.
 */
package ui;

import device.DevHelper;
import device.DevType;
import device.Device;
import device.JcmdCB;
import device.SockStatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.Lang;
import main.Resource;

import util.ELog;
import util.EUtil;

public class DlgStatusWifi extends JDialog {
	/**
	 * Set by _init to the most recently constructed dialog and never cleared here. sharedInstance
	 * returns it (null before any dialog is built), and the button and timeout callbacks use it to
	 * hide the dialog.
	 */
	private static DlgStatusWifi instance = null;
	/**
	 * False while the constructor builds widgets; the combo handlers skip their work until _init
	 * sets it, because device and the status arrays are not yet attached.
	 */
	private boolean inited = false;
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JLabel lblProductPic;
	private JLabel lblProductID;
	private JLabel lblSwVersion;
	private JLabel lblUpTime;
	private JLabel lblFreeMemory;
	private JLabel lblMaxBlockSize;
	private JLabel lblIpAddress;
	private JLabel lblGateway;
	private JLabel lblHostName;
	private JLabel lblDns;
	private JLabel lblMac;
	private JLabel lblDhcpEn;
	private JLabel lblConfig;
	private JLabel lblUartRecvByte;
	private JLabel lblUartRecvFrame;
	private JLabel lblUartSendByte;
	private JLabel lblUartSendFrame;
	private JLabel lblUartFailByte;
	private JLabel lblUartFailFrame;
	private JComboBox<String> combSockName;
	private JComboBox<String> combUartNo;
	private JLabel lblProtocol;
	private JLabel lblStatus;
	private JLabel lblSpecConnectIp;
	private JLabel lblConnectIp;
	private JLabel lblSockRecvByte;
	private JLabel lblSockRecvFrame;
	private JLabel lblSockSendByte;
	private JLabel lblSockSendFrame;
	private JLabel lblSockFailByte;
	private JLabel lblSockFailFrame;
	/**
	 * Assigned in _init and read by every handler and update method, so it must not be replaced
	 * while the dialog is open without also refreshing the labels.
	 */
	public Device device;
	/**
	 * Rebuilt from the device on every viewUpdate and used only as the model for combSockName.
	 */
	private String[] strSockName;
	private JLabel lblSystemTime;
	private JLabel lblWifiState;
	private JLabel lblWifiRssi;

	/**
	 * Returns the last dialog built by the constructor, or null if none has been built yet.
	 */
	static public DlgStatusWifi sharedInstance() {
		return instance;
	}

	/**
	 * Create the dialog.
	 */
	public DlgStatusWifi(Rectangle bounds, String title, Device dev) {
		setResizable(false);
		setTitle(Lang.DEVICESSTATUS[Lang.lang]);
		setModal(true);
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 868, 422);
		// The fixed 868x422 size set above is handed with the caller's centre point to
		// EUtil.uiBoundFit, whose result becomes the final window bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every child is placed by its own setBounds, so resizing one label or
		// panel means moving its neighbours by hand.
		contentPanel.setLayout(null);
		{
			JPanel panelSystem = new JPanel();
			panelSystem.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
			panelSystem.setBounds(10, 10, 223, 362);
			contentPanel.add(panelSystem);
			panelSystem.setLayout(null);
			{
				// Left empty here; _init sets the product picture once the device is known.
				lblProductPic = new JLabel("");
				lblProductPic.setHorizontalAlignment(SwingConstants.CENTER);
				lblProductPic.setBounds(10, 26, 199, 133);
				panelSystem.add(lblProductPic);
			}
			{
				JLabel lblProductID_1 = new JLabel(Lang.PRODUCTID[Lang.lang]+":");
				lblProductID_1.setBounds(10, 197, 118, 15);
				panelSystem.add(lblProductID_1);
			}
			{
				lblProductID = new JLabel("");
				lblProductID.setHorizontalAlignment(SwingConstants.RIGHT);
				lblProductID.setBounds(121, 197, 88, 15);
				panelSystem.add(lblProductID);
			}
			{
				JLabel labelSWVersion = new JLabel(Lang.SOFTWAREVER[Lang.lang]+":");
				labelSWVersion.setBounds(10, 220, 127, 15);
				panelSystem.add(labelSWVersion);
			}
			{
				lblSwVersion = new JLabel("");
				lblSwVersion.setHorizontalAlignment(SwingConstants.RIGHT);
				lblSwVersion.setBounds(137, 220, 72, 15);
				panelSystem.add(lblSwVersion);
			}
			{
				JLabel labelUPTime = new JLabel(Lang.UPTIME[Lang.lang]+":");
				labelUPTime.setBounds(10, 269, 73, 15);
				panelSystem.add(labelUPTime);
			}
			{
				lblUpTime = new JLabel("");
				lblUpTime.setHorizontalAlignment(SwingConstants.RIGHT);
				lblUpTime.setBounds(93, 269, 116, 15);
				panelSystem.add(lblUpTime);
			}
			{
				JLabel labelTotalFreeMemory = new JLabel(Lang.FREEMEMORY[Lang.lang]+":");
				labelTotalFreeMemory.setBounds(10, 294, 127, 15);
				panelSystem.add(labelTotalFreeMemory);
			}
			{
				lblFreeMemory = new JLabel("");
				lblFreeMemory.setHorizontalAlignment(SwingConstants.RIGHT);
				lblFreeMemory.setBounds(137, 294, 72, 15);
				panelSystem.add(lblFreeMemory);
			}
			{
				JLabel labelMaxBlockSize = new JLabel(Lang.MAXBLOCKSIZE[Lang.lang]+":");
				labelMaxBlockSize.setBounds(10, 319, 127, 15);
				panelSystem.add(labelMaxBlockSize);
			}
			{
				lblMaxBlockSize = new JLabel("");
				lblMaxBlockSize.setHorizontalAlignment(SwingConstants.RIGHT);
				lblMaxBlockSize.setBounds(137, 319, 72, 15);
				panelSystem.add(lblMaxBlockSize);
			}
			{
				JLabel lblRtcTime = new JLabel(Lang.RTCTIME[Lang.lang]+":");
				lblRtcTime.setBounds(10, 245, 73, 15);
				panelSystem.add(lblRtcTime);
			}
			{
				lblSystemTime = new JLabel("");
				lblSystemTime.setHorizontalAlignment(SwingConstants.RIGHT);
				lblSystemTime.setBounds(58, 245, 151, 15);
				panelSystem.add(lblSystemTime);
			}
		}
		{
			JPanel panelUart = new JPanel();
			panelUart.setLayout(null);
			panelUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			panelUart.setBounds(241, 216, 308, 156);
			contentPanel.add(panelUart);
			{
				// The UART value labels carry their caption inside the text (e.g. "Config: ..."),
				// so they start blank and are filled by viewUpdate and combUartNoChanged.
				lblConfig = new JLabel("");
				lblConfig.setBounds(14, 53, 210, 15);
				panelUart.add(lblConfig);
			}
			{
				lblUartRecvByte = new JLabel("");
				lblUartRecvByte.setBounds(14, 78, 145, 15);
				panelUart.add(lblUartRecvByte);
			}
			{
				lblUartRecvFrame = new JLabel("");
				lblUartRecvFrame.setBounds(169, 78, 114, 15);
				panelUart.add(lblUartRecvFrame);
			}
			{
				lblUartSendByte = new JLabel("");
				lblUartSendByte.setBounds(14, 103, 145, 15);
				panelUart.add(lblUartSendByte);
			}
			{
				lblUartSendFrame = new JLabel("");
				lblUartSendFrame.setBounds(169, 103, 114, 15);
				panelUart.add(lblUartSendFrame);
			}
			{
				lblUartFailByte = new JLabel("");
				lblUartFailByte.setBounds(14, 128, 145, 15);
				panelUart.add(lblUartFailByte);
			}
			{
				lblUartFailFrame = new JLabel("");
				lblUartFailFrame.setBounds(169, 128, 114, 15);
				panelUart.add(lblUartFailFrame);
			}
			{
				JLabel lblUartNo = new JLabel(Lang.UARTNO[Lang.lang]+":");
				lblUartNo.setBounds(14, 26, 94, 15);
				panelUart.add(lblUartNo);
			}
			{
				combUartNo = new JComboBox<String>();
				combUartNo.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// A JComboBox fires DESELECTED for the old item and SELECTED for the new
						// one; reacting only to SELECTED renders each change once.
						if (e.getStateChange() == ItemEvent.SELECTED) {
							// Passes the device field as read at event time, which _init sets
							// before the model is filled.
							combUartNoChanged(device);
						}
					}
				});
				combUartNo.setBounds(189, 23, 94, 21);
				panelUart.add(combUartNo);
			}
		}
		{
			JPanel panelSock = new JPanel();
			panelSock.setLayout(null);
			panelSock.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			panelSock.setBounds(241, 10, 308, 205);
			{
				JLabel lblSockName = new JLabel(Lang.SOCKNAME[Lang.lang]+":");
				lblSockName.setBounds(10, 26, 94, 15);
				panelSock.add(lblSockName);
			}
			{
				combSockName = new JComboBox<String>();
				combSockName.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							// Same SELECTED-only filter as the UART combo, so a socket change is
							// rendered once.
							combSockNameChanged(device);
						}
					}
				});
				combSockName.setBounds(204, 23, 94, 21);
				panelSock.add(combSockName);
			}
			{
				JLabel lblProtocol_1 = new JLabel(Lang.PROTO[Lang.lang]+":");
				lblProtocol_1.setBounds(10, 51, 94, 15);
				panelSock.add(lblProtocol_1);
			}
			{
				lblProtocol = new JLabel("");
				lblProtocol.setHorizontalAlignment(SwingConstants.RIGHT);
				lblProtocol.setBounds(181, 51, 117, 15);
				panelSock.add(lblProtocol);
			}
			{
				JLabel labelStatus = new JLabel(Lang.STATUS[Lang.lang]+":");
				labelStatus.setBounds(10, 76, 94, 15);
				panelSock.add(labelStatus);
			}
			{
				lblStatus = new JLabel("");
				lblStatus.setHorizontalAlignment(SwingConstants.RIGHT);
				lblStatus.setBounds(181, 76, 117, 15);
				panelSock.add(lblStatus);
			}
			{
				// This caption is rewritten by combSockNameChanged to read client IP or server IP
				// depending on the socket's protocol.
				lblSpecConnectIp = new JLabel(Lang.CLIENTIP[Lang.lang]+":");
				lblSpecConnectIp.setBounds(10, 101, 94, 15);
				panelSock.add(lblSpecConnectIp);
			}
			{
				lblConnectIp = new JLabel("");
				lblConnectIp.setHorizontalAlignment(SwingConstants.RIGHT);
				lblConnectIp.setBounds(114, 101, 184, 15);
				panelSock.add(lblConnectIp);
			}
			// Adding the socket panel before its counters are created does no harm, because with
			// absolute layout only the bounds decide placement.
			contentPanel.add(panelSock);
			{
				lblSockRecvByte = new JLabel("");
				lblSockRecvByte.setBounds(10, 126, 150, 15);
				panelSock.add(lblSockRecvByte);
			}
			{
				lblSockRecvFrame = new JLabel("");
				lblSockRecvFrame.setBounds(170, 126, 128, 15);
				panelSock.add(lblSockRecvFrame);
			}
			{
				lblSockSendByte = new JLabel("");
				lblSockSendByte.setBounds(10, 151, 150, 15);
				panelSock.add(lblSockSendByte);
			}
			{
				lblSockSendFrame = new JLabel("");
				lblSockSendFrame.setBounds(170, 151, 128, 15);
				panelSock.add(lblSockSendFrame);
			}
			{
				lblSockFailByte = new JLabel("");
				lblSockFailByte.setBounds(10, 176, 150, 15);
				panelSock.add(lblSockFailByte);
			}
			{
				lblSockFailFrame = new JLabel("");
				lblSockFailFrame.setBounds(170, 176, 128, 15);
				panelSock.add(lblSockFailFrame);
			}
		}
		{
			JPanel panelButtons = new JPanel();
			panelButtons.setLayout(null);
			panelButtons.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			panelButtons.setBounds(559, 285, 293, 87);
			contentPanel.add(panelButtons);
			{
				JButton btnReload = new JButton(Lang.RELOAD[Lang.lang]);
				btnReload.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The confirm alert is anchored on the static instance, which is the last
						// dialog constructed.
						DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_CONFIRM,
								Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTRELOAD[Lang.lang],
								new DlgAlertCB() {
									@Override
									public void cb(int state) {
										if (state == DlgAlert.ALERT_STATE_CONFIRM) {
											// The channel is closed and the dialog hidden only
											// when the reload callback reports state 0; any other
											// state leaves the dialog open and logs nothing.
											DevHelper.doReload(device, new JcmdCB() {
												@Override
												public void cb(int state, Object obj) {
													if (state == 0) {
														ELog.Log(ELog.BOTHLOG, "Reload Device "+ device.status.mac);
														device.closeClientChannel();
														instance.setVisible(false);
													}
												}
											});
										} else {
											System.out.println("Alert Canceled");
										}
									}
								});
						alert.setVisible(true);
					}
				});
				btnReload.setBounds(10, 15, 138, 23);
				panelButtons.add(btnReload);
			}
			{
				JButton btnRestart = new JButton(Lang.RESTART[Lang.lang]);
				btnRestart.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_CONFIRM,
								Lang.ALERTCONFIRM[Lang.lang], Lang.ALERTRESTART[Lang.lang],
								new DlgAlertCB() {
									@Override
									public void cb(int state) {
										if (state == DlgAlert.ALERT_STATE_CONFIRM) {
											// Restart passes no callback, so the log, channel
											// close and hide follow at once whatever the outcome,
											// unlike reload which waits for state 0.
											DevHelper.doRestart(device, null);
											ELog.Log(ELog.BOTHLOG, "Restart Device "+ device.status.mac);
											device.closeClientChannel();
											instance.setVisible(false);
										} else {
											System.out.println("Alert Canceled");
										}
									}
								});
						alert.setVisible(true);
					}
				});
				btnRestart.setBounds(10, 50, 138, 23);
				panelButtons.add(btnRestart);
			}
			{
				JButton btnEdit = new JButton(Lang.EDIT[Lang.lang]);
				btnEdit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Passes the constructor's dev, while the log line reads the device field;
						// both point to the same object once _init has run.
						DlgHelper.showDlgEdit(dev, getBounds());
						ELog.Log(ELog.BOTHLOG, "To Edit Device "+ device.status.mac);
					}
				});
				btnEdit.setBounds(175, 16, 104, 57);
				panelButtons.add(btnEdit);
			}
		}
		{
			JPanel panelNetwork = new JPanel();
			panelNetwork.setBounds(559, 10, 293, 176);
			contentPanel.add(panelNetwork);
			panelNetwork.setLayout(null);
			panelNetwork.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.NETWORK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			{
				JLabel lblIpAddress_1 = new JLabel(Lang.IPADRESS[Lang.lang]+":");
				lblIpAddress_1.setBounds(10, 76, 77, 15);
				panelNetwork.add(lblIpAddress_1);
			}
			{
				lblIpAddress = new JLabel("");
				lblIpAddress.setHorizontalAlignment(SwingConstants.RIGHT);
				lblIpAddress.setBounds(156, 76, 123, 15);
				panelNetwork.add(lblIpAddress);
			}
			{
				JLabel lblGateway_1 = new JLabel(Lang.GATEWAY[Lang.lang]+":");
				lblGateway_1.setBounds(10, 101, 77, 15);
				panelNetwork.add(lblGateway_1);
			}
			{
				lblGateway = new JLabel("");
				lblGateway.setHorizontalAlignment(SwingConstants.RIGHT);
				lblGateway.setBounds(156, 101, 123, 15);
				panelNetwork.add(lblGateway);
			}
			{
				JLabel lblHostName_3 = new JLabel(Lang.HOSTNAME[Lang.lang]+":");
				lblHostName_3.setBounds(10, 27, 77, 15);
				panelNetwork.add(lblHostName_3);
			}
			{
				lblHostName = new JLabel("");
				lblHostName.setHorizontalAlignment(SwingConstants.RIGHT);
				lblHostName.setBounds(156, 27, 123, 15);
				panelNetwork.add(lblHostName);
			}
			{
				JLabel lblDns_1 = new JLabel(Lang.DNS[Lang.lang]+":");
				lblDns_1.setBounds(10, 126, 77, 15);
				panelNetwork.add(lblDns_1);
			}
			{
				lblDns = new JLabel("");
				lblDns.setHorizontalAlignment(SwingConstants.RIGHT);
				lblDns.setBounds(156, 126, 123, 15);
				panelNetwork.add(lblDns);
			}
			{
				JLabel lblMac_1 = new JLabel(Lang.MAC[Lang.lang]+":");
				lblMac_1.setBounds(10, 151, 96, 15);
				panelNetwork.add(lblMac_1);
			}
			{
				lblMac = new JLabel("");
				lblMac.setHorizontalAlignment(SwingConstants.RIGHT);
				lblMac.setBounds(156, 151, 123, 15);
				panelNetwork.add(lblMac);
			}
			{
				JLabel lblDhcp_2 = new JLabel(Lang.DHCP[Lang.lang]+":");
				lblDhcp_2.setBounds(10, 52, 77, 15);
				panelNetwork.add(lblDhcp_2);
			}
			{
				lblDhcpEn = new JLabel("");
				lblDhcpEn.setHorizontalAlignment(SwingConstants.RIGHT);
				lblDhcpEn.setBounds(156, 52, 123, 15);
				panelNetwork.add(lblDhcpEn);
			}
		}
		
		{ // panelWifi
			JPanel panelWifi = new JPanel();
			panelWifi.setLayout(null);
			panelWifi.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "WiFi", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			panelWifi.setBounds(559, 192, 293, 87);
			contentPanel.add(panelWifi);
			JLabel lblWifiStateWord = new JLabel(Lang.STATE[Lang.lang]+":");
			lblWifiStateWord.setBounds(14, 32, 77, 15);
			panelWifi.add(lblWifiStateWord);

			// Filled straight from dev.status at construction so the WiFi panel is not blank
			// before the first refresh; viewUpdate overwrites both labels.
			lblWifiState = new JLabel(dev.status.wifiStatus);
			lblWifiState.setHorizontalAlignment(SwingConstants.RIGHT);
			lblWifiState.setBounds(79, 32, 204, 15);
			panelWifi.add(lblWifiState);

			JLabel lblWifiRssiWord = new JLabel(Lang.RSSI[Lang.lang] + ":");
			lblWifiRssiWord.setBounds(14, 59, 144, 15);
			panelWifi.add(lblWifiRssiWord);

			// Concatenating with "" turns the numeric RSSI into label text.
			lblWifiRssi = new JLabel("" + dev.status.wifiRssi);
			lblWifiRssi.setHorizontalAlignment(SwingConstants.RIGHT);
			lblWifiRssi.setBounds(167, 59, 116, 15);
			panelWifi.add(lblWifiRssi);

		} // panelWifi
		// Must come last: _init sets the picture, the UART model and the refresh, all of which
		// need the widgets built above.
		_init(dev);
	}

	/**
	 * Ties the dialog to dev, marks it ready for the combo handlers, fills the UART selector and
	 * starts one delayed status request whose success callback drives viewUpdate.
	 */
	private void _init(Device dev) {
		device = dev;
		instance = this;
		inited = true;
		// The picture file name comes from DevType.pictureFile using the product and customer IDs,
		// and is looked up under the Pictures folder of Resource.resFold.
		lblProductPic.setIcon(new ImageIcon(Resource.resFold + "Pictures/"+ DevType.pictureFile(device.status.productID, device.status.custID)));
		/* Uart combox */
		String[] list = new String[dev.status.uartStatus.length];
		// One entry per UART status, numbered from 1: two statuses give "UART 1" and "UART 2". At
		// least one status is needed, since setSelectedIndex(0) on an empty model throws
		// IllegalArgumentException.
		for (int i=0; i<dev.status.uartStatus.length; i++) {
			list[i] = "UART "+ (i+1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		// With a single UART there is nothing to choose, so the selector is disabled.
		if (list.length == 1)
			combUartNo.setEnabled(false);
		else
			combUartNo.setEnabled(true);

		// The waiting view is shown before the request starts, tagged with the device MAC; both
		// branches of the status callback hide it again.
		Waiting.showView(getBounds(), 25000, this, device.status.mac);
		// The java.util.Timer runs the task once on its own background thread 500 ms later, which
		// lets the constructor return before the request is made.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				DevHelper.doGetStatus(device, new JcmdCB() {
					@Override
					public void cb(int state, Object obj) {
						// State 0 is the success case; any other state shows the connection-failed
						// alert and hides this dialog.
						if (state == 0) {
							// The callback may run off the event thread, so label updates are
							// posted there with invokeLater.
							SwingUtilities.invokeLater(new Runnable() { // the fields are the event thread's
								public void run() {
									viewUpdate();
								}
							});
							// Called right after posting, so the waiting view can close before
							// viewUpdate has actually run.
							Waiting.hideView();
						} else {
						/* Alert */
							DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT,
									Lang.ALERTCONNFAILED[Lang.lang],
									Lang.ALERTDOAGAIN[Lang.lang], null);
								Waiting.hideView();
								alert.setVisible(true);
								setVisible(false);
						}
					}
				});
				// Cancelling from inside the task is allowed and ends the timer's thread once the
				// request has been issued; the task was one-shot anyway.
				timer.cancel();
			}
		}, 500);
	}
	
	/**
	 * Copies every field of device.status into the labels and then re-renders the selected UART
	 * and the first socket, so it must run on the event thread after a successful status fetch.
	 */
	public void viewUpdate() {
		// A non-empty customer ID takes precedence: custID "" or null shows productID, and any
		// other value shows custID.
		if (device.status.custID!=null && !device.status.custID.equals(""))
			lblProductID.setText(device.status.custID);
		else
			lblProductID.setText(device.status.productID);
		lblSwVersion.setText(device.status.swVer);
		lblSystemTime.setText(device.status.systemTime);
		lblUpTime.setText(device.status.upTime);
		lblFreeMemory.setText(device.status.freeMemory+"");
		lblMaxBlockSize.setText(device.status.maxBlockSize+"");
		lblIpAddress.setText(device.status.ipAddress);
		lblGateway.setText(device.status.gateWay);
		lblHostName.setText(device.status.hostName);
		lblDns.setText(device.status.dns);
		lblMac.setText(device.status.mac);
		// DHCP shows fixed English words rather than a Lang entry.
		lblDhcpEn.setText(device.status.dhcpEn? "Enable": "Disable");
		/* Uart */
		int uartNo = combUartNo.getSelectedIndex();
		lblConfig.setText(Lang.CONFIG[Lang.lang]+": "+device.status.uartStatus[uartNo].uartCfg);
		lblUartRecvByte.setText(Lang.RECVBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvByte);
		lblUartRecvFrame.setText(Lang.RECVFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvFrame);
		lblUartSendByte.setText(Lang.SENDBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendByte);
		lblUartSendFrame.setText(Lang.SENDFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendFrame);
		lblUartFailByte.setText(Lang.FAILBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailByte);
		lblUartFailFrame.setText(Lang.FAILFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailFrame);
		/* ComboBoxSockName */
		strSockName = DevHelper.getStatusStrSockName(device);
		// With no socket names the old model and the socket labels are left as they were.
		if (strSockName.length > 0) {
			combSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			combSockName.setSelectedIndex(0);
			combSockNameChanged(device);
		}
		// Wifi
		lblWifiState.setText(device.status.wifiStatus);
		lblWifiRssi.setText(device.status.wifiRssi+"");
	}
	
	/**
	 * Repeats the UART part of viewUpdate for a new selection, reading the device field; the two
	 * copies must be kept in step when a label changes.
	 */
	private void combUartNoChanged(Device dev) {
		if (inited == true) {
			int uartNo = combUartNo.getSelectedIndex();
			lblConfig.setText(Lang.CONFIG[Lang.lang]+": "+device.status.uartStatus[uartNo].uartCfg);
			lblUartRecvByte.setText(Lang.RECVBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvByte);
			lblUartRecvFrame.setText(Lang.RECVFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvFrame);
			lblUartSendByte.setText(Lang.SENDBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendByte);
			lblUartSendFrame.setText(Lang.SENDFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendFrame);
			lblUartFailByte.setText(Lang.FAILBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailByte);
			lblUartFailFrame.setText(Lang.FAILFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailFrame);
		}
	}
	/**
	 * Shows the protocol, state, peer address and counters of the socket at the combo's index,
	 * read from dev.status.sockStatusList.
	 */
	private void combSockNameChanged(Device dev) {
		if (inited == true) {
			int num = dev.status.sockStatusList.size();
			int sel = combSockName.getSelectedIndex();
			// Clamps a missing or stale selection to the first socket: index -1, or index 2 with
			// only two sockets, both become 0. The list must hold at least one entry, or get(0)
			// throws IndexOutOfBoundsException.
			if (sel<0 || sel>=num) sel = 0;
			SockStatus sock = dev.status.sockStatusList.get(sel);
			lblProtocol.setText(sock.protocol);
			lblStatus.setText(sock.status);
			/* Server-side sockets show the peer as client, others as server */
			if (sock.protocol.equals("TCP-SERVER") || sock.protocol.equals("UDP-SERVER")
					|| sock.protocol.equals("TELNETD")) {
				lblSpecConnectIp.setText(Lang.CLIENTIP[Lang.lang]+": ");
			} else {
				lblSpecConnectIp.setText(Lang.SERVERIP[Lang.lang]+": ");
			}
			// The peer address comes from clientIp under either caption, server-side or not.
			lblConnectIp.setText(sock.clientIp);
			lblSockRecvByte.setText(Lang.RECVBYTES[Lang.lang]+": "+sock.recvByte);
			lblSockRecvFrame.setText(Lang.RECVFRAMES[Lang.lang]+": "+sock.recvFrame);
			lblSockSendByte.setText(Lang.SENDBYTES[Lang.lang]+": "+sock.sendByte);
			lblSockSendFrame.setText(Lang.SENDFRAMES[Lang.lang]+": "+sock.sendFrame);
			lblSockFailByte.setText(Lang.FAILBYTES[Lang.lang]+": "+sock.failByte);
			lblSockFailFrame.setText(Lang.FAILFRAMES[Lang.lang]+": "+sock.failFrame);
		}
	}
	/**
	 * Public entry point for a device timeout: formats the Lang message with the device MAC, and
	 * whatever button closes the alert, the callback hides the static instance.
	 */
	public void showAlertTimeout() {
		String word = String.format(Lang.ALERTDEVICETIMEOUT[Lang.lang], device.status.mac);
		DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT,
				Lang.ALERT[Lang.lang], word, new DlgAlertCB() {
					@Override
					public void cb(int state) {
						instance.setVisible(false);
					}
				});
		alert.setVisible(true);
	}

}
