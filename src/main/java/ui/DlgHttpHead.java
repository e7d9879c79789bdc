/*
 * A modal dialog editing the HTTP settings held on a SockSetup: method, version, path and extra
 * header text. Controls are seeded from sock's fields when the dialog is built, and sock is
 * written only when confirm is pressed; cancel just hides the dialog. The extra header text is
 * held on sock with CRLF line ends but shown with LF ends, converted by setFieldOther on the way
 * in and getFieldOther on the way out.
 */
package ui;

import device.SockSetup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import main.Lang;
import main.Resource;

import util.EUtil;

public class DlgHttpHead extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtPath;
	/**
	 * Set to this as the constructor's first step so the button listeners can hide the dialog.
	 */
	private DlgHttpHead instance = null;

	/**
	 * Create the dialog.
	 */
	public DlgHttpHead(Rectangle bounds, SockSetup sock) {
		instance = this;
		
		setResizable(false);
		setTitle(Lang.HTTPSETUP[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 407, 288);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblType = new JLabel(Lang.TYPE[Lang.lang]+":");
		lblType.setBounds(30, 21, 51, 15);
		contentPanel.add(lblType);
		
		final JComboBox<String> combType = new JComboBox<String>();
		combType.setModel(new DefaultComboBoxModel<String>(new String[] {"GET", "POST"}));
		combType.setBounds(87, 18, 100, 21);
		contentPanel.add(combType);
		
		// Any value other than exactly "GET", including null, selects POST.
		if(sock.httpType != null && sock.httpType.equals("GET"))
			combType.setSelectedIndex(0);
		else
			combType.setSelectedIndex(1);
		
		JLabel lblPath = new JLabel(Lang.Path[Lang.lang]+":");
		lblPath.setBounds(30, 52, 51, 15);
		contentPanel.add(lblPath);
		
		txtPath = new JTextField();
		txtPath.setBounds(87, 49, 279, 21);
		contentPanel.add(txtPath);
		txtPath.setColumns(10);
		// A null path leaves the field empty.
		if(sock.httpPath != null)
			txtPath.setText(sock.httpPath);
		
		JLabel lblVersion = new JLabel(Lang.Version[Lang.lang]+":");
		lblVersion.setBounds(197, 21, 51, 15);
		contentPanel.add(lblVersion);
		
		final JTextArea txtOther = new JTextArea();
		txtOther.setRows(5);
		txtOther.setBounds(30, 90, 336, 104);
		contentPanel.add(txtOther);
		if(sock.httpOther != null)
			txtOther.setText(setFieldOther(sock.httpOther));
		else
			txtOther.setText("");
		
		final JComboBox<String> combVersion = new JComboBox<String>();
		combVersion.setModel(new DefaultComboBoxModel<String>(new String[] {"1.0", "1.1"}));
		combVersion.setBounds(266, 18, 100, 21);
		// Any version other than exactly "1.0", including null, selects 1.1.
		if(sock.httpVersion != null && sock.httpVersion.equals("1.0"))
			combVersion.setSelectedIndex(0);
		else
			combVersion.setSelectedIndex(1);
		contentPanel.add(combVersion);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The only place sock is changed; all four fields are overwritten together.
					sock.httpType = (String) combType.getSelectedItem();
					sock.httpVersion = (String) combVersion.getSelectedItem();
					sock.httpPath = txtPath.getText();
					sock.httpOther = getFieldOther(txtOther.getText());
					
					instance.setVisible(false);
				}
			});
			okButton.setActionCommand("OK");
			buttonPane.add(okButton);
			getRootPane().setDefaultButton(okButton);
		}
		{
			JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					instance.setVisible(false);
				}
			});
			cancelButton.setActionCommand("Cancel");
			buttonPane.add(cancelButton);
		}
	}
	
	/**
	 * Splits on CRLF and ends each piece with LF. For example, "A: 1\r\nB: 2\r\n" splits to two
	 * pieces, since String.split drops trailing empty strings, and gives "A: 1\nB: 2\n".
	 */
	private String setFieldOther(String strOther) {
		String[] splits = strOther.split("\r\n");
		String result = "";
		int count = splits.length;
		for(int i = 0;i < count; i++) {
			result += splits[i] + "\n";
		}
		return result;
	}
	
	/**
	 * The reverse of setFieldOther, and every piece gets a trailing CRLF. For example, "A: 1\nB:
	 * 2" gives "A: 1\r\nB: 2\r\n". Empty text splits to one empty piece and so becomes "\r\n".
	 */
	private String getFieldOther(String strOther) {
		String[] splits = strOther.split("\n");
		String result = "";
		int count = splits.length;
		for(int i = 0;i < count; i++) {
			result += splits[i] + "\r\n";
		}
		return result;
	}
}
