/*
 * Builds a Swing window that shows and drives an eight-channel I/O device held in a DevIO object.
 * It covers digital input levels, digital input counters, analog readings with optional formula
 * conversion, eight relay outputs and the serial baud and report settings. Button and menu
 * handlers send requests through DevIO methods such as doGetAIAll, doSetDO and doSetBaudReport,
 * while updateView pulls the current DevIO fields back into the labels, tables, combo boxes and
 * relay buttons. The two share state both ways: the auto-refresh box writes devIO.autoRefresh
 * directly, and the relay buttons' selected flags, set only from DevIO data, decide what the next
 * click sends. The inited flag passed to the constructor picks which setup menu item is usable and
 * whether closing the window hides it or ends the program.
 */
package app.io;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.DefaultComboBoxModel;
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
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import main.Lang;

import ui.Waiting;

import util.Calculator;

public class FMAppIO extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;

	/**
	 * Eight rows DI1 to DI8 in order, so row i is channel index i; updateDICount fills columns 1
	 * to 5.
	 */
	private JTable tblCount;
	/**
	 * Rows AI1 to AI8 in order, so row i matches AIList[i] and AISetupList[i].
	 */
	private JTable tblAI;

	/**
	 * Each label shows "1" or "0" for one DIList entry; updateDI writes them by fixed index, DI1
	 * from index 0 through DI8 from index 7.
	 */
	private JLabel lblDI1;
	private JLabel lblDI2;
	private JLabel lblDI3;
	private JLabel lblDI4;
	private JLabel lblDI5;
	private JLabel lblDI6;
	private JLabel lblDI7;
	private JLabel lblDI8;

	/**
	 * Clicking a JButton does not toggle its selected flag; only setButtonSel changes it, so the
	 * flag mirrors the output state last drawn from DOList.
	 */
	private JButton btnRL1;
	private JButton btnRL2;
	private JButton btnRL3;
	private JButton btnRL4;
	private JButton btnRL5;
	private JButton btnRL6;
	private JButton btnRL7;
	private JButton btnRL8;

	private JComboBox<String> combReportEn;
	private JComboBox<String> combBaudrate;
	private JCheckBox chckAutoRefresh;

	private JLabel lblVersion;

	/**
	 * Device model shared with the rest of the program; handlers call into it and write its
	 * fields, and updateView only reads it.
	 */
	private DevIO devIO;

	/**
	 * Lets the anonymous listeners reach the frame, since a bare this inside them would mean the
	 * listener object.
	 */
	private FMAppIO instance = this;
	private JMenuItem mntmConnectSetup;
	private JMenuItem mntmDeviceSetup;

	public FMAppIO(DevIO devIO, boolean inited) {
		setTitle("I/O " + Lang.SETUP[Lang.lang]);
		this.devIO = devIO;

		addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// When opened after the device was set up, closing only hides the frame so it can
				// be shown again; otherwise closing ends the whole process.
				if (inited == true)
					instance.setVisible(false);
				else
					System.exit(0);

			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}
		});

		setBounds(100, 100, 972, 750);

		/*
		 * Menu
		 */
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu mnSetup = new JMenu(Lang.SETUP[Lang.lang]);
		menuBar.add(mnSetup);

		mntmDeviceSetup = new JMenuItem(Lang.DEVICESETUP[Lang.lang]);
		mntmDeviceSetup.setEnabled(false);
		mntmDeviceSetup.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Opens the device setup dialog on the DevIO's own setup object, positioned from
				// this frame's bounds.
				DlgAppIOSet appIOSet = new DlgAppIOSet(getBounds(), devIO.devIoSetup, devIO);
				appIOSet.setVisible(true);

			}
		});

		mntmConnectSetup = new JMenuItem(Lang.CONNECTSETUP[Lang.lang]);
		mntmConnectSetup.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final DlgItfSetup dlg = new DlgItfSetup(instance.getBounds(), instance, devIO);
				// The dialog is modal, so the result is read only after it closes; 1 leaves the
				// menu as it is, -1 disables device setup again until connectOK re-enables it.
				dlg.setVisible(true); // block
				if (dlg.isOK == 1) {
					// OK do nth
				} else if (dlg.isOK == -1) {
					mntmDeviceSetup.setEnabled(false);
				}

			}
		});
		mnSetup.add(mntmConnectSetup);

		// Only one of the two setup items is usable at a time: connect setup before
		// initialisation, device setup after; this overrides the earlier disable of the device
		// item.
		if (inited == true)
			mntmConnectSetup.setEnabled(false);
		else
			mntmConnectSetup.setEnabled(true);

		if (inited == true)
			mntmDeviceSetup.setEnabled(true);
		else
			mntmDeviceSetup.setEnabled(false);
		mnSetup.add(mntmDeviceSetup);

		/*
		 * content
		 */
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With a null layout every component is placed by its setBounds numbers, so moving or
		// resizing anything means editing those pixel values by hand.
		contentPane.setLayout(null);

		JPanel panelDICount = new JPanel();
		panelDICount.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.DICOUNT[Lang.lang],
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelDICount.setBounds(14, 13, 767, 266);
		contentPane.add(panelDICount);
		panelDICount.setLayout(null);

		tblCount = CreateCountTable();
		JScrollPane scrollPaneCount = new JScrollPane(tblCount);
		// Scroll bars are turned off, so all eight rows at height 25 plus the header must fit in
		// the 230-pixel pane height.
		scrollPaneCount.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneCount.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneCount.setBounds(14, 23, 739, 230);
		panelDICount.add(scrollPaneCount);

		JPanel panelAIInput = new JPanel();
		panelAIInput.setLayout(null);
		panelAIInput.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.AIINPUT[Lang.lang],
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelAIInput.setBounds(14, 292, 645, 289);
		contentPane.add(panelAIInput);

		tblAI = CreateADITable();
		JScrollPane scrollPaneAI = new JScrollPane(tblAI);
		scrollPaneAI.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneAI.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneAI.setBounds(14, 46, 614, 230);
		panelAIInput.add(scrollPaneAI);

		JButton btnAIMenual = new JButton(Lang.READMANUAL[Lang.lang]);
		btnAIMenual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only asks the device for all analog values; the table changes only when
				// updateView runs later.
				devIO.doGetAIAll();
			}
		});
		btnAIMenual.setBounds(510, 13, 118, 27);
		panelAIInput.add(btnAIMenual);

		JPanel panelDIInput = new JPanel();
		panelDIInput.setLayout(null);
		panelDIInput.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.DIINPUT[Lang.lang],
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelDIInput.setBounds(795, 13, 146, 266);
		contentPane.add(panelDIInput);

		JButton btnDIMenual = new JButton(Lang.READMANUAL[Lang.lang]);
		btnDIMenual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only requests the digital inputs; the labels change only when updateView runs
				// later.
				devIO.doGetDigital(false);
			}
		});
		btnDIMenual.setBounds(14, 29, 118, 27);
		panelDIInput.add(btnDIMenual);

		// The labels are created out of numeric order, but each is placed by its own y position,
		// 23 pixels apart from DI1 at 69 to DI8 at 230.
		JLabel lblDI1Name = new JLabel("DI1:");
		lblDI1Name.setBounds(14, 69, 51, 18);
		panelDIInput.add(lblDI1Name);

		lblDI1 = new JLabel("0");
		lblDI1.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI1.setBounds(70, 69, 62, 18);
		panelDIInput.add(lblDI1);

		JLabel lblDI2Name = new JLabel("DI2:");
		lblDI2Name.setBounds(14, 92, 51, 18);
		panelDIInput.add(lblDI2Name);

		lblDI2 = new JLabel("0");
		lblDI2.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI2.setBounds(70, 92, 62, 18);
		panelDIInput.add(lblDI2);

		JLabel lblDI4Name = new JLabel("DI4:");
		lblDI4Name.setBounds(14, 138, 51, 18);
		panelDIInput.add(lblDI4Name);

		lblDI4 = new JLabel("0");
		lblDI4.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI4.setBounds(70, 138, 62, 18);
		panelDIInput.add(lblDI4);

		JLabel lblDI3Name = new JLabel("DI3:");
		lblDI3Name.setBounds(14, 115, 51, 18);
		panelDIInput.add(lblDI3Name);

		lblDI3 = new JLabel("0");
		lblDI3.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI3.setBounds(70, 115, 62, 18);
		panelDIInput.add(lblDI3);

		JLabel lblDI8Name = new JLabel("DI8:");
		lblDI8Name.setBounds(14, 230, 51, 18);
		panelDIInput.add(lblDI8Name);

		lblDI8 = new JLabel("0");
		lblDI8.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI8.setBounds(70, 230, 62, 18);
		panelDIInput.add(lblDI8);

		JLabel lblDI7Name = new JLabel("DI7:");
		lblDI7Name.setBounds(14, 207, 51, 18);
		panelDIInput.add(lblDI7Name);

		lblDI7 = new JLabel("0");
		lblDI7.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI7.setBounds(70, 207, 62, 18);
		panelDIInput.add(lblDI7);

		JLabel lblDI6Name = new JLabel("DI6:");
		lblDI6Name.setBounds(14, 184, 51, 18);
		panelDIInput.add(lblDI6Name);

		lblDI6 = new JLabel("0");
		lblDI6.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI6.setBounds(70, 184, 62, 18);
		panelDIInput.add(lblDI6);

		lblDI5 = new JLabel("0");
		lblDI5.setHorizontalAlignment(SwingConstants.CENTER);
		lblDI5.setBounds(70, 161, 62, 18);
		panelDIInput.add(lblDI5);

		JLabel lblDI5Name = new JLabel("DI5:");
		lblDI5Name.setBounds(14, 161, 51, 18);
		panelDIInput.add(lblDI5Name);

		JPanel panelOthers = new JPanel();
		panelOthers.setLayout(null);
		panelOthers.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.OTHERS[Lang.lang],
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelOthers.setBounds(14, 594, 927, 75);
		contentPane.add(panelOthers);

		JLabel lblBaudrate = new JLabel(Lang.BAUDRATE[Lang.lang] + ":");
		lblBaudrate.setBounds(14, 36, 72, 18);
		panelOthers.add(lblBaudrate);

		JLabel lblAutoReport = new JLabel(Lang.AUTOREPORT[Lang.lang] + ":");
		lblAutoReport.setBounds(250, 36, 106, 18);
		panelOthers.add(lblAutoReport);

		combReportEn = new JComboBox<String>();
		// Index 0 must stay "Enable" and index 1 "Disable": updateOther selects by index, and the
		// setup button compares the text with "enable".
		combReportEn.setModel(new DefaultComboBoxModel<String>(new String[] { "Enable", "Disable" }));
		combReportEn.setBounds(357, 33, 119, 24);
		panelOthers.add(combReportEn);

		combBaudrate = new JComboBox<String>();
		combBaudrate.setModel(new DefaultComboBoxModel<String>(
				new String[] { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" }));
		combBaudrate.setBounds(100, 33, 136, 24);
		panelOthers.add(combBaudrate);

		JLabel lblVersionCaption = new JLabel(Lang.Version[Lang.lang] + ":");
		lblVersionCaption.setBounds(766, 36, 85, 18);
		panelOthers.add(lblVersionCaption);

		lblVersion = new JLabel("0");
		lblVersion.setBounds(842, 36, 71, 18);
		panelOthers.add(lblVersion);
		lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);

		JButton btnUartSet = new JButton(Lang.SETUP[Lang.lang]);
		btnUartSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sends both values together; choosing "9600" and "Disable" calls
				// doSetBaudReport(9600, false). The panel itself is not redrawn here.
				int baud = Integer.parseInt((String) combBaudrate.getSelectedItem());
				String reportText = (String) combReportEn.getSelectedItem();
				boolean repEn = reportText.equalsIgnoreCase("enable");

				devIO.doSetBaudReport(baud, repEn);
			}
		});
		btnUartSet.setBounds(490, 32, 85, 27);
		panelOthers.add(btnUartSet);

		chckAutoRefresh = new JCheckBox(Lang.AUTOREFRESH[Lang.lang]);
		chckAutoRefresh.addActionListener(new ActionListener() {
			// Writes the flag straight into DevIO; what reacts to it lies outside this class.
			public void actionPerformed(ActionEvent e) {
				if (chckAutoRefresh.isSelected() == false)
					devIO.autoRefresh = false;
				else
					devIO.autoRefresh = true;
			}
		});
		chckAutoRefresh.setSelected(true);
		chckAutoRefresh.setBounds(601, 32, 136, 27);
		panelOthers.add(chckAutoRefresh);

		// The box starts ticked and is then matched to devIO.autoRefresh; setSelected fires no
		// action event, so this sync never writes back to DevIO.
		if (devIO.autoRefresh == true)
			chckAutoRefresh.setSelected(true);
		else
			chckAutoRefresh.setSelected(false);

		JPanel panelRelay = new JPanel();
		panelRelay.setLayout(null);
		panelRelay.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.RELAY[Lang.lang],
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelRelay.setBounds(673, 292, 268, 289);
		contentPane.add(panelRelay);

		btnRL1 = new JButton("RL1 " + Lang.PLUSE[Lang.lang]);
		btnRL1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Sends the inverse of the state last drawn: a button shown on (selected, green)
				// sends false for output 16, one shown off sends true. Its text and colour change
				// only on the next updateView.
				if (btnRL1.isSelected())
				{
					System.out.println("set false");
					devIO.doSetDO(16, false);
				} else {
					System.out.println("set true");
					devIO.doSetDO(16, true);
				}
			}
		});
		btnRL1.setBounds(27, 53, 99, 27);
		panelRelay.add(btnRL1);

		// RL2 to RL8 follow the same pattern with outputs 17 to 23 in order; buttons are created
		// out of numeric order, but each handler's output number matches its own label.
		btnRL2 = new JButton("RL2 " + Lang.PLUSE[Lang.lang]);
		btnRL2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnRL2.isSelected())
				{
					devIO.doSetDO(17, false);
				} else {
					devIO.doSetDO(17, true);
				}
			}
		});
		btnRL2.setBounds(27, 93, 99, 27);
		panelRelay.add(btnRL2);

		btnRL4 = new JButton("RL4 " + Lang.PLUSE[Lang.lang]);
		btnRL4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnRL4.isSelected())
				{
					devIO.doSetDO(19, false);
				} else {
					devIO.doSetDO(19, true);
				}
			}
		});
		btnRL4.setBounds(27, 174, 99, 27);
		panelRelay.add(btnRL4);

		btnRL3 = new JButton("RL3 " + Lang.PLUSE[Lang.lang]);
		btnRL3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnRL3.isSelected())
				{
					devIO.doSetDO(18, false);
				} else {
					devIO.doSetDO(18, true);
				}
			}
		});
		btnRL3.setBounds(27, 134, 99, 27);
		panelRelay.add(btnRL3);

		btnRL8 = new JButton("RL8 " + Lang.PLUSE[Lang.lang]);
		btnRL8.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnRL8.isSelected())
				{
					devIO.doSetDO(23, false);
				} else {
					devIO.doSetDO(23, true);
				}
			}
		});
		btnRL8.setBounds(140, 174, 99, 27);
		panelRelay.add(btnRL8);

		btnRL7 = new JButton("RL7 " + Lang.PLUSE[Lang.lang]);
		btnRL7.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnRL7.isSelected())
				{
					devIO.doSetDO(22, false);
				} else {
					devIO.doSetDO(22, true);
				}
			}
		});
		btnRL7.setBounds(140, 134, 99, 27);
		panelRelay.add(btnRL7);

		btnRL5 = new JButton("RL5 " + Lang.PLUSE[Lang.lang]);
		btnRL5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnRL5.isSelected())
				{
					devIO.doSetDO(20, false);
				} else {
					devIO.doSetDO(20, true);
				}
			}
		});
		btnRL5.setBounds(140, 53, 99, 27);
		panelRelay.add(btnRL5);

		btnRL6 = new JButton("RL6 " + Lang.PLUSE[Lang.lang]);
		btnRL6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (btnRL6.isSelected())
				{
					devIO.doSetDO(21, false);
				} else {
					devIO.doSetDO(21, true);
				}
			}
		});
		btnRL6.setBounds(140, 93, 99, 27);
		panelRelay.add(btnRL6);

		JButton btnAllOn = new JButton(Lang.ALLPLUSE[Lang.lang]);
		btnAllOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the single-int form of doSetDO, with 255 here and 0 for all-off, then
				// redraws everything from DevIO so the buttons show whatever DevIO holds after the
				// call.
				devIO.doSetDO(255);
				updateView();
			}
		});
		btnAllOn.setBounds(27, 215, 99, 27);
		panelRelay.add(btnAllOn);

		JButton btnAllOff = new JButton(Lang.ALLMINUS[Lang.lang]);
		btnAllOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				devIO.doSetDO(0);
				updateView();
			}
		});
		btnAllOff.setBounds(140, 215, 99, 27);
		panelRelay.add(btnAllOff);

	}

	/**
	 * Each row literal holds three values for six columns, and DefaultTableModel pads the missing
	 * cells with null, so columns 3 to 5 start blank. Cells cannot be edited, only one row can be
	 * selected, every cell is centred, and the click handler is empty.
	 */
	private JTable CreateCountTable() {
		Object[] columnNames = { Lang.INPUTPORT[Lang.lang], Lang.INITDATA[Lang.lang], Lang.READDATA[Lang.lang],
				Lang.COUNT[Lang.lang], Lang.UNITTIME[Lang.lang], Lang.FREQUENCY[Lang.lang] };
		Object[][] rowData = { { "DI1", "", "" }, { "DI2", "", "" }, { "DI3", "", "" }, { "DI4", "", "" },
				{ "DI5", "", "" }, { "DI6", "", "" }, { "DI7", "", "" }, { "DI8", "", "" } };

		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(final int row, final int column) {
				return false;
			}
		};

		JTable tblDecode = new JTable(model);
		tblDecode.setModel(model);
		tblDecode.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblDecode.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
			}
		});
		tblDecode.setRowHeight(25);
		tblDecode.getColumnModel().getColumn(0).setPreferredWidth(25);

		DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
		tcr.setHorizontalAlignment(SwingConstants.CENTER);
		tblDecode.setDefaultRenderer(Object.class, tcr);

		return tblDecode;
	}

	/**
	 * Built the same way as the counter table, with five columns: the reading, its unit, the
	 * converted value and the converted unit.
	 */
	private JTable CreateADITable() {
		Object[] columnNames = { Lang.INPUTPORT[Lang.lang], Lang.READDATA[Lang.lang], Lang.UNIT[Lang.lang],
				Lang.CONVERTED[Lang.lang], Lang.CONVERTUNIT[Lang.lang] };
		Object[][] rowData = { { "AI1", "", "" }, { "AI2", "", "" }, { "AI3", "", "" }, { "AI4", "", "" },
				{ "AI5", "", "" }, { "AI6", "", "" }, { "AI7", "", "" }, { "AI8", "", "" } };

		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(final int row, final int column) {
				return false;
			}
		};

		JTable tblDecode = new JTable(model);
		tblDecode.setModel(model);
		tblDecode.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblDecode.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
			}
		});
		tblDecode.setRowHeight(25);
		tblDecode.getColumnModel().getColumn(0).setPreferredWidth(25);

		DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
		tcr.setHorizontalAlignment(SwingConstants.CENTER);
		tblDecode.setDefaultRenderer(Object.class, tcr);

		return tblDecode;
	}

	/**
	 * Refreshes every widget from devIO's current fields; since it touches Swing components,
	 * callers should run it on the event dispatch thread.
	 */
	public void updateView() {
		updateDI(devIO);
		updateDICount(devIO);
		updateAI(devIO);
		updateDO(devIO);
		updateOther(devIO);
		lblVersion.setText(devIO.version + "");
	}

	/**
	 * Maps DevIO.report to the combo index, 0 for enabled and 1 for disabled.
	 */
	private void updateOther(DevIO dev) {
		if (dev.report == true)
			combReportEn.setSelectedIndex(0);
		else
			combReportEn.setSelectedIndex(1);

		combBaudrate.setSelectedItem(dev.baudrate + "");
	}

	private void updateDI(DevIO dev) {
		lblDI1.setText(dev.DIList[0] == true ? "1" : "0");
		lblDI2.setText(dev.DIList[1] == true ? "1" : "0");
		lblDI3.setText(dev.DIList[2] == true ? "1" : "0");
		lblDI4.setText(dev.DIList[3] == true ? "1" : "0");
		lblDI5.setText(dev.DIList[4] == true ? "1" : "0");
		lblDI6.setText(dev.DIList[5] == true ? "1" : "0");
		lblDI7.setText(dev.DIList[6] == true ? "1" : "0");
		lblDI8.setText(dev.DIList[7] == true ? "1" : "0");

	}

	/**
	 * For each channel it writes the initial and read counter values, then, only when a saved
	 * count record exists, its All() total, the interval and the total per interval; without a
	 * record, columns 3 to 5 show "-".
	 */
	private void updateDICount(DevIO dev) {
		for (int i = 0; i < 8; i++) {
			tblCount.setValueAt(dev.devIoSetup.DICountInitList[i] + "", i, 1);
			tblCount.setValueAt(dev.DICountList[i] + "", i, 2);

			if (dev.CountSaveList[i] != null) {
				int tempAll = dev.CountSaveList[i].All();
				tblCount.setValueAt(tempAll + "", i, 3);
				tblCount.setValueAt(dev.devIoSetup.DICountIntervalList[i] + "", i, 4);

				// Example: a total of 120 over an interval of 60 gives "2.00". The total is cast
				// to float first, so a zero interval yields "Infinity" or "NaN" text instead of
				// throwing.
				String formatted = String.format("%.02f", (float) tempAll / dev.devIoSetup.DICountIntervalList[i]);
				tblCount.setValueAt(formatted, i, 5);
			} else {
				tblCount.setValueAt("-", i, 3);
				tblCount.setValueAt("-", i, 4);
				tblCount.setValueAt("-", i, 5);
			}
		}
	}

	private void updateAI(DevIO dev) {
		float aiVal, max, min;
		for (int i = 0; i < 8; i++) {
			// The raw value is written first and stays when the channel has no setup; in that case
			// columns 2 to 4 keep whatever they held before.
			tblAI.setValueAt(dev.AIList[i], i, 1);
			if (dev.devIoSetup.AISetupList[i] != null) {
				// With a setup, the raw reading goes through Regists.valueConvert with the input
				// unit, and the result, to two decimals, replaces the raw value in column 1.
				aiVal = Regists.valueConvert(dev.AIList[i], dev.devIoSetup.AISetupList[i].unitInput);
				tblAI.setValueAt(String.format("%.02f", aiVal), i, 1);
				tblAI.setValueAt(dev.devIoSetup.AISetupList[i].unitInput, i, 2);

				// convert
				max = dev.devIoSetup.AISetupList[i].maxVal;
				min = dev.devIoSetup.AISetupList[i].minVal;
				String formula = dev.devIoSetup.AISetupList[i].formula;
				// check range
				if (max > -1000 && min > -1000 && (aiVal >= min) && (aiVal <= max) && (formula != null)
						&& (formula.equals("") == false)) {
					// replace value
					formula = formula.replaceAll("AI", String.format("%.02f", aiVal));
					formula = formula.replaceAll("MAX", max + "");
					formula = formula.replaceAll("MIN", min + "");

					double convValue = Calculator.conversion(formula);
					tblAI.setValueAt(String.format("%.02f", convValue), i, 3);

					tblAI.setValueAt(dev.devIoSetup.AISetupList[i].unitConvert, i, 4);
				} else {
					tblAI.setValueAt("-", i, 3);
					tblAI.setValueAt("-", i, 4);
				}
			}
		}

	}

	/**
	 * DOList entries 0 to 7 map to RL1 to RL8; the one-based number passed on is used only for the
	 * button text.
	 */
	private void updateDO(DevIO dev) {
		if (dev.DOList[0] == true) {
			System.out.println("true");
			setButtonSel(btnRL1, 1, true);
		} else {
			System.out.println("false");
			setButtonSel(btnRL1, 1, false);
		}

		if (dev.DOList[1] == true)
			setButtonSel(btnRL2, 2, true);
		else
			setButtonSel(btnRL2, 2, false);

		if (dev.DOList[2] == true)
			setButtonSel(btnRL3, 3, true);
		else
			setButtonSel(btnRL3, 3, false);

		if (dev.DOList[3] == true)
			setButtonSel(btnRL4, 4, true);
		else
			setButtonSel(btnRL4, 4, false);

		if (dev.DOList[4] == true)
			setButtonSel(btnRL5, 5, true);
		else
			setButtonSel(btnRL5, 5, false);

		if (dev.DOList[5] == true)
			setButtonSel(btnRL6, 6, true);
		else
			setButtonSel(btnRL6, 6, false);

		if (dev.DOList[6] == true)
			setButtonSel(btnRL7, 7, true);
		else
			setButtonSel(btnRL7, 7, false);

		if (dev.DOList[7] == true)
			setButtonSel(btnRL8, 8, true);
		else
			setButtonSel(btnRL8, 8, false);

	}

	/**
	 * Sets text, selected flag and colour together: on gives the PLUSE caption, selection and
	 * green; off gives the MINUS caption, no selection and red. The relay click handlers read this
	 * selected flag to choose the value they send.
	 */
	private void setButtonSel(JButton btn, int idx, boolean sel) {
		if (sel == true) {
			btn.setText("RL" + idx + " " + Lang.PLUSE[Lang.lang]);
			btn.setSelected(true);
			btn.setBackground(Color.GREEN);
		} else {
			btn.setText("RL" + idx + " " + Lang.MINUS[Lang.lang]);
			btn.setSelected(false);
			btn.setBackground(Color.RED);
		}
	}

	/**
	 * True only between waitForConnect and connectOK, so connectOK hides the waiting view only
	 * when this frame opened it.
	 */
	private boolean waiting = false;

	public void waitForConnect() {
		waiting = true;
		// Shows the shared waiting view over this frame's bounds, with 7000 as its second
		// argument.
		Waiting.showView(instance.getBounds(), 7000, null, "");
	}

	/**
	 * Enables the device setup item once a connection is made, and closes the waiting view if
	 * waitForConnect opened one.
	 */
	public void connectOK() {
		mntmDeviceSetup.setEnabled(true);
		if (waiting) {
			waiting = false;
			Waiting.hideView();
		}
	}
}
