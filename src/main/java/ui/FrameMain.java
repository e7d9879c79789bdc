package ui;

import device.DevHelper;
import device.Device;
import device.DeviceManCB;
import device.DeviceManager;

import dalnovel.Channel;
import dalnovel.ChannelManager;
import dalnovel.IotCmd;
import dalnovel.MainChannel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import main.Lang;
import main.Prof;
import main.Resource;
import main.Tray;

import util.ELog;
import util.EUtil;

import vcom.VPath;
import vcom.Vcom;
import vcom.VcomManager;
import vcom.Vthrough;

/**
 * Main window listing discovered devices in a table, with menus and a toolbar for scanning,
 * settings and per-device dialogs. The frame registers itself as the shared instance in _init. A
 * language switch builds a fresh frame, and the old one then stops refreshing.
 */
public class FrameMain extends JFrame {
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JButton toolBarBtnScan;
	private JButton toolBarBtnStop;
	private JButton toolBarBtnEdit;
	private JButton toolBarBtnAbout;
	private JTable mainTable;
	private JTextArea textArea;
	private int selected;
	private volatile boolean oneClicked;
	private static FrameMain instance = null;
	private JButton btnVcom;
	private JMenuBar menuBar;
	private JMenu mnManagement;
	private JMenuItem mntmScan;
	private JMenuItem mntmStop;
	private JMenu mnSetting;
	private JMenuItem mntmSoftwareSetting;
	private JMenu mnHelp;
	private JMenuItem mntmAbout;
	private JMenuItem mntmEportSetting;
	private JMenuItem mntmEportStatus;
	private JButton toolBarBtnStatus;
	private boolean inited = false;
	private JMenuItem mntmVcom;
	private JMenuItem mntmExit;
	private JMenuItem mntmDefault;
	private JMenu mnLanguage;
	private JRadioButtonMenuItem rdmnChinese;
	private JRadioButtonMenuItem rdmnEnglish;

	/**
	 * Returns the frame constructed most recently, or null until the first constructor reaches
	 * _init.
	 */
	public static FrameMain sharedInstance() {
		return instance;
	}

	/**
	 * Create the frame.
	 */
	public FrameMain(Rectangle bounds) {
		// The bounds come from the window this frame opens from or replaces, and the new frame is
		// centred on them.
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		setTitle(Lang.EPTOOL[Lang.lang]);
		
		final Prof prof = Prof.sharedInstance();
		
		// Closing is routed through DlgClosing in windowClosing, so the window system never closes
		// the frame on its own.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The fixed 800x443 size is set first so uiBoundFit has a size to centre on the given
		// bounds' centre point.
		setBounds(100, 100, 800, 443);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		
		this.addWindowListener(new WindowListener(){
			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
				// Minimizing hides the frame into the tray only when the profile asks for it and
				// the platform has a tray. Otherwise it stays an ordinary minimized window.
				if (prof.closeToTray && SystemTray.isSupported()) {
					FrameMain.this.setVisible(false);
					Tray tray = Tray.sharedInstance();
					tray.showInfo();
				}
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				DlgClosing closing = new DlgClosing(FrameMain.this.getBounds());
				closing.setVisible(true);
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}
			
		});
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		// This runs before the menus, toolbar and table are built, so those components pick up the
		// replaced UI default fonts when they are created.
		initGlobalFont(new Font("\u5bf0\ue1bf\u848b\u95c6\u5474\u7ca6",0,12));
		
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		mnManagement = new JMenu(Lang.MANAGEMENT[Lang.lang] + " (M)");
		menuBar.add(mnManagement);
		mnManagement.setMnemonic('M');
		
