/*
 * Modal message dialog with three types, plus static checks for JTextField input. The type picks
 * the title and icon: ALERT uses the alert icon, while CONFIRM and INFO use the information icon.
 * _init then shows Cancel only for CONFIRM and relabels the other button as Close otherwise.
 * Confirm and Cancel pass ALERT_STATE_CONFIRM or ALERT_STATE_CANCEL to the optional callback
 * before hiding, and Confirm also clears isCaneled. The textCheck methods return true when a
 * field's text meets length, number, hex or IP rules, leaving the format tests to EUtil.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import main.Lang;
import main.Resource;

import util.EUtil;

public class DlgAlert extends JDialog {

	public static final int ALERT_TYPE_ALERT = 1;
	public static final int ALERT_TYPE_INFO = 2;
	public static final int ALERT_TYPE_CONFIRM = 3;
	
	public static final int ALERT_STATE_CANCEL = 0;
	public static final int ALERT_STATE_CONFIRM = 1;
	
	private DlgAlert instance;
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JButton btnConfirm;
	private JButton btnCancel;
	
	/**
	 * Starts true and is cleared only by Confirm. Closing through Cancel or the window frame
	 * leaves it true, which lets a caller without a callback tell the outcome.
	 */
	public boolean isCaneled = true;
	/**
	 * Create the dialog.
	 */
	public DlgAlert(Rectangle bounds, int type, String title, String word, final DlgAlertCB cb) {
		setResizable(false);
		instance = this;
		setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Resource.resFold+"iot_title.png"));
		int centx = (int)bounds.getCenterX();
		int centy = (int)bounds.getCenterY();
		int width = 444;
		int height=115;
		// Centred using width 444 and height 115 while the window is sized 444x126. For a centre
		// of (400,300), the top-left corner is (178,243), since 115/2 is 57 in integer division.
		setBounds(centx - width/2, centy-height/2, 444, 126);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblIcon = new JLabel("");
		if(type==DlgAlert.ALERT_TYPE_ALERT){
			setTitle(Lang.ALERT[Lang.lang]);
			lblIcon.setIcon(new ImageIcon(Resource.resFold+"alert.png"));
		}else{
			if(type==DlgAlert.ALERT_TYPE_CONFIRM){
				setTitle(Lang.CONFIRM[Lang.lang]);
			}else{
				setTitle(Lang.INFOMATION[Lang.lang]);
			}
			lblIcon.setIcon(new ImageIcon(Resource.resFold+"infomation.png"));
		}
		lblIcon.setBounds(22, 17, 39, 47);
		contentPanel.add(lblIcon);
		
		JLabel lblTitle = new JLabel(title);
		lblTitle.setFont(new Font("\u5bf0\ue1bf\u848b\u95c6\u5474\u7ca6", Font.BOLD, 14));
		lblTitle.setBounds(71, 17, 264, 15);
		contentPanel.add(lblTitle);
		
		btnConfirm = new JButton(Lang.CONFIRM[Lang.lang]);
		btnConfirm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The callback runs before the dialog is hidden, while the modal show call is
				// still blocking the caller.
				if(cb!=null)
					cb.cb(ALERT_STATE_CONFIRM);
				isCaneled = false;
				instance.setVisible(false);
			}
		});
		btnConfirm.setBounds(345, 54, 83, 23);
		contentPanel.add(btnConfirm);
		
		btnCancel = new JButton(Lang.CANCEL[Lang.lang]);
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(cb!=null)
					cb.cb(ALERT_STATE_CANCEL);
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(345, 21, 83, 23);
		contentPanel.add(btnCancel);
		
		JTextPane txtpnWord = new JTextPane();
		txtpnWord.setBackground(SystemColor.control);
		txtpnWord.setEditable(false);
		txtpnWord.setText(word);
		txtpnWord.setBounds(71, 38, 264, 39);
		txtpnWord.setForeground(Color.BLACK);
		contentPanel.add(txtpnWord);
		
		// Must run after both buttons exist, since it changes their visibility and text.
		_init(type);
	}
	
	private void _init(int type){
		if(type==ALERT_TYPE_CONFIRM){
			btnCancel.setVisible(true);
			btnConfirm.setText(Lang.CONFIRM[Lang.lang]);
		}else{
			btnCancel.setVisible(false);
			btnConfirm.setText(Lang.CLOSE[Lang.lang]);
		}
	}
	
	/**
	 * Shows an alert titled Lang.ALERT with no callback. Because the dialog is modal, setVisible
	 * blocks until the user closes it.
	 */
	public static void showCheckAlert(String word, Rectangle bounds){
		DlgAlert alert = new DlgAlert(bounds, DlgAlert.ALERT_TYPE_ALERT,
									  Lang.ALERT[Lang.lang], word, null);
		alert.setVisible(true);
	}
	
	/**
	 * A disabled field always passes. A null bound means no limit on that side: with minlen 1 and
	 * maxlen null, "" fails and any non-empty text passes.
	 */
	public static boolean textCheckString(JTextField txt, Integer minlen, Integer maxlen){
		if(txt.isEnabled()){
			String str = txt.getText();
			if(str == null) return false;
			int len = str.length();
			if(minlen == null && maxlen == null){
				return true;
			}
			
			if(minlen!=null && len< minlen) return false;
			if(maxlen!=null && len >maxlen) return false;				
		
			return true;
		}
		
		return true;
	}
	
	public static boolean textCheckNumber(JTextField txt, Integer min, Integer max){
		String str = txt.getText();
		if(str == null || str.equals("")) return false;
		if(!EUtil.isNumber(str)) return false;
		
		// Texts longer than eight characters are rejected before conversion. This keeps a digit
		// string at most 99999999, well within int range for strToInt.
		if(str.length()>8) return false;
		
		int num = EUtil.strToInt(str);
		if(min == null && max == null){
			return true;
		}
		
		if(min!=null && num< min) return false;
		if(max!=null && num >max) return false;
		
		return true;
	}
	
	public static boolean textCheckHexByte(JTextField txt){
		String str = txt.getText();
		if(str == null) return false;
		
		return EUtil.isHexByte(str);
	}
	
	public static boolean textCheckIP(JTextField txt){
		String str = txt.getText();
		if(str == null) return false;
		
		return EUtil.isIpAddress(str);
	}
	
	/**
	 * Decides whether the text is space-separated hex bytes or plain text. If any piece after
	 * splitting on single spaces is longer than two characters, or fails EUtil.isHexByte, the
	 * whole text is length-checked by textCheckString. Otherwise the limits count bytes: "0A 1B
	 * FF" is 3 pieces, so it passes with minlen 2 and maxlen 4. Empty text passes only when minlen
	 * is null or 0.
	 */
	public static boolean textCheckHexString(JTextField txt, Integer minlen, Integer maxlen){
		String str = txt.getText();
		if(str == null || str.equals("")){
			if(minlen == null || minlen==0) return true;
			return false;
		}
		
		String splits[] = str.split(" ");
		int split_num = splits.length;
		String type = "hex";
		for(int i=0; i<split_num; i++){
			if(splits[i].length()>2) {
				type="str";
				break;
			}
		}
		
		if(type.equals("str")){
			return textCheckString(txt, minlen, maxlen);
		}else{
			for(int i=0; i<split_num; i++){
				if(!EUtil.isHexByte(splits[i])) {
					return textCheckString(txt, minlen, maxlen);
				}
			}
			
			if(minlen == null && maxlen == null){
				return true;
			}
			
			if(minlen!=null && split_num< minlen) return false;
			if(maxlen!=null && split_num >maxlen) return false;				
		
			return true;
		}
	}
}
