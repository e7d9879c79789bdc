package ui;

import device.DevHelper;
import device.Device;
import device.JcmdCB;
import device.WifiScanItem;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import main.Lang;
import main.Resource;

import util.EUtil;

/**
 * Modal dialog that lists the Wi-Fi networks a device sees. Choosing a row, by Confirm or by
 * double-click, passes its SSID to the parent DlgEditWifi and hides the dialog.
 */
public class DlgWifiScan extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTable mainTable;
	private DlgEditWifi parent;
	private Device device;
	/**
	 * Holds the rows in table order, because doSelect looks them up by the selected row index. It
	 * starts empty, so Confirm before any scan does nothing.
	 */
	private ArrayList<WifiScanItem> scanList = new ArrayList<WifiScanItem>();

	/**
	 * Scans the device's Wi-Fi networks; the chosen SSID goes into the STA SSID of DlgEditWifi.
	 */
	public DlgWifiScan(Rectangle bounds, DlgEditWifi dlgEditWifi, Device dev) {
		parent = dlgEditWifi;
		device = dev;
		setResizable(false);
		setTitle(Lang.WIFISCAN[Lang.lang] + " - " + dev.status.mac);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// The size is set first so that uiBoundFit can centre the dialog on the caller's bounds.
		setBounds(100, 100, 462, 342);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager, each child below is placed by its own bounds inside the 462x342
		// dialog.
		contentPanel.setLayout(null);
		
		mainTable = setupTable();
		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 0, 444, 250);
		contentPanel.add(scrollPane);
		
		JButton btnScan = new JButton(Lang.WIFISCAN[Lang.lang]);
		btnScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScan();
			}
		});
		btnScan.setBounds(10, 262, 113, 27);
		contentPanel.add(btnScan);
		
		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSelect();
			}
		});
		btnConfirm.setBounds(190, 262, 113, 27);
		contentPanel.add(btnConfirm);
		
		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog, so the parent's SSID stays as it was.
				setVisible(false);
			}
		});
		btnCancel.setBounds(317, 262, 113, 27);
		contentPanel.add(btnCancel);
		
		// scan once the dialog is up, so that the Waiting shows above it
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				doScan();
			}
		});
	}
	
	private JTable setupTable() {
		String columnNames[] = {Lang.SSID[Lang.lang], Lang.CHANNEL[Lang.lang], 
				Lang.RSSI[Lang.lang], Lang.HASKEY[Lang.lang]};
		// The table starts with no rows; rows are added only by updateTable.
		Object rowData[][] = {};
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int row, int column) {
				// Cells are read-only, so a double-click chooses the row instead of opening a cell
				// editor.
				return false;
			}
		};
		JTable table = new JTable(model);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					doSelect();
				}
			}
		});
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(60);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(80);
		return table;
	}
	
	private void doScan() {
		// Waiting covers this dialog while the scan runs, and the callback hides it whatever the
		// outcome.
		Waiting.showView(getBounds(), 35000, this, device.status.mac);
		DevHelper.doWifiScan(device, new JcmdCB() {
			@Override
			public void cb(int state, Object obj) {
				Waiting.hideView();
				if (state == 0) {
					// State 0 is success. Any other state shows an alert and leaves the previous
					// rows in place.
					updateTable(device.wifiScanList);
				} else {
					DlgAlert alert = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, 
							Lang.ALERT[Lang.lang], Lang.ALERTCONNFAILED[Lang.lang], null);
					alert.setVisible(true);
				}
			}
		});
	}
	
	private void updateTable(ArrayList<WifiScanItem> list) {
		// The list is copied, so a later change to device.wifiScanList cannot shift the rows that
		// doSelect indexes.
		scanList = new ArrayList<WifiScanItem>(list);
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		model.getDataVector().clear();
		// The data vector was cleared directly, so the change must be announced before rows are
		// added again.
		model.fireTableDataChanged();
		for (int i = 0; i < scanList.size(); i++) {
			WifiScanItem item = scanList.get(i);
			Object rowData[] = {item.ssid, item.channel, item.rssi, 
					item.security ? Lang.YES[Lang.lang] : Lang.NO[Lang.lang]};
			model.addRow(rowData);
		}
	}
	
	private void doSelect() {
		int sel = mainTable.getSelectedRow();
		// With no selection the index is -1, so nothing happens and the dialog stays open.
		if (sel >= 0 && sel < scanList.size()) {
			parent.setSTAWifiSsid(scanList.get(sel).ssid);
			setVisible(false);
		}
	}
}
