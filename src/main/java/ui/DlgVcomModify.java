/*
 * Shows a modal dialog for moving one virtual COM port to another COM number. The combo box is
 * filled from DlgVcomEdit's COM list and starts at the port's current COM. Modify rebinds the port
 * through the driver and saves the VcomManager list; Close only hides the dialog.
 */
package ui;

import java.awt.BorderLayout;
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
import javax.swing.border.EmptyBorder;

import main.Lang;
import main.Resource;

import util.EUtil;

import vcom.Vcom;
import vcom.VcomManager;

public class DlgVcomModify extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JComboBox<String> combSerialPort;
	private Vcom vcom;

	/**
	 * Moves a virtual COM of a device to another COM number.
	 */
	public DlgVcomModify(Rectangle bounds, Vcom vc) {
		vcom = vc;
		setResizable(false);
		setTitle(Lang.VCOMModify[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 381, 130);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblMac = new JLabel(Lang.DEVICEMAC[Lang.lang]);
		lblMac.setBounds(10, 18, 86, 15);
		contentPanel.add(lblMac);
		
		JLabel lblMacValue = new JLabel(vcom.devMac + " (" + vcom.devSockType + ")");
		lblMacValue.setBounds(100, 18, 166, 15);
		contentPanel.add(lblMacValue);
		
		JLabel lblSerialPort = new JLabel(Lang.SERIALPORT[Lang.lang]);
		lblSerialPort.setBounds(10, 49, 86, 15);
		contentPanel.add(lblSerialPort);
		
		combSerialPort = new JComboBox<String>();
		combSerialPort.setModel(new DefaultComboBoxModel<String>(DlgVcomEdit.comListGenerate()));
		// On this non-editable combo box, a COM that is not in the generated list leaves the first
		// entry selected.
		combSerialPort.setSelectedItem(vcom.com);
		combSerialPort.setBounds(100, 46, 155, 21);
		contentPanel.add(combSerialPort);
		
		JButton btnModify = new JButton(Lang.MODIFY[Lang.lang]);
		btnModify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doModify();
			}
		});
		btnModify.setBounds(272, 14, 93, 23);
		contentPanel.add(btnModify);
		
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnClose.setBounds(272, 45, 93, 23);
		contentPanel.add(btnClose);
	}
	
	private void doModify() {
		String com = (String)combSerialPort.getSelectedItem();
		// Choosing the same COM changes nothing and just closes the dialog.
		if (!com.equals(vcom.com)) {
			// the driver drops the old COM and creates the new one; the device side is unchanged
			vcom.doDriverSendRemove();
			vcom.com = com;
			vcom.doDriverSendAdd();
			VcomManager.sharedInstance().save();
		}
		setVisible(false);
	}
}
