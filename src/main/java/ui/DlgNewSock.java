/*
 * A modal Swing dialog for editing one SockSetup: the constructor lays out a basic panel and a
 * detail panel, and `_init` copies the record's values into the fields and combo boxes. The four
 * `comb…Changed` handlers enable or disable the related text fields whenever a selection changes.
 * On Confirm, the input passes several checks in turn: the protocol/security pairing,
 * `setupCheck`, the port lookups in any open DlgEdit or DlgEditWifi, and the name rules. Only
 * then, after a confirmation alert, does `updateSock` write the fields back into the same
 * SockSetup object and set `confirmed`.
 */
package ui;

import device.DevHelper;
import device.SockSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.Lang;
import main.Resource;

import util.EUtil;

/**
 * The dialog edits the SockSetup it is given in place rather than building a new one, so a caller
 * can read the changes from its own reference once `confirmed` is true.
 */
public class DlgNewSock extends JDialog {
	private boolean inited = false; // 组件刚产生的时候，因为文本框和comb都会引发changed事件，此时不希望进行锁定操作
	/**
	 * Stays null until `_init` runs at the end of the constructor; the button and alert listeners
	 * use it for bounds and for hiding the dialog, so they depend on `_init` having been called.
	 */
	private DlgNewSock instance;
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtSockName;
	private JTextField txtServAddress;
	private JTextField txtServPort;
	private JTextField txtLocalPort;
	private JTextField txtKeepAlive;
	private JTextField txtTimeout;
	private JTextField txtBufsize;
	private JTextField txtSecuKey;
	private JTextField txtStopSerial;
	private JComboBox<String> combProto;
	private JComboBox<String> combRout;
	private JComboBox<String> combSecu;
	private JComboBox<String> combConnectMode;
	private JComboBox<String> combHeartBeatEn;
	private JButton btnHttp;
	/**
	 * The same object passed to the constructor; `updateSock` writes into it, and the change
	 * handlers reload key, stop serial and heartbeat text from it.
	 */
	private SockSetup sockSetup;
	/**
	 * The existing route names; they fill `combRout`, and `isNameInRout` compares new socket names
	 * against them.
	 */
	private String[] strRout;
	/**
	 * Set only from the confirmation callback, just before the dialog hides. Because the dialog is
	 * modal, a caller's `setVisible(true)` returns after hiding, and the caller can then test this
	 * flag.
	 */
	public  boolean confirmed = false;
	private JTextField txtHeartBeatSerial;
	private JTextField txtMaxClientNum;

