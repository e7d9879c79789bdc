/*
 * One row panel of key, type and value text fields with a delete button. Delete calls back into
 * the owning DlgHisPara with the row's itemId. Rows are reused by hiding and clearing them, and
 * getJsonValue turns a row into JSON, giving null for rows with a blank key so the caller can skip
 * them. getName is overridden to return the trimmed key.
 */
package ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import main.Lang;

import org.json.JSONObject;

import util.EUtil;

public class PnlParaItem extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField txtKey;
	private JTextField txtType;
	private JTextField txtValue;

	/**
	 * One script parameter row of DlgHisPara: Key, Type, Value.
	 */
	public PnlParaItem(String key, int type, String value, final DlgHisPara parent, final int itemId) {
		setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		setLayout(null);
		
		JLabel lblKey = new JLabel(Lang.HISPARA[Lang.lang] + ":");
		lblKey.setBounds(8, 10, 70, 18);
		add(lblKey);
		
		txtKey = new JTextField();
		txtKey.setBounds(80, 7, 150, 24);
		add(txtKey);
		
		JLabel lblType = new JLabel(Lang.TYPE[Lang.lang] + ":");
		lblType.setBounds(240, 10, 42, 18);
		add(lblType);
		
		txtType = new JTextField();
		txtType.setBounds(284, 7, 40, 24);
		add(txtType);
		
		JLabel lblValue = new JLabel("Value:");
		lblValue.setBounds(330, 10, 52, 18);
		add(lblValue);
		
		txtValue = new JTextField();
		txtValue.setBounds(384, 7, 128, 24);
		add(txtValue);
		
		JButton btnDelete = new JButton(Lang.DELETE[Lang.lang]);
		btnDelete.setMargin(new Insets(2, 2, 2, 2));
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				parent.delItem(itemId);
			}
		});
		btnDelete.setBounds(518, 6, 70, 26);
		add(btnDelete);
		
		setValues(key, type, value);
	}
	
	/**
	 * The type is shown as text and read back through EUtil.strToInt in getType.
	 */
	public void setValues(String key, int type, String value) {
		txtKey.setText(key);
		txtType.setText(type + "");
		txtValue.setText(value);
	}
	
	public void showView() {
		setVisible(true);
	}
	
	// a hidden row is empty, so that Add shows a blank one
	public void hideView() {
		setValues("", 0, "");
		setVisible(false);
	}
	
	// the key; Synth look and feels may ask for the name before the fields exist
	@Override
	public String getName() {
		if (txtKey == null) {
			return super.getName();
		}
		return txtKey.getText().trim();
	}
	
	public int getType() {
		return EUtil.strToInt(txtType.getText());
	}
	
	/**
	 * Unlike the key, the value is returned as typed, without trimming.
	 */
	public String getValue() {
		return txtValue.getText();
	}
	
	/**
	 * {"Key","Type","Value"} of the row, or null when the row has no key.
	 */
	public JSONObject getJsonValue() {
		// The key is already trimmed by getName, so a key of only spaces counts as empty.
		String key = getName();
		if (key.equals("")) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("Key", key);
		json.put("Type", getType());
		json.put("Value", getValue());
		return json;
	}
}
