/*
 * Modal dialog that lists devices found by a UDP broadcast scan. Construction stores the dialog as
 * the static shared instance and calls init, which clears BroadCastUdp's device list and sends
 * three broadcasts with EUtil.sleep(500) between them. The public updateTable merges a device list
 * into the table: it adds a row for each new MAC and refreshes the IP of a MAC already shown.
 * Double-clicking a row looks up that MAC in BroadCastUdp and opens DlgBroadCastEdit for the
 * device found.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import main.BCDevice;
import main.BroadCastUdp;
import main.Lang;
import main.Resource;

import util.EUtil;

public class DlgBroadCast extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Set in the constructor so other code can reach the open dialog through sharedInstance. It is
	 * null until the first dialog is built and is replaced by each new one.
	 */
	private static DlgBroadCast instance = null;
	
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * The row of the first click of a possible double click. It is compared with the next click's
	 * row.
	 */
	private int selected = -1;
	/**
	 * Volatile because a Timer thread resets it while the event thread reads it.
	 */
	private volatile boolean oneClicked = false;
	private JTable mainTable;
	
	
	public static DlgBroadCast sharedInstance(){
		return instance;
	}
	
	/**
	 * Create the dialog.
	 */
	public DlgBroadCast(Rectangle bounds) {
		instance = this;
		setResizable(false);
		setTitle(Lang.BROADCASTSCAN[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setBounds(100, 100, 441, 255);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(),bounds.getCenterY(),this.getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JTable mainTable = setupTable();
		
		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setBounds(0, 0, 432, 216);
		contentPanel.add(scrollPane);
		
		// The sends and sleeps run inside the constructor, so they finish before the caller can
		// show the dialog.
		init();
	}

	private void init(){
		BroadCastUdp bcUdp = BroadCastUdp.sharedInstance();
		bcUdp.clearBCDevList();
		bcUdp.send(null);
		EUtil.sleep(500);
		bcUdp.send(null);
		EUtil.sleep(500);
		bcUdp.send(null);
	}
	
	private JTable setupTable() {	
		String columnNames[] = {Lang.SN[Lang.lang], Lang.DEVTYPE[Lang.lang], 
				Lang.MAC[Lang.lang], Lang.IP[Lang.lang]};
		Object rowData[][] = {};
		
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
				doTableSelect(table);
			}
		});
		
		table.getColumnModel().getColumn(0).setPreferredWidth(25);
		table.getColumnModel().getColumn(1).setPreferredWidth(57);
		table.getColumnModel().getColumn(2).setPreferredWidth(95);
		table.getColumnModel().getColumn(3).setPreferredWidth(95);
	
		// Stores the same table object that the constructor places in the scroll pane, so later
		// row updates reach the visible table.
		mainTable = table;
		
		return table;
	}
	
	/**
	 * Rows are matched by MAC in column 2. An unknown MAC gets a new row; a known one only has its
	 * IP in column 3 replaced. For a list of three devices where one MAC is already shown, two
	 * rows are added.
	 */
	public void updateTable(ArrayList<BCDevice> bcDevList){
		for(int i=0; i<bcDevList.size(); i++){
			BCDevice bcDev = bcDevList.get(i);
			int atRow = isInTable(bcDev.mac);
			if(atRow<0){
				addOneRow(bcDev);
			}else{
				updateOneRow(bcDev, atRow);
			}
		}
	}
	
	private void addOneRow(BCDevice bcDev){		
		int row = mainTable.getRowCount();
		
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		Object rowData[] = {"SN", "DevType", "MAC Address", "IP"};
		
		// Serial numbers count from 1, using the row count before the add, so the third device
		// added gets 3.
		rowData[0] = row+1;
		rowData[1] = bcDev.type;
		rowData[2] = bcDev.mac;
		rowData[3] = bcDev.strIp;

		model.addRow(rowData);
	}
	
	private void updateOneRow(BCDevice bcDev, int row){
		mainTable.setValueAt(bcDev.strIp, row, 3);
	}
	
	/**
	 * Scans column 2 in order and returns the first matching row index, or -1 if none matches. mac
	 * must not be null, since equals is called on it.
	 */
	private int isInTable(String mac){
		int len = mainTable.getRowCount();
		for(int i=0; i<len; i++){
			String tmp = (String) mainTable.getValueAt(i, 2);
			if(mac.equals(tmp)){
				return i;
			}
		}
		
		return -1;
	}

	// A second click on the same row within 300 ms opens the edit dialog
	private void doTableSelect(JTable table){
		int sel = table.getSelectedRow();
		if(sel==selected && oneClicked==true){
			System.out.println("Item Double Clicked!");
			
			// selected equals sel at this point. If the device is no longer in BroadCastUdp's
			// list, findBCDevice gives null and nothing opens.
			String mac = (String) mainTable.getValueAt(selected, 2);
			BroadCastUdp udp = BroadCastUdp.sharedInstance();
			
			BCDevice bcDev = udp.findBCDevice(mac);
			if(bcDev != null){
				DlgBroadCastEdit edit = new DlgBroadCastEdit(getBounds(), bcDev);
				edit.setVisible(true);
			}
		}else{
			// A first click, or a click on a different row, remembers the row and opens a 300 ms
			// window. The TimerTask clears the flag and cancels its own Timer so that Timer's
			// thread ends.
			selected = sel;
			oneClicked=true;
			Timer time = new Timer();
	        time.schedule(new TimerTask(){
				@Override
				public void run() {
					oneClicked = false;
					time.cancel();
				}
	        }, 300);
		}
	}
}
