/*
 * Modal prompt shown when closing, offering three choices. The user can exit through
 * IOTService.iotExit, just hide the prompt, or hide it together with the main frame and let the
 * tray show a notice. The dialog has a fixed size and is centred on the given bounds.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import main.IOTService;
import main.Lang;
import main.Resource;
import main.Tray;

public class DlgClosing extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Set by each constructor call; the cancel and minimise handlers hide whichever dialog was
	 * built last through this field.
	 */
	private static DlgClosing instance = null;

	/**
	 * Create the dialog.
	 */
	public DlgClosing(Rectangle bounds) {
		instance = this ;
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setTitle(Lang.CLOSING[Lang.lang]);
		setModal(true);
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = 375;
		int height = 196;
		// Integer halving centres the dialog: with a centre of (500, 400) it is placed at (313,
		// 302).
		setBounds(centx - width/2, centy - height/2, width, height);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblIcon = new JLabel("");
		lblIcon.setIcon(new ImageIcon(Resource.resFold + "infomation.png"));
		lblIcon.setBounds(56, 45, 32, 32);
		contentPanel.add(lblIcon);
		
		JLabel lblAlertToExit = new JLabel(Lang.ALERTTOEXIT[Lang.lang] );
		lblAlertToExit.setBounds(119, 54, 142, 15);
		contentPanel.add(lblAlertToExit);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton btnConfirm = new JButton( Lang.CONFIRM[Lang.lang] );
				btnConfirm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						IOTService.iotExit();
					}
				});
				buttonPane.add(btnConfirm);
			}
			{
				JButton btnCancel = new JButton( Lang.CANCEL[Lang.lang] );
				btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						instance.setVisible(false);
					}
				});
				buttonPane.add(btnCancel);
			}
			{
				JButton btnMinimize = new JButton( Lang.MINTOTRAY[Lang.lang] );
				btnMinimize.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						instance.setVisible(false);
						FrameMain fm = FrameMain.sharedInstance();
						// The main frame is hidden only when a FrameMain exists and the system
						// tray is supported; without a tray the window stays on screen.
						if( fm != null && SystemTray.isSupported() ) {
							fm.setVisible(false);
						}
						// The tray notice is shown in either case.
						Tray tray = Tray.sharedInstance();
						tray.showInfo();
					}
				});
				buttonPane.add(btnMinimize);
			}
		}
	}
}
