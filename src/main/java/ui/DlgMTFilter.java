/*
 * A non-modal, always-on-top bar that sends its text to FrameMain.setTableFilter; Clear sends
 * null, and Close sends null and hides the bar.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import main.Lang;

public class DlgMTFilter extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtFilter;

	/**
	 * Create the dialog.
	 */
	public DlgMTFilter(final FrameMain fm, Rectangle bounds) {
		setAlwaysOnTop(true);
		int width = bounds.width;
		int height = bounds.height;
		int left = bounds.x;
		int top = bounds.y;
		// Puts the 551x105 bar at the bottom-right corner of the given bounds; for example, bounds
		// 0,0,1280,800 give left 729 and top 695.
		left = left + width - 551;
		top = top + height - 105;
		
		setBounds(left, top, 551, 105);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		txtFilter = new JTextField();
		txtFilter.setBounds(14, 13, 205, 24);
		contentPanel.add(txtFilter);
		txtFilter.setColumns(10);
		
		JButton btnFilter = new JButton(Lang.FILTER[Lang.lang]);
		btnFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The text is passed as typed, including an empty string.
				fm.setTableFilter(txtFilter.getText());
			}
		});
		btnFilter.setBounds(229, 12, 87, 27);
		contentPanel.add(btnFilter);
		
		JButton btnClear = new JButton(Lang.CLEAR[Lang.lang]);
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fm.setTableFilter(null);
			}
		});
		btnClear.setBounds(331, 12, 87, 27);
		contentPanel.add(btnClear);
		
		JButton btnClose = new JButton(Lang.CLOSE[Lang.lang]);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fm.setTableFilter(null);
				setVisible(false);
			}
		});
		btnClose.setBounds(432, 12, 87, 27);
		contentPanel.add(btnClose);
	}
}
