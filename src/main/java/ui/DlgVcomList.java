/*
 * Lists every PATH_VCOM entry of VcomManager's vpathList in a read-only table with the columns
 * port, socket type, IP, MAC and state. A row click enables Modify, and also Delete unless that
 * Vcom's state is 0. Both buttons look the row's Vcom up again by the MAC in column 3. Delete
 * sends the removal to the driver and the IOTService module and finishes the cleanup in the
 * module's callback, while Modify opens DlgVcomModify. After either action the table is rebuilt
 * from the manager.
 */
package ui;

import device.Device;
import device.DeviceManager;
import device.JcmdCB;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;

import main.Lang;
import main.Resource;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomManager;

public class DlgVcomList extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Most recently constructed list dialog; the close button hides the dialog through it.
	 */
	static private DlgVcomList instance = null;
	private JTable mainTable;
	private JButton btnDelete;
	private JButton btnModify;

	/**
	 * Create the dialog.
	 */
	public DlgVcomList(Rectangle bounds) {
		instance = this;
		setResizable(false);
		setTitle(Lang.VCOMLIST[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		// The 581x300 window is centred on the caller's bounds; a centre of (500,400) gives
		// x=500-290=210 and y=400-150=250, with integer halving.
		int x=0, y=0, width=0, height=0;
		int centx = (int)bounds.getCenterX();
		int centy = (int)bounds.getCenterY();
		width = 581; height = 300;
		x = centx - width/2;
		y = centy - height/2;
		setBounds(x, y, width, height);
		
		JPanel contentPane = (JPanel) getContentPane();
		// Absolute positioning: the table fills the left 444 pixels and the button panel starts at
		// x=443.
		getContentPane().setLayout(null);
		
		mainTable = setupTable();
		
		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setBounds(0, 0, 444, 262);
		scrollPane.setToolTipText(""); //$NON-NLS-1$
		scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		contentPane.add(scrollPane);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel.setBounds(443, 0, 122, 262);
		getContentPane().add(panel);
		panel.setLayout(null);
		
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				instance.setVisible(false);
			}
		});
		btnClose.setBounds(10, 229, 102, 23);
		panel.add(btnClose);
		
		btnDelete = new JButton(Lang.DELETE[Lang.lang]);
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing is sent unless a row is selected and its MAC still maps to a PATH_VCOM
				// entry.
				int sel = mainTable.getSelectedRow();
				final VcomManager vcomMan = VcomManager.sharedInstance();
				if (sel >= 0) {
					// the table lists the serial ports only: a row is found by the MAC it shows, as in DlgVPathList
					VPath vp = vcomMan.find((String)mainTable.getValueAt(sel, 3));
					if (vp != null && vp.type.equals(VPath.PATH_VCOM)) {
						final Vcom vcom = (Vcom)vp;
						vcom.doDriverSendRemove();
						// IOTService
						vcom.doModuleSendRemove("IOTService", 5000, new JcmdCB() { //$NON-NLS-1$
							@Override
							public void cb(int state, Object obj) {
								// The callback ignores state. It removes this Vcom object, saves,
								// and resets the socket and dialogs of the device whose MAC
								// matches, if such a device is still known.
								vcomMan.remove(vcom);
								vcomMan.save();
								DeviceManager devMan = DeviceManager.sharedInstance();
								Device dev = devMan.findByMac(vcom.devMac);
								if (dev != null) {
									dev.deleteSocket();
									DlgHelper.udpateDlgAll(dev);
								}
							}
						});
					}
				}
				// Rebuilt at once from the manager's current list, whether or not a row was
				// selected.
				updateTable();
			}
		});
		btnDelete.setBounds(10, 196, 102, 23);
		panel.add(btnDelete);
		
		btnModify = new JButton(Lang.MODIFY[Lang.lang]);
		btnModify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int sel = mainTable.getSelectedRow();
				VcomManager vcomMan = VcomManager.sharedInstance();
				if (sel >= 0) {
					VPath vp = vcomMan.find((String)mainTable.getValueAt(sel, 3));
					if (vp != null && vp.type.equals(VPath.PATH_VCOM)) {
						Vcom vcom = (Vcom)vp;
						DlgVcomModify dlgVcomMod = new DlgVcomModify(
								DlgVcomList.this.getBounds(), vcom);
						dlgVcomMod.setVisible(true);
					}
				}
				updateTable();
			}
		});
		btnModify.setBounds(10, 163, 102, 23);
		panel.add(btnModify);
		
		init();
	}

	
	private void init() {
		// Both stay disabled until doTableSelect sees a row click.
		btnModify.setEnabled(false);
		btnDelete.setEnabled(false);
		updateTable();
	}
	
	/**
	 * Old rows are cleared and the change is fired before the rebuild. The header texts in rowData
	 * are only placeholders, and all five are overwritten before each addRow. The array can be
	 * reused because addRow copies its values into a new row vector.
	 */
	private void updateTable() {
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel(); 
		model.getDataVector().clear(); 
	    model.fireTableDataChanged(); 
	    VcomManager vcomMan = VcomManager.sharedInstance();
	    int num = vcomMan.vpathList.size();
	    Object[] rowData = 
	    	{Lang.SERIALPORT[Lang.lang], Lang.SOCKTYPE[Lang.lang], 
			Lang.IPADRESS[Lang.lang], Lang.MAC[Lang.lang], Lang.STATUS[Lang.lang]};
	    for (int i = 0; i < num; i++) {
	    	VPath vp = vcomMan.vpathList.get(i);
	    	if (vp.type.equals(VPath.PATH_VCOM)) {
	    		Vcom vcom = (Vcom)vp;
	    		rowData[0] = vcom.com;
	    		rowData[1] = vcom.devSockType;
	    		// A null IP shows as an empty cell.
	    		if (vcom.devIp != null)
	    			rowData[2] = vcom.devIp;
	    		else
	    			rowData[2] = ""; //$NON-NLS-1$
	    		rowData[3] = vcom.devMac;
	    		// state 2 means connected
	    		rowData[4] = (vcom.vcomState == 2) ? 
	    				Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang];
	    		model.addRow(rowData);
	    	}
	    }
	}
	
	/**
	 * Builds an empty model with the five headers, where no cell can be edited. The click listener
	 * reads the field mainTable, which is assigned from this method's return before any click can
	 * arrive.
	 */
	private JTable setupTable() {
		Object[] columnNames = 
			{Lang.SERIALPORT[Lang.lang], Lang.SOCKTYPE[Lang.lang], 
			Lang.IPADRESS[Lang.lang], Lang.MAC[Lang.lang], Lang.STATUS[Lang.lang]};
		Object[][] rowData = {};
		DefaultTableModel model = 
			new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;
			
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			} 
		};
		
		JTable table = new JTable(model);
		table.setModel(model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				doTableSelect(mainTable);
			}
		});
	
		table.getColumnModel().getColumn(0).setPreferredWidth(80);
		table.getColumnModel().getColumn(1).setPreferredWidth(80);
		table.getColumnModel().getColumn(2).setPreferredWidth(120);
		table.getColumnModel().getColumn(3).setPreferredWidth(120);
		table.getColumnModel().getColumn(4).setPreferredWidth(80);
		return table;
	}
	
	/**
	 * No selection disables both buttons. State 0 allows Modify only, and any other state allows
	 * both. A selected row whose MAC no longer maps to a Vcom leaves the buttons as they were.
	 */
	protected void doTableSelect(JTable table) {
		int sel = table.getSelectedRow();
		VcomManager vcomMan = VcomManager.sharedInstance();
		if (sel >= 0) {
	    	VPath vp = vcomMan.find((String)table.getValueAt(sel, 3));
	    	if (vp != null && vp.type.equals(VPath.PATH_VCOM)) {
	    		Vcom vcom = (Vcom)vp;
		    	if (vcom != null) {
		    		if (vcom.vcomState == 0) {
		    			btnModify.setEnabled(true);
		    			btnDelete.setEnabled(false);
		    		}
		    		else {
		    			btnModify.setEnabled(true);
		    			btnDelete.setEnabled(true);
		    		}
		    	}
	    	}
		}
		else {
			btnModify.setEnabled(false);
			btnDelete.setEnabled(false);
		}
	}
}