		mntmScan = new JMenuItem(Lang.BEGINSERVICE[Lang.lang]);
		mntmScan.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK));
		mntmScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScanning(true);
			}
		});
		mnManagement.add(mntmScan);
		
		mntmStop = new JMenuItem(Lang.STOPSSERVICE[Lang.lang]);
		mntmStop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		mntmStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScanning(false);
			}
		});
		mnManagement.add(mntmStop);
		
		mnManagement.addSeparator();
		
		mntmEportSetting = new JMenuItem(Lang.DEVICESETTING[Lang.lang]);
		mntmEportSetting.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
		mntmEportSetting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showEdit();
			}
		});
		mnManagement.add(mntmEportSetting);
		
		mntmEportStatus = new JMenuItem(Lang.DEVICESSTATUS[Lang.lang]);
		mntmEportStatus.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK));
		mntmEportStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showStatus();
			}
		});
		mnManagement.add(mntmEportStatus);
		
		mntmVcom = new JMenuItem(Lang.VPATH[Lang.lang]);
		mnManagement.add(mntmVcom);
		mntmVcom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_MASK));
		mntmVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathList dlgList = new DlgVPathList(FrameMain.this.getBounds());
				dlgList.setVisible(true);
			}
		});
		
		mnManagement.addSeparator();
		
		mntmExit = new JMenuItem(Lang.EXIT[Lang.lang]);
		mnManagement.add(mntmExit);
		mntmExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
		mntmExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgClosing closing = new DlgClosing(FrameMain.this.getBounds());
				closing.setVisible(true);
			}
		});
		
		mnSetting = new JMenu(Lang.SETTING[Lang.lang] + " (C)");
		mnSetting.setMnemonic('C');
		menuBar.add(mnSetting);
		
		mntmSoftwareSetting = new JMenuItem(Lang.SOFTWARESETTING[Lang.lang]);
		mntmSoftwareSetting.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK));
		mntmSoftwareSetting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgSoftwareSetting softSetting = new DlgSoftwareSetting(FrameMain.this.getBounds());
				softSetting.setVisible(true);
			}
		});
		mnSetting.add(mntmSoftwareSetting);
		
		mntmDefault = new JMenuItem(Lang.DEFAULTSETTING[Lang.lang]);
		mnSetting.add(mntmDefault);
		mntmDefault.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK));
		mntmDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAlert alert = new DlgAlert(FrameMain.this.getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang], Lang.SOFTWAREDEFAULT[Lang.lang], 
						new DlgAlertCB() {
							public void cb(int state) {
                                if (state == DlgAlert.ALERT_STATE_CONFIRM) {
                                	Prof prof = Prof.sharedInstance();
                                	prof.reload();
                                }
							}
                        }
                );
				alert.setVisible(true);
			}
		});
		
		mntmAddDevice = new JMenuItem(Lang.ADDDEVICE[Lang.lang]);
		mntmAddDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK));
		mntmAddDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                DlgAddDevice dlg = new DlgAddDevice(FrameMain.this.getBounds());
                dlg.setVisible(true);
                
                ChannelManager chMan = ChannelManager.sharedInstance();
                Channel mCh = chMan.findChannel("main"); 
                
                // macList is read once setVisible returns. The add request goes out over the
                // "main" channel only when at least one MAC was collected; an empty list sends
                // nothing.
                if (dlg.macList.size() > 0) {
                	String cmd = IotCmd.cmdAddDeviceReq(dlg.macList);
                	mCh.channelSend(cmd, null);
                }
			}
		});
		mnSetting.add(mntmAddDevice);
		
		mntmBroadcastSearch = new JMenuItem(Lang.BROADCASTSCAN[Lang.lang]);
		mntmBroadcastSearch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgBroadCast dlg = new DlgBroadCast(FrameMain.this.getBounds());
	            dlg.setVisible(true);
			}
		});
		mnSetting.add(mntmBroadcastSearch);
		
		mnSetting.addSeparator();
		
		mnLanguage = new JMenu(Lang.LANGUAGE[Lang.lang]);
		mnLanguage.setMnemonic('L');
		mnSetting.add(mnLanguage);
		
		rdmnChinese = new JRadioButtonMenuItem("\u4e2d\u6587");
		rdmnChinese.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdmnChinese.setSelected(true);
				rdmnEnglish.setSelected(false);
				
				// Saves the choice and switches the label set, then disposes this frame and builds
				// a new one at the same bounds. Menu, toolbar and column texts are set from Lang
				// during construction. The new frame's _init takes over instance, which ends this
				// frame's refresh timer, and it starts scanning again.
				prof.lang = "CN";
				prof.save();
				
				Lang.setLang(prof.lang);
				Tray.sharedInstance().updateLang();
				instance.dispose();
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		mnLanguage.add(rdmnChinese);
		
		rdmnEnglish = new JRadioButtonMenuItem("English");
		rdmnEnglish.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdmnChinese.setSelected(false);
				rdmnEnglish.setSelected(true);
				
				prof.lang = "EN";
				prof.save();

				Lang.setLang(prof.lang);
				Tray.sharedInstance().updateLang();
				instance.dispose();
				FrameMain fm = new FrameMain(instance.getBounds());
				fm.setVisible(true);
			}
		});
		
		mnLanguage.add(rdmnEnglish);
		// Any profile language other than "CN" selects English.
		if (prof.lang.equals("CN")) {
			rdmnChinese.setSelected(true);
			rdmnEnglish.setSelected(false);
		} else {
			rdmnChinese.setSelected(false);
			rdmnEnglish.setSelected(true);
		}
		
		mnHelp = new JMenu(Lang.HELP[Lang.lang] + " (H)");
		mnHelp.setMnemonic('H');
		menuBar.add(mnHelp);
		
		mntmAbout = new JMenuItem(Lang.ABOUTUS[Lang.lang]);
		mntmAbout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK));
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAbout about = new DlgAbout(instance.getBounds());
				about.setVisible(true);
			}
		});
		mnHelp.add(mntmAbout);
		
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		contentPane.add(toolBar, BorderLayout.NORTH);
		
		toolBarBtnScan = new JButton("Scan");
		toolBarBtnScan.setFocusable(false);
		toolBarBtnScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScanning(true);
			}
		});
		toolBarBtnScan.setIcon(new ImageIcon(Resource.resFold+"scan.png"));
		toolBar.add(toolBarBtnScan);
		
		toolBarBtnStop = new JButton("Stop");
		toolBarBtnStop.setFocusable(false);
		toolBarBtnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doScanning(false);
			}
		});
		toolBarBtnStop.setFocusable(false);
		toolBarBtnStop.setIcon(new ImageIcon(Resource.resFold+"stop.png"));
		toolBar.add(toolBarBtnStop);
		
		toolBarBtnEdit = new JButton("Edit");
		toolBarBtnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showEdit();
			}
		});
		toolBarBtnEdit.setFocusable(false);
		toolBarBtnEdit.setIcon(new ImageIcon(Resource.resFold+"edit.png"));
		toolBar.add(toolBarBtnEdit);
		
		toolBarBtnAbout = new JButton("About");
		toolBarBtnAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgAbout about = new DlgAbout(instance.getBounds());
				about.setVisible(true);
			}
		});
		
		toolBarBtnAbout.setFocusable(false);
		// The About button is added to the toolbar but hidden; the Help menu item opens the same
		// dialog.
		toolBarBtnAbout.setVisible(false);
        
        btnVcom = new JButton(Lang.VPATH[Lang.lang]);
        btnVcom.setFocusable(false);
        btnVcom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgVPathList dlgList = new DlgVPathList(FrameMain.this.getBounds());
				dlgList.setVisible(true);
			}
		});
        
		toolBarBtnStatus = new JButton(Lang.STATUS[Lang.lang]);
		toolBarBtnStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showStatus();
			}
		});
		toolBarBtnStatus.setFocusable(false);
		toolBarBtnStatus.setIcon(new ImageIcon(Resource.resFold+"search.png"));
		toolBar.add(toolBarBtnStatus);
		btnVcom.setIcon(new ImageIcon(Resource.resFold+"uart.png"));
		toolBar.add(btnVcom);
		toolBarBtnAbout.setIcon(new ImageIcon(Resource.resFold+"about.png"));
		toolBar.add(toolBarBtnAbout);
		
		panel = new JPanel();
		toolBar.add(panel);
		panel.setLayout(new BorderLayout(0, 0));
		
		pnlLinked = new JPanel();
		panel.add(pnlLinked, BorderLayout.EAST);
		
		{
			lblLinked = new JLabel("");
			lblLinked.setIcon(new ImageIcon(Resource.resFold+"disconnect.png"));
			pnlLinked.add(lblLinked);
		}
        
		mainTable = setupTable();
		JScrollPane scrollPane = new JScrollPane(mainTable);
		scrollPane.setToolTipText("");
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		contentPane.add(scrollPane, BorderLayout.CENTER);
		
		JScrollPane scrollPaneText = new JScrollPane();
		scrollPaneText.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		textArea = new JTextArea();
		textArea.setRows(6);
		scrollPaneText.setViewportView(textArea);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		
		_init();
	}
	
	private String selectMac = "";
	
	/**
	 * A second click on the same view row within 300 ms counts as a double click and opens the
	 * status dialog. Any other click records the row and its MAC. Later lookups and reselection
	 * use the MAC, not the row index, because rows move as devices change state.
	 */
	protected void doTableSelect(JTable table) {
		int sel = table.getSelectedRow();
		if (sel == selected && oneClicked) {
			System.out.println("Item Double Clicked!");
			// Open the Status dialog
			this.showStatus();
		} else {
			selected = sel;
			// to record the mac with selected
			if (selected >= 0) {
				selectMac = (String) mainTable.getValueAt(selected, colMac);
			} else {
				selectMac = "";
			}
			System.out.println("SelectMac::"+selectMac);
			
			oneClicked = true;
			// to judge the device
			if (btnStatusIo != null) {
				if (selectMac!=null && !selectMac.equals("") && DevHelper.isIOEnable(selectMac)) {
					btnStatusIo.setEnabled(true);
				} else {
					btnStatusIo.setEnabled(false);
				}
			}
			
			// a second click within 300 ms counts as a double click
			Timer time = new Timer();
			// Each single click starts its own Timer thread, which clears oneClicked after 300 ms
			// and then cancels itself. oneClicked is volatile because that thread writes it.
			time.schedule(new TimerTask(){
				public void run() {
					oneClicked = false;
					time.cancel();
				}
			}, 300);
		}
		
		// This runs on both paths. On a double click selected is unchanged, so the row actions
		// stay enabled.
		doSelect(selected);
	}
	
	private void _init() {
		// instance is set first because the refresh timer and the menu handlers read it.
		instance = this;
		selected = -1;
		oneClicked = false;
		//1. Translate
		translate();
		//2. Start Scan
		doScanning(true);
		//3. Update the select items
		doSelect(this.selected);
		//4. Update the Connection State
		ChannelManager chMan = ChannelManager.sharedInstance();
		Channel channel = chMan.findChannel("main");
		MainChannel mCh = (MainChannel)channel.channel;
		if (mCh.isBridgeConnected()) {
			setConnected(true);
		} else {
			setConnected(false);
		}
		//5. First UI Update 
		update();
		
		//6 .Start the Timer, to update UI every second, on the event thread that owns the table;
		// it ends when a language switch has replaced this frame
		Timer time = new Timer();
		time.schedule(new TimerTask(){
			public void run() {
				if (instance != FrameMain.this) {
					time.cancel();
					return;
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// inited only becomes true on the first tick, so the step 5 update()
						// returns at once. The table first fills about one second after
						// construction and then refreshes every second on the event thread.
						inited = true;
						update();
					}
				});
			}
		}, 1000, 1000);
	}

	private void translate() {
		toolBarBtnScan.setText(Lang.SCAN[Lang.lang]);
		toolBarBtnStop.setText(Lang.STOP[Lang.lang]);
		toolBarBtnEdit.setText(Lang.CONFIG[Lang.lang]);
		toolBarBtnAbout.setText(Lang.ABOUT[Lang.lang]);
	}
	
	public void doScanning(boolean toScan) {
		ChannelManager chMan = ChannelManager.sharedInstance();
		Channel chnl = chMan.findChannel("main");
		MainChannel mCh = (MainChannel)chnl.channel;
		
		if (toScan) {
			toolBarBtnScan.setEnabled(false);
			toolBarBtnStop.setEnabled(true);
			mntmScan.setEnabled(false);
			mntmStop.setEnabled(true);
			mCh.setScan(true);
			ELog.Log(ELog.BOTHLOG, "Start to Scan...");
		} else {
			toolBarBtnScan.setEnabled(true);
			toolBarBtnStop.setEnabled(false);
			mntmScan.setEnabled(true);
			mntmStop.setEnabled(false);
			mCh.setScan(false);
			ELog.Log(ELog.BOTHLOG, "Stop Scan...");
		}
	}
	
	private void doSelect(int sel) {
		if (sel < 0) {
			toolBarBtnEdit.setEnabled(false);
			toolBarBtnStatus.setEnabled(false);
			mntmEportSetting.setEnabled(false);
			mntmEportStatus.setEnabled(false);
		} else {
			toolBarBtnEdit.setEnabled(true);
			toolBarBtnStatus.setEnabled(true);
			mntmEportSetting.setEnabled(true);
			mntmEportStatus.setEnabled(true);
		}
	}
	
	private int colMac = 2;
	private JTable setupTable() {
		Object[] columnNames = {
				Lang.SN[Lang.lang], Lang.DEVTYPE[Lang.lang], Lang.MAC[Lang.lang], Lang.HOSTNAME[Lang.lang],
				Lang.IP[Lang.lang],Lang.POSITION[Lang.lang], Lang.VPATH[Lang.lang], Lang.STATE[Lang.lang], Lang.SWVER[Lang.lang], 
		};
		Object[][] rowData = new Object[][]{};
		// Cells are read-only; devices are changed only through the edit and status dialogs.
		// Column 0 reports Integer, so the sorter orders serial numbers numerically and puts 10
		// after 9, not after 1.
		DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {
			private static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
			    return false;
			}
			
			public Class<?> getColumnClass(int column) {
				if (column == 0)
			    	return Integer.class;
				else
					return String.class;
			}
		};
		JTable table = new JTable(model);
		table.setModel(model);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					// The popup is placed relative to the frame by subtracting the frame's screen
					// origin from the click's screen position.
					Rectangle bound = FrameMain.instance.getBounds();
					PopMenu popMenu = new PopMenu();
					popMenu.show(FrameMain.instance, e.getXOnScreen() - bound.x, e.getYOnScreen() - bound.y);
				}
				else 
					doTableSelect(mainTable);
			}
		});
		
		// Set the appearance of the table
		table.setRowHeight(18);
		table.getColumnModel().getColumn(0).setPreferredWidth(25);
		table.getColumnModel().getColumn(1).setPreferredWidth(57);
		table.getColumnModel().getColumn(2).setPreferredWidth(95);
		table.getColumnModel().getColumn(3).setPreferredWidth(95);
		table.getColumnModel().getColumn(4).setPreferredWidth(110);
		table.getColumnModel().getColumn(5).setPreferredWidth(95);
		table.getColumnModel().getColumn(6).setPreferredWidth(165);
		table.getColumnModel().getColumn(7).setPreferredWidth(45);
		table.getColumnModel().getColumn(8).setPreferredWidth(120);
		// Column positions must stay fixed because cells are read by index: 2 is the MAC, 5 the
		// position, 7 the state and 8 the version.
		table.getTableHeader().setReorderingAllowed(false);
		
		VersionColRender chr = new VersionColRender();
		// Column 8 holds "<mac>#<swVer>" rather than the bare version, and VersionColRender is
		// given that combined string.
		table.getColumnModel().getColumn(8).setCellRenderer(chr);
		// With sorting and filtering on, view rows can differ from model rows. isInTable,
		// addOneRow and update work on model indexes. Selection, doTableSelect and the reselection
		// in reNumbering use view indexes.
		TableRowSorter  sorter = new TableRowSorter<TableModel>(table.getModel());
		
		table.setRowSorter(sorter);
		return table;
	}
	
	/**
	 * Returns the model row whose MAC column equals mac, or -1 when it is absent. mac must not be
	 * null.
	 */
	private int isInTable(String mac) {
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		int len = model.getRowCount();
		for (int i=0; i<len; i++) {
			String tmp = (String)model.getValueAt(i, colMac);
			if (mac.equals(tmp))
				return i;
		}
		return -1;
	}
	
	/**
	 * Rows are kept as local devices first, then online remote devices, then the rest. This
	 * returns the index of the first non-local row, which is the number of leading local rows. For
	 * an empty or all-local table it returns the row count, so it is never negative.
	 */
	private int getRowLocal() {
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		int len = model.getRowCount();
		for (int i=0; i<len; i++) {
			String tmp = (String)model.getValueAt(i, 5);
			if (!tmp.equals(Lang.LOCAL[Lang.lang]))
				return i;
		}
		return len;
	}
	
	/**
	 * Skips the leading local rows and returns the first later row whose state is not online,
	 * which is the end of the online block. For example, rows [local, online, online, offline]
	 * give 3. The result is never negative.
	 */
	private int getRowOnline() {
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		int len = model.getRowCount();
		
		int i;
		// locate the first row after local
		for (i=0; i<len; i++) {
			String tmp = (String)model.getValueAt(i, 5);
			if (!tmp.equals(Lang.LOCAL[Lang.lang]))
				break;
		}
		// start to go throught the table
		for (; i<len; i++) {
			String tmp = (String)model.getValueAt(i, 7);
			if (!tmp.equals(Lang.ONLINE[Lang.lang])) {
				return i;
			}
		}
		
		return len;
	}
	
	/**
	 * Builds the cells for dev and inserts the row where its section ends. Local devices go after
	 * the last local row, online remote devices after the online block, and all others are
	 * appended. The serial number in column 0 is provisional until reNumbering runs.
	 */
	private void addOneRow(Device dev) {
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
	
		int row = model.getRowCount();
		
		// The array has ten entries for nine columns. The model trims a row to the column count,
		// and every kept entry is overwritten below.
		Object[] rowData = new Object[] { "SN", "DevType", "MAC Address", 
								"Uptime", "IP", "Position", "", "State", "state", "SW Ver"};
		rowData[0] = row + 1;
		// DevType
		if (dev.status.custID != null && !dev.status.custID.equals("")) {
			// A non-empty custID is shown as the device type in place of productID.
			rowData[1] = dev.status.custID;
		} else {
			rowData[1] = dev.status.productID;
		}
		// MAC Address
		rowData[2] = dev.status.mac;
		// Up Time(Host Name)
		rowData[3] = dev.status.hostName;
		// UDP IP
		rowData[4] = dev.udpIp;
		// Position
		String location = (Lang.lang == 0) ? dev.location_en : dev.location_cn;
		// Lang.lang 0 selects the English location text. Local devices show the LOCAL label
		// instead of a location.
		rowData[5] = dev.status.position.equals("Local") ? Lang.LOCAL[Lang.lang] : location;
		// vcom
		rowData[6] = "";
		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(dev.status.mac);
		if (vp != null) {
			if (vp.type.equals(VPath.PATH_VCOM)) {
				Vcom vcom = (Vcom)vp;
				// The path text is "<com>/<sockType>,<state label>" or
				// "<sockType>/<destAddr>,<state label>". Only state 2 gets the connected label;
				// any other value gets the disconnected one.
				rowData[6] = vcom.com+"/"+vcom.devSockType;
				rowData[6] = rowData[6] + "," + ((vcom.vcomState == 2)?Lang.CONNECTED[Lang.lang]:Lang.DISCONNECT[Lang.lang]);
			} else {
				Vthrough vth = (Vthrough)vp;
				rowData[6] = vth.sockType+"/"+vth.destAddr;
				rowData[6] = rowData[6] + "," + ((vth.state == 2)?Lang.CONNECTED[Lang.lang]:Lang.DISCONNECT[Lang.lang]);
			}
		}
		
		// State
		rowData[7] = dev.isOnline ? Lang.ONLINE[Lang.lang] : Lang.OFFLINE[Lang.lang];
		
		// SW Ver
		rowData[8] = dev.status.mac + "#" + dev.status.swVer;
		
		if (dev.status.position.equals("Local")) {
			int rowIns = getRowLocal();
			if (rowIns >= 0) {
				model.insertRow(rowIns, rowData);
			} else {
				model.addRow(rowData);
			}
		} else {
			if (dev.isOnline) {
				int rowIns = getRowOnline();
				if (rowIns >= 0) {
					model.insertRow(rowIns, rowData);
				} else {
					model.addRow(rowData);
				}
			} else {
				model.addRow(rowData);
			}
		}
	}
	
	// update one row for the dev
	private void _updateOne(Device dev, int atRow) {
		// Refreshes the changeable cells of a row in place; SN, type and MAC are left as they are.
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		
		model.setValueAt(dev.status.hostName, atRow, 3);
		model.setValueAt(dev.udpIp, atRow, 4);
		String location = (Lang.lang == 0)? dev.location_en : dev.location_cn;
		model.setValueAt(dev.status.position.equals("Local")?Lang.LOCAL[Lang.lang]:location, atRow, 5);
		
		VcomManager vcomMan = VcomManager.sharedInstance();
		VPath vp = vcomMan.find(dev.status.mac);
		if (vp != null)  {
			if (vp.type.equals(VPath.PATH_VCOM)) {
				Vcom vcom = (Vcom)vp;
				String rowText = vcom.com+"/"+vcom.devSockType;
				rowText += "," + ((vcom.vcomState == 2) ? Lang.CONNECTED[Lang.lang]:Lang.DISCONNECT[Lang.lang]);
				model.setValueAt(rowText, atRow, 6);
			} else {
				Vthrough vth = (Vthrough)vp;
				String rowText = vth.sockType+"/"+vth.destAddr;
				rowText +=  "," + ((vth.state == 2) ? Lang.CONNECTED[Lang.lang] : Lang.DISCONNECT[Lang.lang]);
				model.setValueAt(rowText, atRow, 6);
			}
		} else {
			// Clears the path cell when the device no longer has a virtual path.
			model.setValueAt("", atRow, 6);
		}
		
		model.setValueAt(dev.isOnline ? Lang.ONLINE[Lang.lang] : Lang.OFFLINE[Lang.lang], atRow, 7);
		model.setValueAt(dev.status.mac+"#"+dev.status.swVer, atRow, 8);
	}
	
	/**
	 * Returns true when the row at atRow lies outside the section its current state belongs to, so
	 * update must remove and re-add it. rowLocal and rowOnline are cached boundaries: they start
	 * at 0 and are recomputed only after such a move, not on every tick.
	 */
	private boolean stateUpdated(Device dev, int atRow, int rowLocal, int rowOnline) {
		if (dev.isLocal) {
			if (atRow > rowLocal) {
				return true;
			}
		} else {
			if (dev.isOnline) {
				if (atRow > rowOnline) {
					return true;
				}
			}
		}
		
		if (!dev.isOnline) {
			if (atRow < rowOnline) {
				return true;
			}
		} else {
			if (!dev.isLocal) {
				if (atRow < rowLocal) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Rewrites serial numbers 1..n in model order, then reselects the row showing selectMac. The
	 * selection is cleared first because inserting or removing rows would otherwise leave the old
	 * index selected on another device. No row is reselected when selectMac is empty.
	 */
	private void reNumbering() {
		DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
		int len = model.getRowCount();
		mainTable.clearSelection();

		for (int i=0; i<len; i++) {
			model.setValueAt(i+1, i, 0);
		}
		
		int tableLen = mainTable.getRowCount();
		for (int i=0; i<tableLen; i++) {
			String mac = (String)mainTable.getValueAt(i, colMac);
			if (mac.equals(selectMac) && !selectMac.equals("")) {
				mainTable.setRowSelectionInterval(i, i);
			}
		}
	}
	
	int rowLocal = 0;
	int rowOnline = 0;
	private JMenuItem mntmAddDevice;
	private JPanel panel;
	private JPanel pnlLinked;
	private JLabel lblLinked;
	private JMenuItem mntmBroadcastSearch;
	private JButton btnStatusIo;
	
	// Update the state of the Table every timer
	public void update() {
		// Does nothing until the refresh timer has run once. Rows are only added or moved here,
		// never removed; in this class only deleteSelDevice drops a row.
		if (!inited) {
			return;
		}
		DeviceManager devMan = DeviceManager.sharedInstance();
		devMan.deviceEach(new DeviceManCB(){
			public boolean cb(Device dev) {
				// Find the current row of the device
				int atRow = isInTable(dev.status.mac);
				if (atRow < 0) {
					// Add to last row
					addOneRow(dev);
					// update the SN if needed
					reNumbering();
				} else if (stateUpdated(dev, atRow, rowLocal, rowOnline)) {
					// delete atRow, and add to right position
					DefaultTableModel model = (DefaultTableModel)mainTable.getModel();
					// A moved row is removed and re-inserted through addOneRow, which places it by
					// its new state.
					model.removeRow(atRow);
					addOneRow(dev);
					// update the SN
					reNumbering();
					// To update rowLocal && rowOnline
					rowLocal = getRowLocal();
					rowOnline = getRowOnline();
				} else {
					// Update that Row
					_updateOne(dev, atRow);
				}
				return false;
			}
		});
	}
	
	// DlgHelper Select Control
	private void showStatus() {
		// Acts only when doSelect has enabled the matching button, and looks the device up by
		// selectMac. An unknown MAC opens nothing.
		if (toolBarBtnStatus.isEnabled()) {
			String mac = selectMac;
			DeviceManager devMan = DeviceManager.sharedInstance();
			Device dev = devMan.findByMac(mac);
			if (dev != null) {
				DlgHelper.showDlgStatus(dev, getBounds());
				ELog.Log(ELog.BOTHLOG, "Show Device " + dev.status.mac + " Status!");
			}
		}
	}
	
	private void showEdit() {
		if (toolBarBtnEdit.isEnabled()) {
			String mac = selectMac;
			ELog.Log(ELog.BOTHLOG, "Select Device "+selectMac);
			DeviceManager devMan = DeviceManager.sharedInstance();
			Device dev = devMan.findByMac(mac);
			if (dev != null) {
				ELog.Log(ELog.BOTHLOG, "To Edit Device "+dev.status.mac);
				DlgHelper.showDlgEdit(dev, getBounds());
			}
		}
	}


	public void addTextArea(String text) {
		// Once the text exceeds 1024 characters it is cleared before appending, so the area holds
		// at most 1024 characters plus one message. The caret moves to the end to keep the newest
		// text in view.
		if (textArea.getText().length() > 1024)
			textArea.setText("");
		textArea.append(text);
		textArea.setCaretPosition(textArea.getText().length());
	}
	
	/**
	 * Replaces every FontUIResource entry in the UI defaults with font. Fonts set directly on a
	 * component are not FontUIResource, so they stay untouched.
	 */
	private static void initGlobalFont(Font font) {
	    FontUIResource fontRes = new FontUIResource(font);
	    for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
	        Object key = keys.nextElement();
	        Object value = UIManager.get(key);
	        if (value instanceof FontUIResource) {
	            UIManager.put(key, fontRes);
	        }
	    }
	} 
	
	/**
	 * Any exception while looking up or upgrading the device is reported as the select-device
	 * alert.
	 */
	public void doUpgradeSelected() {
		try {
			String selMac = selectMac;
			DeviceManager devMan = DeviceManager.sharedInstance();
			Device dev = devMan.findByMac(selMac);
			if (dev != null) {
				if (dev.upgrading || dev.upgradingWeb) {
					DlgAlert alert = new DlgAlert(FrameMain.instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang],
							Lang.ALERTDEVISUPGRADEING[Lang.lang], null);
					alert.setVisible(true);
				}
				dev.doUpgrade("APP");
			}
		} catch (Exception e) {
			DlgAlert alert = new DlgAlert(FrameMain.instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang],
                    Lang.ALERTSELECTDEV[Lang.lang],null);
            alert.setVisible(true);
		}
	}
	
	public void doUpgradeAll() {
		DeviceManager devMan = DeviceManager.sharedInstance();
		devMan.deviceEach(new DeviceManCB(){
			public boolean cb(Device dev) {
				// Only devices whose checkVersion returns false are upgraded.
				if (!dev.checkVersion()) 
					dev.doUpgrade("APP");
				return false;
			}
		});
	}
	
	public void doUpgradeWebSelected() {
		try {
			String selMac = selectMac;
			DeviceManager devMan = DeviceManager.sharedInstance();
			Device dev = devMan.findByMac(selMac);
			if (dev != null) {
				if (dev.upgrading || dev.upgradingWeb) {
					DlgAlert alert = new DlgAlert(FrameMain.instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang],
							Lang.ALERTDEVISUPGRADEING[Lang.lang], null);
					alert.setVisible(true);
				}
				dev.doUpgrade("Web");
			}
		} catch (Exception e) {
			DlgAlert alert = new DlgAlert(FrameMain.instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERT[Lang.lang],
                    Lang.ALERTSELECTDEV[Lang.lang],null);
            alert.setVisible(true);
		}
	}
	
	public void copyDeviceMac() {
		if (selectMac!=null && !selectMac.equals("")) {
			String selMac = selectMac;
			Clipboard clipboard = this.getToolkit().getSystemClipboard();

			StringSelection text1 = new StringSelection(selMac);
			clipboard.setContents(text1, null);
		}
	}
	
	/**
	 * The remove request goes out over the "main" channel, and the device is dropped from
	 * DeviceManager before its row is removed. Without the DeviceManager removal, the next update
	 * tick would add the row back.
	 */
	public void deleteSelDevice() {
		if (selectMac!=null && !selectMac.equals("")) {
			String selMac = selectMac;
			
			ArrayList<String> macList = new ArrayList<String>();
			macList.add(selMac);
			String cmd = IotCmd.cmdRemvoeDeviceReq(macList);
			
			ChannelManager chMan = ChannelManager.sharedInstance();
            Channel mCh = chMan.findChannel("main"); 
            mCh.channelSend(cmd, null);
            
            DeviceManager devMan = DeviceManager.sharedInstance();
            devMan.removeByMac(selMac);
           
            // remove in table
            int atRow = isInTable(selMac);
            if (atRow >= 0) {
            	DefaultTableModel dtm = (DefaultTableModel)mainTable.getModel();
            	dtm.removeRow(atRow);
            }
		}
	}
	
	public void setConnected(boolean isCnt) {
		if (isCnt) {
			lblLinked.setIcon(new ImageIcon(Resource.resFold+"connected.png"));
			lblLinked.setText(Lang.SERVCONNECTED[Lang.lang]);
		} else {
			lblLinked.setIcon(new ImageIcon(Resource.resFold+"disconnect.png"));
			lblLinked.setText(Lang.SERVDISCONNECT[Lang.lang]);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public void setTableFilter(String txt) {
		// txt is a regular expression matched against every column; null or empty clears the
		// filter. RowFilter.regexFilter throws PatternSyntaxException for an invalid pattern.
		TableRowSorter sorter = (TableRowSorter) mainTable.getRowSorter();
		if (txt != null && !txt.equals(""))
			sorter.setRowFilter(RowFilter.regexFilter(txt));
		else
			sorter.setRowFilter(null);
	}

}
