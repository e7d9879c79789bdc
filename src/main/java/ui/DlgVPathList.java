/*
 * Shows the virtual paths held by the shared VcomManager in a modal dialog with two read-only
 * tables: one tab for serial-port (Vcom) entries and one for pass-through (Vthrough) entries. Both
 * tables are rebuilt from vcomMan.vpathList by filtering on VPath type. The MAC in column 3 is the
 * key used to look an entry up again. Delete sends removal commands and does its cleanup in the
 * command callback. Row clicks enable or disable Delete and Modify, which start disabled, and
 * Modify acts only on the serial-port tab.
 */
package ui;

import device.Device;
import device.DeviceManager;
import device.JcmdCB;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import main.Lang;
import main.Resource;

import util.EUtil;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomManager;
import vcom.Vthrough;

public class DlgVPathList extends JDialog 
{
	private static final long serialVersionUID = 1L;
	private JTable vcomTable,vthTable;
	private JButton btnDelete,btnModify;
	
	/**
	 * Create the dialog.
	 * @param uiBound 
	 */
	public DlgVPathList(Rectangle uiBound) 
	{
		setTitle(Lang.VCOMLIST[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		getContentPane().setLayout(null);
		setBounds(100, 100, 467, 392);
		// The first setBounds supplies the 467x392 size. That size and the caller's centre are
		// then passed to EUtil.uiBoundFit to place the dialog.
		setBounds(EUtil.uiBoundFit(uiBound.getCenterX(), uiBound.getCenterY(), getBounds()));
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setBounds(0, 0, 450, 293);
		getContentPane().add(tabbedPane);
		
		JPanel panelVcom = new JPanel();
		tabbedPane.addTab(Lang.VCOM[Lang.lang], null, panelVcom, null);
		panelVcom.setLayout(null);
		
		vcomTable = setupVcomTable();
		JScrollPane scrollPane = new JScrollPane(vcomTable);
		scrollPane.setToolTipText("");
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 0, 444, 262);
		panelVcom.add(scrollPane);
		

		JPanel panelVthrough = new JPanel();
		tabbedPane.addTab(Lang.VTHROUGH[Lang.lang], null, panelVthrough, null);
		panelVthrough.setLayout(null);
		
		vthTable = setupVthTable();
		JScrollPane scrollPane_1 = new JScrollPane(vthTable);
		scrollPane_1.setToolTipText("");
		scrollPane_1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane_1.setBounds(0, 0, 444, 262);
		panelVthrough.add(scrollPane_1);
		
		
		
		
		btnDelete = new JButton(Lang.DELETE[Lang.lang]);
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				
				// Tab indices follow addTab order: 0 is the serial-port tab and 1 is the
				// pass-through tab.
				if(tabbedPane.getSelectedIndex() == 0) //vcom
				{
					//从vcomTable 中删除指定的 虚拟串口路径
					int sel = vcomTable.getSelectedRow();
					if(sel < 0)
						return;
					final VcomManager vcomMan = VcomManager.sharedInstance();
					// Column 3 holds devMac, which is the key vcomMan.find takes.
					String selMac = (String)vcomTable.getValueAt(sel, 3);
					VPath vp = vcomMan.find(selMac);
					if(vp != null)
					{
						// The type check comes before the cast, so a MAC that resolves to a
						// pass-through entry is ignored here.
						if(vp.type.equals(VPath.PATH_VCOM))
						{
							final Vcom vcom = (Vcom)vp;
							// The driver-side removal goes out first, then the module removal with
							// a 5000 argument. Manager, device and UI cleanup happen only inside
							// the callback, whatever result it reports.
							vcom.doDriverSendRemove();
							vcom.doModuleSendRemove("IOTService", 5000, new JcmdCB() {
								public void cb(int result, Object obj) {
									// The entry is looked up again by devMac at callback time
									// rather than reusing vp.
									vcomMan.remove(vcomMan.find(vcom.devMac));
									vcomMan.save();
									DeviceManager devMan = DeviceManager.sharedInstance();
									Device dev = devMan.findByMac(vcom.devMac);
									if(dev != null)
									{
										// Once the path is gone, the device's socket is torn down
										// and every dialog showing that device is refreshed.
										dev.deleteSocket();
										DlgHelper.udpateDlgAll(dev);
									}
									updateVcomTable();
									//刷新主窗口
									FrameMain fm = FrameMain.sharedInstance();
									fm.update();
								}
							});
						}
					}
				}
				else if(tabbedPane.getSelectedIndex() == 1) //vth
				{
					int sel = vthTable.getSelectedRow();
					if(sel < 0)
						return;
					final VcomManager vcomMan = VcomManager.sharedInstance();
					String selMac = (String)vthTable.getValueAt(sel, 3);
					VPath vp = vcomMan.find(selMac);
					if(vp != null)
					{
						// Mirrors the serial-port branch but without a driver-side removal, since
						// only Vcom has doDriverSendRemove here.
						if(vp.type.equals(VPath.PATH_VTHROUGH))
						{
							final Vthrough vth = (Vthrough)vp;
							vth.doModuleSendRemove("IOTService", 5000, new JcmdCB() {
								public void cb(int result, Object obj) {
									vcomMan.remove(vcomMan.find(vth.devMac));
									vcomMan.save();
									DeviceManager devMan = DeviceManager.sharedInstance();
									Device dev = devMan.findByMac(vth.devMac);
									if(dev != null)
									{
										dev.deleteSocket();
										DlgHelper.udpateDlgAll(dev);
									}
									updateVthTable();
									//刷新主窗口
									FrameMain fm = FrameMain.sharedInstance();
									fm.update();
								}
							});
						}
					}
				}
				
				vcomTable.clearSelection();
			}
		});
		btnDelete.setBounds(195, 306, 113, 27);
		getContentPane().add(btnDelete);
		
		btnModify = new JButton(Lang.MODIFY[Lang.lang]);
		btnModify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The row is always read from vcomTable, and the handler returns unless the
				// serial-port tab is active with a row selected.
				int sel = vcomTable.getSelectedRow();
				if(tabbedPane.getSelectedIndex() != 0 || sel < 0)
					return;
				VPath vp = VcomManager.sharedInstance().find((String)vcomTable.getValueAt(sel, 3));
				if(vp != null && vp.type.equals(VPath.PATH_VCOM))
				{
					DlgVcomModify dlgVcomMod = new DlgVcomModify(getBounds(), (Vcom)vp);
					dlgVcomMod.setVisible(true);
				}
				// The table is rebuilt after setVisible returns, even when no modify dialog was
				// opened.
				updateVcomTable();
			}
		});
		btnModify.setBounds(68, 306, 113, 27);
		getContentPane().add(btnModify);
		
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is hidden, not disposed.
				setVisible(false);
			}
		});
		btnClose.setBounds(322, 306, 113, 27);
		getContentPane().add(btnClose);
		
		
		init();
	}
	
	private void init()
	{
		// Both buttons stay disabled until doTableSelect sees a valid row click.
		btnDelete.setEnabled(false);
		btnModify.setEnabled(false);
		updateVcomTable();
		updateVthTable();
	}
	
	private JTable setupVcomTable()
	{
		Object[] columnNames = {
				Lang.SERIALPORT[Lang.lang], 
				Lang.SOCKTYPE[Lang.lang],
				Lang.IPADRESS[Lang.lang], 
				Lang.MAC[Lang.lang], 
				Lang.STATUS[Lang.lang]};

		Object data[][] = {};
		// isCellEditable always returns false, so the user cannot edit cells and rows change only
		// through the update methods.
		DefaultTableModel model = new DefaultTableModel(data, columnNames) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(model);
		table.setModel(model);
		table.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
				// The listener reads the field vcomTable, not the local table. The field is
				// assigned when this method returns, which is before any click can arrive.
				doTableSelect(vcomTable);
			}
		});
		
		table.getColumnModel().getColumn(0).setPreferredWidth(80);
		table.getColumnModel().getColumn(1).setPreferredWidth(80);
		table.getColumnModel().getColumn(2).setPreferredWidth(120);
		table.getColumnModel().getColumn(3).setPreferredWidth(120);
		table.getColumnModel().getColumn(4).setPreferredWidth(80);
		
		return table;
	}
	
	private void updateVcomTable()
	{
		DefaultTableModel model = (DefaultTableModel)vcomTable.getModel();
		// The data vector is emptied directly, so fireTableDataChanged is needed for the view to
		// drop the old rows before the refill.
		model.getDataVector().clear();
		model.fireTableDataChanged();
		
		VcomManager vcomMan = VcomManager.sharedInstance();
		int num = vcomMan.vpathList.size();
		// These header strings are only initial values. Every slot is overwritten before each
		// addRow, and the array can be reused because DefaultTableModel.addRow copies it into a
		// new row vector.
		Object[] rowData = {
				Lang.SERIALPORT[Lang.lang], 
				Lang.SOCKTYPE[Lang.lang],
				Lang.IPADRESS[Lang.lang], 
				Lang.MAC[Lang.lang], 
				Lang.STATUS[Lang.lang]};
		for(int i=0; i<num; i++)
		{
			VPath vp = vcomMan.vpathList.get(i);
			if(vp.type.equals(VPath.PATH_VCOM))
			{
				Vcom vcom = (Vcom)vp;
				rowData[0] = vcom.com;
				rowData[1] = vcom.devSockType;
				// A null devIp is shown as an empty cell.
				if(vcom.devIp != null)
					rowData[2] = vcom.devIp;
				else
					rowData[2] = "";
				rowData[3] = vcom.devMac;
				// state 2 means connected
				rowData[4] = vcom.vcomState == 2?Lang.CONNECTED[Lang.lang]:Lang.DISCONNECT[Lang.lang];
				model.addRow(rowData);
			}
		}
	}
	
	private JTable setupVthTable()
	{
		Object[] columnNames = {
				Lang.SOCKTYPE[Lang.lang],
				Lang.SERVADDR[Lang.lang], 
				Lang.SERVPORT[Lang.lang], 
				Lang.MAC[Lang.lang], 
				Lang.STATUS[Lang.lang]};

		Object data[][] = {};
		DefaultTableModel model = new DefaultTableModel(data, columnNames) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(model);
		table.setModel(model);
		table.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
				doTableSelect(vthTable);
			}
		});
		
		table.getColumnModel().getColumn(0).setPreferredWidth(80);
		table.getColumnModel().getColumn(1).setPreferredWidth(120);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(120);
		table.getColumnModel().getColumn(4).setPreferredWidth(80);
		
		return table;
	}
	
	private void updateVthTable()
	{
		DefaultTableModel model = (DefaultTableModel)vthTable.getModel();
		model.getDataVector().clear();
		model.fireTableDataChanged();
		
		VcomManager vcomMan = VcomManager.sharedInstance();
		int num = vcomMan.vpathList.size();
		// Same placeholder pattern as the serial-port table, with every slot replaced before
		// addRow.
		Object[] rowData = {
				Lang.SERIALPORT[Lang.lang], 
				Lang.SOCKTYPE[Lang.lang],
				Lang.IPADRESS[Lang.lang], 
				Lang.MAC[Lang.lang], 
				Lang.STATUS[Lang.lang]};
		for(int i=0; i<num; i++)
		{
			VPath vp = vcomMan.vpathList.get(i);
			if(vp.type.equals(VPath.PATH_VTHROUGH))
			{
				Vthrough vth = (Vthrough)vp;
				rowData[0] = vth.sockType;
				// A null destAddr is shown as an empty cell.
				if(vth.destAddr != null)
					rowData[1] = vth.destAddr;
				else 
					rowData[1] = "";
				rowData[2] = vth.destPort;
				rowData[3] = vth.devMac;
				// Same status rule as the serial-port table: state 2 shows as connected and any
				// other value as disconnected.
				rowData[4] = vth.state == 2?Lang.CONNECTED[Lang.lang]:Lang.DISCONNECT[Lang.lang];
				model.addRow(rowData);
			}
		}
	}
	
	protected void doTableSelect(JTable table)
	{
		// The selected row index is checked against the full vpathList, which holds both path
		// types, not against the filtered table. Example: with 3 paths, a selected row 1 checks
		// vpathList.get(1), while no selection (-1) or row 3 disables both buttons.
		int sel = table.getSelectedRow();
		VcomManager vcomMan = VcomManager.sharedInstance();
		int num = vcomMan.vpathList.size();
		if(sel < num && sel >= 0)
		{
			VPath vp = vcomMan.vpathList.get(sel);
			if(vp != null)
			{
				btnDelete.setEnabled(true);
				btnModify.setEnabled(true);
			}
		}
		else
		{
			btnDelete.setEnabled(false);
			btnModify.setEnabled(false);
		}
	}
}
