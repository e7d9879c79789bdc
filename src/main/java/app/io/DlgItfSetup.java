/*
 * Modal Swing dialog that chooses how a DevIO connects to a device: as a TCP server, as a TCP
 * client, or over a serial port, with an optional device MAC set first. Connect reads the fields
 * of the selected tab, sets devIO's protocol and Modbus id, installs the matching adapter, then
 * calls initData and startRefresh. Any exception on that path shows an alert and keeps the dialog
 * open. Disconnect closes and drops devIO.adapt. The caller reads isOK after the blocking
 * setVisible(true) returns.
 */
package app.io;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import main.Lang;

import ui.DlgAlert;
import ui.Waiting;

import util.EUtil;

public class DlgItfSetup extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtTcpsLocalPort;
	private JComboBox<String> combTcpsProto;
	private JTextField txtTcpcLocalPort;
	private JTextField txtServAddr;
	private JComboBox<String> combTcpcProto;
	private JTextField txtServPort;
	private JButton btnDisconnect;
	private JButton btnConnect;
	private JTabbedPane tabbedPane;
	private JTextField txtTcpsDevID;
	private JTextField txtTcpcDevID;
	private JCheckBox chckLocalPort;
	private JComboBox<String> combBaud;
	private JComboBox<String> combDatabits;
	private JComboBox<String> combStopbits;
	private JComboBox<String> combParity;
	private JComboBox<String> combComPort;
	
	/**
	 * Result code: stays 0 until a button sets it, becomes 1 after a successful connect and -1
	 * after disconnect; Cancel leaves it unchanged.
	 */
	public int isOK = 0;
	private JTextField txtDevMac;

	/**
	 * Create the dialog.
	 */
	public DlgItfSetup(Rectangle bounds, FMAppIO appIO, DevIO devIO) {
		// Modal, so a caller's setVisible(true) blocks until one of the buttons hides the dialog.
		setModal(true);
		setBounds(100, 100, 482, 413);
		// The dialog's own size is set first so EUtil.uiBoundFit can place that size around the
		// centre of the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: every child is placed by its explicit setBounds call.
		contentPanel.setLayout(null);
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		// Tabs are added in the order server, client, UART, and the Connect handler relies on
		// exactly these indices 0, 1 and other.
		tabbedPane.setBounds(14, 61, 441, 255);
		contentPanel.add(tabbedPane);
		
		{
			JPanel pnlTcpServer = new JPanel();
			tabbedPane.addTab("TCP Server", null, pnlTcpServer, null);
			pnlTcpServer.setLayout(null);
			
			JLabel lblNewLabel = new JLabel(Lang.LOCALPORT[Lang.lang] + ":");
			lblNewLabel.setBounds(14, 26, 147, 18);
			pnlTcpServer.add(lblNewLabel);
			
			txtTcpsLocalPort = new JTextField();
			txtTcpsLocalPort.setBounds(208, 23, 214, 24);
			pnlTcpServer.add(txtTcpsLocalPort);
			txtTcpsLocalPort.setColumns(10);
			
			JLabel lblNewLabel_1 = new JLabel(Lang.PROTO[Lang.lang] + ":");
			lblNewLabel_1.setBounds(14, 76, 147, 18);
			pnlTcpServer.add(lblNewLabel_1);
			
			combTcpsProto = new JComboBox<String>();
			combTcpsProto.setModel(new DefaultComboBoxModel<String>(new String[] {"Modbus RTU", "Modbus TCP"}));
			// Only SELECTED events act, so the DESELECTED event that pairs with each change is
			// ignored; index 0 (Modbus RTU) disables the device id field and any other choice
			// enables it.
			combTcpsProto.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if (combTcpsProto.getSelectedIndex()==0) {
							EUtil.textDisable(txtTcpsDevID);
						} else {
							EUtil.textEnable(txtTcpsDevID);
						}
					}
				}
			});
			combTcpsProto.setBounds(208, 73, 214, 24);
			pnlTcpServer.add(combTcpsProto);
			
			JLabel label = new JLabel(Lang.DEVID[Lang.lang] + ":");
			label.setBounds(14, 123, 147, 18);
			pnlTcpServer.add(label);
			
			txtTcpsDevID = new JTextField();
			// Starts disabled to match the default RTU selection, because the listener fires only
			// on a later change.
			txtTcpsDevID.setEnabled(false);
			txtTcpsDevID.setEditable(false);
			txtTcpsDevID.setColumns(10);
			txtTcpsDevID.setBounds(208, 120, 214, 24);
			pnlTcpServer.add(txtTcpsDevID);
		}
		{
			JPanel pnlTcpClient = new JPanel();
			tabbedPane.addTab("TCP Client", null, pnlTcpClient, null);
			pnlTcpClient.setLayout(null);
			
			txtTcpcLocalPort = new JTextField();
			// Disabled until the local-port checkbox is ticked.
			txtTcpcLocalPort.setEnabled(false);
			txtTcpcLocalPort.setEditable(false);
			txtTcpcLocalPort.setColumns(10);
			txtTcpcLocalPort.setBounds(214, 93, 196, 24);
			pnlTcpClient.add(txtTcpcLocalPort);
			
			JLabel label = new JLabel(Lang.PROTO[Lang.lang] + ":");
			label.setBounds(14, 135, 154, 18);
			pnlTcpClient.add(label);
			
			txtTcpcDevID = new JTextField();
			txtTcpcDevID.setColumns(10);
			txtTcpcDevID.setBounds(214, 171, 196, 24);
			pnlTcpClient.add(txtTcpcDevID);
			
			// Same initial state as the server tab: RTU is selected by default, so the device id
			// starts disabled.
			EUtil.textDisable(txtTcpcDevID);
			
			combTcpcProto = new JComboBox<String>();
			combTcpcProto.setModel(new DefaultComboBoxModel<String>(new String[] {"Modbus RTU", "Modbus TCP"}));
			combTcpcProto.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if (combTcpcProto.getSelectedIndex()==0) {
							EUtil.textDisable(txtTcpcDevID);
						} else {
							EUtil.textEnable(txtTcpcDevID);
						}
					}
				}
			});
			combTcpcProto.setBounds(214, 132, 196, 24);
			pnlTcpClient.add(combTcpcProto);
			
			JLabel lblServerAddress = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
			lblServerAddress.setBounds(14, 18, 175, 18);
			pnlTcpClient.add(lblServerAddress);
			
			txtServAddr = new JTextField();
			txtServAddr.setColumns(10);
			txtServAddr.setBounds(214, 15, 196, 24);
			pnlTcpClient.add(txtServAddr);
			
			JLabel label_1 = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
			label_1.setBounds(14, 57, 175, 18);
			pnlTcpClient.add(label_1);
			
			txtServPort = new JTextField();
			txtServPort.setColumns(10);
			txtServPort.setBounds(214, 54, 196, 24);
			pnlTcpClient.add(txtServPort);
			
			chckLocalPort = new JCheckBox(Lang.LOCALPORT[Lang.lang]);
			chckLocalPort.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					if(chckLocalPort.isSelected()){
						EUtil.textEnable(txtTcpcLocalPort);
					}
					else {
						EUtil.textDisable(txtTcpcLocalPort);
					}
				}
			});
			chckLocalPort.setBounds(10, 92, 133, 27);
			pnlTcpClient.add(chckLocalPort);
			
			JLabel label_2 = new JLabel(Lang.DEVID[Lang.lang] + ":");
			label_2.setBounds(14, 174, 175, 18);
			pnlTcpClient.add(label_2);
		}
		
		// Declared outside the UART block and final so the Connect listener can read it.
		final JComboBox<String> combUartProto = new JComboBox<String>();
		{
			JPanel pnlUart = new JPanel();
			tabbedPane.addTab("UART", null, pnlUart, null);
			pnlUart.setLayout(null);
			
			JLabel lblBaudreate = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
			lblBaudreate.setBounds(14, 50, 175, 18);
			pnlUart.add(lblBaudreate);
			
			combBaud = new JComboBox<String>();
			combBaud.setModel(new DefaultComboBoxModel<String>(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"}));
			// Index 3 selects "9600"; below, databits index 3 is "8", stopbits index 0 is "1" and
			// parity index 0 is "NONE".
			combBaud.setSelectedIndex(3);
			combBaud.setBounds(219, 47, 186, 24);
			pnlUart.add(combBaud);
			
			JLabel lblDatabits = new JLabel(Lang.DATABITS[Lang.lang] + ":");
			lblDatabits.setBounds(14, 84, 175, 18);
			pnlUart.add(lblDatabits);
			
			combDatabits = new JComboBox<String>();
			combDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {"5", "6", "7", "8"}));
			combDatabits.setSelectedIndex(3);
			combDatabits.setBounds(219, 81, 186, 24);
			pnlUart.add(combDatabits);
			
			JLabel lblStopbits = new JLabel(Lang.STOPBITS[Lang.lang] + ":");
			lblStopbits.setBounds(14, 118, 175, 18);
			pnlUart.add(lblStopbits);
			
			combStopbits = new JComboBox<String>();
			combStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
			combStopbits.setSelectedIndex(0);
			combStopbits.setBounds(219, 115, 186, 24);
			pnlUart.add(combStopbits);
			
			JLabel lblParity = new JLabel(Lang.PARITY[Lang.lang] + ":");
			lblParity.setBounds(14, 152, 175, 18);
			pnlUart.add(lblParity);
			
			combParity = new JComboBox<String>();
			combParity.setModel(new DefaultComboBoxModel<String>(new String[] {"NONE", "EVEN", "ODD"}));
			combParity.setSelectedIndex(0);
			combParity.setBounds(219, 149, 186, 24);
			pnlUart.add(combParity);
			
			JLabel lblProto = new JLabel(Lang.PROTO[Lang.lang] + ":");
			lblProto.setBounds(14, 186, 175, 18);
			pnlUart.add(lblProto);
			
			// Disabled and fixed at index 0, so the UART path always sends "Modbus RTU" as the
			// protocol.
			combUartProto.setEnabled(false);
			combUartProto.setModel(new DefaultComboBoxModel<String>(new String[] {"Modbus RTU", "Modbus TCP"}));
			combUartProto.setSelectedIndex(0);
			combUartProto.setBounds(219, 183, 186, 24);
			pnlUart.add(combUartProto);
			
			JLabel lblComPort = new JLabel(Lang.COMPORT[Lang.lang] + ":");
			lblComPort.setBounds(14, 13, 175, 18);
			pnlUart.add(lblComPort);
			
			// Left empty until Refresh is pressed, so getSelectedItem returns null before then.
			combComPort = new JComboBox<String>();
			combComPort.setBounds(219, 10, 132, 24);
			pnlUart.add(combComPort);
			
			
			JButton btnPortUpdate = new JButton("Refresh");
			btnPortUpdate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Replaces the whole model with current port names; with zero ports the combo
					// becomes empty and nothing is selected.
					String[] comList = getPcUartList();
					combComPort.setModel(new DefaultComboBoxModel<String>(comList));
					if (comList.length > 0) {
						combComPort.setSelectedIndex(0);
					}
				}
			});
			btnPortUpdate.setActionCommand("OK");
			btnPortUpdate.setBounds(366, 9, 39, 27);
			pnlUart.add(btnPortUpdate);
		}
		
		// Final because its own listener and the Connect listener both read it.
		final JCheckBox chckSetMac = new JCheckBox(Lang.SETDEVMAC[Lang.lang] + ":");
		chckSetMac.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(chckSetMac.isSelected()){
					EUtil.textEnable(txtDevMac);
				}
				else {
					EUtil.textDisable(txtDevMac);
				}
			}
		});
		chckSetMac.setBounds(14, 15, 166, 27);
		contentPanel.add(chckSetMac);
		
		txtDevMac = new JTextField();
		txtDevMac.setEnabled(false);
		txtDevMac.setEditable(false);
		txtDevMac.setBounds(207, 16, 243, 24);
		contentPanel.add(txtDevMac);
		txtDevMac.setColumns(10);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(0, 52, 464, 10);
		contentPanel.add(separator);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		btnConnect = new JButton(Lang.CONNECT[Lang.lang]);
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String mac = "";
				// The MAC is applied only when the box is ticked and the text is non-empty, and it
				// is set before the connection attempt, so it stays set even if connecting fails.
				if(chckSetMac.isSelected()){
					mac = txtDevMac.getText();
					if(mac != null && !mac.equals("")){
						devIO.setDevMac(mac);
					}
				}
				
				// Called before any field is parsed; the catch below calls Waiting.hideView on
				// failure.
				appIO.waitForConnect();
				
				// tab index: 0 = TCP server, 1 = TCP client, otherwise UART
				int selPnl = tabbedPane.getSelectedIndex();
				try{
					if (selPnl == 0){
						// Empty or non-numeric text throws NumberFormatException, which reaches
						// the outer catch: alert shown, dialog stays open, isOK unchanged.
						int localPort = Integer.parseInt(txtTcpsLocalPort.getText());
						devIO.protocol = (String)(combTcpsProto.getSelectedItem());
						
						String strTmp = txtTcpsDevID.getText();
						// The field is read whether or not it is enabled; a blank value leaves
						// devIO.modbusDevId at whatever it held before.
						if(strTmp != null && !strTmp.equals("")){
							devIO.modbusDevId = Integer.parseInt(strTmp);
						}
						
						// Protocol and device id are set before the adapter, and initData runs
						// before startRefresh.
						devIO.setAdaptTCPServer(localPort);
						devIO.initData();
						devIO.startRefresh();
					}
					else if (selPnl == 1){
						String servAddr = txtServAddr.getText();
						int servPort = Integer.parseInt(txtServPort.getText());
						
						// Stays 0 when the checkbox is unticked, and that 0 is passed on as the
						// local port.
						int localPort = 0;
						if (chckLocalPort.isSelected()){
							localPort = Integer.parseInt(txtTcpcLocalPort.getText());
						}
						
						devIO.protocol = (String)(combTcpcProto.getSelectedItem());
						
						String strTmp = txtTcpcDevID.getText();
						if(strTmp != null && !strTmp.equals("")){
							devIO.modbusDevId = Integer.parseInt(strTmp);
						}
						
						devIO.setAdaptTCPClient(servAddr, servPort, localPort);
						devIO.initData();
						devIO.startRefresh();
					}
					else {
						// Null when Refresh was never pressed or found no ports; it is passed to
						// setAdaptUART as is.
						String port = (String)(combComPort.getSelectedItem());

						// Fallbacks used only if parsing fails; a failure on baud skips the next
						// two lines, so databits and stopbits keep 8 and 1.
						int baud = 9600;
						int databits = 8;
						int stopbits = 1;
						
						try {
							baud = Integer.parseInt((String)(combBaud.getSelectedItem()));
							databits = Integer.parseInt((String)(combDatabits.getSelectedItem()));
							stopbits = Integer.parseInt((String)(combStopbits.getSelectedItem()));
						} catch(Exception e1) {
							e1.printStackTrace();
						}
						String parity = (String)(combParity.getSelectedItem());

						// Always index 0 here, since the UART protocol combo is disabled.
						devIO.protocol = (String)(combUartProto.getSelectedItem());
						devIO.setAdaptUART(port, baud, databits, stopbits, parity);
						devIO.initData();
						devIO.startRefresh();
					}
				} catch(Exception e1){
					e1.printStackTrace();
					Waiting.hideView();
					DlgAlert alert = new DlgAlert(getBounds(), 1, Lang.ALERTERROR[Lang.lang], Lang.ALERTCONNFAILED[Lang.lang], null);
					alert.setVisible(true);
					return;
				}
				
				// Reached only when every step above completed without throwing.
				setVisible(false);
				isOK = 1;
			}
		});
		
		btnDisconnect = new JButton(Lang.DODISCONNECT[Lang.lang]);
		btnDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closes only an existing, connected adapter, then clears the reference; the
				// dialog still closes with -1 either way.
				if(devIO.adapt != null && devIO.adapt.isConnect()){
					devIO.adapt.doClose();
					devIO.adapt = null;
				}
				setVisible(false);
				isOK = -1;
			}
		});
		btnDisconnect.setActionCommand("OK");
		buttonPane.add(btnDisconnect);
		btnConnect.setActionCommand("OK");
		buttonPane.add(btnConnect);
		// Enter triggers Connect while it is enabled.
		getRootPane().setDefaultButton(btnConnect);
		{
			JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Hides without touching isOK, so the caller sees the prior value, 0 on a
					// fresh dialog.
					setVisible(false);
				}
			});
			btnCancel.setActionCommand("Cancel");
			buttonPane.add(btnCancel);
		}
		
		// Runs after both buttons exist; the connection state is checked once here and the buttons
		// are not updated later.
		init(devIO);
	}
	
	private void init(DevIO devIO) {
		// Exactly one of Connect and Disconnect is enabled: Disconnect when an adapter exists and
		// reports connected, Connect otherwise.
		if(devIO.adapt != null && devIO.adapt.isConnect()){
			btnDisconnect.setEnabled(true);
			btnConnect.setEnabled(false);
		}
		else {
			btnDisconnect.setEnabled(false);
			btnConnect.setEnabled(true);
		}
	}
	
	/**
	 * Maps each serial port identifier to its name in enumeration order; returns an empty array,
	 * never null, when no port is found.
	 */
	private String[] getPcUartList(){
		String[] uartList = null;
				
		ArrayList<CommPortIdentifier> comList = getAvailableSerialPorts();
		int len = comList.size();
		if(len != 0){
			uartList = new String[len];
			for(int i=0; i< len; i++){
				CommPortIdentifier com = comList.get(i);
				uartList[i] = com.getName();
			}
			return uartList;
		}
		
		uartList = new String[0];
		
		return uartList;
	}
	
	/**
	 * Walks every port the comm library reports and keeps only PORT_SERIAL ones; the switch has no
	 * other case, so all other port types are skipped.
	 */
	public ArrayList<CommPortIdentifier> getAvailableSerialPorts() {
		ArrayList<CommPortIdentifier> h = new ArrayList<CommPortIdentifier>();
		Enumeration<?> thePorts = CommPortIdentifier.getPortIdentifiers(); 
		while (thePorts.hasMoreElements()) {
				CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();
				switch (com.getPortType()) {
				case CommPortIdentifier.PORT_SERIAL:
					try {
						h.add(com);
					} catch (Exception e) {
						System.out.println("Failed to open port " +  com.getName()+ e);
					}
				}
		}
		return h;
		
	}
}