	/**
	 * Create the dialog.
	 */
	public DlgNewSock(Rectangle bounds, SockSetup sock, String[] rout) {
		sockSetup = sock;
		setResizable(false);
		setTitle(Lang.NEWSOCK[Lang.lang]);
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold + "iot_title.png"));
		// A fixed size must be set first so that `getBounds()` on the next line carries the
		// dialog's width and height.
		setBounds(100, 100, 571, 387);
		
		// Passes the centre of the caller's bounds and this dialog's size to `EUtil.uiBoundFit`,
		// and the returned rectangle becomes the dialog's final position.
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: every child below is placed by its explicit `setBounds` coordinates.
		contentPanel.setLayout(null);

		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
				Lang.BASIC[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(10, 10, 268, 329);
		contentPanel.add(panel);
		panel.setLayout(null);

		JLabel lblSockName = new JLabel(Lang.SOCKNAME[Lang.lang] + ":");
		lblSockName.setBounds(10, 38, 106, 15);
		panel.add(lblSockName);

		txtSockName = new JTextField();
		txtSockName.setBounds(130, 35, 126, 21);
		panel.add(txtSockName);
		txtSockName.setColumns(10);

		JLabel lblProtocol = new JLabel(Lang.PROTO[Lang.lang] + ":");
		lblProtocol.setBounds(10, 72, 78, 15);
		panel.add(lblProtocol);

		combProto = new JComboBox<String>();
		// The listener is added before the model is set, so filling the model can already fire a
		// SELECTED event; `combProtoChanged` ignores it because `inited` is still false.
		combProto.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combProtoChanged();
				}
			}
		});
		// The item order returned by `getStrSockProto` is what the index tests in
		// `combProtoChanged`, `updateSock` and the Confirm handler rely on.
		combProto.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSockProto()));
		combProto.setBounds(140, 69, 116, 21);
		panel.add(combProto);

		JLabel lblServAddress = new JLabel(Lang.SERVADDR[Lang.lang] + ":");
		lblServAddress.setBounds(10, 106, 86, 15);
		panel.add(lblServAddress);

		txtServAddress = new JTextField();
		txtServAddress.setText("192.168.10.10");
		txtServAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServAddress.setColumns(10);
		txtServAddress.setBounds(106, 103, 150, 21);
		panel.add(txtServAddress);

		JLabel lblServPort = new JLabel(Lang.SERVPORT[Lang.lang] + ":");
		lblServPort.setBounds(10, 137, 86, 15);
		panel.add(lblServPort);

		txtServPort = new JTextField();
		txtServPort.setText("10004");
		txtServPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtServPort.setColumns(10);
		txtServPort.setBounds(106, 134, 150, 21);
		panel.add(txtServPort);

		JLabel lblLocalPort = new JLabel(Lang.LOCALPORT[Lang.lang] + ":");
		lblLocalPort.setBounds(10, 168, 86, 15);
		panel.add(lblLocalPort);

		txtLocalPort = new JTextField();
		txtLocalPort.setText("0");
		txtLocalPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLocalPort.setColumns(10);
		txtLocalPort.setBounds(106, 165, 150, 21);
		panel.add(txtLocalPort);

		JLabel lblKeepAlive = new JLabel(Lang.KEEPALIVE[Lang.lang] + ":");
		lblKeepAlive.setBounds(10, 199, 86, 15);
		panel.add(lblKeepAlive);

		txtKeepAlive = new JTextField();
		txtKeepAlive.setText("60");
		txtKeepAlive.setHorizontalAlignment(SwingConstants.RIGHT);
		txtKeepAlive.setColumns(10);
		txtKeepAlive.setBounds(106, 196, 150, 21);
		panel.add(txtKeepAlive);

		JLabel lblTimeout = new JLabel(Lang.TIMEOUT[Lang.lang] + ":");
		lblTimeout.setBounds(10, 230, 86, 15);
		panel.add(lblTimeout);

		txtTimeout = new JTextField();
		txtTimeout.setText("0");
		txtTimeout.setHorizontalAlignment(SwingConstants.RIGHT);
		txtTimeout.setColumns(10);
		txtTimeout.setBounds(106, 227, 150, 21);
		panel.add(txtTimeout);

		JLabel lblRout = new JLabel(Lang.ROUT[Lang.lang] + ":");
		lblRout.setBounds(10, 264, 95, 15);
		panel.add(lblRout);

		// Left empty here; `_init` fills it from the route array and selects the socket's current
		// route.
		combRout = new JComboBox<String>();
		combRout.setBounds(134, 261, 122, 21);
		panel.add(combRout);

		JLabel lblBufsize = new JLabel(Lang.BUFSIZE[Lang.lang] + ":");
		lblBufsize.setBounds(10, 298, 86, 15);
		panel.add(lblBufsize);

		txtBufsize = new JTextField();
		txtBufsize.setText("512");
		txtBufsize.setHorizontalAlignment(SwingConstants.RIGHT);
		txtBufsize.setColumns(10);
		txtBufsize.setBounds(106, 295, 150, 21);
		panel.add(txtBufsize);
		
		btnHttp = new JButton("");
		btnHttp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the HTTP header dialog on the constructor's `sock`, the same object held
				// in `sockSetup`. The button is only visible while the selected protocol text is
				// "HTTP".
				DlgHttpHead http = new DlgHttpHead(instance.getBounds(), sock);
				http.setVisible(true);
			}
		});
		btnHttp.setBounds(104, 68, 25, 25);
		panel.add(btnHttp);
		btnHttp.setIcon(new ImageIcon(Resource.resFold + "pen_small.png"));
		
		JPanel panelDetail = new JPanel();
		panelDetail.setLayout(null);
		panelDetail.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
				Lang.DETAIL[Lang.lang], TitledBorder.LEADING, TitledBorder.TOP, null,
				new Color(0, 0, 0)));
		panelDetail.setBounds(288, 10, 263, 293);
		contentPanel.add(panelDetail);

		JLabel lblSecurity = new JLabel(Lang.SECURITY[Lang.lang] + ":");
		lblSecurity.setBounds(10, 30, 81, 15);
		panelDetail.add(lblSecurity);

		combSecu = new JComboBox<String>();
		combSecu.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combSecuChanged();
				}
			}
		});
		combSecu.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrSecurity()));
		// Setting index 0 here also fires the listener, which does nothing until `inited` is set.
		combSecu.setSelectedIndex(0);
		combSecu.setBounds(157, 27, 92, 21);
		panelDetail.add(combSecu);

		JLabel lblSecuKey = new JLabel(Lang.SECUKEY[Lang.lang] + ":");
		lblSecuKey.setBounds(10, 58, 81, 15);
		panelDetail.add(lblSecuKey);

		txtSecuKey = new JTextField();
		txtSecuKey.setText("0102030405060708090a0b0c0d0e0f00");
		txtSecuKey.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSecuKey.setColumns(10);
		txtSecuKey.setBounds(10, 83, 239, 21);
		panelDetail.add(txtSecuKey);

		JLabel lblConnectMode = new JLabel(Lang.CONNECTMODE[Lang.lang] + ":");
		lblConnectMode.setBounds(10, 112, 107, 15);
		panelDetail.add(lblConnectMode);

		combConnectMode = new JComboBox<String>();
		combConnectMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combConnectModeChanged();
				}
			}
		});
		combConnectMode.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrConnMode()));
		combConnectMode.setBounds(157, 109, 92, 21);
		panelDetail.add(combConnectMode);

		JLabel lblStopSerial = new JLabel(Lang.STOPSERIAL[Lang.lang] + ":");
		lblStopSerial.setBounds(10, 140, 100, 15);
		panelDetail.add(lblStopSerial);
		
		txtStopSerial = new JTextField();
		// Starts disabled; `combConnectModeChanged` enables it for any connect mode other than
		// index 0.
		EUtil.textDisable(txtStopSerial);
		txtStopSerial.setColumns(10);
		txtStopSerial.setBounds(120, 137, 129, 21);
		panelDetail.add(txtStopSerial);
		
		JLabel lblHeartBeat = new JLabel(Lang.HEARTBEAT[Lang.lang] + ":");
		lblHeartBeat.setBounds(14, 174, 107, 15);
		panelDetail.add(lblHeartBeat);
		
		combHeartBeatEn = new JComboBox<String>();
		combHeartBeatEn.setModel(new DefaultComboBoxModel<String>(DevHelper.getStrEnable()));
		combHeartBeatEn.setBounds(157, 171, 92, 21);
		panelDetail.add(combHeartBeatEn);
		// Registered after the model is set, unlike the other combos, so filling this model fires
		// nothing to it.
		this.combHeartBeatEn.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					combHeartBeatEnChanged();
				}
			}
		});
		
		JLabel lblHeartBeatSerial = new JLabel(Lang.HEARTBEATSERIAL[Lang.lang] + ":");
		lblHeartBeatSerial.setBounds(14, 202, 136, 15);
		panelDetail.add(lblHeartBeatSerial);
		
		txtHeartBeatSerial = new JTextField();
		txtHeartBeatSerial.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHeartBeatSerial.setColumns(10);
		txtHeartBeatSerial.setBounds(10, 230, 239, 21);
		panelDetail.add(txtHeartBeatSerial);
		
		JLabel lblMaxClientNum = new JLabel("Max Client Num:");
		lblMaxClientNum.setBounds(10, 262, 118, 15);
		panelDetail.add(lblMaxClientNum);
		
		txtMaxClientNum = new JTextField();
		txtMaxClientNum.setText(null);
		txtMaxClientNum.setColumns(10);
		txtMaxClientNum.setBounds(131, 259, 118, 21);
		panelDetail.add(txtMaxClientNum);

		JButton btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Security index 3 (TLS, per the mapping noted in `setupCheck`) is accepted only
				// with protocol index 1. Any other protocol paired with it is refused before any
				// other check runs.
				if (combProto.getSelectedIndex() != 1 && combSecu.getSelectedIndex() == 3) {
					DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT,
							Lang.ALERTERROR[Lang.lang], Lang.ALERTERRORTLS[Lang.lang], null);
					alert.setVisible(true);
					return;
				}
				// `setupCheck` shows its own alert on failure, so the handler just stops here.
				if (!setupCheck()) {
					return;
				}
				// 查询socket Port是否已经被别的socket占用了
				DlgEdit edit = DlgEdit.sharedInstance();
				// The port clash lookup runs only when the local port field is enabled, that is,
				// for protocol indices 0, 2 and 5. It also needs an edit dialog to exist; a false
				// result ends the confirm without further messages here.
				if (edit != null && txtLocalPort.isEnabled()) {
					boolean check = edit.sockPortCheck(txtSockName.getText(), EUtil.strToInt(txtLocalPort.getText()));
					if (!check) {
						return;
					}
				}
				
				// wifi 模式下的端口侦测
				DlgEditWifi editWifi = DlgEditWifi.sharedInstance();
				// Same local port lookup against the Wi-Fi edit dialog when one exists; both
				// lookups can run if both dialogs are present.
				if (editWifi != null && txtLocalPort.isEnabled()) {
					boolean check = editWifi.sockPortCheck(txtSockName.getText(), EUtil.strToInt(txtLocalPort.getText()));
					if (!check) {
						return;
					}
				}
				
				// An empty name is reported first; the length and duplicate checks below run only
				// for a non-empty name.
				if (txtSockName.getText().equals("")) {
					DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT,
							Lang.ALERTERROR[Lang.lang], Lang.ALERTINPUTSOCKNAME[Lang.lang], null);
					alert.setVisible(true);
				} else if (!DlgAlert.textCheckString(txtSockName, 0, 19)) {
					String word = String.format("Length of SockName shall: <= 19-byte");
					DlgAlert.showCheckAlert(word, getBounds());
				} else if (isNameInRout(txtSockName.getText())) {
					String strWord;
					if (txtSockName.getText().equals("uart") || txtSockName.getText().equals("cli") || txtSockName.getText().equals("log")) {
						strWord = String.format(Lang.ALERTFORBIDSOCKNAME[Lang.lang], txtSockName.getText());
					} else {
						strWord = String.format(Lang.ALERTSAMESOCKNAME[Lang.lang], txtSockName.getText());
					}
					DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_ALERT, Lang.ALERTERROR[Lang.lang], strWord, null);
					alert.setVisible(true);
				} else {
					String strWord = String.format(Lang.ALERTNEWSOCK[Lang.lang], txtSockName.getText());
					// Nothing is written until the user confirms this alert. Any other state from
					// the callback leaves the SockSetup and `confirmed` untouched and the dialog
					// open.
					DlgAlert alert = new DlgAlert(instance.getBounds(), DlgAlert.ALERT_TYPE_CONFIRM, Lang.ALERTCONFIRM[Lang.lang],
							strWord, new DlgAlertCB() {
								@Override
								public void cb(int state) {
									if (state == DlgAlert.ALERT_STATE_CONFIRM) {
										// Copies every field into `sockSetup` only after all
										// checks above have passed, so a refused confirm never
										// leaves the record half-updated.
										updateSock(); // 重新更新一次
										confirmed = true;
										instance.setVisible(false);
									}
								}
							});
					alert.setVisible(true);
				}
			}
		});
		btnConfirm.setBounds(336, 316, 93, 23);
		contentPanel.add(btnConfirm);

		JButton btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides without touching `sockSetup`, so `confirmed` keeps its initial false and
				// the caller sees no change.
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(458, 316, 93, 23);
		contentPanel.add(btnCancel);
		
		// Must stay the last constructor step: it sets `instance` and `inited` and fills every
		// field after all components exist.
		_init(sock, rout);
	}
	
	/**
	 * Linear exact-match search over the route names; a name with different case does not count as
	 * a match.
	 */
	private boolean isNameInRout(String name) {
		int num = strRout.length;
		for (int i = 0; i < num; i++) {
			if (name.equals(strRout[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * `inited` is set before the fields and combos are filled. The explicit calls to all four
	 * change handlers at the end then apply enable/disable states even when a `setSelectedIndex`
	 * keeps the same index and fires no event.
	 */
	private void _init(SockSetup sock, String[] rout) {
		strRout = rout;
		instance = this;
		inited = true;
		txtSockName.setText(sock.name);
		txtServAddress.setText(sock.servAddress);
		txtServPort.setText("" + sock.servPort);
		txtLocalPort.setText("" + sock.localPort);
		txtKeepAlive.setText("" + sock.keepAlive);
		txtTimeout.setText("" + sock.timeOut);
		txtBufsize.setText("" + sock.bufSize);
		txtMaxClientNum.setText("" + sock.maxClientNum);
		
		// Each DevHelper conversion turns a stored string or flag into a combo index, and these
		// selections trigger the change handlers now that `inited` is true.
		combProto.setSelectedIndex(DevHelper.cnvFromSockProto(sock.protocol));
		combSecu.setSelectedIndex(DevHelper.cnvFromSecurity(sock.security));
		combConnectMode.setSelectedIndex(DevHelper.cnvFromConnMode(sock.connectMode));
		// The model is built directly on the route array, so combo indices line up one to one with
		// `strRout` for `cnvToRout`.
		combRout.setModel(new DefaultComboBoxModel<String>(strRout));
		combRout.setSelectedIndex(cnvFromRout(sock.rout));
		combHeartBeatEn.setSelectedIndex(DevHelper.cnvFromBool(sock.heartBeatEn));
		// Duplicates the HTTP check in `combProtoChanged`, but compares the SockSetup's protocol
		// string rather than the combo text.
		if (sock.protocol.equals("HTTP")) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
		combProtoChanged();
		combSecuChanged();
		combConnectModeChanged();
		combHeartBeatEnChanged();
	}

	/**
	 * Returns the position of `r` in `strRout`, falling back to 0 when absent. For example, with
	 * routes {"a","b"}, "b" gives 1 and "z" gives 0, so an unknown route shows as the first entry.
	 */
	private int cnvFromRout(String r) {
		int num = strRout.length;
		for (int i = 0; i < num; i++) {
			if (r.equals(strRout[i])) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Maps a combo index back to a route name. Out-of-range values such as -1 (no selection) fall
	 * back to `strRout[0]`, which assumes the array is non-empty.
	 */
	private String cnvToRout(int idx) {
		int num = strRout.length;
		if (idx >= 0 && idx < num) { return strRout[idx]; }
		return strRout[0];
	}
	
	/**
	 * Enables fields by protocol index. With index 0 the local port, max client, keepalive and
	 * timeout fields are all enabled. With index 3 only the server address and port stay enabled,
	 * and the local port, max client, keepalive and timeout are disabled.
	 */
	private void combProtoChanged() {
		if (!inited){
			return;
		}
		int index = combProto.getSelectedIndex();
		if (index == 0 || index == 2 || index == 5) { // these protocols use the local port
			EUtil.textDisable(txtServAddress);
			EUtil.textDisable(txtServPort);
			EUtil.textEnable(txtLocalPort);
		} else {
			EUtil.textEnable(txtServAddress);
			EUtil.textEnable(txtServPort);
			EUtil.textDisable(txtLocalPort);
		}
		
		// 多客户端数量只在协议0下才能设置
		if (index == 0) {
			EUtil.textEnable(txtMaxClientNum);
		} else {
			EUtil.textDisable(txtMaxClientNum);
		}
		if (index == 2 || index == 3 || index == 5) { // no keepalive / timeout for these protocols
			EUtil.textDisable(txtKeepAlive);
			EUtil.textDisable(txtTimeout);
		} else {
			EUtil.textEnable(txtKeepAlive);
			EUtil.textEnable(txtTimeout);
		}
		
		// The HTTP button is keyed to the displayed item text rather than its index.
		String proto = combProto.getSelectedItem().toString();
		if (proto.equals("HTTP")) {
			btnHttp.setVisible(true);
		} else {
			btnHttp.setVisible(false);
		}
	}

	/**
	 * Indices 1 and 2 enable the key field. Every change also resets the text to the stored
	 * `secuKey`, discarding any key typed before switching.
	 */
	private void combSecuChanged() {
		if (!inited){
			return;
		}
		int index = combSecu.getSelectedIndex();
		if (index == 0 || index == 3) { // none or TLS: no key
			EUtil.textDisable(txtSecuKey);
		} else {
			EUtil.textEnable(txtSecuKey);
		}
		txtSecuKey.setText(sockSetup.secuKey); 
	}
	
	/**
	 * Only index 0 disables the stop serial field. Like the security handler, every change resets
	 * the text to the stored value.
	 */
	private void combConnectModeChanged() {
		if (!inited){
			return;
		}
		int index = combConnectMode.getSelectedIndex();
		if (index == 0) {
			EUtil.textDisable(txtStopSerial);
		} else {
			EUtil.textEnable(txtStopSerial);
		}
		txtStopSerial.setText(sockSetup.stopSerial);
	}
	
	/**
	 * Index 0 means enabled here, so the heartbeat serial field is editable only at index 0. The
	 * text is reloaded from `sockSetup` on every change.
	 */
	private void combHeartBeatEnChanged() {
		if (!inited){
			return;
		}
		int index = combHeartBeatEn.getSelectedIndex();
		if (index == 0) { // enabled
			EUtil.textEnable(txtHeartBeatSerial);
		} else {
			EUtil.textDisable(txtHeartBeatSerial);
		}
		txtHeartBeatSerial.setText(sockSetup.heartBeatSerial);
	}
	
	/**
	 * Writes only the fields that the current selections make meaningful; skipped fields keep
	 * whatever value the SockSetup already held.
	 */
	private void updateSock() {
		sockSetup.name = txtSockName.getText();
		
		int index = combProto.getSelectedIndex();
		sockSetup.protocol = DevHelper.cnvToSockProto(index);
		// Local-port protocols (0, 2, 5) store only the local port; all others store the server
		// address and port. The unused side is left unchanged rather than cleared.
		if (index == 0 || index == 2 || index == 5) {
			sockSetup.localPort = EUtil.strToInt(txtLocalPort.getText());
		} else {
			sockSetup.servAddress = txtServAddress.getText();
			sockSetup.servPort = EUtil.strToInt(txtServPort.getText());
		}
		
		// For indices 2, 3 and 5 keepalive and timeout are not stored. For the rest, `setupCheck`
		// has already verified both as numbers, so `parseInt` gets validated text.
		if (index == 2 || index == 3 || index == 5) {
		} else {
			sockSetup.keepAlive = Integer.parseInt(txtKeepAlive.getText());
			sockSetup.timeOut = Integer.parseInt(txtTimeout.getText());
		}
		
		index = combSecu.getSelectedIndex();
		sockSetup.security = DevHelper.cnvToSecurity(index);
		// Any non-zero security index stores the key, including index 3, whose key field is
		// disabled.
		if (index != 0) {
			sockSetup.secuKey = txtSecuKey.getText();
		}
		
		index = combConnectMode.getSelectedIndex();
		sockSetup.connectMode = DevHelper.cnvToConnMode(index);
		// Any connect mode other than 0 stores the stop serial text.
		if (index != 0) {
			sockSetup.stopSerial = txtStopSerial.getText();
		}
		
		// `bufSize` was checked as a number in 32..1400 by `setupCheck` before this runs.
		sockSetup.bufSize = Integer.parseInt(txtBufsize.getText());
		// The route is stored by name via `cnvToRout`, not by combo index.
		sockSetup.rout = cnvToRout(combRout.getSelectedIndex());
		sockSetup.heartBeatEn = DevHelper.cnvToBool(combHeartBeatEn.getSelectedIndex());
		sockSetup.heartBeatSerial = txtHeartBeatSerial.getText();
		// Heartbeat serial and max client count are written regardless of enable state.
		sockSetup.maxClientNum = Integer.parseInt(txtMaxClientNum.getText());
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, showing one alert per call.
	 * Address, ports, keepalive, timeout and buffer size are checked even when their fields are
	 * disabled.
	 */
	private boolean setupCheck() {
		// Bounds 0 and 99 are passed for the server address; the alert text asks for a length
		// above 0 and up to 99.
		boolean check = DlgAlert.textCheckString(txtServAddress, 0, 99);
		if (!check) {
			String word = String.format("Length of Server Address shall:>0 <=%d", 99);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckNumber(txtServPort, 0, 65535);
		if (!check) {
			String word = String.format("Server Port shall:>=1 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckNumber(txtLocalPort, 0, 65535);
		if (!check) {
			String word = String.format("Local Port shall:>=1 <=%d", 65535);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckNumber(txtKeepAlive, 0, 10000000);
		if (!check) {
			String word = String.format("KeepAlive shall:>0 <%d", 10000000);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		check = DlgAlert.textCheckNumber(txtTimeout, 0, 10000000);
		if (!check) {
			String word = String.format("Timeout shall:>0 <%d", 10000000);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		// Only the buffer size has a non-zero lower bound among the numeric checks: 32 through
		// 1400.
		check = DlgAlert.textCheckNumber(txtBufsize, 32, 1400);
		if (!check) {
			String word = String.format("Sock Bufsize shall:>=32 <=%d", 1400);
			DlgAlert.showCheckAlert(word, getBounds());
			return false;
		}
		
		
		// Indices 0 and 3 skip key validation entirely. Index 1 checks the key as hex with min and
		// max 16, and index 2 with min and max 24; the alerts call these 16-byte and 24-byte keys.
		if (combSecu.getSelectedIndex() != 0 && combSecu.getSelectedIndex() != 3) {
			// 0:none 1:AES 2:DES3 3:TLS
			if (combSecu.getSelectedIndex() == 1) {
				check = DlgAlert.textCheckHexString(txtSecuKey, 16, 16);
				if (!check) {
					String word = String.format("Length of AES Key shall: = 16-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			} else if (combSecu.getSelectedIndex() == 2) {
				check = DlgAlert.textCheckHexString(txtSecuKey, 24, 24);
				if (!check) {
					String word = String.format("Length of DES3 Key shall: = 24-byte");
					DlgAlert.showCheckAlert(word, getBounds());
					return false;
				}
			}
		}
		
		// The stop serial is validated only for connect mode index 1, even though
		// `combConnectModeChanged` enables it for every non-zero mode.
		if (combConnectMode.getSelectedIndex() == 1) {
			check = DlgAlert.textCheckHexString(txtStopSerial, 3, 9);
			if (!check) {
				String word = String.format("Length of Stop Serial shall: >=3, <= 9-byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		// Index 0 is the enabled state, matching `combHeartBeatEnChanged`; the hex serial check
		// uses bounds 3 and 12.
		if (combHeartBeatEn.getSelectedIndex() == 0) {
			check = DlgAlert.textCheckHexString(txtHeartBeatSerial, 3, 12);
			if (!check) {
				String word = String.format("Length of HeartBeat Serial shall: >=3, <= 12-byte");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		
		// Uses the field's enable state, set by `combProtoChanged`, so the 1..20 range applies
		// only while protocol index 0 is selected.
		if (txtMaxClientNum.isEnabled()) {
			check = DlgAlert.textCheckNumber(txtMaxClientNum, 1, 20);
			if (!check) {
				String word = String.format("Max Client Number shall:>=1 <=20");
				DlgAlert.showCheckAlert(word, getBounds());
				return false;
			}
		}
		// Reached only when every applicable check has passed, and no alert has been shown.
		return true;
	}
}
