/*
 * Builds the Swing window of a firmware upgrade tool. It holds a read-only device table, a
 * settings panel of upgrade options with product type and customer ID, menus and a toolbar that
 * switch scanning, and success and failure counters. Scanning is switched through autoScan on the
 * shared UpgradeSock, while the auto-upgrade checkbox copies the chosen options into the shared
 * UpDeviceList through setUpgrade. The product-type combo fills the customer-ID combo from
 * DBFirmware, and the counters start from DBResult for that type and customer pair. updateTable
 * rebuilds every row from the UpDeviceList reachable and unreachable lists, and addSuccess and
 * addFailed bump the counters.
 */
package upgrade;

import device.DevType;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import main.Lang;
import main.Resource;

import util.EUtil;

/**
 * Main frame. Its option controls are fields because the auto-upgrade listener and setUpgrade read
 * them after the constructor has finished.
 */
public class MFUpgrade extends JFrame {
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JTable mainTable;
	private JCheckBox chckbxAppUpgreage;
	private JCheckBox chckbxWebUpgrade;
	private JCheckBox chckbxCfgUpgrade;
	private JCheckBox chckbxReload;
	private JCheckBox chckbxScript;
	private JComboBox<String> combProductType;
	private JComboBox<String> combCustomerId;
	private JLabel lblTestNum;
	private JLabel lblSuccessNum;
	private JLabel lblFailNum;
    /**
     * Running totals behind the three count labels. The test count shown is always their sum.
     */
    private int successNum = 0;
    private int failNum = 0;
	/**
	 * Create the frame.
	 */
	public MFUpgrade( Rectangle bounds ) {
		setTitle( Lang.UPGRADETOOL[ Lang.lang ] + " V1.5a" );
		setIconImage(Toolkit.getDefaultToolkit().getImage( Resource.resFold + "iot_title.png"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 820, 480);
		// The first setBounds only supplies the 820x480 size. EUtil.uiBoundFit then gets the
		// centre of the caller's rectangle together with that size.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// Absolute layout, so every child below is placed by its own setBounds and nothing resizes
		// with the window.
		contentPane.setLayout(null);
		
		mainTable = setupTable();
		JScrollPane scrollPane = new JScrollPane( mainTable );
		scrollPane.setToolTipText("");
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(0, 70, 649, 363);
		contentPane.add(scrollPane);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.SETTING[ Lang.lang ], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(648, 70, 153, 363);
		contentPane.add(panel);
		panel.setLayout(null);
		
		JCheckBox chckbxAuto = new JCheckBox( Lang.AUTOUPGRADE[ Lang.lang ] );
		chckbxAuto.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking auto-upgrade locks every option control so the values pushed into
				// UpDeviceList cannot drift while it runs. Unticking unlocks them and clears the
				// target through setUpgrade(false).
				if ( chckbxAuto.isSelected() ) {
		            chckbxAppUpgreage.setEnabled( false );
		            chckbxWebUpgrade.setEnabled( false );
		            chckbxCfgUpgrade.setEnabled( false );
		            chckbxReload.setEnabled( false );
		            chckbxScript.setEnabled( false );
		            combProductType.setEnabled( false );
		            combCustomerId.setEnabled(false);
		            setUpgrade( true );
				} else {
		            chckbxAppUpgreage.setEnabled( true );
		            chckbxWebUpgrade.setEnabled( true );
		            chckbxCfgUpgrade.setEnabled( true );
		            chckbxReload.setEnabled( true );
		            chckbxScript.setEnabled( true );
		            combProductType.setEnabled( true );
		            combCustomerId.setEnabled(true);
		            setUpgrade( false );
				}
			}
		});
		chckbxAuto.setBounds(10, 34, 133, 27);
		panel.add( chckbxAuto );
		
		chckbxAppUpgreage = new JCheckBox( Lang.UPGRADEAPP[Lang.lang] );
		chckbxAppUpgreage.setBounds(10, 66, 133, 27);
		panel.add(chckbxAppUpgreage);
		
		chckbxWebUpgrade = new JCheckBox( Lang.UPGRADEWEB[Lang.lang] );
		chckbxWebUpgrade.setBounds(10, 98, 133, 27);
		panel.add(chckbxWebUpgrade);
		
		chckbxCfgUpgrade = new JCheckBox( Lang.UPGRADECFG[Lang.lang] );
		chckbxCfgUpgrade.setBounds(10, 130, 133, 27);
		panel.add(chckbxCfgUpgrade);
		
		JLabel lblProductType = new JLabel( Lang.PRODUCTTYPE[ Lang.lang ] + ":" );
		lblProductType.setBounds(10, 233, 119, 18);
		panel.add(lblProductType);
		
		combProductType = new JComboBox<String>();
        combProductType.setModel( new DefaultComboBoxModel<String>(getDevTypeList()) );
        // A new DefaultComboBoxModel needs at least one device type here, or setSelectedIndex(0)
        // throws IllegalArgumentException. The item listener is added only afterwards, so this
        // first selection fires no change and the constructor fills the customer list itself.
        combProductType.setSelectedIndex( 0 );
        combProductType.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A JComboBox sends a DESELECTED event for the old item and a SELECTED event for
				// the new one. Filtering on SELECTED reloads the customer list once per change
				// instead of twice.
				if ( e.getStateChange() == ItemEvent.SELECTED ) {
					combProductTypeChanged();
				}
			}
		});
        combProductType.setBounds(10, 254, 133, 24);
		panel.add(combProductType);

		JLabel lblCustomerid = new JLabel( Lang.CUSTOMERID[ Lang.lang ] + ":" );
		lblCustomerid.setBounds(10, 291, 119, 18);
		panel.add(lblCustomerid);
		
		combCustomerId = new JComboBox<String>();
		combCustomerId.setBounds(10, 312, 133, 24);
		panel.add(combCustomerId);
		
		chckbxReload = new JCheckBox( Lang.RELOAD[Lang.lang] );
		chckbxReload.setBounds(10, 162, 133, 27);
		panel.add(chckbxReload);
		
		chckbxScript = new JCheckBox( Lang.UPGRADESCRIPT[Lang.lang] );
		chckbxScript.setBounds(10, 197, 133, 27);
		panel.add(chckbxScript);
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBounds(0, 0, 801, 26);
		contentPane.add(menuBar);
		
		JMenu mnManagement = new JMenu( Lang.MANAGEMENT[ Lang.lang ] );
		menuBar.add(mnManagement);
		
		final JMenuItem mntmStart = new JMenuItem(Lang.START[ Lang.lang ] );
		final JMenuItem mntmStop = new JMenuItem(Lang.STOP[ Lang.lang ]);
		final JButton btnStart = new JButton( Lang.STARTSCAN[ Lang.lang ] );
		final JButton btnStop = new JButton( Lang.STOPSCAN[ Lang.lang ] );
        // Start begins disabled and stop enabled, which is the same state the start handlers leave
        // behind.
        mntmStart.setEnabled( false );
        mntmStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
		        // The menu items and the toolbar buttons share one scan flag. Each handler
		        // therefore toggles all four controls, keeping start and stop opposite in both
		        // places.
		        UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.autoScan = true;
				mntmStart.setEnabled(false);
				mntmStop.setEnabled(true);
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
			}
		});
        mntmStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
		        UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.autoScan = false;
				mntmStart.setEnabled(true);
				mntmStop.setEnabled(false);
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
			}
		});
		mnManagement.add(mntmStart);
		mnManagement.add(mntmStop);
		
		JMenu mnSetting = new JMenu( Lang.SETTING[ Lang.lang ] );
		menuBar.add(mnSetting);
		
		JMenuItem mntmUpload = new JMenuItem(Lang.FIRMWAREUPLOAD[ Lang.lang ] );
		mntmUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Upload upload = new Upload( MFUpgrade.this.getBounds() );
				upload.setVisible( true );
				// confirm is read once setVisible returns. When it is true, the customer-ID list
				// is reloaded from DBFirmware for the current product type.
				if ( upload.confirm ) {
					combProductTypeChanged();
				}
			}
		});
		mnSetting.add( mntmUpload );
		
		JMenuItem mntmFileList = new JMenuItem(Lang.FIRMWARELIST[ Lang.lang ]);
		mntmFileList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgFWList fwList = new DlgFWList(MFUpgrade.this.getBounds() );
				fwList.setVisible( true );
			}
		});
		mnSetting.add(mntmFileList);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBounds(0, 27, 801, 41);
		contentPane.add(toolBar);

        btnStart.setEnabled( false );
        btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
		        UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.autoScan = false;
				mntmStart.setEnabled(true);
				mntmStop.setEnabled(false);
				btnStart.setEnabled(true);
				btnStop.setEnabled(false);
			}
		});
        btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
		        UpgradeSock sock = UpgradeSock.sharedInstance();
				sock.autoScan = true;
				mntmStart.setEnabled(false);
				mntmStop.setEnabled(true);
				btnStart.setEnabled(false);
				btnStop.setEnabled(true);
			}
		});
        btnStart.setIcon(new ImageIcon( Resource.resFold + "scan.png" ));
        toolBar.add( btnStart );
        
        btnStop.setIcon(new ImageIcon( Resource.resFold + "stop.png"));
        toolBar.add( btnStop );
        
        JPanel panel_1 = new JPanel();
        FlowLayout flowLayout = (FlowLayout) panel_1.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        toolBar.add( panel_1 );
        
        JLabel label_4 = new JLabel("测试数量：");
        panel_1.add(label_4);
        
        lblTestNum = new JLabel("0");
        lblTestNum.setFont(new Font("宋体", Font.PLAIN, 20));
        panel_1.add(lblTestNum);
        
        JLabel label_2 = new JLabel("  成功数量：");
        panel_1.add(label_2);
        
        lblSuccessNum = new JLabel("0");
        lblSuccessNum.setFont(new Font("宋体", Font.PLAIN, 20));
        panel_1.add(lblSuccessNum);
        
        JLabel lblNewLabel = new JLabel("  失败数量：");
        panel_1.add(lblNewLabel);
        
        lblFailNum = new JLabel("0");
        lblFailNum.setFont(new Font("宋体", Font.PLAIN, 20));
        panel_1.add(lblFailNum);
        
        JLabel label_5 = new JLabel( "  " );
        label_5.setFont(new Font("宋体", Font.PLAIN, 20));
        panel_1.add(label_5);
        
        JButton btnClear = new JButton("清零");
        btnClear.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// Clears the stored results for the selected product type and customer pair.
        		// initCounts then re-reads them, so the success count drops to whatever DBResult
        		// now reports.
        		String productId = (String) combProductType.getSelectedItem();
        		String custId = (String) combCustomerId.getSelectedItem();
        		DBResult.clear(productId, custId );
        		initCounts();
        	}
        });
		panel_1.add(btnClear);
		// Order matters here: the customer combo must be filled before initCounts reads its
		// selection.
		combProductTypeChanged();
		initCounts();
	}
	
	/**
	 * Loads the success count for the selected pair from DBResult and always restarts the failure
	 * count at zero. For example, 12 stored successes show as 12 tested, 12 succeeded and 0
	 * failed.
	 */
	private void initCounts() {
		String productId = (String) combProductType.getSelectedItem();
		String custId = (String) combCustomerId.getSelectedItem();
		successNum = DBResult.getSuccessNum( productId, custId );
		failNum = 0;
        lblTestNum.setText( ( successNum + failNum ) + "" );
        lblSuccessNum.setText( successNum + "" );
        lblFailNum.setText( failNum + "" );
	}
	/**
	 * Adds one success and redraws all three labels, keeping the test count equal to success plus
	 * failure.
	 */
	public void addSuccess() {
    	successNum ++;
        lblTestNum.setText( ( successNum + failNum ) + "" );
        lblSuccessNum.setText( successNum + "" );
        lblFailNum.setText( failNum + "" );
	}
	/**
	 * Adds one failure and redraws all three labels. For example, from 12 and 0 the labels become
	 * 13 tested, 12 succeeded and 1 failed.
	 */
	public void addFailed() {
		failNum ++;
        lblTestNum.setText( ( successNum + failNum ) + "" );
        lblSuccessNum.setText( successNum + "" );
        lblFailNum.setText( failNum + "" );
	}
	/**
	 * Swaps in a fresh model of the customer IDs that DBFirmware lists for the selected device
	 * type. setSelectedIndex(0) requires that list to hold at least one entry.
	 */
	private void combProductTypeChanged() {
		String devType = (String) combProductType.getSelectedItem();
		String[] custIdList = DBFirmware.getCustIDListByDevType( devType );
		combCustomerId.setModel( new DefaultComboBoxModel<String>( custIdList ) );
		combCustomerId.setSelectedIndex( 0 );
	}
	/**
	 * Copies DevType's module list into an array for the DefaultComboBoxModel array constructor,
	 * keeping its order.
	 */
	private String[] getDevTypeList() {
		ArrayList<String> list = DevType.getModuleTypeList();
		int len = list.size();
		String[] ret = new String[len];
		for ( int i = 0; i < len; i ++ ) {
			ret[i] = list.get( i );
		}
		return ret;
	}
	/**
	 * Publishes the target to the shared UpDeviceList. With true it copies the five checkbox
	 * states plus the selected type and customer, then calls setAutoStart. With false it nulls
	 * type and customer, then calls setAutoStop.
	 */
	private void setUpgrade( boolean upgrade ) {
		UpDeviceList list = UpDeviceList.sharedInstance();
		if ( upgrade ) {
			if ( chckbxAppUpgreage.isSelected() ) {
				list.actAppUpgrade = true;
			} else {
				list.actAppUpgrade = false;
			}
			if ( chckbxWebUpgrade.isSelected() ) {
				list.actWebUpgrade = true;
			} else {
				list.actWebUpgrade = false;
			}
			if ( chckbxCfgUpgrade.isSelected() ) {
				list.actCfgUpgrade = true;
			} else {
				list.actCfgUpgrade = false;
			}
			if ( chckbxReload.isSelected() ) {
				list.actReload = true;
			} else {
				list.actReload = false;
			}
			if ( chckbxScript.isSelected() ) {
				list.actScript = true;
			} else {
				list.actScript = false;
			}
			// Taken from the combos as they stand when auto-upgrade is ticked; the combos are
			// disabled right after, so these values stay fixed until it is unticked.
			list.upgradeType = (String) combProductType.getSelectedItem();
			list.upgradeCust = (String) combCustomerId.getSelectedItem();
			list.setAutoStart();
		} else {
			list.upgradeType = null;
			list.upgradeCust = null;
			list.setAutoStop();
		}
	}
	/**
	 * Builds an empty six-column table whose model refuses every edit, so rows change only through
	 * updateTable.
	 */
	private JTable setupTable() {
		Object[] columnNames = {Lang.SN[Lang.lang], Lang.DEVTYPE[Lang.lang], Lang.MAC[Lang.lang], Lang.IP[Lang.lang], Lang.SWVER[Lang.lang], Lang.STATUS[Lang.lang] };
		Object[][] rowData = new Object[0][];
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames ){
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable( int row, int column ) {
				return false;
			}
		};
		JTable table = new JTable( model );
		table.setModel( model );
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		// Preferred widths for serial, type, MAC, IP, version and status, in the same order as
		// columnNames.
		table.getColumnModel().getColumn( 0 ).setPreferredWidth(25);
		table.getColumnModel().getColumn( 1).setPreferredWidth( 57);
		table.getColumnModel().getColumn( 2).setPreferredWidth( 80);
		table.getColumnModel().getColumn( 3).setPreferredWidth( 80);
		table.getColumnModel().getColumn( 4).setPreferredWidth( 90);
		table.getColumnModel().getColumn( 5).setPreferredWidth(120);
		
		StatusCellRenderer chr = new StatusCellRenderer();
		// Only the status column gets StatusCellRenderer; the other five use the default renderer.
		table.getColumnModel().getColumn(5).setCellRenderer( chr );
		return table;
	}
	/**
	 * Re-entry guard: a call made while a rebuild is still in progress returns at once and leaves
	 * the table as it is.
	 */
	private boolean updating = false;
	public void updateTable() {
		if ( updating ) {
			return ;
		}
		updating = true;
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		// Emptying the data vector directly sends no event, which is why fireTableDataChanged
		// follows.
		model.getDataVector().clear();
		model.fireTableDataChanged();		// make the table refresh requesting from the model.

		// One array is reused for every row because DefaultTableModel.addRow copies its contents
		// into a new Vector. The placeholder strings are always overwritten before use.
		Object[] rowData = {"SN", "DevType", "MAC Address", "IP", "SW Ver", "Status" };
		UpDeviceList list = UpDeviceList.sharedInstance();
		synchronized (list) { // the receive thread and the timeout timer change the lists
			for ( int i = 0; i < list.reachableDevList.size(); i ++ ) {
				UpDevice dev = list.reachableDevList.get(i);
				rowData[0] = i + 1;
				// The type column shows the customer ID when it is set and non-empty, otherwise
				// the device type. For example, customerId "" falls back to devType.
				if ( dev.customerId != null && ! dev.customerId.equals( "") ) {
					rowData[1] = dev.customerId;
				} else {
					rowData[1] = dev.devType;
				}
				rowData[2] = dev.devMac;
				rowData[3] = dev.strIp;
				rowData[4] = dev.version;
				rowData[5] = dev.getStatusString();
				model.addRow(rowData);
			}
			for ( int i = 0; i < list.unReachableDevList.size(); i ++ ) {
				UpDevice dev = list.unReachableDevList.get(i);
				// With three reachable rows, the first unreachable device gets getRowCount() + 1 =
				// 4.
				rowData[0] = model.getRowCount() + 1; // numbered on from the reachable rows
				// Type and version columns stay blank for unreachable devices; only MAC, IP and
				// status are filled.
				rowData[1] = "";
				rowData[2] = dev.devMac;
				rowData[3] = dev.strIp;
				rowData[4] = "";
				rowData[5] = dev.getStatusString();
				model.addRow(rowData);
			}
		}
		updating = false;
	}
}
