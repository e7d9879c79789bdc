/*
 * Small dialog with a MAC text field and two buttons that ask the vcomudp or jcmdtcp channel to
 * connect to that MAC.
 */
package test;

import dalnovel.Channel;
import dalnovel.ChannelManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DlgTest extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtMac;

	/**
	 * Create the dialog.
	 */
	public DlgTest() {
		// Hiding the dialog exits the whole program. This includes closing it, since a JDialog
		// hides on close by default.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				System.out.println("to close dlg");
				System.exit(0);
			}
		});
		setBounds(100, 100, 380, 227);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, each component below is placed only by its absolute bounds.
		contentPanel.setLayout(null);
		
		JLabel lblMac = new JLabel("MAC:");
		lblMac.setBounds(27, 46, 72, 18);
		contentPanel.add(lblMac);
		
		txtMac = new JTextField();
		txtMac.setText("F0FE6B1C3D39");
		txtMac.setBounds(113, 43, 218, 24);
		contentPanel.add(txtMac);
		txtMac.setColumns(10);
		
		JButton btnVcomudp = new JButton("VcomUdp");
		btnVcomudp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String mac = txtMac.getText();
				ChannelManager chMan = ChannelManager.sharedInstance();
				// Looks the channel up by the name it was registered under in DalnoVelTest.main.
				// The MAC is passed on exactly as typed, with no validation.
				Channel ch = chMan.findChannel("vcomudp");
				System.out.println("vcomudp to connect:" + mac);
				ch.channelConnect(mac);
			}
		});
		btnVcomudp.setBounds(27, 106, 113, 27);
		contentPanel.add(btnVcomudp);
		
		JButton btnJcmdtcp = new JButton("JcmdTcp");
		btnJcmdtcp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String mac = txtMac.getText();
				ChannelManager chMan = ChannelManager.sharedInstance();
				Channel ch = chMan.findChannel("jcmdtcp");
				System.out.println("jcmdtcp to connect:" + mac);
				// Same flow as the VcomUdp button, but on the jcmdtcp channel.
				ch.channelConnect(mac);
			}
		});
		btnJcmdtcp.setBounds(218, 106, 113, 27);
		contentPanel.add(btnJcmdtcp);
		
	}
}
