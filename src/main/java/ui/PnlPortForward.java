/*
 * Row panel editing one port-forwarding rule: IP, source port, destination port, protocol and
 * comment, with a delete button that hands the row to DlgPortForward.delPnl. set fills the fields
 * from a PortForwardInfo; get checks them and builds a new PortForwardInfo, or returns null.
 */
package ui;

import device.PortForwardInfo;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import main.Lang;

import util.EUtil;

public class PnlPortForward extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField txtIp;
	private JTextField txtSrcPort;
	private JTextField txtDesPort;
	private JComboBox<String> combProto;
	private JTextField txtComments;

	/**
	 * One rule row of DlgPortForward, under its title row.
	 */
	public PnlPortForward(final DlgPortForward parent) {
		setLayout(null);
		
		txtIp = new JTextField();
		txtIp.setBounds(7, 5, 130, 24);
		add(txtIp);
		
		txtSrcPort = new JTextField();
		txtSrcPort.setBounds(141, 5, 62, 24);
		add(txtSrcPort);
		
		txtDesPort = new JTextField();
		txtDesPort.setBounds(213, 5, 62, 24);
		add(txtDesPort);
		
		combProto = new JComboBox<String>();
		// index + 1 is PortForwardInfo.PROTO_TCP / PROTO_UDP / PROTO_TCPUDP
		combProto.setModel(new DefaultComboBoxModel<String>(new String[] {"TCP", "UDP", "TCP/UDP"}));
		combProto.setBounds(279, 5, 90, 24);
		add(combProto);
		
		txtComments = new JTextField();
		txtComments.setBounds(374, 5, 144, 24);
		add(txtComments);
		
		JButton btnDelete = new JButton(Lang.DELETE[Lang.lang]);
		btnDelete.setMargin(new Insets(2, 2, 2, 2));
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The parent receives the panel itself rather than an index, so removal does not
				// depend on row order.
				parent.delPnl(PnlPortForward.this);
			}
		});
		btnDelete.setBounds(523, 4, 64, 26);
		add(btnDelete);
	}
	
	public void set(PortForwardInfo info) {
		txtIp.setText(info.strIp);
		txtSrcPort.setText(info.srcPort + "");
		txtDesPort.setText(info.desPort + "");
		// Any protocol other than PROTO_TCP or PROTO_UDP selects the third entry, "TCP/UDP".
		if (info.protocal == PortForwardInfo.PROTO_TCP) {
			combProto.setSelectedIndex(0);
		} else if (info.protocal == PortForwardInfo.PROTO_UDP) {
			combProto.setSelectedIndex(1);
		} else {
			combProto.setSelectedIndex(2);
		}
		txtComments.setText(info.comments);
	}
	
	/**
	 * The rule of this row, or null when the row is empty or not valid.
	 */
	public PortForwardInfo get() {
		String ip = txtIp.getText().trim();
		// An invalid IP returns null before the port fields are touched.
		if (!EUtil.isIpAddress(ip)) {
			return null;
		}
		// The trimmed port text is written back into the fields before the range check, so
		// DlgAlert.textCheckNumber sees it and the user sees the cleaned value.
		txtSrcPort.setText(txtSrcPort.getText().trim());
		txtDesPort.setText(txtDesPort.getText().trim());
		// Both ports must lie in 1–65535. Because of ||, the destination port is not checked once
		// the source port fails.
		if (!DlgAlert.textCheckNumber(txtSrcPort, 1, 65535) || !DlgAlert.textCheckNumber(txtDesPort, 1, 65535)) {
			return null;
		}
		PortForwardInfo info = new PortForwardInfo();
		info.strIp = ip;
		info.srcPort = EUtil.strToInt(txtSrcPort.getText());
		info.desPort = EUtil.strToInt(txtDesPort.getText());
		info.protocal = combProto.getSelectedIndex() + 1;
		info.comments = txtComments.getText();
		return info;
	}
}
