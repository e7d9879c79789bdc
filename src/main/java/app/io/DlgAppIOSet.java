/*
 * Shows a modal dialog for editing an I/O module's setup: the refresh interval, plus eight
 * analog-input rows (unit, max, min, formula, converted unit) and eight digital-counter rows
 * (initial value, unit time). The fields start from the given DevIOSetup. Confirm copies the
 * values back into that same object, stores it with DBDevIOSet under the device MAC and refreshes
 * the DevIO save list. It then hides the dialog and, on a background thread, sends each counter
 * whose initial value changed to the module.
 */
package app.io;

import database.DBDevIOSet;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.Lang;

import util.EUtil;

public class DlgAppIOSet extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtRefresh;
	/**
	 * One combo box per analog channel. Each offers only "mV" and "mA", so a stored unit outside
	 * these leaves the first item selected.
	 */
	private JComboBox<String>[] combUnit;
	private JTextField[] txtMax = new JTextField[8];
	private JTextField[] txtMin = new JTextField[8];
	private JTextField[] txtFormula = new JTextField[8];
	private JTextField[] txtUnitConv = new JTextField[8];
	private JTextField[] txtCountInit = new JTextField[8];
	private JTextField[] txtUnitTime = new JTextField[8];
	/**
	 * Lets the anonymous listeners below reach the dialog itself.
	 */
	private DlgAppIOSet instance = this;

	@SuppressWarnings("unchecked")
	public DlgAppIOSet(Rectangle bounds, DevIOSetup setup, DevIO devIO) {
		setTitle(Lang.DEVICESETUP[Lang.lang]);
		setModal(true);
		setResizable(false);
		setBounds(100, 100, 880, 425);
		setBounds(EUtil.uiBoundFit(bounds.getCenterX(), bounds.getCenterY(), getBounds()));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);

		JLabel lblRefresh = new JLabel(Lang.REFRESHINTER[Lang.lang] + ":");
		lblRefresh.setBounds(14, 14, 150, 18);
		contentPanel.add(lblRefresh);

		txtRefresh = new JTextField(setup.refreshTimer + "");
		txtRefresh.setBounds(170, 11, 80, 24);
		contentPanel.add(txtRefresh);

		JLabel lblS = new JLabel(Lang.S[Lang.lang]);
		lblS.setBounds(256, 14, 40, 18);
		contentPanel.add(lblS);

		JPanel pnlAI = new JPanel();
		pnlAI.setLayout(null);
		pnlAI.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.AIINPUT[Lang.lang],
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlAI.setBounds(14, 45, 570, 305);
		contentPanel.add(pnlAI);

		JPanel pnlDI = new JPanel();
		pnlDI.setLayout(null);
		pnlDI.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Lang.DICOUNT[Lang.lang],
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlDI.setBounds(594, 45, 260, 305);
		contentPanel.add(pnlDI);

		String[] aiHead = { Lang.INPUTPORT[Lang.lang], Lang.UNIT[Lang.lang], Lang.MAX[Lang.lang], Lang.MIN[Lang.lang],
				Lang.FOMULA[Lang.lang], Lang.CONVERTUNIT[Lang.lang] };
		// Column x positions and widths shared by the headers and every row, so header c lines up
		// above the field in column c.
		int[] aiX = { 10, 75, 145, 220, 295, 485 };
		int[] aiW = { 62, 65, 70, 70, 185, 75 };
		for (int c = 0; c < aiHead.length; c++) {
			JLabel lbl = new JLabel(aiHead[c]);
			lbl.setBounds(aiX[c], 22, aiW[c], 18);
			pnlAI.add(lbl);
		}
		String[] diHead = { Lang.INPUTPORT[Lang.lang], Lang.INITDATA[Lang.lang], Lang.UNITTIME[Lang.lang] + "(" + Lang.S[Lang.lang] + ")" };
		int[] diX = { 10, 75, 150 };
		int[] diW = { 62, 70, 100 };
		for (int c = 0; c < diHead.length; c++) {
			JLabel lbl = new JLabel(diHead[c]);
			lbl.setBounds(diX[c], 22, diW[c], 18);
			pnlDI.add(lbl);
		}

		combUnit = new JComboBox[8];
		for (int i = 0; i < 8; i++) {
			// Rows are 31 px apart starting at 45; the eighth row (i = 7) sits at y = 262, inside
			// the 305 px high panels.
			int y = 45 + i * 31;
			AISetup ai = setup.AISetupList[i];

			JLabel lblAI = new JLabel("AI" + (i + 1));
			lblAI.setBounds(aiX[0], y + 3, aiW[0], 18);
			pnlAI.add(lblAI);

			combUnit[i] = new JComboBox<String>();
			combUnit[i].setModel(new DefaultComboBoxModel<String>(new String[] { "mV", "mA" }));
			// On a non-editable JComboBox, an item not in the list does not change the selection.
			combUnit[i].setSelectedItem(ai.unitInput);
			combUnit[i].setBounds(aiX[1], y, aiW[1], 24);
			pnlAI.add(combUnit[i]);

			txtMax[i] = addText(pnlAI, ai.maxVal + "", aiX[2], y, aiW[2]);
			txtMin[i] = addText(pnlAI, ai.minVal + "", aiX[3], y, aiW[3]);
			txtFormula[i] = addText(pnlAI, ai.formula, aiX[4], y, aiW[4]);
			txtFormula[i].setToolTipText("AI, MAX, MIN: (AI-MIN)*100/(MAX-MIN)");
			txtUnitConv[i] = addText(pnlAI, ai.unitConvert, aiX[5], y, aiW[5]);

			JLabel lblDI = new JLabel("DI" + (i + 1));
			lblDI.setBounds(diX[0], y + 3, diW[0], 18);
			pnlDI.add(lblDI);

			txtCountInit[i] = addText(pnlDI, setup.DICountInitList[i] + "", diX[1], y, diW[1]);
			txtUnitTime[i] = addText(pnlDI, setup.DICountIntervalList[i] + "", diX[2], y, diW[2]);
		}

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton(Lang.CONFIRM[Lang.lang]);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Snapshot taken before any edit, so the thread below can tell which counter
				// initial values really changed.
				final int[] oldInit = setup.DICountInitList.clone();
				try {
					// Refresh, max and min are all parsed before anything is written. If any of
					// them is not a number, the catch returns with the setup untouched and the
					// dialog still open.
					int refresh = Integer.parseInt(txtRefresh.getText().trim());
					float[] max = new float[8];
					float[] min = new float[8];
					for (int i = 0; i < 8; i++) {
						max[i] = Float.parseFloat(txtMax[i].getText().trim());
						min[i] = Float.parseFloat(txtMin[i].getText().trim());
					}
					// A refresh of zero or less is ignored and the previous interval kept; for
					// example, entering 0 leaves the old value in place.
					if (refresh > 0)
						setup.refreshTimer = refresh;
					for (int i = 0; i < 8; i++) {
						AISetup ai = setup.AISetupList[i];
						ai.unitInput = (String) combUnit[i].getSelectedItem();
						ai.maxVal = max[i];
						ai.minVal = min[i];
						ai.formula = txtFormula[i].getText().trim();
						ai.unitConvert = txtUnitConv[i].getText().trim();
						// Counter fields go through EUtil.strToInt rather than Integer.parseInt,
						// so they do not add to the NumberFormatException checks above.
						setup.DICountInitList[i] = EUtil.strToInt(txtCountInit[i].getText());
						setup.DICountIntervalList[i] = EUtil.strToInt(txtUnitTime[i].getText());
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					return;
				}

				// Persisting and refreshing the save list happen on the event thread before the
				// dialog hides; only the module writes below are moved off it.
				DBDevIOSet.addUpdate(devIO.getDevMac(), setup);
				devIO.updateCountSaveList();
				instance.setVisible(false);

				// counters whose initial value changed are written to the module
				new Thread(new Runnable() {
					public void run() {
						for (int i = 0; i < 8; i++) {
							// Example: if DI3's initial value goes from 0 to 500 while the others
							// stay the same, only doSetCountInit(2, 500) is sent.
							if (setup.DICountInitList[i] != oldInit[i])
								devIO.doSetCountInit(i, setup.DICountInitList[i]);
						}
					}
				}).start();
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton(Lang.CANCEL[Lang.lang]);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				instance.setVisible(false);
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
	}

	/**
	 * Creates a 24 px high text field at (x, y) with width w, adds it to the panel and returns it
	 * so the caller can keep it in its array.
	 */
	private JTextField addText(JPanel pnl, String text, int x, int y, int w) {
		JTextField txt = new JTextField(text);
		txt.setBounds(x, y, w, 24);
		pnl.add(txt);
		return txt;
	}
}
