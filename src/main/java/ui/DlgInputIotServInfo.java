/*
 * A modal dialog that collects a service id and name; the caller reads the public servId, servName
 * and state fields after setVisible returns, and state is set true only when confirm is pressed
 * with a non-empty id.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import main.Lang;

import util.EUtil;

public class DlgInputIotServInfo extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	
	private JTextField txtServId;
	private JTextField txtServName;
	/**
	 * Both strings are copied from the fields on every confirm press, even when the id check then
	 * keeps the dialog open.
	 */
	public String servId;
	public String servName;
	/**
	 * False until confirm passes the id check; cancel sets it back to false.
	 */
	public boolean state = false;

	/**
	 * Create the dialog.
	 */
	public DlgInputIotServInfo(Rectangle bounds) {
		setModal(true);
		setTitle(Lang.SETREMOTEACCESSINFO[Lang.lang]);
		setBounds(100, 100, 450, 187);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		{
			JLabel lblServId = new JLabel(Lang.SERVICEID[Lang.lang] + ":");
			lblServId.setBounds(14, 23, 98, 18);
			contentPanel.add(lblServId);
		}
		{
			txtServId = new JTextField();
			txtServId.setBounds(129, 20, 289, 24);
			contentPanel.add(txtServId);
			txtServId.setColumns(10);
		}
		{
			JLabel lblServName = new JLabel(Lang.SERVICENAME[Lang.lang] + ":");
			lblServName.setBounds(14, 57, 98, 18);
			contentPanel.add(lblServName);
		}
		{
			txtServName = new JTextField();
			txtServName.setText("My Service");
			txtServName.setColumns(10);
			txtServName.setBounds(129, 54, 289, 24);
			contentPanel.add(txtServName);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						servId = txtServId.getText();
						servName = txtServName.getText();
						// Only an empty id is rejected; an alert is shown and the dialog stays
						// open, while whitespace-only text passes.
						if(servId == null || servId.equals("")) {
							DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
									Lang.ALERT[Lang.lang], 
									Lang.ALERTINPUTSERVICEID[Lang.lang], null);
							dlg.setVisible(true);
							return;
						}
						state = true;
						setVisible(false);
					}
				});
				okButton.setActionCommand(Lang.CONFIRM[Lang.lang]);
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						state = false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand(Lang.CANCEL[Lang.lang]);
				buttonPane.add(cancelButton);
			}
		}
	}
}
