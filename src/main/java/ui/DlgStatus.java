/*
 * A modal Swing dialog that shows one device's status in four fixed-position panels (system,
 * network, UART, socket), plus buttons to reload, restart or edit the device. The constructor
 * builds every label and combo box, then _init stores the device and the static instance, fills
 * the UART list and shows a waiting view. It then asks the device for its status from a one-shot
 * timer thread. A successful reply queues viewUpdate on the event thread, which copies
 * device.status into the labels. Later combo selections only re-read that same stored status; they
 * send no new request.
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

public class DlgStatus extends JDialog {
	/**
	 * Points at the most recently initialised dialog. It is set in _init, not at construction
	 * start, so sharedInstance returns null until the first dialog has been built. The button and
	 * alert callbacks reach the dialog through this field.
	 */
	private static DlgStatus instance = null;
	/**
	 * Guards the combo listeners: they are attached in the constructor before _init runs, so any
	 * selection event raised earlier is ignored rather than reading device while it is still null.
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
	 * Set once in _init from the constructor's argument; every label update reads its nested
	 * status object.
	 */
	public Device device;
	/**
	 * Socket names from the last viewUpdate, used as the socket combo's items; index i in this
	 * array is treated as index i in sockStatusList.
	 */
	private String[] strSockName;
	private JLabel lblSystemTime;
	private JLabel lblUartNo;
	private JComboBox<String> combUartNo;
	
	public static DlgStatus sharedInstance() {
		return instance;
	}
	/**
	 * Builds the whole component tree first and calls _init only at the end, because _init and the
	 * handlers it can trigger write to labels that must already exist. The constructor does not
	 * make the dialog visible; as it is modal, the caller's setVisible(true) will block.
	 */
	public DlgStatus(Rectangle bounds, String title, Device dev) {
		setResizable(false);
		setTitle(Lang.DEVICESSTATUS[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		// Fixes the size at 868x384 first; the next line keeps that size and moves the window
		// relative to the centre of the caller-supplied bounds.
		setBounds(100, 100, 868, 384);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// A null layout means every child's setBounds call is its final position and size; moving
		// one label means editing its coordinates by hand.
		contentPanel.setLayout(null);
		{
			JPanel systemPanel = new JPanel();
			systemPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SYSTEM[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
			systemPanel.setBounds(10, 10, 223, 326);
			contentPanel.add(systemPanel);
			systemPanel.setLayout(null);
			{
				// Empty until _init sets a product image icon.
				lblProductPic = new JLabel("");
				lblProductPic.setHorizontalAlignment(SwingConstants.CENTER);
				lblProductPic.setBounds(10, 26, 199, 133);
				systemPanel.add(lblProductPic);
			}
			{
				// Each title label is static text in the current language; the matching value
				// label beside it is filled later by viewUpdate.
				JLabel lblProductIdTitle = new JLabel(Lang.PRODUCTID[Lang.lang]+":");
				lblProductIdTitle.setBounds(10, 166, 118, 15);
				systemPanel.add(lblProductIdTitle);
			}
			{
				lblProductID = new JLabel("");
				lblProductID.setHorizontalAlignment(SwingConstants.RIGHT);
				lblProductID.setBounds(121, 166, 88, 15);
				systemPanel.add(lblProductID);
			}
			{
				JLabel lblSwVersionTitle = new JLabel(Lang.SOFTWAREVER[Lang.lang]+":");
				lblSwVersionTitle.setBounds(10, 189, 127, 15);
				systemPanel.add(lblSwVersionTitle);
			}
			{
				lblSwVersion = new JLabel("");
				lblSwVersion.setHorizontalAlignment(SwingConstants.RIGHT);
				lblSwVersion.setBounds(137, 189, 72, 15);
				systemPanel.add(lblSwVersion);
			}
			{
				JLabel lblUpTimeTitle = new JLabel(Lang.UPTIME[Lang.lang]+":");
				lblUpTimeTitle.setBounds(10, 238, 73, 15);
				systemPanel.add(lblUpTimeTitle);
			}
			{
				lblUpTime = new JLabel("");
				lblUpTime.setHorizontalAlignment(SwingConstants.RIGHT);
				lblUpTime.setBounds(93, 238, 116, 15);
				systemPanel.add(lblUpTime);
			}
			{
				JLabel lblTotalFreeMemory = new JLabel(Lang.FREEMEMORY[Lang.lang]+":");
				lblTotalFreeMemory.setBounds(10, 263, 127, 15);
				systemPanel.add(lblTotalFreeMemory);
			}
			{
				lblFreeMemory = new JLabel("");
				lblFreeMemory.setHorizontalAlignment(SwingConstants.RIGHT);
				lblFreeMemory.setBounds(137, 263, 72, 15);
				systemPanel.add(lblFreeMemory);
			}
			{
				JLabel lblMaxBlockSizeTitle = new JLabel(Lang.MAXBLOCKSIZE[Lang.lang]+":");
				lblMaxBlockSizeTitle.setBounds(10, 288, 127, 15);
				systemPanel.add(lblMaxBlockSizeTitle);
			}
			{
				lblMaxBlockSize = new JLabel("");
				lblMaxBlockSize.setHorizontalAlignment(SwingConstants.RIGHT);
				lblMaxBlockSize.setBounds(137, 288, 72, 15);
				systemPanel.add(lblMaxBlockSize);
			}
			{
				JLabel lblRTCTime = new JLabel(Lang.RTCTIME[Lang.lang]+":");
				lblRTCTime.setBounds(10, 214, 73, 15);
				systemPanel.add(lblRTCTime);
			}
			{
				lblSystemTime = new JLabel("");
				lblSystemTime.setHorizontalAlignment(SwingConstants.RIGHT);
				lblSystemTime.setBounds(58, 214, 151, 15);
				systemPanel.add(lblSystemTime);
			}
		}
		{
			JPanel networkPanel = new JPanel();
			networkPanel.setLayout(null);
			networkPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.NETWORK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			networkPanel.setBounds(241, 10, 293, 176);
			contentPanel.add(networkPanel);
			{
				JLabel lblIpAddressTitle = new JLabel(Lang.IPADRESS[Lang.lang]+":");
				lblIpAddressTitle.setBounds(10, 76, 77, 15);
				networkPanel.add(lblIpAddressTitle);
			}
			{
				lblIpAddress = new JLabel("");
				lblIpAddress.setHorizontalAlignment(SwingConstants.RIGHT);
				lblIpAddress.setBounds(156, 76, 123, 15);
				networkPanel.add(lblIpAddress);
			}
			{
				JLabel lblGatewayTitle = new JLabel(Lang.GATEWAY[Lang.lang]+":");
				lblGatewayTitle.setBounds(10, 101, 77, 15);
				networkPanel.add(lblGatewayTitle);
			}
			{
				lblGateway = new JLabel("");
				lblGateway.setHorizontalAlignment(SwingConstants.RIGHT);
				lblGateway.setBounds(156, 101, 123, 15);
				networkPanel.add(lblGateway);
			}
			{
				JLabel lblHostNameTitle = new JLabel(Lang.HOSTNAME[Lang.lang]+":");
				lblHostNameTitle.setBounds(10, 27, 77, 15);
				networkPanel.add(lblHostNameTitle);
			}
			{
				lblHostName = new JLabel("");
				lblHostName.setHorizontalAlignment(SwingConstants.RIGHT);
				lblHostName.setBounds(156, 27, 123, 15);
				networkPanel.add(lblHostName);
			}
			{
				JLabel lblDnsTitle = new JLabel(Lang.DNS[Lang.lang]+":");
				lblDnsTitle.setBounds(10, 126, 77, 15);
				networkPanel.add(lblDnsTitle);
			}
			{
				lblDns = new JLabel("");
				lblDns.setHorizontalAlignment(SwingConstants.RIGHT);
				lblDns.setBounds(156, 126, 123, 15);
				networkPanel.add(lblDns);
			}
			{
				JLabel lblMacTitle = new JLabel(Lang.MAC[Lang.lang]+":");
				lblMacTitle.setBounds(10, 151, 96, 15);
				networkPanel.add(lblMacTitle);
			}
			{
				lblMac = new JLabel("");
				lblMac.setHorizontalAlignment(SwingConstants.RIGHT);
				lblMac.setBounds(156, 151, 123, 15);
				networkPanel.add(lblMac);
			}
			{
				JLabel lblDhcpEnTitle = new JLabel(Lang.DHCP[Lang.lang]+":");
				lblDhcpEnTitle.setBounds(10, 52, 77, 15);
				networkPanel.add(lblDhcpEnTitle);
			}
			{
				lblDhcpEn = new JLabel("");
				lblDhcpEn.setHorizontalAlignment(SwingConstants.RIGHT);
				lblDhcpEn.setBounds(156, 52, 123, 15);
				networkPanel.add(lblDhcpEn);
			}
		}
		{
			JPanel uartPanel = new JPanel();
			uartPanel.setLayout(null);
			uartPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.UART[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			uartPanel.setBounds(241, 187, 293, 149);
			contentPanel.add(uartPanel);
			{
				// The UART value labels have no separate title labels: viewUpdate and
				// combUartNoChanged write the localised caption and the value into one string,
				// such as a receive-bytes caption followed by ": " and the count.
				lblConfig = new JLabel("");
				lblConfig.setBounds(14, 46, 210, 15);
				uartPanel.add(lblConfig);
			}
			{
				lblUartRecvByte = new JLabel("");
				lblUartRecvByte.setBounds(14, 71, 145, 15);
				uartPanel.add(lblUartRecvByte);
			}
			{
				lblUartRecvFrame = new JLabel("");
				lblUartRecvFrame.setBounds(169, 71, 114, 15);
				uartPanel.add(lblUartRecvFrame);
			}
			{
				lblUartSendByte = new JLabel("");
				lblUartSendByte.setBounds(14, 96, 145, 15);
				uartPanel.add(lblUartSendByte);
			}
			{
				lblUartSendFrame = new JLabel("");
				lblUartSendFrame.setBounds(169, 96, 114, 15);
				uartPanel.add(lblUartSendFrame);
			}
			{
				lblUartFailByte = new JLabel("");
				lblUartFailByte.setBounds(14, 121, 145, 15);
				uartPanel.add(lblUartFailByte);
			}
			{
				lblUartFailFrame = new JLabel("");
				lblUartFailFrame.setBounds(169, 121, 114, 15);
				uartPanel.add(lblUartFailFrame);
			}
			
			lblUartNo = new JLabel(Lang.UARTNO[Lang.lang]+":");
			lblUartNo.setBounds(14, 22, 94, 15);
			uartPanel.add(lblUartNo);
			
			// Its items are created in _init, one for each entry of uartStatus, so a selected
			// index maps directly to a uartStatus index.
			combUartNo = new JComboBox<String>();
			combUartNo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Only SELECTED events are handled; the DESELECTED event for the old item is
					// ignored so the labels are not redrawn twice for one change.
					if(e.getStateChange()==ItemEvent.SELECTED) {
						combUartNoChanged(device);
					}
				}
			});
			combUartNo.setBounds(189, 19, 94, 21);
			uartPanel.add(combUartNo);
		}
		{
			JPanel sockPanel = new JPanel();
			sockPanel.setLayout(null);
			sockPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SOCK[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			sockPanel.setBounds(544, 10, 308, 213);
			{
				JLabel lblSockNameTitle = new JLabel(Lang.SOCKNAME[Lang.lang]+":");
				lblSockNameTitle.setBounds(10, 26, 94, 15);
				sockPanel.add(lblSockNameTitle);
			}
			{
				combSockName = new JComboBox<String>();
				combSockName.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						if(e.getStateChange()==ItemEvent.SELECTED) {
							// Passes the dialog's device field, which is read when the event
							// fires, not when the listener is created.
							combSockNameChanged(device);
						}
					}
				});
				combSockName.setBounds(204, 23, 94, 21);
				sockPanel.add(combSockName);
			}
			{
				JLabel lblProtocolTitle = new JLabel(Lang.PROTO[Lang.lang]+":");
				lblProtocolTitle.setBounds(10, 51, 94, 15);
				sockPanel.add(lblProtocolTitle);
			}
			{
				lblProtocol = new JLabel("");
				lblProtocol.setHorizontalAlignment(SwingConstants.RIGHT);
				lblProtocol.setBounds(181, 51, 117, 15);
				sockPanel.add(lblProtocol);
			}
			{
				JLabel lblStatusTitle = new JLabel(Lang.STATUS[Lang.lang]+":");
				lblStatusTitle.setBounds(10, 76, 94, 15);
				sockPanel.add(lblStatusTitle);
			}
			{
				lblStatus = new JLabel("");
				lblStatus.setHorizontalAlignment(SwingConstants.RIGHT);
				lblStatus.setBounds(181, 76, 117, 15);
				sockPanel.add(lblStatus);
			}
			{
				lblSpecConnectIp = new JLabel(Lang.CLIENTIP[Lang.lang]+":");
				lblSpecConnectIp.setBounds(10, 101, 94, 15);
				sockPanel.add(lblSpecConnectIp);
			}
			{
				lblConnectIp = new JLabel("");
				lblConnectIp.setHorizontalAlignment(SwingConstants.RIGHT);
				lblConnectIp.setBounds(114, 101, 184, 15);
				sockPanel.add(lblConnectIp);
			}
			// The socket panel is added to contentPanel part way through building it; the labels
			// added after this line still appear because they are added to the same panel object.
			contentPanel.add(sockPanel);
			{
				lblSockRecvByte = new JLabel("");
				lblSockRecvByte.setBounds(10, 126, 150, 15);
				sockPanel.add(lblSockRecvByte);
			}
			{
				lblSockRecvFrame = new JLabel("");
				lblSockRecvFrame.setBounds(170, 126, 128, 15);
				sockPanel.add(lblSockRecvFrame);
			}
			{
				lblSockSendByte = new JLabel("");
				lblSockSendByte.setBounds(10, 151, 150, 15);
				sockPanel.add(lblSockSendByte);
			}
			{
				lblSockSendFrame = new JLabel("");
				lblSockSendFrame.setBounds(170, 151, 128, 15);
				sockPanel.add(lblSockSendFrame);
			}
			{
				lblSockFailByte = new JLabel("");
				lblSockFailByte.setBounds(10, 176, 150, 15);
				sockPanel.add(lblSockFailByte);
			}
			{
				lblSockFailFrame = new JLabel("");
				lblSockFailFrame.setBounds(170, 176, 128, 15);
				sockPanel.add(lblSockFailFrame);
			}
		}
		{
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(null);
			buttonPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			buttonPanel.setBounds(544, 245, 308, 87);
			contentPanel.add(buttonPanel);
			JButton btnReload = new JButton(Lang.RELOAD[Lang.lang]);
			btnReload.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The confirm alert takes its position from the static instance, which is this
					// dialog once _init has run.
					DlgAlert alert = new DlgAlert(instance.getBounds(), 
							DlgAlert.ALERT_TYPE_CONFIRM,
							Lang.ALERTCONFIRM[Lang.lang],
							Lang.ALERTRELOAD[Lang.lang],
							new DlgAlertCB() {
								public void cb(int state) {
									// state 1: confirmed
									if(state == DlgAlert.ALERT_STATE_CONFIRM) {
										// The dialog is closed only when the reload reply reports
										// state 0; for any other state it stays open and nothing
										// is logged.
										DevHelper.doReload(device, new JcmdCB() {
											public void cb(int state, Object obj) {
												if(state==0) {
													ELog.Log(ELog.BOTHLOG, "Reload Device "+device.status.mac);
													device.closeClientChannel();
													instance.setVisible(false);
												}
											}});
									} else {
										System.out.println("Alert Canceled");
									}}});
					alert.setVisible(true);
				}
			});
			btnReload.setBounds(10, 15, 138, 23);
			buttonPanel.add(btnReload);
			JButton btnRestart = new JButton(Lang.RESTART[Lang.lang]);
			btnRestart.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DlgAlert alert = new DlgAlert(instance.getBounds(), 
							DlgAlert.ALERT_TYPE_CONFIRM,
							Lang.ALERTCONFIRM[Lang.lang],
							Lang.ALERTRESTART[Lang.lang],
							new DlgAlertCB() {
								public void cb(int state) {
									// state 1: confirmed
									if(state == DlgAlert.ALERT_STATE_CONFIRM) {
										// The restart request is sent with no callback, so the
										// lines after it log, close the device's client channel
										// and hide the dialog straight away, whatever the device
										// answers.
										DevHelper.doRestart(device, null);
										ELog.Log(ELog.BOTHLOG, "Restart Device "+device.status.mac);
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
			buttonPanel.add(btnRestart);
			JButton btnEdit = new JButton(Lang.EDIT[Lang.lang]);
			btnEdit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens the edit dialog for the constructor's dev argument, positioned from
					// this dialog's bounds (getBounds here resolves to DlgStatus, as the listener
					// has no such method).
					DlgHelper.showDlgEdit(dev, getBounds());
					ELog.Log(ELog.BOTHLOG, "To Edit Device "+device.status.mac);
				}
			});
			btnEdit.setBounds(175, 16, 123, 57);
			buttonPanel.add(btnEdit);
		}
		
		_init(dev);
	}
	/**
	 * Order matters: device, instance and inited are set before the UART combo is filled, so a
	 * selection event raised by setModel or setSelectedIndex can already read the device's status.
	 */
	private void _init(final Device dev) {
		device = dev;
		instance = this;
		inited = true;
		// The image path is the resource folder, then "Pictures/", then the file name DevType
		// picks from the product and customer IDs.
		lblProductPic.setIcon(new ImageIcon(Resource.resFold+"Pictures/"+DevType.pictureFile(device.status.productID, device.status.custID)));
		// One entry for each UART in the status array, numbered from 1; for example, two UART
		// entries give "UART 1" and "UART 2".
		String[] list = new String[dev.status.uartStatus.length];
		for(int i=0; i<dev.status.uartStatus.length; i++) {
			list[i] = "UART "+(i+1);
		}
		combUartNo.setModel(new DefaultComboBoxModel<String>(list));
		combUartNo.setSelectedIndex(0);
		// With a single UART there is nothing to choose, so the combo is disabled; it is
		// re-enabled otherwise in case the combo had been disabled before.
		if(list.length==1) {
			combUartNo.setEnabled(false);
		} else {
			combUartNo.setEnabled(true);
		}
		// Shows a waiting view over this dialog while the status request is in flight. The dialog
		// and the device MAC are passed along with the 25000 value.
		Waiting.showView(getBounds(), 25000, this, device.status.mac);
		// The status request runs on a java.util.Timer thread after 500 ms, so the constructor
		// returns and the caller can show the dialog without waiting for the device.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				DevHelper.doGetStatus(device, new JcmdCB() {
					public void cb(int state, Object obj) {
						if(state == 0) {
							SwingUtilities.invokeLater(new Runnable() { // the fields are the event thread's
								public void run() {
									viewUpdate(); // to set status infomations
								}
							});
							// Called on the callback's own thread right after the label update is
							// queued, so the waiting view may close before the queued update has
							// run.
							Waiting.hideView();
						} else {
							// On any non-zero state the user gets a connection-failed alert, and
							// this status dialog is hidden instead of being left with empty
							// labels.
							DlgAlert alert = new DlgAlert(DlgStatus.this.getBounds(), 
									DlgAlert.ALERT_TYPE_ALERT, 
									Lang.ALERTCONNFAILED[Lang.lang],
									Lang.ALERTDOAGAIN[Lang.lang],
									null);
													Waiting.hideView();
													alert.setVisible(true);
													DlgStatus.this.setVisible(false);
						}}});
				// The task runs only once; cancelling the timer from inside its own task lets the
				// timer thread end once this run is over.
				timer.cancel();
			}
		}, 500);
		
	}
	/**
	 * Copies every field of device.status into the labels. Call it on the event thread after a
	 * successful status reply, since it reads uartStatus and sockStatusList and assumes they are
	 * filled.
	 */
	public void viewUpdate() {
		// Prefers the customer ID when there is one. For example, custID "" or null shows
		// productID, while any non-empty custID replaces it.
		if(device.status.custID==null || device.status.custID.equals("")) {
			lblProductID.setText(device.status.productID);
		} else {
			lblProductID.setText(device.status.custID);	
		}
		lblSwVersion.setText(device.status.swVer);
		lblSystemTime.setText(device.status.systemTime);
		lblUpTime.setText(device.status.upTime);
		// Numeric memory values are turned into strings by concatenation with "".
		lblFreeMemory.setText(device.status.freeMemory+"");
		lblMaxBlockSize.setText(device.status.maxBlockSize+"");
		lblIpAddress.setText(device.status.ipAddress);
		lblGateway.setText(device.status.gateWay);
		lblHostName.setText(device.status.hostName);
		lblDns.setText(device.status.dns);
		lblMac.setText(device.status.mac);
		// The DHCP state is shown as the literal English words Enable or Disable, not a Lang
		// entry.
		lblDhcpEn.setText(device.status.dhcpEn?"Enable":"Disable");
		
		int uartNo = combUartNo.getSelectedIndex(); // 串口号
		// The UART block repeats combUartNoChanged's text, so the captions and values stay
		// identical whichever path fills them.
		lblConfig.setText(Lang.CONFIG[Lang.lang]+": "+device.status.uartStatus[uartNo].uartCfg);
		lblUartRecvByte.setText(Lang.RECVBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvByte);
		lblUartRecvFrame.setText(Lang.RECVFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvFrame);
		lblUartSendByte.setText(Lang.SENDBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendByte);
		lblUartSendFrame.setText(Lang.SENDFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendFrame);
		lblUartFailByte.setText(Lang.FAILBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailByte);
		lblUartFailFrame.setText(Lang.FAILFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailFrame);
		
		// The socket combo is rebuilt only when the device reports at least one socket name; with
		// none, the combo and socket labels keep what they showed before.
		strSockName = DevHelper.getStatusStrSockName(device);
		if(strSockName.length>0) {
			combSockName.setModel(new DefaultComboBoxModel<String>(strSockName));
			combSockName.setSelectedIndex(0);
			// Called directly because replacing the model and selecting index 0 may raise no
			// SELECTED event, which would leave the socket labels unfilled.
			combSockNameChanged(device);
		}
	}
	/**
	 * Re-reads the chosen UART's counters from the already stored status; it sends no request, so
	 * the numbers stay as of the last viewUpdate. The dev argument is unused; the device field is
	 * read instead.
	 */
	private void combUartNoChanged(Device dev) {
		if(!inited) return;

		int uartNo = combUartNo.getSelectedIndex(); // 串口号
		lblConfig.setText(Lang.CONFIG[Lang.lang]+": "+device.status.uartStatus[uartNo].uartCfg);
		lblUartRecvByte.setText(Lang.RECVBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvByte);
		lblUartRecvFrame.setText(Lang.RECVFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartRecvFrame);
		lblUartSendByte.setText(Lang.SENDBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendByte);
		lblUartSendFrame.setText(Lang.SENDFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartSendFrame);
		lblUartFailByte.setText(Lang.FAILBYTES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailByte);
		lblUartFailFrame.setText(Lang.FAILFRAMES[Lang.lang]+": "+device.status.uartStatus[uartNo].uartFailFrame);
		
	}
	/**
	 * Fills the socket labels from sockStatusList for the combo's current index.
	 */
	private void combSockNameChanged(Device dev) {		
		if(!inited) return;
		int num = dev.status.sockStatusList.size();
		int sel = combSockName.getSelectedIndex();
		// An index outside the list falls back to the first socket. For example, with 3 sockets, a
		// selection of -1 (nothing selected) or 3 becomes 0.
		if(sel<0 || sel>=num) {
			sel = 0;
		}
		SockStatus sock = dev.status.sockStatusList.get(sel);
		lblProtocol.setText(sock.protocol);
		lblStatus.setText(sock.status);
		// Server-side protocols (TCP-SERVER, UDP-SERVER, TELNETD) label the address as the
		// client's IP; every other protocol labels it as the server's IP. The same clientIp field
		// fills the value label in both cases.
		if(sock.protocol.equals("TCP-SERVER")
			|| sock.protocol.equals("UDP-SERVER")
			|| sock.protocol.equals("TELNETD")) {
			lblSpecConnectIp.setText(Lang.CLIENTIP[Lang.lang]+": ");
		} else {
			lblSpecConnectIp.setText(Lang.SERVERIP[Lang.lang]+": ");
		}
		lblConnectIp.setText(sock.clientIp);
		// As with the UART block, each counter label holds the localised caption and the value in
		// one string.
		lblSockRecvByte.setText(Lang.RECVBYTES[Lang.lang]+": "+sock.recvByte);
		lblSockRecvFrame.setText(Lang.RECVFRAMES[Lang.lang]+": "+sock.recvFrame);
		lblSockSendByte.setText(Lang.SENDBYTES[Lang.lang]+": "+sock.sendByte);
		lblSockSendFrame.setText(Lang.SENDFRAMES[Lang.lang]+": "+sock.sendFrame);
		lblSockFailByte.setText(Lang.FAILBYTES[Lang.lang]+": "+sock.failByte);
		lblSockFailFrame.setText(Lang.FAILFRAMES[Lang.lang]+": "+sock.failFrame);
	}
	/**
	 * Public so other code can report a device timeout. The alert's message template is formatted
	 * with the device MAC.
	 */
	public void showAlertTimeout() {
		String word = String.format(Lang.ALERTDEVICETIMEOUT[Lang.lang], device.status.mac);
		
		DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
				Lang.ALERT[Lang.lang], word, new DlgAlertCB() {
					// The callback hides the dialog whatever state the alert returns, since a
					// timeout alert has only one outcome here.
					public void cb(int state) {
						instance.setVisible(false);
					}});
		alert.setVisible(true);
	}
	
}
