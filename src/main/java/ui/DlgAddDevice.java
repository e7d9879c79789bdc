/*
 * Modal dialog that collects MAC addresses typed by the user into the public macList. Add appends
 * the text only when EUtil.isMac accepts it, and clicking a row's delete column removes that
 * entry. Each change rebuilds the whole table from macList through updateTable. Confirm hides the
 * dialog and leaves macList for the caller to read. Close empties the list first, so a caller
 * reading it after the modal dialog returns gets an empty list.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import main.Lang;

import util.EUtil;

public class DlgAddDevice extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtMac;
	private JTable mainTable;
	
	/**
	 * The only source of table rows. Index i in this list is row i of the table, because
	 * updateTable rebuilds the rows in list order.
	 */
	public ArrayList<String> macList = new ArrayList<String>();
	
	/**
	 * Create the dialog.
	 */
	public DlgAddDevice(Rectangle bounds) {
		setResizable(false);
		setTitle(Lang.ADDDEVICE[Lang.lang]);
		setModal(true);
		setBounds(100, 100, 462, 342);
		// The first setBounds only fixes the 462x342 size. uiBoundFit then repositions that size
		// around the centre of the caller's bounds.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(),bounds.getCenterY(),this.getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		mainTable = setupTable();
		
		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setToolTipText("");
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 0, 444, 204);
		contentPanel.add(scrollPane);
		
		JLabel lblMac = new JLabel(Lang.MAC[Lang.lang] + ":");
		lblMac.setBounds(10, 217, 72, 18);
		contentPanel.add(lblMac);
		
		txtMac = new JTextField();
		txtMac.setBounds(95, 217, 238, 24);
		contentPanel.add(txtMac);
		txtMac.setColumns(10);
		
		JButton btnAdd = new JButton(Lang.ADD[Lang.lang]);
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Entries are not checked for duplicates, so adding the same valid MAC twice gives
				// two rows.
				String str = txtMac.getText();
				if(EUtil.isMac(str)){
					macList.add(str);
					updateTable();
				}
			}
		});
		btnAdd.setBounds(345, 217, 85, 27);
		contentPanel.add(btnAdd);
		
		JPanel panel = new JPanel();
		panel.setBounds(0, 259, 444, 36);
		contentPanel.add(panel);
		panel.setLayout(null);
		
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Replaces the list rather than clearing it, so any reference to the old list held
				// elsewhere keeps its entries.
				macList = new ArrayList<String>();
				setVisible(false);
			}
		});
		btnClose.setBounds(317, 0, 113, 27);
		panel.add(btnClose);
		
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnConfirm.setBounds(190, 0, 113, 27);
		panel.add(btnConfirm);
		
		
		// The table starts with one model row. This call swaps it for the contents of macList,
		// which is empty at this point, so the table opens empty.
		updateTable();
	}

	private JTable setupTable() {	
		String columnNames[] = {Lang.MAC[Lang.lang], Lang.DELETE[Lang.lang]};
		Object rowData[][] = {{"ACCF23000001", "-"}};// initialize with placeholder data.
		
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames)  
		{
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int row, int column) {       
				return false;//This causes all cells to be not editable
			} 
		};
		JTable table = new JTable(model);
		table.setModel(model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Removes an entry only when the selection lands in the delete column. The
				// selected row index is used directly as the macList index.
				int selRow = table.getSelectedRow();
				int selCol = table.getSelectedColumn();
				if(selCol==1){
					macList.remove(selRow);
					updateTable();
				}
			}
		});
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(50);

		ButtonRender br = new ButtonRender();
		table.getColumnModel().getColumn(1).setCellRenderer(br);
		
		return table;
	}
	
	private void updateTable(){
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		
		// Clearing the data vector directly sends no model event. fireTableDataChanged is needed
		// so the table drops the old rows before the new ones are added.
		model.getDataVector().clear();  
		model.fireTableDataChanged();

		// One array is reused for every row. DefaultTableModel.addRow copies the array into a new
		// row vector, so overwriting the array on the next pass leaves earlier rows unchanged.
		Object rowData[] = {"ACCF23000001", "-"};
		for(int i=0; i<macList.size(); i++){
			rowData[0] = macList.get(i);
			rowData[1] = "-";
			model.addRow(rowData);
		}
	}
	
}
