/*
 * A modal dialog for editing the device's port-forwarding list, one row panel per entry, stacked
 * in a scrollable panel that has no layout manager. Each row's position comes from pnlPosY, which
 * grows by one row height per row added and shrinks by one per row deleted. Confirm rebuilds
 * device.sysSetup.portForwardList from the rows, sets confirmed and hides the dialog. Cancel only
 * hides it, so the device list is left as it was.
 */
package ui;

import device.Device;
import device.PortForwardInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import main.Lang;
import main.Resource;

import util.EUtil;

public class DlgPortForward extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Every row, including the title row, is pnlWidth by pnlHeight at x = pnlPosX; pnlPosY is the
	 * y where the next row will go.
	 */
	private int pnlWidth = 590;
	private int pnlHeight = 34;
	private int pnlPosY = 0;
	private int pnlPosX = 0;
	private ArrayList<PnlPortForward> pnlPortForwardList;
	private Device device;
	private  JPanel panel;
	private JScrollPane scrollPane;
	/**
	 * Stays false unless Confirm was pressed; because the dialog is modal, the caller can read it
	 * once setVisible(true) returns.
	 */
	public boolean confirmed;

	/**
	 * Create the dialog.
	 */
	public DlgPortForward(Rectangle bounds, Device dev) {
		confirmed = false;
		pnlPortForwardList = new ArrayList<PnlPortForward>();
		device = dev;
		setResizable(false);
		setTitle(Lang.PORTFORWARDSETUP[Lang.lang]);
		// Modal, so showing the dialog blocks the caller until one of the buttons hides it again.
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		setBounds(100, 100, 620, 434);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		{
			panel = new JPanel();
			panel.setLayout(null);
			scrollPane = new JScrollPane(panel);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBounds(0, 0, 614, 341);
			contentPanel.add(scrollPane);
		}
		{
			JPanel pnlTitle = new JPanel();
			pnlTitle.setBounds(pnlPosX, pnlPosY, pnlWidth, pnlHeight);
			// The header takes the first row slot, so the first data row is placed at y = 34.
			pnlPosY += pnlHeight;
			panel.add(pnlTitle);
			pnlTitle.setLayout(null);
			
			JLabel lblIpAddress = new JLabel(Lang.IPADRESS[Lang.lang]);
			lblIpAddress.setHorizontalAlignment(JLabel.CENTER);
			lblIpAddress.setBounds(7, 13, 134, 18);
			pnlTitle.add(lblIpAddress);
			
			JLabel lblSrcPort = new JLabel(Lang.SRCPORT[Lang.lang]);
			lblSrcPort.setHorizontalAlignment(JLabel.CENTER);
			lblSrcPort.setBounds(136, 13, 70, 18);
			pnlTitle.add(lblSrcPort);
			
			JLabel lblDesPort = new JLabel(Lang.DESPORT[Lang.lang]);
			lblDesPort.setHorizontalAlignment(JLabel.CENTER);
			lblDesPort.setBounds(209, 13, 70, 18);
			pnlTitle.add(lblDesPort);
			
			JLabel lblProto = new JLabel(Lang.PROTO[Lang.lang]);
			lblProto.setHorizontalAlignment(JLabel.CENTER);
			lblProto.setBounds(286, 13, 70, 18);
			pnlTitle.add(lblProto);
			
			JLabel lblComments = new JLabel(Lang.COMMENTS[Lang.lang]);
			lblComments.setHorizontalAlignment(JLabel.CENTER);
			lblComments.setBounds(403, 13, 101, 18);
			pnlTitle.add(lblComments);
			
			JLabel lblDelete = new JLabel(Lang.DELETE[Lang.lang]);
			lblDelete.setHorizontalAlignment(JLabel.CENTER);
			lblDelete.setBounds(523, 13, 64, 18);
			pnlTitle.add(lblDelete);
		}
		{
			JPanel pnlCtrl = new JPanel();
			pnlCtrl.setBounds(0, 344, 614, 55);
			contentPanel.add(pnlCtrl);
			{
				pnlCtrl.setLayout(null);
				
				JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
				btnAdd.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addPnl();
					}
				});
				btnAdd.setBounds(233, 13, 113, 27);
				pnlCtrl.add(btnAdd);
			}
			{
				JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
				btnConfirm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// A new list replaces the old one rather than clearing it, and rows whose
						// get() returns null are left out.
						device.sysSetup.portForwardList = new ArrayList<PortForwardInfo>();
						PnlPortForward pnl;
						PortForwardInfo info;
						for (int i=0; i<pnlPortForwardList.size(); i++) {
							pnl = pnlPortForwardList.get(i);
							info = pnl.get();
							if (info != null) {
								device.sysSetup.portForwardList.add(info);
							}
						}
						confirmed = true;
						setVisible(false);
					}
				});
				btnConfirm.setBounds(360, 13, 113, 27);
				pnlCtrl.add(btnConfirm);
			}
			{
				JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
				btnCancel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				btnCancel.setBounds(487, 13, 113, 27);
				pnlCtrl.add(btnCancel);
			}
		}
		
		// Runs after the header and buttons exist, so the loaded rows go below the header.
		_init();
	}
	
	private void _init() {
		ArrayList<PortForwardInfo> infoList = device.sysSetup.portForwardList;
		for (int i=0; i<infoList.size(); i++) {
			PortForwardInfo info = infoList.get(i);
			addPnl(info);
		}
	}
	
	private void addPnl() {
		PnlPortForward pnl = new PnlPortForward(this);
		pnlPortForwardList.add(pnl);
		pnl.setBounds(pnlPosX, pnlPosY, pnlWidth, pnlHeight);
		pnlPosY += pnlHeight;
		panel.add(pnl);
		// The panel uses no layout manager, so the scroll pane sizes its scroll range from this
		// preferred size; it allows one spare row, e.g. a header plus two rows gives pnlPosY 102
		// and a height of 136.
		panel.setPreferredSize(new Dimension(pnlWidth, pnlPosY+pnlHeight));
		
		// Needed here because the dialog may already be on screen, so the scroll pane must
		// recompute its scrollbar.
		panel.revalidate();
		panel.repaint();
	}
	
	/**
	 * Used only while the constructor loads entries, before the dialog is shown, so it skips the
	 * revalidate and repaint that addPnl() does.
	 */
	private void addPnl(PortForwardInfo info) {
		PnlPortForward pnl = new PnlPortForward(this);
		pnl.set(info);
		pnlPortForwardList.add(pnl);
		pnl.setBounds(pnlPosX, pnlPosY, pnlWidth, pnlHeight);
		pnlPosY += pnlHeight;
		panel.add(pnl);
		panel.setPreferredSize(new Dimension(pnlWidth, pnlPosY+pnlHeight));
	}

	public void delPnl(PnlPortForward pnl) {
		PnlPortForward ppf;
		int i=0;
		for (i=0; i<pnlPortForwardList.size(); i++) {
			ppf = pnlPortForwardList.get(i);
			if (ppf == pnl) {
				// After this removal, index i holds the row that was just below the deleted one,
				// which is where the next loop starts.
				pnlPortForwardList.remove(pnl);
				panel.remove(pnl);
				break;
			}
		}
		Rectangle bounds;
		// Moves each later row up by one row height to close the gap; e.g. deleting the row at y
		// 68 moves the row at 102 to 68.
		for (; i<pnlPortForwardList.size(); i++) {
			ppf = pnlPortForwardList.get(i);
			bounds = ppf.getBounds();
			ppf.setBounds(bounds.x, bounds.y-pnlHeight, bounds.width, bounds.height);
		}
		pnlPosY -= pnlHeight;
		panel.setPreferredSize(new Dimension(pnlWidth, pnlPosY+pnlHeight));
		panel.repaint();
	}
}
