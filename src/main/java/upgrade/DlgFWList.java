/*
 * Modal dialog that lists the firmware records held by DBFirmware in a read-only table and lets
 * the user delete one. A mouse click on the table stores the chosen row index in selected and
 * enables the Delete button. Pressing Delete passes that row's first two cells, product and
 * customer ID, to DBFirmware.delete, reloads the table and clears the selection. updateTable is
 * the single path that fills the table; it runs once at construction and again after each delete.
 */
package upgrade;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import main.Lang;

public class DlgFWList extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTable mainTable;
	/**
	 * Row index from the last table click; -1 means nothing is chosen, and Delete then does
	 * nothing but disable itself.
	 */
	private int selected = -1;
	private JButton btnDelete;

	public DlgFWList(Rectangle bounds) {
		setModal(true);
		setTitle(Lang.FIRMWARELIST[Lang.lang]);
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = 711;
		int height = 378;
		// Positions the dialog around the centre point of the rectangle passed in.
		setBounds(centx - width / 2, centy - height / 2, 831, 378);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, children need explicit bounds, as the scroll pane gets below.
		contentPanel.setLayout(null);

		mainTable = setupTable();
		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setToolTipText("");
		// Horizontal scrolling is turned off, so all seven columns share the pane's width.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 0, 813, 294);
		contentPanel.add(scrollPane);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton cancelButton = new JButton(Lang.CLOSE[Lang.lang]);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				{
					btnDelete = new JButton("Delete");
					btnDelete.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Reads the key cells from the clicked row. Because selected is reset
							// to -1 and the button disabled afterwards, a second press needs a new
							// click first.
							if(selected >= 0){
								String devType = (String) mainTable.getValueAt(selected, 0);
								String custId = (String) mainTable.getValueAt(selected, 1);
								DBFirmware.delete(devType, custId);
								// Reloads from the database so the deleted entry disappears and
								// row indices match the new data.
								updateTable();
								
								selected = -1;
							}
							
							btnDelete.setEnabled(false);
						}
					});
					btnDelete.setEnabled(false);
					btnDelete.setActionCommand("Cancel");
					buttonPane.add(btnDelete);
				}
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		
		// Loads the current firmware list so the dialog opens populated.
		updateTable();
	}

	// Create the JTable.
	private JTable setupTable() {
		Object columnNames[] = { Lang.PRODUCTID[Lang.lang], Lang.CUSTOMERID[Lang.lang], Lang.FIRMWAREVERSION[Lang.lang], Lang.APPFILENAME[Lang.lang],
				Lang.WEBFILENAME[Lang.lang], Lang.CFGFILENAME[Lang.lang], Lang.SCRIPTFILENAME[Lang.lang] };

		Object rowData[][] = {};

		// Overrides isCellEditable so no cell can be edited in place; rows change only through the
		// database and a reload.
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		final JTable table = new JTable(model);
		table.setModel(model);
		// Selection is read only on mouse clicks; a row chosen by keyboard does not update
		// selected or the Delete button.
		table.addMouseListener(new MouseAdapter() {
		      public void mouseClicked(MouseEvent e) { 
		        selected = table.getSelectedRow();
		        
		        if (selected >= 0) {
		        	btnDelete.setEnabled(true);
		        } else {
		        	btnDelete.setEnabled(false);
		        }
		      }
		    });
		// Preferred widths follow the column order in columnNames: narrow columns for IDs and
		// version, wider ones for file names.
		table.getColumnModel().getColumn(0).setPreferredWidth(80);// 设置第一列的宽度
		table.getColumnModel().getColumn(1).setPreferredWidth(80);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(200);
		table.getColumnModel().getColumn(4).setPreferredWidth(200);
		table.getColumnModel().getColumn(5).setPreferredWidth(200);
		table.getColumnModel().getColumn(6).setPreferredWidth(200);
		
		return table;
	}
	
	/**
	 * Empties the model's rows and notifies the table before reloading, so stale rows never mix
	 * with new ones. One array is refilled per FirmwareInfo and passed to addRow, which places the
	 * values into a new row, so the same array can be reused for the next entry. Columns follow
	 * the header order.
	 */
	public void updateTable(){
		DefaultTableModel model = (DefaultTableModel) mainTable.getModel();
		model.getDataVector().clear();
		model.fireTableDataChanged();
		
		ArrayList<FirmwareInfo> list = DBFirmware.getFirmwares();
		
		// These placeholder strings are overwritten before every addRow, so they never show in the
		// table.
		Object rowData[] = { "devType", "custId", "appVer", "appFile", "webFile", "cfgFile", "scriptFile"};
		for(int i=0; i<list.size(); i++) {
			FirmwareInfo info = list.get(i);
			rowData[0] = info.devType;
			rowData[1] = info.custId;
			rowData[2] = info.appVer;
			rowData[3] = info.appFile;
			rowData[4] = info.webFile;
			rowData[5] = info.cfgFile;
			rowData[6] = info.scriptFile;
			model.addRow(rowData);

		}
	}

}
