/*
 * Modal dialog that edits the network settings of one device found by UDP broadcast. The
 * constructor lays out fixed-position fields, and init copies the device's current values into
 * them. The DHCP combo's listener switches the four address fields between editable and not. On
 * confirm, each field must be in IP format. updateBCDevice then writes any change into the shared
 * BCDevice, and two command frames built from it by getUpdateCmd and getUpdateCmdOld go out
 * through the shared BroadCastUdp instance before the dialog hides.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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
import javax.swing.border.EmptyBorder;

import main.BCDevice;
import main.BroadCastUdp;
import main.Lang;
import main.Resource;

import util.EUtil;

public class DlgBroadCastEdit extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtMac;
	private JTextField txtIpAddr;
	private JTextField txtGateWay;
	private JTextField txtDns;
	private JComboBox<String> combDhcpEn;
	/**
	 * Device being edited; updateBCDevice writes the new values straight into the object passed in
	 * by the caller.
	 */
	private BCDevice bcDevice;
	private JTextField txtMask;

	/**
	 * bounds is used only for its centre, to place the dialog.
	 */
	public DlgBroadCastEdit(Rectangle bounds, BCDevice bcDev ) {
		setResizable(false);
		bcDevice = bcDev;
		setTitle(Lang.DEVFASTSETTING[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 372, 314);
		// The first setBounds only fixes the 372 by 314 size; the caller's centre and that size go
		// to EUtil.uiBoundFit, whose result becomes the final bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(),bounds.getCenterY(),getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every child is placed by its own setBounds, so moving a row means
		// changing both its label and field coordinates.
		contentPanel.setLayout(null);
		
		JLabel lblMac = new JLabel( Lang.MAC[Lang.lang] + ":");
		lblMac.setBounds(25, 13, 72, 18);
		contentPanel.add(lblMac);
		
		txtMac = new JTextField();
		txtMac.setEditable(false);
		txtMac.setBounds(138, 10, 206, 24);
		contentPanel.add(txtMac);
		txtMac.setColumns(10);
		
		JLabel lblDhcpEn = new JLabel(Lang.DHCP[Lang.lang] + ":");
		lblDhcpEn.setBounds(25, 47, 72, 18);
		contentPanel.add(lblDhcpEn);
		
		combDhcpEn = new JComboBox<>();
		// Index 0 is "Enable" and 1 is "Disable"; init, the listener and updateBCDevice all depend
		// on that order.
		combDhcpEn.setModel(new DefaultComboBoxModel<>(new String[]{"Enable","Disable"}));
		combDhcpEn.setBounds(138, 44, 206, 24);
		combDhcpEn.addItemListener( new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED is handled, so the DESELECTED event Swing sends for the old item
				// on each change does not toggle the fields a second time.
				if( e.getStateChange() == ItemEvent.SELECTED){
					// with DHCP enabled the address fields are not editable
					if( combDhcpEn.getSelectedIndex() == 0 ){
						EUtil.textDisable(txtIpAddr);
						EUtil.textDisable(txtMask);
						EUtil.textDisable(txtGateWay);
						EUtil.textDisable(txtDns);
					}else{
						EUtil.textEnable(txtIpAddr);
						EUtil.textEnable(txtMask);
						EUtil.textEnable(txtGateWay);
						EUtil.textEnable(txtDns);
					}
				}
			}
		});
		
		contentPanel.add(combDhcpEn);
		
		JLabel lblIpAddress = new JLabel(Lang.IPADRESS[Lang.lang] + ":");
		lblIpAddress.setBounds(25, 81, 99, 18);
		contentPanel.add(lblIpAddress);
		
		txtIpAddr = new JTextField();
		txtIpAddr.setColumns(10);
		txtIpAddr.setBounds(138, 78, 206, 24);
		contentPanel.add(txtIpAddr);
		
		JLabel lblGateway = new JLabel( Lang.GATEWAY[Lang.lang] + ":");
		// On screen the mask row (y 112, added further down) sits between the IP and gateway rows.
		lblGateway.setBounds(25, 148, 99, 18);
		contentPanel.add(lblGateway);
		
		txtGateWay = new JTextField();
		txtGateWay.setColumns(10);
		txtGateWay.setBounds(138, 145, 206, 24);
		contentPanel.add(txtGateWay);
		
		JLabel lblDns = new JLabel("DNS:");
		lblDns.setBounds(25, 182, 99, 18);
		contentPanel.add(lblDns);
		
		txtDns = new JTextField();
		txtDns.setColumns(10);
		txtDns.setBounds(138, 179, 206, 24);
		contentPanel.add(txtDns);
		
		JLabel lblMask = new JLabel(Lang.MASK[Lang.lang] + ":");
		lblMask.setBounds(25, 115, 99, 18);
		contentPanel.add(lblMask);
		
		txtMask = new JTextField();
		txtMask.setText((String) null);
		txtMask.setColumns(10);
		txtMask.setBounds(138, 112, 206, 24);
		contentPanel.add(txtMask);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton( Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// as DlgEdit checks them: a bad address keeps the dialog open and the device as it was
						if( !DlgAlert.textCheckIP(txtIpAddr) || !DlgAlert.textCheckIP(txtMask)
								|| !DlgAlert.textCheckIP(txtGateWay) || !DlgAlert.textCheckIP(txtDns) ){
							DlgAlert.showCheckAlert("Ip Address, Mask, Gateway and DNS shall be IP format", getBounds());
							return;
						}
						// Nothing is sent when every field matches the device's stored values; the
						// dialog still closes below.
						if( updateBCDevice() ){
							// send both the current and the legacy command format
							byte[] b = getUpdateCmd(bcDevice);
							// A frame builder returns null when a value cannot be parsed, and only
							// that frame is skipped; the other may still go out.
							if(b != null ){
								BroadCastUdp udp = BroadCastUdp.sharedInstance();
								udp.send(b);
							}
							byte[] bo = getUpdateCmdOld(bcDevice);
							if( bo != null ){
								BroadCastUdp udp = BroadCastUdp.sharedInstance();
								udp.send(bo);
							}
						}
						DlgBroadCastEdit.this.setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter in any field triggers the confirm handler.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton( Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						DlgBroadCastEdit.this.setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		init();
	}
	
	private void init(){
		this.txtMac.setText(bcDevice.mac);
		combDhcpEn.setSelectedIndex(-1); // so that the selection fires its event and sets the fields
		// The default model starts at index 0, so without the -1 step a device with DHCP on would
		// fire no SELECTED event and its address fields would stay editable.
		combDhcpEn.setSelectedIndex(bcDevice.setDhcpEn? 0 : 1 );
		// The address texts are filled after the DHCP choice has set each field's state.
		this.txtIpAddr.setText(bcDevice.setIpAddr);
		this.txtMask.setText(bcDevice.setMask);
		this.txtGateWay.setText(bcDevice.setGateWay);
		this.txtDns.setText(bcDevice.setDns);

	}
	
	// layout: 6 MAC bytes, 3 header bytes, IP, gateway, DNS, DHCP flag, mask
	private byte[] getUpdateCmd( BCDevice bcDev ){
		try{
			// 26 bytes: MAC 0-5, fixed header 6-8, IP 9-12, gateway 13-16, DNS 17-20, DHCP flag
			// 21, mask 22-25.
			byte[] ret = new byte[26];
			// mac must hold at least 12 hex digits with no separators; for "AABBCCDDEEFF", "AA"
			// parses to 170 and is stored as byte -86. A shorter or non-hex string throws, and the
			// method returns null.
			ret[0] = (byte) Integer.parseInt(bcDev.mac.substring(0, 2), 16);
			ret[1] = (byte) Integer.parseInt(bcDev.mac.substring(2, 4), 16);
			ret[2] = (byte) Integer.parseInt(bcDev.mac.substring(4, 6), 16);
			ret[3] = (byte) Integer.parseInt(bcDev.mac.substring(6, 8), 16);
			ret[4] = (byte) Integer.parseInt(bcDev.mac.substring(8, 10), 16);
			ret[5] = (byte) Integer.parseInt(bcDev.mac.substring(10, 12), 16);
			ret[6] = 1 ;
			ret[7] = 0;
			ret[8] = 0x11;
			String[] splits = bcDev.setIpAddr.split("\\.");
			int pos = 9;
			for( int i = 0 ; i < 4 ; i++ ){
				ret[pos + i ] = (byte) Integer.parseInt(splits[i]);
			}
			pos += 4;
			splits = bcDev.setGateWay.split("\\.");
			for (int i = 0 ; i < 4 ; i++ ){
				ret[pos + i ] = (byte) Integer.parseInt(splits[i]);
			}
			pos += 4;
			splits = bcDev.setDns.split("\\.");
			for( int i = 0 ; i < 4 ; i++ ){
				ret[pos + i ] = (byte) Integer.parseInt(splits[i]);
			}
			pos += 4;
			// pos is 21 here; 1 means DHCP on, matching combo index 0.
			ret[pos] = (byte) (bcDev.setDhcpEn ?1:0);
			pos ++;
			splits = bcDev.setMask.split("\\.");
			for( int i = 0 ; i < 4 ; i++ ){
				ret[pos + i ] = (byte) Integer.parseInt(splits[i]);
			}
			return ret ;
		}catch(Exception e ){
			e.printStackTrace();
			return null;
		}
	}
	
	// legacy layout without the mask
	private byte[] getUpdateCmdOld( BCDevice bcDev ){
		try{
			// 22 bytes: the same layout as getUpdateCmd up to the DHCP flag at 21, with a
			// different third header byte and no mask.
			byte[] ret = new byte[22];
			ret[0] = (byte) Integer.parseInt(bcDev.mac.substring(0, 2), 16);
			ret[1] = (byte) Integer.parseInt(bcDev.mac.substring(2, 4), 16);
			ret[2] = (byte) Integer.parseInt(bcDev.mac.substring(4, 6), 16);
			ret[3] = (byte) Integer.parseInt(bcDev.mac.substring(6, 8), 16);
			ret[4] = (byte) Integer.parseInt(bcDev.mac.substring(8, 10), 16);
			ret[5] = (byte) Integer.parseInt(bcDev.mac.substring(10, 12), 16);
			ret[6] = 1 ;
			ret[7] = 0;
			ret[8] = 0x0D;
			String[] splits = bcDev.setIpAddr.split("\\.");
			int pos = 9;
			for( int i = 0 ; i < 4 ; i++ ){
				ret[pos + i ] = (byte) Integer.parseInt(splits[i]);
			}
			pos += 4;
			splits = bcDev.setGateWay.split("\\.");
			for (int i = 0 ; i < 4 ; i++ ){
				ret[pos + i ] = (byte) Integer.parseInt(splits[i]);
			}
			pos += 4;
			splits = bcDev.setDns.split("\\.");
			for( int i = 0 ; i < 4 ; i++ ){
				ret[pos + i ] = (byte) Integer.parseInt(splits[i]);
			}
			pos += 4;
			ret[pos] = (byte) (bcDev.setDhcpEn ?1:0);
			return ret ;
		}catch(Exception e ){
			e.printStackTrace();
			return null;
		}
	}
	
	private boolean updateBCDevice() {
		// Combo index 0 maps to true and any other index to false.
		boolean dhcpEn = ( combDhcpEn.getSelectedIndex() == 0 );
		String ipAddr = txtIpAddr.getText();
		String mask = txtMask.getText();
		String gateWay = txtGateWay.getText();
		String dns = txtDns.getText();
		// Returns false when the DHCP flag and all four texts equal the stored values, so
		// confirming without edits sends nothing. Any single difference copies all five values.
		if ( ( bcDevice.setDhcpEn == dhcpEn ) 
				&& ( bcDevice.setIpAddr.equals(ipAddr) )
				&& ( bcDevice.setGateWay.equals(gateWay) )
				&& ( bcDevice.setDns.equals(dns) ) 
				&& ( bcDevice.setMask.equals(mask) ) ) {
			return false;
		} else {
			bcDevice.setDhcpEn = dhcpEn;
			bcDevice.setIpAddr = ipAddr;
			bcDevice.setMask = mask;
			bcDevice.setGateWay = gateWay;
			bcDevice.setDns = dns;
			return true;
		}
	}
}
